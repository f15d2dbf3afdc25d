// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview): only the members this app calls, written from its callers.
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The overlay of one sequence item: a mask of the config's colour holding the title, the content
 * text, a dismiss button and, for items added with skip, a skip button. The sequence adds it to
 * the activity's window and removes it.
 */
public class MaterialShowcaseView extends FrameLayout {
    private final MaterialShowcaseSequence sequence;
    private final String title;

    MaterialShowcaseView(Context context, MaterialShowcaseSequence sequence, String title, String content,
                         String dismissText, String skipText) {
        super(context);
        this.sequence = sequence;
        this.title = title;
        // The mask takes every touch, so the screen behind it cannot be used while it shows.
        setClickable(true);

        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);

        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(24);
            box.addView(titleView);
        }
        TextView contentView = new TextView(context);
        contentView.setText(content);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(16);
        box.addView(contentView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button dismiss = new Button(context);
        dismiss.setText(dismissText);
        dismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialShowcaseView.this.sequence.onItemDismissed(MaterialShowcaseView.this);
            }
        });
        buttons.addView(dismiss);
        if (skipText != null) {
            Button skip = new Button(context);
            skip.setText(skipText);
            skip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MaterialShowcaseView.this.sequence.onSkipTapped(MaterialShowcaseView.this);
                }
            });
            buttons.addView(skip);
        }
        box.addView(buttons);

        addView(box, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** The item's title, or "" for an item added without one. */
    public String getTitleText() {
        return title == null ? "" : title;
    }

    /** Removes this item and ends its sequence; no further items are shown. */
    public void skip() {
        sequence.skip(this);
    }
}
