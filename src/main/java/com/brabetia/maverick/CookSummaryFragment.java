/*
 * Shows one cook record as a summary screen, with text fields for title, target, peak, start time
 * and the cooked, total and rest durations, plus a temperature-over-time line chart. newInstance
 * or setRecord supplies the record, and onAttach supplies the context. onCreateView reads both,
 * fills the text fields and sets up the axes, then calls setData to turn the samples into a cook
 * series and an optional rest series. Record temperatures are treated as Celsius and converted
 * when MainActivity.temperatureUnit is 1. After the view is built, showCase schedules a one-item
 * tutorial on the share button, and share clicks go to the registered ShareButtonListener.
 */
package com.brabetia.maverick;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.brabetia.maverick.objects.Record;
import com.brabetia.maverick.ultils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * A simple {@link Fragment} subclass showing the summary of a cook record.
 */
public class CookSummaryFragment extends Fragment {
    /**
     * Assigned in onCreateView and filled by setData, which clears it first; setData depends on
     * this having been assigned.
     */
    private LineChart chart;
    private Record record;
    /**
     * True when MainActivity.temperatureUnit is 1. It is read again on each onCreateView and used
     * by setData and by both axis formatters at format time.
     */
    private boolean fahrenheit;
    /**
     * Set in onAttach; onCreateView, setData and showCase use it for colours, the record title and
     * the showcase host, so they depend on attach having happened first.
     */
    Context context;
    /**
     * May be null, in which case share clicks do nothing.
     */
    private ShareButtonListener shareButtonListener;
    private Button shareButton;
    /**
     * Sequence ID under which the showcase library keeps this tutorial's shown state; the tutorial
     * dialog's reset uses the same key.
     */
    private static String SHOWCASE_ID = "ECPin_ToShare";

    /**
     * The record is kept in a plain field, not in arguments, so a fragment re-created through the
     * empty constructor has a null record and onCreateView skips all record content.
     */
    public static CookSummaryFragment newInstance(Record record) {
        CookSummaryFragment fragment = new CookSummaryFragment();
        fragment.record = record;
        return fragment;
    }

    void setShareButtonListener(ShareButtonListener shareButtonListener) {
        this.shareButtonListener = shareButtonListener;
    }

    /**
     * Takes effect at the next onCreateView; a view that is already built is not refreshed.
     */
    public void setRecord(Record record) {
        this.record = record;
    }

    public CookSummaryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_cook_summary, container, false);

        // Read on every view build, so a unit change shows once the view is re-created.
        fahrenheit = MainActivity.temperatureUnit == 1;

        chart = view.findViewById(R.id.chart1);

        TextView title = view.findViewById(R.id.summaryTitle);
        TextView start = view.findViewById(R.id.summaryStart);
        TextView target = view.findViewById(R.id.summaryTarget);
        TextView peak = view.findViewById(R.id.summaryPeak);
        TextView time = view.findViewById(R.id.summaryTime);
        TextView totalTime = view.findViewById(R.id.summaryTotalTime);
        LinearLayout restDurationLayout = view.findViewById(R.id.cookSummaryRestDurationLayout);
        TextView restTime = view.findViewById(R.id.summaryRestTime);

        shareButton = view.findViewById(R.id.cookSummaryShareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shareButtonListener != null) shareButtonListener.onClick();
            }
        });

        // With no record, only the share button and the tutorial are set up, and the text views
        // keep their layout defaults.
        if (record != null) {

            title.setText(record.getTitle(context));

            int max, min;
            String suffix;
            if (fahrenheit) {
                // Converted with F = C × 1.8 + 32 and rounded, e.g. 63.4 °C gives 146.12, so 146
                // °F.
                max = Math.round(record.max * 1.8F + 32.0F);
                min = Math.round(record.min * 1.8F + 32.0F);
                suffix = "°F";
            }
            else {
                max = Math.round(record.max);
                min = Math.round(record.min);
                suffix = "°C";
            }
            // The y range pads 2 degrees on each side, e.g. min 20 and max 75 give 18 to 77; a
            // lower bound at or below 0 becomes 0.
            int upper = max + 2;
            int lower = min - 2;

            if (lower <= 0) lower = 0;

            target.setText(record.getTarget(fahrenheit) + suffix);
            peak.setText(max + suffix);
            // kk is the 1–24 hour field, so a start at midnight shows as 24:00.
            start.setText(new SimpleDateFormat("dd/MM/yy kk:mm").format(record.startDate));
            SimpleDateFormat df;
            // Seconds become a Date from the epoch and are formatted in GMT, so the clock fields
            // read as a duration, e.g. 4000 s reaches 3600 and shows 01:06:40, while 95 s shows
            // 01:35.
            Date date = new Date(record.cookedSec * 1000L);
            if (record.cookedSec >= 3600) df = new SimpleDateFormat("HH:mm:ss");
            else df = new SimpleDateFormat("mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            time.setText(df.format(date));

            if (record.restDuration > 0){
                restDurationLayout.setVisibility(View.VISIBLE);
                // The value is printed followed by ":00", e.g. 10 shows 10:00.
                restTime.setText(String.valueOf(record.restDuration) + ":00");
            }
            else {
                restDurationLayout.setVisibility(View.GONE);
            }


            // Total time uses the same hours-or-minutes format choice as cooked time.
            Date sec = new Date(record.sec * 1000L);
            if (record.sec >= 3600) df = new SimpleDateFormat("HH:mm:ss");
            else df = new SimpleDateFormat("mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            totalTime.setText(df.format(sec));


            // 0 is a fully transparent colour, so the layout background shows through.
            chart.setBackgroundColor(0);
            chart.getDescription().setEnabled(false);
            chart.getLegend().setEnabled(false);
            chart.setTouchEnabled(true);
            chart.setDragEnabled(true);
            chart.setScaleEnabled(true);
            chart.setPinchZoom(true);
            chart.getLegend().setWordWrapEnabled(true);

            XAxis x = chart.getXAxis();
            x.setPosition(XAxis.XAxisPosition.BOTTOM);
            // Uses at most 5 labels, and fewer for short records; forcing the count spreads them
            // evenly from the first x to the last.
            x.setLabelCount(record.temperatureList.size() < 5 ? record.temperatureList.size() : 5, true);
            x.setAvoidFirstLastClipping(true);
            x.enableGridDashedLine(10f, 10f, 0f);
            // x values are seconds from the start of the cook, shown as HH:mm:ss.
            x.setValueFormatter(new DateAxisValueFormatter());
            if (Utils.isDark()) x.setTextColor(context.getColor(R.color.white));
            else x.setTextColor(context.getColor(R.color.darkGrey));

            YAxis y = chart.getAxisLeft();
            YAxis yy = chart.getAxisRight();
            yy.setEnabled(false);
            y.enableGridDashedLine(10f, 10f, 0f);
            // Five forced labels are spread evenly between the padded bounds set below.
            y.setLabelCount(5, true);
            y.setValueFormatter(new TempAxisValueFormatter());
            y.setAxisMaximum(upper);
            y.setAxisMinimum(lower);
            if (Utils.isDark()) y.setTextColor(context.getColor(R.color.white));
            else y.setTextColor(context.getColor(R.color.darkGrey));
            chart.animateX(1500);

            // setData drops the first sample from its own copy of the list only, so the size check
            // below counts the record's stored samples.
            setData(record);

            // The chart is hidden and the "corrupt" hint shown when there is no usable data
            int viz = View.VISIBLE;
            int corruptViz = View.INVISIBLE;
            if (record.temperatureList.size() <= 1) {
                viz = View.INVISIBLE;
                corruptViz = View.VISIBLE;
            }

            view.findViewById(R.id.summary_corrupt_text).setVisibility(corruptViz);
            view.findViewById(R.id.summary_corrupt_image).setVisibility(corruptViz);
            chart.setVisibility(viz);
        }
        // Runs even without a record, so the share-button tutorial can appear on an empty summary.
        showCase();
        return view;
    }



    /**
     * Turns the record's 5-second temperature samples into chart entries and installs them.
     * Negative readings are skipped, and repeats of the previous reading are mostly skipped, so a
     * flat stretch draws as one segment. When restStartTime and restDuration are both positive,
     * points at or before restStartTime form the cook series and later points form the rest
     * series, joined by a shared point at restStartTime.
     */
    private void setData(Record record) {
        List<Integer> temperatureList = new ArrayList<>(record.temperatureList);
        int cookSec = record.cookedSec;
        int startTime = record.restStartTime;
        int duration = record.restDuration;
        record.getTarget(fahrenheit);
        int sec = record.sec;
        ArrayList<Entry> values = new ArrayList<>();
        ArrayList<Entry> restValues = new ArrayList<>();
        Log.i("Plot", "cookSec="+cookSec+", strtRst="+startTime+", rst="+duration+", size="+(temperatureList.size()-1)*5+", sec="+sec);
        // Samples are 5 s apart. For example, 10 samples span 45 s; if that is more than sec, the
        // first one is dropped. Only the copy changes, so each build of the view drops the same
        // one sample.
        if ((temperatureList.size()-1)*5 > sec) temperatureList.remove(0);
        // lastY starts at -1, below any plotted reading, so the first non-negative sample always
        // counts as a change.
        int i, y, lastY = -1;
        for(i = 0; i < temperatureList.size(); i++) {
            y = temperatureList.get(i);
            int x = i * 5;
            Log.i("Plot", "x=" + x + ", y=" + y);
            // A repeat of the previous reading passes this test only when it is the last sample,
            // so in the rest branch a plateau still ends with a point at the final x.
            if (y >= 0 && (y != lastY || i == temperatureList.size()-1)) {
                int yVal = y;
                // Integer conversion to Fahrenheit, e.g. 63 gives 145.4, which rounds to 145.
                if (fahrenheit) yVal = Math.round(y * 9 / 5.0F + 32.0F);
                Entry entry = new Entry(x, yVal);
                if (startTime > 0 && duration > 0) {
                    // A sample exactly at restStartTime stays in the cook series, which the
                    // joining step below relies on.
                    if (x <= startTime) values.add(entry);
                    else restValues.add(entry);
                } else {
                    // Without a rest phase, a repeated last reading is kept only if it would be
                    // the second point. For example, 50, 50, 50 plots x=0 and x=10, so a lone
                    // first point still becomes a line, but 50, 52, 52 plots only x=0 and x=5.
                    if (y != lastY || (i == temperatureList.size() - 1 && values.size() == 1)) values.add(entry);
                    // When total time is longer than cook time, a closing point at (cookedSec,
                    // target) is added after the last sample, unless the samples already run past
                    // cookedSec.
                    if (i == temperatureList.size() - 1 && record.sec > record.cookedSec && record.cookedSec >= x)
                        values.add(new Entry(record.cookedSec, record.getTarget(fahrenheit)));
                }
            }
            // Updated even for skipped negative readings, so the reading after a negative one
            // always counts as a change.
            lastY = y;
        }

        if (startTime > 0 && duration > 0) {
            if (!restValues.isEmpty() && !values.isEmpty()) {
                // Every restValues x is above startTime and every values x is at most startTime.
                // When the last value is not exactly at startTime, xDiff is therefore positive.
                if (values.get(values.size() - 1).getX() == startTime) {
                    // The last cook point already sits at the rest start, so it also becomes the
                    // rest series' first point and the two filled areas meet without a gap.
                    restValues.add(0, values.get(values.size()-1));
                }
                else {
                    Entry entry;
                    float xStart = values.get(values.size() - 1).getX();
                    float yStart = values.get(values.size() - 1).getY();
                    float xEnd = restValues.get(0).getX();
                    float yEnd = restValues.get(0).getY();
                    // linear interpolation of the temperature at the rest start
                    float xDiff = xEnd - xStart;
                    float xStartLeft = startTime - xStart;
                    float xEndLeft = xEnd - startTime;
                    // Each end is weighted by the distance to the opposite end. For example, with
                    // cook point (40, 60), rest point (50, 70) and restStartTime 42, xDiff is 10,
                    // the left distance is 2 and the right is 8, giving 0.8·60 + 0.2·70 = 62.
                    float yStartNew = (xEndLeft / xDiff) * yStart + (xStartLeft / xDiff) * yEnd;
                    entry = new Entry(startTime, yStartNew);

                    // The interpolated point both ends the cook series and starts the rest series.
                    values.add(entry);
                    restValues.add(0, entry);
                }
            }
        }

        // Removes earlier data before the new sets are installed.
        chart.clear();

        ArrayList<ILineDataSet> sets = new ArrayList<>();

        LineDataSet set1, restSet;

        // An empty series is left out; when both are empty the chart gets a LineData with no sets.
        if (!values.isEmpty()) {
            Log.i("Sets", "values: " + values.size());

            // create a dataset and give it a type
            set1 = new LineDataSet(values, "");

            set1.setMode(LineDataSet.Mode.LINEAR);

            set1.setDrawIcons(false);
            set1.setDrawValues(false);
            // The cook series is drawn and filled in the primary colour, and the rest series below
            // uses barColorSecond.
            set1.setColor(context.getColor(R.color.colorPrimary));
            set1.setDrawCircles(false);
            set1.setLineWidth(2f);
            set1.setCircleRadius(3f);

            // set the filled area
            set1.setFillAlpha(255);
            set1.setDrawFilled(true);
            set1.setFillColor(context.getColor(R.color.colorPrimary));

            // set color of highlight lines drawn when clicking the chart
            set1.setHighLightColor(Color.rgb(244, 117, 117));

            // draw points as solid circles
            set1.setDrawCircleHole(false);

            sets.add(set1);
        }

        if (!restValues.isEmpty()) {
            Log.i("Sets", "values3: " + restValues.size());
            restSet = new LineDataSet(restValues, "");
            restSet.setMode(LineDataSet.Mode.LINEAR);
            restSet.setDrawIcons(false);

            restSet.setDrawValues(false);
            restSet.setColor(context.getColor(R.color.barColorSecond));
            restSet.setDrawCircles(false);
            restSet.setLineWidth(2f);
            restSet.setCircleRadius(3f);
            restSet.setFillAlpha(255);
            restSet.setDrawFilled(true);
            restSet.setFillColor(context.getColor(R.color.barColorSecond));
            // set color of highlight lines drawn when clicking the chart
            restSet.setHighLightColor(Color.rgb(244, 117, 117));

            // draw points as solid circles
            restSet.setDrawCircleHole(false);

            sets.add(restSet);
        }

        // create a data object with the data sets
        LineData data = new LineData(sets);

        // set data
        chart.setData(data);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Labels keep one decimal plus the unit chosen by the fahrenheit field at format time, e.g. 62
     * gives 62.0°C.
     */
    class TempAxisValueFormatter extends ValueFormatter {
        @Override
        public String getFormattedValue(float value) {
            String suffix;
            if(fahrenheit) suffix = "°F";
            else suffix = "°C";
            return String.format("%.1f", value) + suffix;
        }
    }

    class DateAxisValueFormatter extends ValueFormatter {
        /**
         * One formatter is reused for every label. The cast drops the fraction, so 125.7 becomes
         * 00:02:05.
         */
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        @Override
        public String getFormattedValue(float value) {
            Date date = new Date((long)value * 1000);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            return df.format(date);
        }
    }

    /**
     * Implemented by the host to handle share clicks; the fragment only forwards the click.
     */
    interface ShareButtonListener {
        void onClick();
    }


    /**
     * Queues a one-step tutorial on the share button under SHOWCASE_ID. Showing the item sets
     * MainActivity.showcase to true. Dismissing it sets the flag back to false and opens a dialog
     * whose OK button resets the key and calls showCase again to replay the tutorial.
     */
    private void showCase() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(200);
        config.setMaskColor(Utils.MaskColour);
        // The context is cast to MainActivity, so this fragment must be attached to MainActivity.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence((MainActivity)context, SHOWCASE_ID);
        sequence.setConfig(config);
        sequence.addSequenceItem(shareButton, getString(R.string.summary_tutorial_1), getString(R.string.summary_tutorial_1_c), getString(R.string.next));
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                MainActivity.showcase = false;
                // The fragment may be detached by the time the item is dismissed; if so, no dialog
                // is built.
                if (getContext() == null) return;
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);
                LayoutInflater facInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (facInflater == null) return;
                View view = facInflater.inflate(R.layout.dialog_tutorial, null);
                dialog.setView(view);
                AlertDialog alertDialog = dialog.create();
                view.findViewById(R.id.tutorialDialogOkButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The key is reset before showCase runs, so the new sequence is not seen
                        // as already shown.
                        if (getContext() != null)  PrefsManager.resetShowcase(getContext(), SHOWCASE_ID);
                        showCase();
                        alertDialog.dismiss();
                    }
                });

                view.findViewById(R.id.tutorialDialogCancelButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
            @Override
            public void onShow(MaterialShowcaseView itemView, int position) {
                MainActivity.showcase = true;
            }
        });

        // The sequence starts 500 ms later on this thread's looper, and the item then waits the
        // configured 200 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sequence.start();
            }
        }, 500);
    }
}
