/*
 * Exercises the settings tab and the welcome flow under Robolectric. Tests change units, the
 * filter, the alarm thresholds, the notification choices and the language through real widgets,
 * then check the SharedPreferences "UserInfo" values and the screens that follow them, such as the
 * record list and the probe list. The welcome tests drive FirstActivity instead: a rotation must
 * leave one usable settings screen, and records imported there must appear once MainActivity
 * starts. page() finds whichever fragment currently fills settingContainer on adapter page 4.
 */
package com.brabetia.maverick;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabetia.maverick.helpers.LanguageHelper;
import com.brabetia.maverick.launcher.Host;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.ultils.IntentActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private TestApp app;

    /**
     * Opens the settings tab first, so the container is populated before its view is read.
     */
    private View settings() {
        app.open(R.id.navigation_setting);
        return page().getView();
    }

    private Fragment page() {
        return ((SettingWrapperFragment) app.main.fragmentAdapter.getItem(4)).getChildFragmentManager().findFragmentById(R.id.settingContainer);
    }

    private SharedPreferences prefs() {
        return app.main.getSharedPreferences("UserInfo", 0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void unitChangeIsFollowedByTheProbeListAndTheRecords() throws Exception {
        app = TestApp.start();
        app.noRecordTutorials();
        // Records that showcase id as shown in the material-showcase library's preferences before
        // the probe list is displayed.
        uk.co.deanwild.materialshowcaseview.PrefsManager.setShowcase(app.main, "ECPin_Probe_List");
        app.probe("C0:11:22:33:44:01", "ST1234", 25, 80, 0);
        app.main.addRecord(TestApp.record("Brisket", 1700000000, 63, 20, 30, 40, 50));
        Spinner unit = settings().findViewById(R.id.unitSpinner);
        // Position 1 is the default unit, Fahrenheit, and position 0 switches to Celsius. The 212
        // °F overheat default then reads 100 °C.
        assertEquals(1, unit.getSelectedItemPosition());
        unit.setSelection(0);
        Host.idle();
        assertEquals(0, prefs().getInt("unit", 1));
        assertEquals("100 °C", text(page().getView(), R.id.overhitText));

        app.open(R.id.navigation_record);
        RecyclerView records = app.main.fragmentAdapter.getItem(1).getView().findViewById(R.id.recordList);
        // The records and the live probe temperature follow the same unit: Brisket's 63 and 50,
        // and the probe's 25, now show as Celsius.
        assertEquals("63°C", text(records.getChildAt(0), R.id.cookRecordTarget));
        assertEquals("50°C", text(records.getChildAt(0), R.id.cookRecordPeak));

        app.open(R.id.navigation_probe);
        RecyclerView probes = app.main.fragmentAdapter.getItem(0).getView().findViewById(R.id.guideCooklist);
        assertEquals("25°C", text(probes.getChildAt(0), R.id.currentTemperatureText));
    }

    @Test
    public void filterSpinnerShowsTheStoredValueAndStoresChangesBothWays() {
        // The false value is stored before the app starts, so the spinner must show the saved
        // value on creation. Position 0 means on and position 1 means off.
        Host.prepare().getSharedPreferences("UserInfo", 0).edit().putBoolean("filter", false).commit();
        app = TestApp.start();
        Spinner filter = settings().findViewById(R.id.filterSpinner);
        assertEquals(app.main.getString(R.string.off), filter.getSelectedItem());
        filter.setSelection(0);
        Host.idle();
        assertTrue(prefs().getBoolean("filter", false));
        filter.setSelection(1);
        Host.idle();
        assertFalse(prefs().getBoolean("filter", true));
    }

    /** Types the value into the input dialog that tapping the setting opened, and presses Done. */
    private Dialog enter(int setting, String value) {
        // The input dialog stays open when a value is rejected, so isShowing() tells a rejected
        // input from an accepted one.
        page().getView().findViewById(setting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputEditText)).setText(value);
        dialog.findViewById(R.id.inputDoneButton).performClick();
        Host.idle();
        return dialog;
    }

    @Test
    public void overheatAndLowBatteryThresholdsAreRangeChecked() {
        app = TestApp.start();
        View view = settings();
        assertEquals("212 °F", text(view, R.id.overhitText));
        // In Fahrenheit, 120 is refused and so is 85.5, both with the same Fahrenheit message. 200
        // is accepted through the second, fix-text entry point.
        assertTrue(enter(R.id.overhitText, "120").isShowing());
        assertEquals(app.main.getString(R.string.input_invalid_f_o), ShadowToast.getTextOfLatestToast());
        assertTrue(enter(R.id.overhitText, "85.5").isShowing());
        assertEquals(app.main.getString(R.string.input_invalid_f_o), ShadowToast.getTextOfLatestToast());
        assertFalse(enter(R.id.overhitFixText, "200").isShowing());
        assertEquals("200 °F", text(view, R.id.overhitText));
        assertEquals(200, prefs().getInt("overheat", 0));
        assertTrue(prefs().getBoolean("overheatF", false));
        // The stored 200 °F together with the overheatF flag converts to 93 °C: (200 − 32) × 5 / 9
        // = 93.3.
        assertEquals(93, DiscoveredBluetoothDevice.getOverHeatTemperature(false));

        assertEquals("1%", text(view, R.id.lowBatText));
        // 101 fails the percentage range with its own message, while -5 fails with the
        // integer-input message.
        assertTrue(enter(R.id.lowBatText, "101").isShowing());
        assertEquals(app.main.getString(R.string.input_low_battery_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(enter(R.id.lowBatText, "-5").isShowing());
        assertEquals(app.main.getString(R.string.input_invalid_int), ShadowToast.getTextOfLatestToast());
        assertFalse(enter(R.id.lowBatFixText, "20").isShowing());
        assertEquals("20%", text(view, R.id.lowBatText));
        assertEquals(20, prefs().getInt("lowBattery", 0));
        assertEquals(20, DiscoveredBluetoothDevice.getLowBatteryThreshold());
    }

    @Test
    public void notificationChoicesAreKept() {
        app = TestApp.start();
        settings().findViewById(R.id.noticeSettingFixText).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.pushNoticeCheckBox)).setChecked(false);
        ExpandableListView list = dialog.findViewById(R.id.notificationSettingList);
        assertEquals(6, list.getExpandableListAdapter().getGroupCount());
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
        list.expandGroup(0);
        Host.idle();
        View weakSignal = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals("Weak Signal", text(weakSignal, R.id.notificationSettingItemTitle));
        ((CheckBox) weakSignal.findViewById(R.id.notificationSettingItemCheckBox)).setChecked(false);
        dialog.findViewById(R.id.notificationSettingButton).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(prefs().getBoolean("push notice", true));
        assertFalse(prefs().getBoolean("Weak Signal", true));

        // Reopening the dialog must show the saved choices: push and Weak Signal off, audio still
        // on.
        page().getView().findViewById(R.id.noticeSettingFixText).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertFalse(((CheckBox) dialog.findViewById(R.id.pushNoticeCheckBox)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.audioNoticeCheckBox)).isChecked());
        list = dialog.findViewById(R.id.notificationSettingList);
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertFalse(((CheckBox) row.findViewById(R.id.notificationSettingItemCheckBox)).isChecked());
    }

    @Test
    public void legalAndAboutPagesOpenAndTheTabGoesBack() {
        app = TestApp.start();
        settings().findViewById(R.id.regulationText).performClick();
        Host.idle();
        // The legal page lists one regulation entry. Pressing the settings tab again puts
        // SettingFragment back.
        assertTrue(page() instanceof LegalFragment);
        android.widget.ListView regulations = page().getView().findViewById(R.id.regulationListView);
        assertEquals(1, regulations.getAdapter().getCount());
        app.open(R.id.navigation_setting);
        assertTrue(page() instanceof SettingFragment);

        page().getView().findViewById(R.id.aboutText).performClick();
        Host.idle();
        assertTrue(page() instanceof AboutFragment);
        assertTrue(text(page().getView(), R.id.aboutVersion).contains("1.0"));
        // From the About page, the system back button also returns to SettingFragment.
        app.main.onBackPressed();
        Host.idle();
        assertTrue(page() instanceof SettingFragment);
    }

    @Test
    public void aChosenLanguageIsApplied() {
        app = TestApp.start();
        // A language-change broadcast must change the locale of the app's service, not only of the
        // activity.
        Intent german = new Intent(IntentActions.LANGUAGE_CHANGED_INTENT).putExtra("lang", LanguageHelper.GERMAN_ID);
        LocalBroadcastManager.getInstance(app.main).sendBroadcast(german);
        Host.idle();
        assertEquals("de", app.service.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void welcomeSettingsPageSurvivesARotationAsOneWorkingScreen() {
        Host.prepare();
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class).setup();
        controller.get().findViewById(R.id.firstButton).performClick();
        Host.idle();
        // The welcome button opens the settings page. The activity is then recreated, as on a
        // rotation, and back is pressed.
        controller.recreate();
        Host.idle();
        controller.get().onBackPressed();
        Host.idle();
        SettingWrapperFragment wrapper = null;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingWrapperFragment) wrapper = (SettingWrapperFragment) f;
        }
        java.util.List<Fragment> screens = wrapper.getChildFragmentManager().getFragments();
        // After recreation the wrapper must hold a single settings screen, with no duplicate
        // restored beside it, and that screen must still respond to taps.
        assertEquals(1, screens.size());
        screens.get(0).getView().findViewById(R.id.aboutText).performClick();
        Host.idle();
        assertTrue(wrapper.getChildFragmentManager().findFragmentById(R.id.settingContainer) instanceof AboutFragment);
    }

    @Test
    public void welcomeFlowImportsRecordsThatTheMainScreenThenLists() throws Exception {
        Host.prepare();
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        first.findViewById(R.id.firstButton).performClick();
        Host.idle();
        View view = ((SettingWrapperFragment) first.fragmentAdapter.getItem(first.settingPageNum)).getView();
        // Export is hidden in the welcome flow, where only import is offered.
        assertEquals(View.GONE, view.findViewById(R.id.exportText).getVisibility());

        view.findViewById(R.id.importText).performClick();
        // A non-JSON file fails first. Then PORK_F succeeds, and each attempt shows its own result
        // dialog.
        RecordsTest.pick(first, "not a record file");
        assertEquals(first.getString(R.string.import_fail_content), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        view.findViewById(R.id.importText).performClick();
        RecordsTest.pick(first, RecordsTest.PORK_F);
        assertEquals(first.getString(R.string.import_success_content), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        first.findViewById(R.id.firstButton).performClick();
        // The second press of the welcome button moves on to MainActivity. A fresh TestApp then
        // has to load the imported record from storage.
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        app = TestApp.start();
        app.noRecordTutorials();
        app.open(R.id.navigation_record);
        RecyclerView records = app.main.fragmentAdapter.getItem(1).getView().findViewById(R.id.recordList);
        assertEquals(1, records.getChildCount());
        assertEquals("Pork butt", text(records.getChildAt(0), R.id.cookRecordTitle));
        // The imported Fahrenheit target of 165 keeps its value and shows as 165 °F.
        assertEquals("165°F", text(records.getChildAt(0), R.id.cookRecordTarget));
    }
}
