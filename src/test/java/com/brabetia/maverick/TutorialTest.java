/*
 * Robolectric tests of the in-app tutorial: the info tab's manual index and FAQ button, and the
 * step-by-step showcase overlays on the records, summary, share and probe screens. setUp starts a
 * fresh app for each test, and the test drives it through the navigation, the pager's fragments
 * and their views. An overlay is found by running the main looper for one second and then
 * searching the window's view tree for a MaterialShowcaseView. Its buttons are pressed by their
 * visible text, and the question dialog that closes a sequence is answered through ShadowDialog.
 * The tests check that each sequence shows once, stays away on later visits and comes back after
 * the settings' restart button.
 */
package com.brabetia.maverick;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brabetia.maverick.launcher.Host;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    private TestApp app;

    @Before
    public void setUp() {
        app = TestApp.start();
    }

    @Test
    public void aChapterOpensTheManualAtItsPageAndFaqOpensTheWebsite() {
        app.open(R.id.navigation_info);
        // Pager item 3 must be the tutorial wrapper; the cast fails the test otherwise.
        TutorialWrapperFragment tutorial = (TutorialWrapperFragment) app.main.fragmentAdapter.getItem(3);
        ExpandableListView index = tutorial.getView().findViewById(R.id.tutorialList);
        // Eight chapter groups, and child 0 of group 2 is the cook-records chapter.
        assertEquals(8, index.getExpandableListAdapter().getGroupCount());
        assertEquals(app.main.getString(R.string.cook_records), index.getExpandableListAdapter().getChild(2, 0));
        // The group is expanded first so that its child has a row in the flat list to click.
        index.expandGroup(2);
        // Group 2, child 0 becomes a packed position, then the flat row index that
        // performItemClick needs.
        index.performItemClick(null, index.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
        Host.idle();
        Fragment page = tutorial.getChildFragmentManager().findFragmentById(R.id.tutorialContainer);
        assertTrue(page instanceof TutorialFragment);
        // That chapter opens the manual at page 17, shown in a PDFView.
        assertEquals(17, ((TutorialFragment) page).page);
        assertTrue(page.getView().findViewById(R.id.pdfView) instanceof PDFView);

        app.open(R.id.navigation_info);
        assertTrue(tutorial.getChildFragmentManager().findFragmentById(R.id.tutorialContainer) instanceof TutorialIndexFragment);
        tutorial.getView().findViewById(R.id.fAQButton).performClick();
        // The FAQ button starts an activity rather than a fragment, and Robolectric keeps its
        // intent as the next started activity.
        Intent browser = shadowOf(app.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(app.main.getString(R.string.faq_web)), browser.getData());
    }

    /** The guided overlay now shown over the screen, or null. */
    private static MaterialShowcaseView overlay(View view) {
        // Depth-first, in child order: returns the first MaterialShowcaseView found, or null when
        // the subtree has none.
        if (view instanceof MaterialShowcaseView) return (MaterialShowcaseView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MaterialShowcaseView found = overlay(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private MaterialShowcaseView overlay() {
        // One simulated second of the main looper runs first, so an overlay posted to show within
        // it is attached before the search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return overlay(app.main.getWindow().getDecorView());
    }

    /** Taps the overlay's button with the given text. */
    private void tap(MaterialShowcaseView overlay, int text) {
        // performClick is false when the button has no click listener, so this fails both for a
        // missing button and for one that does nothing.
        assertTrue(tap((View) overlay, app.main.getString(text)));
    }

    private static boolean tap(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // A match without a listener gives false, so the search goes on to later siblings.
                if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private Fragment records() {
        // Pager item 1 is the records wrapper; its container holds the list or, once a row has
        // been opened, the cook summary.
        return ((RecordWrapperFragment) app.main.fragmentAdapter.getItem(1)).getChildFragmentManager().findFragmentById(R.id.recordContainer);
    }

    /** Answers the tutorial's question ("see it again?" after the last item, "skip it?" after Skip). */
    private void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        Host.idle();
    }

    @Test
    public void overlaysOfRecordsSummaryAndShareShowOnceAndAgainAfterRestart() {
        app.main.addRecord(TestApp.record("Brisket", 1700000000, 63, 20, 30, 40, 50));
        app.open(R.id.navigation_record);
        MaterialShowcaseView overlay = overlay();
        assertEquals(app.main.getString(R.string.record_tutorial_1), overlay.getTitleText());
        app.open(R.id.navigation_setting);
        // The tab switch is ignored while the overlay is up: the pager stays on item 1.
        assertEquals(1, app.main.pager.getCurrentItem());
        tap(overlay, R.string.next);
        overlay = overlay();
        assertEquals(app.main.getString(R.string.record_tutorial_2), overlay.getTitleText());
        tap(overlay, R.string.next);
        // Cancel declines to see the record sequence again, so no overlay follows.
        answer(R.id.tutorialDialogCancelButton);
        assertNull(overlay());

        ((RecyclerView) records().getView().findViewById(R.id.recordList)).getChildAt(0).performClick();
        overlay = overlay();
        assertEquals(app.main.getString(R.string.summary_tutorial_1), overlay.getTitleText());
        tap(overlay, R.string.next);
        answer(R.id.tutorialDialogCancelButton);
        records().getView().findViewById(R.id.cookSummaryShareButton).performClick();
        overlay = overlay();
        assertEquals(app.main.getString(R.string.share_tutorial_1), overlay.getTitleText());
        // Skip ends the share sequence early, and OK on the question that follows confirms it.
        tap(overlay, R.string.skip);
        answer(R.id.tutorialDialogOkButton);
        assertNull(overlay());
        // Once the last sequence is done, the static showcase flag is off.
        assertFalse(MainActivity.showcase);

        // Seen once: coming back to these screens shows none of them again.
        app.open(R.id.navigation_record);
        assertTrue(records() instanceof CookSummaryFragment);
        assertNull(overlay());
        app.open(R.id.navigation_record);
        app.open(R.id.navigation_setting);
        app.open(R.id.navigation_record);
        assertNull(overlay());

        // The restart button on the settings page (pager item 4) brings the sequences back in the
        // same order.
        app.open(R.id.navigation_setting);
        ((SettingWrapperFragment) app.main.fragmentAdapter.getItem(4)).getView().findViewById(R.id.restartTutorial).performClick();
        Host.idle();
        app.open(R.id.navigation_record);
        assertEquals(app.main.getString(R.string.record_tutorial_1), overlay().getTitleText());
        tap(overlay(), R.string.skip);
        answer(R.id.tutorialDialogOkButton);
        ((RecyclerView) records().getView().findViewById(R.id.recordList)).getChildAt(0).performClick();
        assertEquals(app.main.getString(R.string.summary_tutorial_1), overlay().getTitleText());
        tap(overlay(), R.string.next);
        answer(R.id.tutorialDialogCancelButton);
        records().getView().findViewById(R.id.cookSummaryShareButton).performClick();
        assertEquals(app.main.getString(R.string.share_tutorial_1), overlay().getTitleText());
    }

    @Test
    public void probeListOverlayShowsOnceAndAgainAfterRestart() throws Exception {
        // A probe report alone brings up the probe overlay; the probe tab is not opened first.
        app.probe("C0:11:22:33:44:01", "ST1234", 25, 80, 0);
        MaterialShowcaseView overlay = overlay();
        assertEquals(app.main.getString(R.string.probe_tutorial_1), overlay.getTitleText());
        tap(overlay, R.string.skip);
        answer(R.id.tutorialDialogOkButton);
        assertNull(overlay());
        // Neither a later reading from the same probe nor opening the tab shows it again.
        app.probe("C0:11:22:33:44:01", "ST1234", 26, 80, 0);
        app.open(R.id.navigation_probe);
        assertNull(overlay());

        app.open(R.id.navigation_setting);
        ((SettingWrapperFragment) app.main.fragmentAdapter.getItem(4)).getView().findViewById(R.id.restartTutorial).performClick();
        Host.idle();
        app.open(R.id.navigation_probe);
        assertEquals(app.main.getString(R.string.probe_tutorial_1), overlay().getTitleText());
    }
}
