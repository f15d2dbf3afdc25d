// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview): only the members this app calls, written from its callers.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its items one after another over an activity, each after the config's delay. A sequence
 * with an id runs once: start() does nothing when the id has fired, and the id is marked fired
 * when the last item is dismissed or the sequence is skipped.
 */
public class MaterialShowcaseSequence {

    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView itemView, int position);
    }

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    public interface OnSequenceItemSkippedListener {
        void onSkp(MaterialShowcaseView itemView);
    }

    /** What one item shows; its view is built when the item comes up. */
    private static class Item {
        final View target;
        final String title;
        final String content;
        final String dismissText;
        final String skipText;

        Item(View target, String title, String content, String dismissText, String skipText) {
            this.target = target;
            this.title = title;
            this.content = content;
            this.dismissText = dismissText;
            this.skipText = skipText;
        }
    }

    private final Activity activity;
    private final String showcaseId;
    private final List<Item> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnSequenceItemShownListener shownListener;
    private OnSequenceItemDismissedListener dismissedListener;
    private OnSequenceItemSkippedListener skippedListener;
    private int position = -1;
    private MaterialShowcaseView current;
    private boolean finished = false;

    public MaterialShowcaseSequence(Activity activity, String showcaseId) {
        this.activity = activity;
        this.showcaseId = showcaseId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(View target, String title, String content, String dismissText) {
        items.add(new Item(target, title, content, dismissText, null));
    }

    public void addSequenceItemWithSkip(View target, String title, String content, String dismissText,
                                        String skipText) {
        items.add(new Item(target, title, content, dismissText, skipText));
    }

    /** An item with no title. */
    public void addSequenceItemWithSkip(View target, String content, String dismissText, String skipText) {
        items.add(new Item(target, null, content, dismissText, skipText));
    }

    public void setOnItemShownListener(OnSequenceItemShownListener listener) {
        shownListener = listener;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        dismissedListener = listener;
    }

    public void setOnSequenceItemSkippedListener(OnSequenceItemSkippedListener listener) {
        skippedListener = listener;
    }

    public void start() {
        if (position >= 0 || PrefsManager.isFiredOnce(activity, showcaseId)) return;
        showNext();
    }

    /** Shows the item after the current one once the delay has passed, or ends the sequence. */
    private void showNext() {
        position++;
        if (position >= items.size()) {
            finish();
            return;
        }
        final Item item = items.get(position);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                show(item);
            }
        }, config.getDelay());
    }

    private void show(Item item) {
        if (finished) return;
        if (activity.isFinishing() || activity.isDestroyed()) {
            finished = true;
            return;
        }
        current = new MaterialShowcaseView(activity, this, item.title, item.content,
                item.dismissText, item.skipText);
        current.setBackgroundColor(config.getMaskColor());
        host().addView(current, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (shownListener != null) shownListener.onShow(current, position);
    }

    private ViewGroup host() {
        if (config.getRenderOverNavigationBar()) return (ViewGroup) activity.getWindow().getDecorView();
        return activity.findViewById(android.R.id.content);
    }

    /** The dismiss button: the item goes, the listener hears of it, then the next item comes. */
    void onItemDismissed(MaterialShowcaseView view) {
        if (view != current) return;
        remove(view);
        int shown = position;
        boolean last = shown == items.size() - 1;
        if (last) finish();
        if (dismissedListener != null) dismissedListener.onDismiss(view, shown);
        if (!last) showNext();
    }

    /**
     * The skip button. With a listener, the listener decides (the callers ask for confirmation
     * and then call skip() on the view); without one, the sequence is skipped at once.
     */
    void onSkipTapped(MaterialShowcaseView view) {
        if (view != current) return;
        if (skippedListener != null) skippedListener.onSkp(view);
        else skip(view);
    }

    /** Removes the shown item and ends the sequence. */
    void skip(MaterialShowcaseView view) {
        if (view != current) return;
        remove(view);
        finish();
    }

    private void remove(MaterialShowcaseView view) {
        current = null;
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) parent.removeView(view);
    }

    private void finish() {
        if (finished) return;
        finished = true;
        PrefsManager.setShowcase(activity, showcaseId);
    }
}
