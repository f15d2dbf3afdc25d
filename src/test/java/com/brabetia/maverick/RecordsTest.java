/*
 * Drives the records tab end to end under Robolectric: each test starts the app with two stored
 * cooks, works the list, summary, selection toolbar, swipe and import screens through real views,
 * and checks both the visible text and the JSON saved under the "Records" key. Helpers resolve the
 * fragment currently in the records container each time they are called, because a row tap
 * replaces the list with the summary and the tab button swaps it back. Import tests answer the
 * file-chooser intent with a cache file. Host.idle() follows each click so that posted UI work has
 * run before anything is asserted.
 */
package com.brabetia.maverick;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brabetia.maverick.launcher.Host;
import com.brabetia.maverick.objects.Record;
import com.brabetia.maverick.objects.RecordCodable;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    private TestApp app;

    /**
     * Brisket (start 1700000000) is older than Ribs (1700100000), so a newest-first list puts Ribs
     * in row 0. The temperatures after each target become the record's temperature list, as the
     * export test later shows for Ribs.
     */
    @Before
    public void setUp() {
        app = TestApp.start();
        app.noRecordTutorials();
        app.main.addRecord(TestApp.record("Brisket", 1700000000, 63, 20, 30, 40, 50));
        app.main.addRecord(TestApp.record("Ribs", 1700100000, 70, 20, 35, 50, 71));
        app.open(R.id.navigation_record);
    }

    /**
     * Adapter page 1 is the records tab. Its wrapper hosts one child in recordContainer, either
     * the list or a cook summary, so this is looked up fresh on every call.
     */
    private Fragment top() {
        return ((RecordWrapperFragment) app.main.fragmentAdapter.getItem(1)).getChildFragmentManager().findFragmentById(R.id.recordContainer);
    }

    private RecyclerView list() {
        return top().getView().findViewById(R.id.recordList);
    }

    /**
     * Reads the text of view id inside the list's i-th laid-out child, so i counts visible rows,
     * not indexes into app.main.records.
     */
    private String row(int i, int id) {
        return ((TextView) list().getChildAt(i).findViewById(id)).getText().toString();
    }

    /**
     * The raw JSON saved for the records, or "" when nothing has been saved, in which case every
     * contains check is false.
     */
    private String stored() {
        return app.main.getSharedPreferences("UserData", 0).getString("Records", "");
    }

    @Test
    public void listShowsNewestFirstAndAFavouriteGoesToTheTop() {
        assertEquals(2, list().getChildCount());
        assertEquals("Ribs", row(0, R.id.cookRecordTitle));
        // The stored values are Celsius and the default unit shows Fahrenheit: Ribs' target of 70
        // °C is 158 °F, and its peak of 71 °C (159.8 °F) rounds to 160.
        assertEquals("158°F", row(0, R.id.cookRecordTarget));
        assertEquals("160°F", row(0, R.id.cookRecordPeak));
        assertEquals(" 00:15", row(0, R.id.cookRecordDuration));
        assertEquals("Brisket", row(1, R.id.cookRecordTitle));
        assertEquals(View.INVISIBLE, top().getView().findViewById(R.id.noRecordText).getVisibility());

        // Favouriting the older Brisket in row 1 has to move it above the newer Ribs, and the flag
        // has to reach both the in-memory list and the saved JSON.
        list().getChildAt(1).findViewById(R.id.favouriteRecordButton).performClick();
        Host.idle();
        assertEquals("Brisket", row(0, R.id.cookRecordTitle));
        assertEquals("Ribs", row(1, R.id.cookRecordTitle));
        assertTrue(app.main.records.get(0).isFavourite());
        assertTrue(stored().contains("\"favourite\":true"));
    }

    @Test
    public void selectedRecordsAreDeletedOnlyAfterConfirmation() {
        Toolbar toolbar = top().getView().findViewById(R.id.recordListToolBar);
        assertEquals(View.GONE, toolbar.getVisibility());
        // A long press enters selection mode: the delete toolbar appears and the pressed row,
        // Ribs, is marked selected.
        list().getChildAt(0).performLongClick();
        Host.idle();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.recordSelectedIcon).getVisibility());

        toolbar.getMenu().performIdentifierAction(R.id.record_delete, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel must leave both records and keep selection mode, so the toolbar stays visible.
        confirm.findViewById(R.id.simDialogCancelButton).performClick();
        Host.idle();
        assertEquals(2, app.main.records.size());
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        toolbar.getMenu().performIdentifierAction(R.id.record_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.simDialogOkButton).performClick();
        Host.idle();
        assertEquals(1, list().getChildCount());
        assertEquals("Brisket", row(0, R.id.cookRecordTitle));
        assertEquals(View.GONE, toolbar.getVisibility());
        assertFalse(stored().contains("Ribs"));

        // Select all, then delete everything: the empty state shows.
        list().getChildAt(0).performLongClick();
        // Only Brisket remains, so select-all followed by a confirmed delete empties the list.
        toolbar.getMenu().performIdentifierAction(R.id.record_selectAll, 0);
        toolbar.getMenu().performIdentifierAction(R.id.record_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.simDialogOkButton).performClick();
        Host.idle();
        assertEquals(0, app.main.records.size());
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.noRecordText).getVisibility());
    }

    /** Drags the row across the list with the finger, as a user swipes it away. */
    private void swipe(View row) {
        // Ten moves of 30 px, 10 ms apart, carry the finger from x 10 to x 310 at the row's
        // vertical centre. The final idle of one second lets the swipe animation and the removal
        // it triggers finish.
        RecyclerView list = list();
        long down = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10 + i * 30, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 310, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipeDeletesARecordAndUndoPutsItBack() {
        // Row 0 is Ribs. The swipe removes it straight away, with no confirmation, and saves at
        // once.
        swipe(list().getChildAt(0));
        assertEquals(1, app.main.records.size());
        assertEquals("Brisket", row(0, R.id.cookRecordTitle));
        assertFalse(stored().contains("Ribs"));

        // The undo button belongs to the snackbar that the swipe shows on the activity.
        View undo = app.main.findViewById(com.google.android.material.R.id.snackbar_action);
        undo.performClick();
        Host.idle();
        assertEquals(2, list().getChildCount());
        // The restored Ribs returns to row 0 under the newest-first order and is saved again.
        assertEquals("Ribs", row(0, R.id.cookRecordTitle));
        assertTrue(stored().contains("Ribs"));
    }

    @Test
    public void rowTapOpensTheCookSummaryWithItsChart() {
        // Row 1 is the older Brisket. Tapping it swaps the summary fragment into the records
        // container.
        list().getChildAt(1).performClick();
        Host.idle();
        View summary = top().getView();
        assertTrue(top() instanceof CookSummaryFragment);
        assertEquals("Brisket", ((TextView) summary.findViewById(R.id.summaryTitle)).getText().toString());
        // Brisket's target of 63 °C shows as 145 °F, and its peak of 50 °C shows as 122 °F.
        assertEquals("145°F", ((TextView) summary.findViewById(R.id.summaryTarget)).getText().toString());
        assertEquals("122°F", ((TextView) summary.findViewById(R.id.summaryPeak)).getText().toString());
        LineChart chart = summary.findViewById(R.id.chart1);
        assertEquals(View.VISIBLE, chart.getVisibility());
        LineData data = chart.getData();
        assertEquals(1, data.getDataSets().size());
        // Brisket's four samples 20, 30, 40 and 50 give four entries on a single line. The highest
        // is 122 °F, and the last sits at x 15.
        assertEquals(4, data.getEntryCount());
        assertEquals(122f, data.getYMax(), 0f);
        assertEquals(15f, data.getXMax(), 0f);

        // The records tab again goes back to the list.
        app.open(R.id.navigation_record);
        // Pressing the records tab while the summary is shown puts the list back into the
        // container.
        assertTrue(top() instanceof RecordFragment);
        assertEquals(2, list().getChildCount());
    }

    @Test
    public void aRestSplitsTheSummaryChartAtTheRestStart() {
        // Six samples span the 25 s cook. The target is reached at 12 s, and the rest starts there
        // and lasts 5.
        String json = "{'id':'ST1234','startDate':1700300000,'endDate':1700300025,'temperatureList':[20,40,60,63,62,60],"
                + "'batteryList':[],'targetTemp':60,'detailChoice':[0,0,0],'max':63,'min':20,'cookSec':12,'sec':25,"
                + "'name':'Roast','restStartTime':12,'restDuration':5}";
        // Built from a parsed RecordCodable, so fields such as the rest times come straight from
        // the JSON rather than from the TestApp.record helper.
        app.main.addRecord(new Record(new Gson().fromJson(json, RecordCodable.class)));
        app.open(R.id.navigation_record);
        // With a start of 1700300000 this is the newest record, so it is in row 0.
        assertEquals("Roast", row(0, R.id.cookRecordTitle));
        list().getChildAt(0).performClick();
        Host.idle();
        View summary = top().getView();
        assertEquals(View.VISIBLE, summary.findViewById(R.id.cookSummaryRestDurationLayout).getVisibility());
        assertEquals("5:00", ((TextView) summary.findViewById(R.id.summaryRestTime)).getText().toString());
        assertEquals("00:12", ((TextView) summary.findViewById(R.id.summaryTime)).getText().toString());
        assertEquals("00:25", ((TextView) summary.findViewById(R.id.summaryTotalTime)).getText().toString());
        LineData data = ((LineChart) summary.findViewById(R.id.chart1)).getData();
        // A rest splits the chart into a cook line and a rest line, one data set each.
        assertEquals(2, data.getDataSets().size());
        ILineDataSet cook = data.getDataSets().get(0);
        ILineDataSet rest = data.getDataSets().get(1);
        // The six samples split three before 12 s and three after it, and each line also holds the
        // shared joint, which gives four entries each.
        assertEquals(4, cook.getEntryCount());
        assertEquals(4, rest.getEntryCount());
        // Both lines meet at the rest start, at the temperature between the samples around it.
        Entry end = cook.getEntryForIndex(3);
        assertEquals(12f, end.getX(), 0f);
        assertEquals(142f, end.getY(), 0.01f);
        assertEquals(end, rest.getEntryForIndex(0));
        // The rest line ends on the last sample, 60 °C, which is 140 °F.
        assertEquals(140f, rest.getEntryForIndex(3).getY(), 0f);
    }

    @Test
    public void aCookWithoutRestKeepsTheSummaryChartInTimeOrder() {
        // Samples over the whole 25 s, the target reached at 12 s.
        String json = "{'id':'ST1234','startDate':1700300000,'endDate':1700300025,'temperatureList':[20,40,60,63,62,61],"
                + "'batteryList':[],'targetTemp':60,'detailChoice':[0,0,0],'max':63,'min':20,'cookSec':12,'sec':25,'name':'Roast'}";
        app.main.addRecord(new Record(new Gson().fromJson(json, RecordCodable.class)));
        app.open(R.id.navigation_record);
        list().getChildAt(0).performClick();
        Host.idle();
        ILineDataSet line = ((LineChart) top().getView().findViewById(R.id.chart1)).getData().getDataSets().get(0);
        // Without a rest there is one line, and its x values must never decrease even though the
        // target time falls partway through the samples.
        for (int i = 1; i < line.getEntryCount(); i++) {
            assertTrue(line.getEntryForIndex(i - 1).getX() <= line.getEntryForIndex(i).getX());
        }
    }

    @Test
    public void aHundredRecordsAreKeptAndTheOldestThatIsNoFavouriteGoes() {
        // The oldest record of all is a favourite, so it must survive trimming.
        Record oldest = TestApp.record("Oldest", 1600000000, 63, 20, 50);
        oldest.setFavourite(true);
        app.main.addRecord(oldest);
        // These 97, the favourite and the two from setUp make exactly 100. Cook 0 at 1600001000 is
        // the oldest non-favourite, since every cook here predates Brisket.
        for (int i = 0; i < 97; i++) {
            app.main.addRecord(TestApp.record("Cook " + i, 1600001000 + i * 1000L, 63, 20, 50));
        }
        assertEquals(100, app.main.records.size());
        // The 101st record forces one out. That is Cook 0, not the older favourite, and the save
        // reflects the trim.
        app.main.addRecord(TestApp.record("Newest", 1800000000, 63, 20, 50));
        Host.idle();
        assertEquals(100, app.main.records.size());
        // The order is the favourite first, then newest first, so Newest is second and Cook 1, now
        // the oldest remaining, is last.
        assertEquals("Oldest", app.main.records.get(0).name);
        assertEquals("Newest", app.main.records.get(1).name);
        assertEquals("Cook 1", app.main.records.get(99).name);
        assertFalse(stored().contains("Cook 0"));
    }

    /** Picks the file in the system's file chooser that the import opened. */
    static void pick(android.app.Activity activity, String content) throws Exception {
        // The import must have asked for a plain-text file through ACTION_GET_CONTENT. The reply
        // hands back a file URI, written to the cache directory first, with RESULT_OK.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("text/plain", request.intent.getType());
        File file = new File(activity.getCacheDir(), "records.txt");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Host.idle();
    }

    /** A record file with one cook whose target was set in °F. */
    static final String PORK_F = "[{'id':'ST1234','startDate':1700200000.5,'endDate':1700203600,'temperatureList':[20,50,60,74],"
            + "'batteryList':[90,90,90,90],'targetTemp':165,'detailChoice':[1,0,0],'max':74,'min':20,'cookSec':15,'sec':15,"
            + "'fahrenheit':true,'name':'Pork butt','favourite':false,'restStartTime':0,'restDuration':0}]";

    @Test
    public void exportWritesTheRecordsToDocumentsAndImportAddsTheFilesRecords() throws Exception {
        app.open(R.id.navigation_setting);
        // Adapter page 4 is the settings tab, whose wrapper holds the settings screen in
        // settingContainer.
        SettingFragment settings = (SettingFragment) ((SettingWrapperFragment) app.main.fragmentAdapter.getItem(4))
                .getChildFragmentManager().findFragmentById(R.id.settingContainer);
        settings.getView().findViewById(R.id.exportText).performClick();
        android.app.AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.main.getString(R.string.export_success_title), shadowOf(done).getTitle().toString());
        // The success message ends with the file path. The greedy pattern strips everything up to
        // the last ": ".
        String path = shadowOf(done).getMessage().toString().replaceFirst("^.*: ", "");
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), new File(path).getParentFile());
        String json = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        assertTrue(json.startsWith("[{") && json.contains("\"name\":\"Ribs\"") && json.contains("\"name\":\"Brisket\""));
        // Ribs' stored samples are saved verbatim, in Celsius.
        assertTrue(json.contains("\"temperatureList\":[20,35,50,71]"));

        settings.getView().findViewById(R.id.importText).performClick();
        pick(app.main, PORK_F);
        done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.main.getString(R.string.import_success_content), shadowOf(done).getMessage().toString());
        app.open(R.id.navigation_record);
        // The import adds its record to the two already there instead of replacing them.
        assertEquals(3, list().getChildCount());
        assertEquals("Pork butt", row(0, R.id.cookRecordTitle));
        // The file's target is in °F and stays 165 °F.
        assertEquals("165°F", row(0, R.id.cookRecordTarget));
    }

    @Test
    public void aBrokenImportFileGivesTheFailureDialog() throws Exception {
        app.open(R.id.navigation_setting);
        ((SettingWrapperFragment) app.main.fragmentAdapter.getItem(4)).getChildFragmentManager()
                .findFragmentById(R.id.settingContainer).getView().findViewById(R.id.importText).performClick();
        // Truncated JSON must fail the import and show the failure dialog, leaving the existing
        // two records untouched.
        pick(app.main, "[{'id':'ST1234','startDate':");
        android.app.AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.main.getString(R.string.export_fail_title), shadowOf(failed).getTitle().toString());
        assertEquals(app.main.getString(R.string.import_fail_content), shadowOf(failed).getMessage().toString());
        assertEquals(2, app.main.records.size());
    }
}
