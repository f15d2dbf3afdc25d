/*
 * Exercises the probe settings screen and the screens it leads to. It covers renaming, setting the
 * target by the arc or by typing, the guided cook rows and the cook setup pages they open, loading
 * a previous cook, the back button, tutorial overlays and the unit on a fresh install. Tests open
 * the screen through TestApp.openProbe and reach the guided rows through the fragment's
 * guideCookFragment view. Texts are asserted in °F while the probe's target reads back in °C, so
 * many checks pair the two, for example 60 °C with 140 °F.
 */
package com.brabetia.maverick;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.brabetia.maverick.launcher.Host;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.objects.Record;
import com.brabetia.maverick.ultils.IntentActions;
import com.brabetia.maverick.ultils.Utils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.triggertrap.seekarc.SeekArc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Date;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;

import static com.brabetia.maverick.TestApp.choose;
import static com.brabetia.maverick.TestApp.dialogText;
import static com.brabetia.maverick.TestApp.press;
import static com.brabetia.maverick.TestApp.row;
import static com.brabetia.maverick.TestApp.startCook;
import static com.brabetia.maverick.TestApp.tap;
import static com.brabetia.maverick.TestApp.tapRow;
import static com.brabetia.maverick.TestApp.text;
import static com.brabetia.maverick.TestApp.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProbeSettingsTest {
    private static final String PROBE = "C0:11:22:33:44:01";
    private TestApp app;

    /**
     * Hands the test's app to TestApp.endCooks after every test.
     */
    @After
    public void endCooks() {
        app.endCooks();
    }

    /**
     * Text of the choice shown in the guided row at position.
     */
    private static String choice(RecyclerView rows, int position) {
        return text(row(rows, position), R.id.guidedCookChoiceText);
    }

    /** Taps a guided cook row and picks an entry of the dialog it opens. */
    private static void pick(RecyclerView rows, int row, int item) {
        tapRow(rows, row);
        choose(item);
    }

    /**
     * The guided cook fragment's root view is itself the RecyclerView of rows.
     */
    private static RecyclerView guidedRows(ProbeSettingFragment settings) {
        return (RecyclerView) settings.guideCookFragment.getView();
    }

    /**
     * The page the probe tab currently shows; the tests compare it with the settings view to tell
     * whether they are back on that screen.
     */
    private View top() {
        return app.probePage();
    }

    @Test
    public void renameTargetGuidedRowsAndPreviousCook() throws Exception {
        app = TestApp.start();
        TestApp.noProbeTutorials();
        // Gson's fromJson on a String accepts this lenient form with unquoted names and single
        // quotes; the record is a previous cook of 57 °C with a 12-minute rest.
        Record lamb = new Gson().fromJson("{id:'ST9',detailChoices:[2,1,3],targetTemp:57,restDuration:12,name:'Lamb night'}", Record.class);
        // The JSON carries no start date, so one is set before the record joins the list.
        lamb.startDate = new Date();
        app.main.records.add(lamb);
        DiscoveredBluetoothDevice probe = app.probe(PROBE, "ST1234", 25, 80, 0);
        ProbeSettingFragment settings = app.openProbe("ST1234");
        View view = settings.getView();

        tap(view, R.id.settingProbeIDText);
        type(R.id.inputEditText, "Brisket", R.id.inputDoneButton);
        assertEquals("Brisket", text(view, R.id.settingProbeIDText));
        // The new name is also kept in the static map keyed by the probe ID.
        assertEquals("Brisket", MainActivity.nameHashMap.get("ST1234"));

        // A touch at three o'clock on the arc is a quarter of its 0-100 °C.
        SeekArc arc = view.findViewById(R.id.seekArc);
        // x sits one pixel inside the right padding and y at half the height.
        float x = arc.getWidth() - arc.getPaddingRight() - 1, y = arc.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // 25 °C, a quarter of the range, shows as 77 °F.
        assertEquals(25, probe.getTarget(false));
        assertEquals("Target: 77°F", text(view, R.id.settingTargetTemperatureText));

        tap(view, R.id.settingTargetTemperatureText);
        // 250 °F is rejected: the dialog stays open with a toast, and the valid 140 °F typed into
        // it next becomes 60 °C.
        assertTrue(type(R.id.inputEditText, "250", R.id.inputDoneButton).isShowing());
        assertEquals(app.main.getString(R.string.input_invalid_f), ShadowToast.getTextOfLatestToast());
        type(R.id.inputEditText, "140", R.id.inputDoneButton);
        assertEquals("Target: 140°F", text(view, R.id.settingTargetTemperatureText));
        assertEquals(60, probe.getTarget(false));

        RecyclerView rows = guidedRows(settings);
        // Picks in the food, cut and doneness rows, which are stored as choices 0, 1 and 2.
        pick(rows, 0, 1);
        pick(rows, 1, 1);
        pick(rows, 2, 2);
        assertArrayEquals(new int[]{0, 1, 2}, probe.getChoices());
        assertEquals(app.main.getResources().getStringArray(R.array.doneness1)[2], choice(rows, 2));
        // Beef, any cut, the third doneness: 63 °C in the cook setup table.
        assertEquals("Target: 145°F", text(view, R.id.settingTargetTemperatureText));
        // The fourth row is the rest row; 7 typed in the rest dialog shows there in minutes.
        tapRow(rows, 3);
        type(R.id.inputRestEditText, "7", R.id.inputRestDoneButton);
        assertEquals("7 " + app.main.getString(R.string.minutes), choice(rows, 3));

        TabLayout tabs = view.findViewById(R.id.probeSettingTab);
        // The second tab lists previous cooks. Tapping the only one loads its choices, its 57 °C
        // target as 135 °F, its 12-minute rest and its name, and switches back to the first tab.
        tabs.getTabAt(1).select();
        Host.idle();
        tapRow(view.findViewById(R.id.recordList), 0);
        assertArrayEquals(new int[]{2, 1, 3}, probe.getChoices());
        assertEquals("Target: 135°F", text(view, R.id.settingTargetTemperatureText));
        assertEquals(12, probe.getRestTimeSetting());
        assertEquals("Lamb night", probe.getCookName());
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    @Test
    public void cookSetupPagesEditDonenessTemperaturesAndCookProfiles() throws Exception {
        app = TestApp.start();
        TestApp.noProbeTutorials();
        DiscoveredBluetoothDevice probe = app.probe(PROBE, "ST1234", 25, 80, 0);
        ProbeSettingFragment settings = app.openProbe("ST1234");
        String[] foods = app.main.getResources().getStringArray(R.array.guide_cook_meat_array);

        // The food type row's last entry opens the cook setup pages.
        pick(guidedRows(settings), 0, foods.length + 2);
        // Beef, then the third cut; the toolbar's edit action puts the doneness list into edit
        // mode.
        tap(top(), R.id.beefButton);
        tapRow(top().findViewById(R.id.cutOfMeatList), 2);
        ((Toolbar) top().findViewById(R.id.donenessToolbar)).getMenu().performIdentifierAction(R.id.doneness_edit, 0);
        RecyclerView doneness = top().findViewById(R.id.donenessList);
        // In edit mode a tap edits the doneness temperature, so the second doneness is set to 150
        // °F and its label shows it.
        tapRow(doneness, 1);
        type(R.id.inputEditText, "150", R.id.inputDoneButton);
        assertEquals(app.main.getResources().getStringArray(R.array.doneness1)[1] + " (150°F)",
                text(row(doneness, 1), R.id.listItemText));
        // Tapping it again chooses it and returns to the settings view, with choices 0, 2, 1 and
        // the 150 °F target.
        tapRow(doneness, 1);
        assertEquals(settings.getView(), top());
        assertArrayEquals(new int[]{0, 2, 1}, probe.getChoices());
        assertEquals("Target: 150°F", text(top(), R.id.settingTargetTemperatureText));
        // Choosing leaves the rest dialog showing, so it is cancelled before the next round.
        press(R.id.inputRestCancelButton);

        pick(guidedRows(settings), 0, foods.length + 2);
        // On the empty profile page the add image opens the profile dialog, used here for a 190 °F
        // profile named Ribs.
        tap(top(), R.id.profileButton);
        tap(top(), R.id.noCookProfileImage);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.inputProfileNameEditText)).setText("Ribs");
        type(R.id.inputProfileEditTargetText, "190", R.id.inputProfileDoneButton);
        ((Toolbar) top().findViewById(R.id.cutOfMeatToolbar)).getMenu().performIdentifierAction(R.id.cook_profile_edit, 0);
        // After the edit action, a tap reopens the profile with its saved target, and saving
        // renames it and sets 195 °F.
        RecyclerView profiles = top().findViewById(R.id.cutOfMeatList);
        tapRow(profiles, 0);
        assertEquals("190", dialogText(R.id.inputProfileEditTargetText));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.inputProfileNameEditText)).setText("Pork ribs");
        type(R.id.inputProfileEditTargetText, "195", R.id.inputProfileDoneButton);
        assertEquals("Pork ribs (195°F)", text(row(profiles, 0), R.id.listItemText));
        // A tap now selects the profile: the first choice becomes -3, the target 195 °F, and the
        // food row shows the profile name.
        tapRow(profiles, 0);
        assertEquals(settings.getView(), top());
        assertEquals(-3, probe.getChoices()[0]);
        assertEquals("Target: 195°F", text(top(), R.id.settingTargetTemperatureText));
        assertEquals("Pork ribs", choice(guidedRows(settings), 0));
    }

    @Test
    public void backStepsBackThroughTheProbeScreensAndOffersToExitOnlyFromTheList() throws Exception {
        app = TestApp.start();
        TestApp.noProbeTutorials();
        app.probe(PROBE, "ST1234", 25, 80, 0);
        ProbeSettingFragment settings = app.openProbe("ST1234");
        pick(guidedRows(settings), 0, app.main.getResources().getStringArray(R.array.guide_cook_meat_array).length + 2);
        tap(top(), R.id.beefButton);
        // The first back leaves the cut list for the page with the beef button.
        app.main.onBackPressed();
        Host.idle();
        assertTrue(top().findViewById(R.id.beefButton) != null);
        // The second back returns to the settings view.
        app.main.onBackPressed();
        Host.idle();
        assertEquals(settings.getView(), top());
        // The third back reaches the probe list with no exit toast; only a back pressed from the
        // list asks to exit.
        app.main.onBackPressed();
        Host.idle();
        assertTrue(top().findViewById(R.id.guideCooklist) != null);
        assertNull(ShadowToast.getLatestToast());
        app.main.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restRowFollowsTheFoodTypeAndTurkeyGetsItsTarget() throws Exception {
        app = TestApp.start();
        TestApp.noProbeTutorials();
        DiscoveredBluetoothDevice probe = app.probe(PROBE, "ST1234", 25, 80, 0);
        ProbeSettingFragment settings = app.openProbe("ST1234");
        RecyclerView rows = guidedRows(settings);

        // Fish (entry 5, type 4) has no rest: the cook offers none, so neither do the rows.
        pick(rows, 0, 5);
        // With no rest, the rest row's content is hidden.
        assertEquals(0, probe.getRestTimeSetting());
        assertEquals(View.INVISIBLE, row(rows, 3).findViewById(R.id.guideContent).getVisibility());

        // Entry 6, the third cut and the first doneness are stored as 5, 2, 0, and the rest row
        // then defaults to five minutes.
        pick(rows, 0, 6);
        pick(rows, 1, 2);
        pick(rows, 2, 0);
        // Whichever row's view a refresh hands them, the rows above the rest row show in full.
        for (int r = 0; r < 3; r++) {
            assertEquals(View.VISIBLE, row(rows, r).findViewById(R.id.guideContent).getVisibility());
            assertEquals(View.VISIBLE, row(rows, r).findViewById(R.id.guideDropArrow).getVisibility());
        }
        assertArrayEquals(new int[]{5, 2, 0}, probe.getChoices());
        assertEquals(app.main.getResources().getStringArray(R.array.meat_part_7)[2], choice(rows, 1));
        // Turkey's one doneness is 77 °C in the cook setup table.
        assertEquals("Target: 171°F", text(settings.getView(), R.id.settingTargetTemperatureText));
        assertEquals("5 " + app.main.getString(R.string.minutes), choice(rows, 3));
        tapRow(rows, 3);
        // The rest dialog opens with the five-minute default already filled in.
        assertEquals("5", dialogText(R.id.inputRestEditText));
    }

    /**
     * Counts receivers registered with LocalBroadcastManager for action by reading its private
     * mActions map through reflection; an action never registered counts as 0.
     */
    private int receivers(String action) {
        java.util.Map<String, java.util.List<?>> actions = ReflectionHelpers.getField(
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app.main), "mActions");
        return actions.containsKey(action) ? actions.get(action).size() : 0;
    }

    @Test
    public void returningToTheSettingsScreenAddsNoObserversOrReceivers() throws Exception {
        app = TestApp.start();
        TestApp.noProbeTutorials();
        DiscoveredBluetoothDevice probe = app.probe(PROBE, "ST1234", 25, 80, 0);
        ProbeSettingFragment settings = app.openProbe("ST1234");
        // Observer and receiver counts after the first open; the three round trips below must
        // leave all three unchanged.
        int pause = TestApp.observers(probe.getPause()), wifi = TestApp.observers(probe.getWifi());
        int reload = receivers(IntentActions.RELOAD_GUIDE_COOK_INTENT);
        for (int i = 0; i < 3; i++) {
            // Out to a cook setup page and back: the screen pauses and resumes.
            pick(guidedRows(settings), 0, app.main.getResources().getStringArray(R.array.guide_cook_meat_array).length + 2);
            app.main.onBackPressed();
            Host.idle();
        }
        assertEquals(settings.getView(), top());
        assertEquals(pause, TestApp.observers(probe.getPause()));
        assertEquals(wifi, TestApp.observers(probe.getWifi()));
        assertEquals(reload, receivers(IntentActions.RELOAD_GUIDE_COOK_INTENT));
    }

    /** The guided overlays on screen, first shown first. */
    private ArrayDeque<MaterialShowcaseView> overlays() {
        ArrayDeque<MaterialShowcaseView> found = new ArrayDeque<>();
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(app.main.getWindow().getDecorView());
        // Breadth-first walk from the decor view; an overlay's children are not searched, so only
        // outermost overlays are reported.
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof MaterialShowcaseView) {
                found.add((MaterialShowcaseView) v);
            } else if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    views.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        return found;
    }

    private MaterialShowcaseView overlayAfterDelay() {
        // One second of main-looper time lets overlays posted with a delay appear; returns the
        // first one found, or null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return overlays().peek();
    }

    /** Taps through the overlays of a tutorial, then declines to see it again. */
    private void goThroughOverlays() {
        MaterialShowcaseView overlay = overlays().peek();
        // At most 20 taps, so a tutorial that never ends fails the assert instead of looping; each
        // tap clicks the first view in the overlay box's last child and then waits for the next
        // overlay.
        for (int i = 0; i < 20 && overlay != null; i++) {
            ViewGroup box = (ViewGroup) overlay.getChildAt(0);
            ((ViewGroup) box.getChildAt(box.getChildCount() - 1)).getChildAt(0).performClick();
            overlay = overlayAfterDelay();
        }
        assertNull(overlay);
        press(R.id.tutorialDialogCancelButton);
    }

    @Test
    public void tutorialShowsOnceAndAgainAfterRestartTutorial() throws Exception {
        app = TestApp.start();
        // Set for the probe list's showcase ID before the list appears; the settings tutorial is
        // then the first overlay checked.
        PrefsManager.setShowcase(app.main, "ECPin_Probe_List");
        app.probe(PROBE, "ST1234", 25, 80, 0);
        String first = app.main.getString(R.string.probe_setting_tutorial_1);
        View view = app.openProbe("ST1234").getView();
        assertEquals(first, overlayAfterDelay().getTitleText());
        // The static showcase flag is up while the tutorial runs.
        assertTrue(MainActivity.showcase);
        goThroughOverlays();
        startCook(view, "Ribs");
        assertEquals(app.main.getString(R.string.probe_cooking_tutorial_1), overlayAfterDelay().getTitleText());
        goThroughOverlays();
        tap(view, R.id.stopButton);
        press(R.id.stopDialogOkButton);
        // Stopping the cook brings no further overlay.
        assertNull(overlayAfterDelay());

        BottomNavigationView nav = app.main.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_setting);
        Host.idle();
        // Restart tutorial on the settings tab; the probe tab is then selected twice, idling after
        // each selection, before the probe is opened again.
        tap(app.main.findViewById(R.id.settingContainer), R.id.restartTutorial);
        nav.setSelectedItemId(R.id.navigation_probe);
        Host.idle();
        nav.setSelectedItemId(R.id.navigation_probe);
        Host.idle();
        app.openProbe("ST1234");
        // More than one overlay may be on screen after the restart, so any one with the first
        // title passes.
        boolean shown = false;
        overlayAfterDelay();
        for (MaterialShowcaseView overlay : overlays()) {
            shown |= overlay.getTitleText().equals(first);
        }
        assertTrue(shown);
    }

    @Test
    public void freshInstallShowsFahrenheitEverywhere() throws Exception {
        app = TestApp.start();
        TestApp.noProbeTutorials();
        app.probe(PROBE, "ST1234", 25, 80, 0);
        RecyclerView list = app.main.findViewById(R.id.guideCooklist);
        assertEquals("77°F", text(list.getChildAt(0), R.id.currentTemperatureText));

        View settings = app.openProbe("ST1234").getView();
        assertEquals("77°F", text(settings, R.id.settingCurrentTemperatureText));
        // On a fresh install 25 °C shows as 77 °F, and the target as 122 °F, which is 50 °C.
        assertEquals("Target: 122°F", text(settings, R.id.settingTargetTemperatureText));
        assertTrue(Utils.isFahrenheit(app.main));

        BottomNavigationView nav = app.main.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_setting);
        Host.idle();
        Spinner unit = app.main.findViewById(R.id.unitSpinner);
        // The unit spinner on the settings tab sits at position 1, matching the °F shown
        // everywhere.
        assertEquals(1, unit.getSelectedItemPosition());
    }
}
