/*
 * Checks probe reminders under Robolectric with simulated probes. Reminders are added through the
 * probe settings screen's dialogs, a cook is started, and then advertised readings or elapsed time
 * must yield both a notification and an in-app alert dialog. Other tests cover copying a reminder
 * to a second probe, reusing rows in the probe-choice list, and removing reminders. Each test
 * starts its own app, and the @After hook ends any running cooks.
 */
package com.brabetia.maverick;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabetia.maverick.devices.Devices;
import com.brabetia.maverick.launcher.Host;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static com.brabetia.maverick.TestApp.choose;
import static com.brabetia.maverick.TestApp.dialogText;
import static com.brabetia.maverick.TestApp.press;
import static com.brabetia.maverick.TestApp.startCook;
import static com.brabetia.maverick.TestApp.tap;
import static com.brabetia.maverick.TestApp.tapRow;
import static com.brabetia.maverick.TestApp.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Bluetooth addresses of the simulated probes, kept apart so the two can advertise
     * independently.
     */
    private static final String PROBE = "C0:11:22:33:44:01";
    private static final String OTHER = "C0:11:22:33:44:02";
    private TestApp app;

    /**
     * Every test that starts a cook relies on this to end it, so that no cook runs on into the
     * next test.
     */
    @After
    public void endCooks() {
        app.endCooks();
    }

    /** Opens the reminder dialog of the given type (0 temperature, 1 time). */
    private static Dialog newReminder(View settings, int type) {
        // The notice button offers a choice of reminder type, and choose(type) picks it. The
        // dialog that opens is then the latest one.
        tap(settings, R.id.noticeButton);
        choose(type);
        return ShadowDialog.getLatestDialog();
    }

    private String reached(String probe) {
        // A temperature reminder set with seekbar progress 30 fires at 30 °C, which is displayed
        // as 86 °F.
        return probe + ": " + app.main.getString(R.string.temperature_has_reached) + " 86°F";
    }

    @Test
    public void timeAndTemperatureRemindersFire() throws Exception {
        app = TestApp.start();
        TestApp.noProbeTutorials();
        app.probe(PROBE, "ST1234", 25, 80, 0);
        View view = app.openProbe("ST1234").getView();
        ((NumberPicker) newReminder(view, 1).findViewById(R.id.secondPicker)).setValue(1);
        press(R.id.spinDoneButton);
        ((SeekBar) newReminder(view, 0).findViewById(R.id.temperatureDialogSeekbar)).setProgress(30);
        press(R.id.temperatureDialogAddButton);
        assertEquals("2", text(view, R.id.probeNoticeText));
        startCook(view, "Wings");

        String temperature = app.main.getString(R.string.temperature_reminder);
        // The probe advertises 31, one above the 30 °C reminder, so the temperature reminder
        // fires.
        Devices.advertise(PROBE, Devices.probe("ST1234", 31, 80, 0));
        assertTrue(Host.waitFor(() -> !app.notifications(temperature).isEmpty(), 5000));
        assertEquals(reached("ST1234"), app.notifications(temperature).get(0));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        assertEquals(temperature, text(shown.getWindow().getDecorView(), R.id.alertDialogTitle));

        String time = app.main.getString(R.string.time_reminder);
        // The time reminder needs real elapsed cook time, which is why the wait is longer than for
        // the temperature case.
        assertTrue(Host.waitFor(() -> !app.notifications(time).isEmpty(), 20000));
        assertEquals("ST1234: 00:00:10 " + app.main.getString(R.string.has_passed), app.notifications(time).get(0));
        assertEquals("00:00:10 " + app.main.getString(R.string.has_passed), dialogText(R.id.alertDialogMessage));
    }

    @Test
    public void reminderAddedToSeveralProbesFiresOnEach() throws Exception {
        app = TestApp.start();
        TestApp.noProbeTutorials();
        app.probe(PROBE, "ST1234", 25, 80, 0);
        DiscoveredBluetoothDevice other = app.probe(OTHER, "ST5678", 24, 80, 0);
        View view = app.openProbe("ST1234").getView();
        ((SeekBar) newReminder(view, 0).findViewById(R.id.temperatureDialogSeekbar)).setProgress(30);
        // The multiple-probe route opens a list of probes to copy the reminder to. Tapping row 0
        // adds it to the second probe, as its notice list of one shows, and the current probe's
        // counter also reads 1.
        press(R.id.temperatureDoneMultipleButton);
        RecyclerView probes = ShadowDialog.getLatestDialog().findViewById(R.id.multipleProbeList);
        tapRow(probes, 0);
        press(R.id.multipleProbeDialogButton);
        assertEquals(View.VISIBLE, view.findViewById(R.id.probeNoticeText).getVisibility());
        assertEquals("1", text(view, R.id.probeNoticeText));
        assertEquals(1, other.getNoticeList().size());

        startCook(view, "Wings");
        BottomNavigationView nav = app.main.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_probe);
        Host.idle();
        // Switching tabs back to the probe list before opening ST5678 lets that probe's own cook
        // start as well.
        startCook(app.openProbe("ST5678").getView(), "Thighs");
        Devices.advertise(PROBE, Devices.probe("ST1234", 31, 80, 0));
        Devices.advertise(OTHER, Devices.probe("ST5678", 31, 80, 0));
        String temperature = app.main.getString(R.string.temperature_reminder);
        // Both probes cross 30 °C, so two separate notifications are expected, one per probe name.
        assertTrue(Host.waitFor(() -> app.notifications(temperature).size() == 2, 5000));
        assertTrue(app.notifications(temperature).containsAll(Arrays.asList(reached("ST1234"), reached("ST5678"))));
    }

    @Test
    public void aProbeChoiceRowReusedForAnotherProbeShowsThatProbesTick() {
        app = TestApp.start();
        // Built alone, without a dialog, so that one holder can be rebound by hand the way a
        // scrolling RecyclerView would reuse it.
        MultipleSelectListAdapter adapter = new MultipleSelectListAdapter(new ArrayList<>(Arrays.asList("ST1234", "ST5678")));
        RecyclerView list = new RecyclerView(app.main);
        list.setLayoutManager(new LinearLayoutManager(app.main));
        MultipleSelectListAdapter.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 0);
        holder.itemView.performClick();
        // Scrolled away, the row's view is bound to the next probe.
        adapter.bindViewHolder(holder, 1);
        // After rebinding to probe 1, the row must show probe 1's unchecked state, not the tick
        // left by probe 0. The second click then selects probe 1, so both end up selected.
        assertFalse(((CheckedTextView) holder.itemView).isChecked());
        holder.itemView.performClick();
        assertArrayEquals(new boolean[]{true, true}, adapter.getSelected());
    }

    @Test
    public void remindersAreRemovedOneByOneOrWithTheClearChoice() throws Exception {
        app = TestApp.start();
        TestApp.noProbeTutorials();
        DiscoveredBluetoothDevice probe = app.probe(PROBE, "ST1234", 25, 80, 0);
        ProbeSettingFragment settings = app.openProbe("ST1234");
        View view = settings.getView();
        // Three temperature reminders are added, at 30, 60 and 70 °C.
        for (int celsius : new int[]{30, 60, 70}) {
            ((SeekBar) newReminder(view, 0).findViewById(R.id.temperatureDialogSeekbar)).setProgress(celsius);
            press(R.id.temperatureDialogAddButton);
        }
        Spinner list = view.findViewById(R.id.probeSettingSpinner);
        // The spinner's second drop-down row is the 60 °C reminder, shown as 140 °F. Its remove
        // button deletes only that one.
        View second = list.getAdapter().getDropDownView(1, null, list);
        assertEquals(app.main.getString(R.string.temperature_reminder) + ": 140°F", text(second, R.id.probSpinnerContent));
        tap(second, R.id.spinnerItemRemoveButton);
        assertEquals(Arrays.asList(30, 70), Arrays.asList(probe.getNoticeList().get(0).value, probe.getNoticeList().get(1).value));
        assertEquals("2", text(view, R.id.probeNoticeText));

        // The food type row's first entry clears the choice and the reminders.
        RecyclerView rows = (RecyclerView) settings.guideCookFragment.getView();
        // Picking food type 1 and then the first entry resets the choice to -1 and clears every
        // reminder, which hides the counter.
        tapRow(rows, 0);
        choose(1);
        tapRow(rows, 0);
        choose(0);
        assertEquals(-1, probe.getChoices()[0]);
        assertTrue(probe.getNoticeList().isEmpty());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.probeNoticeText).getVisibility());
    }
}
