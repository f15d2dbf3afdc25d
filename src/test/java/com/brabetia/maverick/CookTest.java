/*
 * Drives whole cooks through the probe settings screen of a Robolectric app. A simulated probe is
 * advertised, a target is typed and a cook is started. The tests then follow the probe's cooking
 * state, its seconds and its temperature record until the cook ends and a record is saved. The
 * probe changes on background ticks, so every wait goes through Host.waitFor. Across the asserts,
 * state 0 pairs with no cook, 1 with cooking, 2 with close to target, 3 with complete, 4 with
 * resting and 5 with rest complete.
 */
package com.brabetia.maverick;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.brabetia.maverick.devices.Devices;
import com.brabetia.maverick.launcher.Host;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.objects.Record;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.brabetia.maverick.TestApp.choose;
import static com.brabetia.maverick.TestApp.dialogText;
import static com.brabetia.maverick.TestApp.press;
import static com.brabetia.maverick.TestApp.startCook;
import static com.brabetia.maverick.TestApp.tap;
import static com.brabetia.maverick.TestApp.text;
import static com.brabetia.maverick.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CookTest {
    /**
     * Addresses of the two simulated probes; OTHER is used only as the destination of a moved
     * cook.
     */
    private static final String PROBE = "C0:11:22:33:44:01";
    private static final String OTHER = "C0:11:22:33:44:02";
    private TestApp app;

    /**
     * Hands the test's app to TestApp.endCooks after every test, which is why each test assigns
     * app in its first line.
     */
    @After
    public void endCooks() {
        app.endCooks();
    }

    /**
     * Sets the probe's target by tapping the target text and entering value, read in °F on a fresh
     * install, in the input dialog it opens.
     */
    private static void typeTarget(View settings, String value) {
        tap(settings, R.id.settingTargetTemperatureText);
        type(R.id.inputEditText, value, R.id.inputDoneButton);
    }

    /**
     * True once the probe's cooking state equals state within five seconds; callers assert on it,
     * so a miss fails the test instead of hanging it.
     */
    private static boolean reaches(DiscoveredBluetoothDevice probe, int state) throws InterruptedException {
        return Host.waitFor(() -> probe.getmCookingState().getValue() == state, 5000);
    }

    @Test
    public void cookStartsPausesResumesAndStops() throws Exception {
        app = TestApp.start();
        TestApp.noProbeTutorials();
        // The probe reads 25 °C, and the 140 °F target set below is 60 °C, far above that reading,
        // so the cook stays in state 1 throughout.
        DiscoveredBluetoothDevice probe = app.probe(PROBE, "ST1234", 25, 80, 0);
        View view = app.openProbe("ST1234").getView();
        typeTarget(view, "140");

        // The timer button first asks for a cook name, pre-filled with the custom cook string.
        tap(view, R.id.timerButton);
        assertEquals(app.main.getString(R.string.custom_cook), dialogText(R.id.inputEditText));
        // Unticking the box in the start confirmation that follows is what lets the last start in
        // this test skip that dialog.
        type(R.id.inputEditText, "Sunday roast", R.id.inputDoneButton);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.alertStartDialogBox)).setChecked(false);
        press(R.id.alertStartDialogOkButton);
        assertEquals(Integer.valueOf(1), probe.getmCookingState().getValue());
        assertEquals(app.main.getString(R.string.cooking), text(view, R.id.cookingtext));
        assertEquals("Sunday roast", text(view, R.id.cookTitleText));
        // Waiting for two ticks keeps the time check from passing on zero; the text must match the
        // same seconds, so 2 seconds reads 00:00:02.
        assertTrue(Host.waitFor(() -> probe.getSec().getValue() >= 2, 5000));
        assertEquals(String.format("00:00:%02d", probe.getSec().getValue()), text(view, R.id.timeText));

        Button pause = view.findViewById(R.id.pauseButton);
        tap(view, R.id.pauseButton);
        assertEquals(app.main.getString(R.string.resume_cook), pause.getText().toString());
        // paused is the record's second count at the moment of pausing; both waits below measure
        // against it.
        int paused = probe.getTempRecord().sec;
        // A tick already under way may still count; no later one does.
        assertFalse(Host.waitFor(() -> probe.getTempRecord().sec > paused + 1, 2500));
        tap(view, R.id.pauseButton);
        assertEquals(app.main.getString(R.string.pause_cook), pause.getText().toString());
        // Once resumed, ticks count again, so the record passes paused + 1 within five seconds.
        assertTrue(Host.waitFor(() -> probe.getTempRecord().sec > paused + 1, 5000));

        tap(view, R.id.stopButton);
        press(R.id.stopDialogOkButton);
        assertEquals(Integer.valueOf(0), probe.getmCookingState().getValue());
        // The stopped cook is saved at the head of the records, with its name, its target back in
        // °F as typed, and sec equal to cookedSec.
        Record record = app.main.records.get(0);
        assertEquals("Sunday roast", record.getTitle(app.main));
        assertEquals(140, record.getTarget(true));
        assertEquals(record.sec, record.cookedSec);

        // Asked not to confirm again, the next start follows the name dialog at once.
        tap(view, R.id.timerButton);
        // Only the name dialog remains; pressing done starts the cook at once.
        press(R.id.inputDoneButton);
        assertEquals(Integer.valueOf(1), probe.getmCookingState().getValue());
    }

    @Test
    public void cookReachesTargetRestsAndFinishes() throws Exception {
        app = TestApp.start();
        TestApp.noProbeTutorials();
        DiscoveredBluetoothDevice probe = app.probe(PROBE, "ST1234", 25, 80, 0);
        View view = app.openProbe("ST1234").getView();
        // 104 °F is 40 °C, so the advertised readings of 36 °C and 40 °C below move the cook first
        // to close to target and then to complete.
        typeTarget(view, "104");
        startCook(view, "Chicken");

        Devices.advertise(PROBE, Devices.probe("ST1234", 36, 80, 0));
        assertTrue(reaches(probe, 2));
        assertEquals(app.main.getString(R.string.close_to_target), text(view, R.id.cookingtext));
        Devices.advertise(PROBE, Devices.probe("ST1234", 40, 80, 0));
        assertTrue(reaches(probe, 3));
        assertEquals(app.main.getString(R.string.cook_complete), text(view, R.id.cookingtext));
        // The completion notification joins the probe ID, the cook name and the is_done string.
        assertEquals("ST1234: Chicken " + app.main.getString(R.string.is_done) + "!",
                app.notifications(app.main.getString(R.string.cook_complete)).get(0));

        // Starting a rest before any rest time is set shows only a warning; the one-minute rest
        // set next lets it start.
        tap(view, R.id.startRestButton);
        assertEquals(app.main.getString(R.string.start_rest_warning), ShadowToast.getTextOfLatestToast());
        tap(view, R.id.restSettingButton);
        type(R.id.inputRestEditText, "1", R.id.inputRestDoneButton);
        tap(view, R.id.startRestButton);
        assertTrue(reaches(probe, 4));
        assertEquals(app.main.getString(R.string.resting), text(view, R.id.cookingtext));
        // Cancelling the stop dialog must leave the rest running, so the state still moves on to 5
        // below.
        tap(view, R.id.stopRestButton);
        assertEquals(app.main.getString(R.string.confirm_stop_rest), dialogText(R.id.stopDialogTitle));
        press(R.id.stopDialogCancelButton);
        // The rest counts the cook's seconds; it is made to have started a minute ago.
        probe.getTempRecord().restStartTime -= 60;
        assertTrue(reaches(probe, 5));
        assertEquals(app.main.getString(R.string.rest_complete), text(view, R.id.cookingtext));

        // Finishing the rest ends the cook; the saved record keeps the name, the one-minute rest
        // and the highest reading, 40 °C.
        tap(view, R.id.finishRestButton);
        assertEquals(Integer.valueOf(0), probe.getmCookingState().getValue());
        Record record = app.main.records.get(0);
        assertEquals("Chicken", record.name);
        assertEquals(1, record.restDuration);
        assertEquals(40, record.max);
    }

    @Test
    public void aSampleTakenWhileTheProbeWasAwayIsNotTheSavedMinimum() throws Exception {
        app = TestApp.start();
        DiscoveredBluetoothDevice probe = app.probe(PROBE, "ST1234", 25, 80, 0);
        // Disconnecting and idling before the start leaves the probe away when its first sample is
        // taken.
        probe.disconnect();
        Host.idle();
        probe.startCooking(app.main);
        // The first sample, one second in, is taken while the probe is away.
        assertTrue(Host.waitFor(() -> probe.getTempRecord().temperatureList.size() == 1, 5000));
        // Re-advertising the probe at 30 °C brings it back, and the second sample is taken from
        // it.
        app.probe(PROBE, "ST1234", 30, 80, 0);
        assertTrue(Host.waitFor(() -> probe.getTempRecord().temperatureList.size() == 2, 8000));
        probe.stopCooking(app.main);
        Host.idle();
        // Only the 30 °C sample may count as the minimum; the one taken while away must not.
        assertEquals(30, app.main.records.get(0).min);
    }

    @Test
    public void runningCookMovesToAnotherProbe() throws Exception {
        app = TestApp.start();
        TestApp.noProbeTutorials();
        DiscoveredBluetoothDevice probe = app.probe(PROBE, "ST1234", 25, 80, 0);
        View view = app.openProbe("ST1234").getView();
        typeTarget(view, "150");
        startCook(view, "Ham");
        // Two ticks first, so the moved cook can be checked to keep its elapsed seconds.
        assertTrue(Host.waitFor(() -> probe.getSec().getValue() >= 2, 5000));

        // With only one probe known there is nowhere to move the cook.
        tap(view, R.id.inheritButton);
        assertEquals(app.main.getString(R.string.no_probe_available), ShadowToast.getTextOfLatestToast());

        DiscoveredBluetoothDevice other = app.probe(OTHER, "ST5678", 24, 80, 0);
        tap(view, R.id.inheritButton);
        // Picks the first entry of the probe chooser, here the only other probe.
        choose(0);
        assertEquals(Integer.valueOf(0), probe.getmCookingState().getValue());
        assertEquals(Integer.valueOf(1), other.getmCookingState().getValue());
        // The cook arrives with its seconds and its 150 °F target, and the settings page switches
        // to the new probe.
        assertTrue(other.getSec().getValue() >= 2);
        assertEquals(150, other.getTarget(true));
        assertEquals("ST5678", text(app.probePage(), R.id.settingProbeIDText));
        assertTrue(other.isShown());
        // The moved cook keeps ticking on the new probe.
        int sec = other.getSec().getValue();
        assertTrue(Host.waitFor(() -> other.getSec().getValue() > sec, 5000));

        // Back from the moved cook's screen steps back to the list, without the exit prompt.
        int toasts = ShadowToast.shownToastCount();
        app.main.onBackPressed();
        Host.idle();
        assertTrue(app.probePage().findViewById(R.id.guideCooklist) != null);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void runningCookSurvivesRestart() throws Exception {
        app = TestApp.start();
        TestApp.noProbeTutorials();
        DiscoveredBluetoothDevice probe = app.probe(PROBE, "ST1234", 25, 80, 0);
        View view = app.openProbe("ST1234").getView();
        typeTarget(view, "140");
        startCook(view, "Roast");
        // At least three ticks, so the restored seconds are compared against a non-zero count.
        assertTrue(Host.waitFor(() -> probe.getSec().getValue() >= 3, 6000));
        int sec = probe.getSec().getValue();
        long started = probe.getTempRecord().startDate.getTime() / 1000;
        // The running cook is stored before the restart; the restored app must pick it up when the
        // probe is advertised again.
        app.service.storeTasks();

        app = app.restart();
        DiscoveredBluetoothDevice back = app.probe(PROBE, "ST1234", 26, 80, 0);
        // The cook resumes as soon as the probe reappears, with no seconds lost and the same
        // target.
        assertTrue(reaches(back, 1));
        assertTrue(back.getSec().getValue() >= sec);
        assertEquals(140, back.getTarget(true));
        View restored = app.openProbe("ST1234").getView();
        assertEquals("Roast", text(restored, R.id.cookTitleText));
        assertEquals("Target: 140°F", text(restored, R.id.settingTargetTemperatureText));
        assertTrue(Host.waitFor(() -> back.getSec().getValue() > sec + 1, 5000));

        tap(restored, R.id.stopButton);
        press(R.id.stopDialogOkButton);
        Record record = app.main.records.get(0);
        assertEquals("Roast", record.getTitle(app.main));
        // The start date matches to the second, so the saved start is the one from before the
        // restart.
        assertEquals(started, record.startDate.getTime() / 1000);
    }
}
