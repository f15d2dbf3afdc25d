/*
 * Shows and controls one temperature probe: its current reading, target, battery, signal,
 * reminders, cook and rest state, and the guided and previous cook tabs. onAttach stores the
 * context and builds the time-picker labels. onCreate registers local broadcast receivers that
 * stay active until onDestroy. onCreateView reads the probe id from the arguments. Each onResume
 * either binds ECPInBLEService or, once bound, finds the probe by id in the scanner's device list
 * and rebuilds the screen through setUpUI, which wires every view and LiveData observer; onPause
 * removes those observers. The probe field, stateUI and cloneList (a mirror of the probe's
 * reminder list) are the state the methods share.
 */
package com.brabetia.maverick;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.brabetia.maverick.CookSetup.CookSetupManager;
import com.brabetia.maverick.Services.ECPInBLEService;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.objects.Record;
import com.brabetia.maverick.objects.Repeater;
import com.brabetia.maverick.ultils.IntentActions;
import com.brabetia.maverick.ultils.Utils;
import com.triggertrap.seekarc.SeekArc;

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
 * One instance serves one probe, chosen by the "PROBE-ID" argument. The probe object itself lives
 * in the service's scanner state and is looked up again on every resume, so edits made here
 * (target, name, reminders, cook state) go straight to that shared device object.
 */
public class ProbeSettingFragment extends Fragment {

    /**
     * Set in onAttach and again in onCreateView. onCreate registers the receivers with it, which
     * works because the framework always calls onAttach before onCreate.
     */
    private Context context;
    /**
     * Null until the service binding started in onResume connects; setUpUI closes the screen while
     * it is still null.
     */
    ECPInBLEService ecpInBLEService;
    /**
     * The device whose id equals probeID in the scanner's device list; most receivers ignore
     * intents while it is null.
     */
    private DiscoveredBluetoothDevice probe;
    private ViewPager cookPager;
    private TabLayout cookTab;
    private TextView currenttext;
    private TextView targetText;
    private TextView cookingText;
    private TextView id;
    private ProgressBar currentBar;
    private SeekArc seekArc;
    private ImageView batteryImage;
    private Button noticeButton;
    private Button timerButton;
    private Spinner noticeSpinner;
    private NoticeAdapter noticeAdapter;
    private FragmentAdapter fragmentAdapter;
    /**
     * Empty after onCreate, then replaced by the "PROBE-ID" argument in onCreateView and by
     * probe.getId() in setUpUI.
     */
    String probeID;
    /**
     * Affects only what is shown and typed: the seek arc, the seek bar and stored temperature
     * reminders all stay in the Celsius scale, and conversion happens at display and input time.
     */
    private boolean isFahrenheit;
    /**
     * Backing list of the reminder spinner. Every add and remove in this class touches it and
     * probe.getNoticeList() at the same index, so the two lists keep the same order.
     */
    private ArrayList<DiscoveredBluetoothDevice.cookingNotification> cloneList;
    /**
     * Zero-padded labels for the reminder time pickers, filled once in onAttach.
     */
    private String[] hrDisplay, minDisplay, secDisplay;
    private Button startRestButton;
    private Button startRestButton2;
    private Button stopRestButton;
    private Button stopButton;
    private ConstraintLayout finishRestLayout;
    private ConstraintLayout timeLayout;
    private TextView timeText;
    private TextView remainTimeText;
    /**
     * Blink animation, rebuilt in setUpUI and started on the status text, time and clock icon in
     * the near-target and cook-finished modes.
     */
    private Animation anim;
    private TextView cookTitleText;
    private Button pauseButton;
    private LinearLayout probeCookingButtons;
    private Button finishButton;
    private Button finishRestButton;
    private TextView finishCookTimeText;
    private ImageButton restSettingButton;
    private ImageView timeIcon;
    /**
     * Copied from the probe's cooking-state LiveData; updateTime and showCaseRepeater read it
     * instead of the LiveData.
     */
    private int stateUI = 0; //0: initial, 1: cooking, 2: near target, 3: cook finished, 4: resting, 5: rest finished
    /**
     * Passed on to GuideCookFragment; stays null when the framework uses the empty constructor.
     */
    private GuideCookFragment.OnListFragmentInteractionListener listener;
    GuideCookFragment guideCookFragment;
    private RecordFragment recordFragment;
    View view;
    private ImageButton inheritButton;
    private ImageView signalIcon;
    private TextView noticeText;
    private boolean shiftWhenEnd = false;
    /**
     * PrefsManager keys that record whether a tutorial sequence has already run: one for the idle
     * screen, one for the cooking screen, one for the repeater icon.
     */
    private static String SHOWCASE_ID = "ECPin_ProbeSetting";
    private static String SHOWCASE_ID_Cooking = "ECPin_ProbeSetting_Cooking";
    private static String SHOWCASE_ID_Cooking_REPEATER = "ECPin_ProbeSetting_Repeater";
    /**
     * True while a tutorial sequence is running, so a second call does not start another on top of
     * it. Released when the last item is dismissed, when a skip is confirmed, or when an
     * IllegalStateException is caught.
     */
    private boolean showCaseLock = false;
    private ImageView wifiIcon;
    private ImageView repeaterBatteryImage;
    /**
     * Reload intents carry the id of the probe that changed; intents for any other probe are
     * ignored.
     */
    private final BroadcastReceiver probeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (probe == null)
                return;
            if (probe.getId().equals(intent.getStringExtra("id"))) {
                refreshCurrentAndBattery();
            }
        }
    };
    /**
     * Reacts to every target reload regardless of id. This fragment also sends this intent itself
     * after a previous cook is picked.
     */
    private final BroadcastReceiver targetChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (probe == null)
                return;
            refreshTarget();
        }
    };
    /**
     * Sent when the temperature unit changes; redraws every temperature shown on this screen.
     */
    private final BroadcastReceiver unitChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (probe == null)
                return;
            refreshTemperatureUnit();
        }
    };

    /**
     * Opens the target input dialog on request from elsewhere in the app. There is no probe check,
     * and the dialog reads the probe.
     */
    private final BroadcastReceiver showTargetTempInputReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showTargetTempInput();
        }
    };

    /**
     * The clear-notice action empties the reminders, then redraws through refreshTemperatureUnit,
     * which refreshes the target, the current reading and the record list.
     */
    private final BroadcastReceiver clearNoticeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (probe == null)
                return;
            clearNotice();
            refreshTemperatureUnit();
        }
    };

    /**
     * Shows the battery of the first repeater in the scanner's list, or hides the icon when the
     * list is empty. showRepeaterDialog sends this intent after moving a chosen repeater to the
     * front.
     */
    private final BroadcastReceiver repeaterUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (repeaterBatteryImage == null || ecpInBLEService == null || ecpInBLEService.mScannerViewModel == null || ecpInBLEService.mScannerViewModel.getScannerState() == null)
                return;
            List<Repeater> repeaterList = ecpInBLEService.mScannerViewModel.getScannerState().getRepeaters();
            repeaterBatteryImage.setVisibility(repeaterList.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            if (!repeaterList.isEmpty()) {
                Repeater device = repeaterList.get(0);
                Utils.setRepeaterBatteryIcon(device.getBattery(), device.isPowered(), repeaterBatteryImage);
            }
        }
    };

    /**
     * Refreshes the guided cook list and switches to the first tab. It does nothing until setUpUI
     * has built the tabs and the guided cook fragment.
     */
    private final BroadcastReceiver showGuideCookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (probe == null || cookTab == null || cookTab.getTabCount() == 0)
                return;
            if (guideCookFragment == null)
                return;
            guideCookFragment.refresh();
            try {
                // getTabAt returns null for a missing index; the resulting NullPointerException is
                // caught and logged.
                cookTab.getTabAt(0).select();
            } catch (NullPointerException e) {
                Log.e("ProbeSetting", e.toString());
            }
        }
    };

    /**
     * Opens the rest-time dialog for this probe when asked through a broadcast.
     */
    private final BroadcastReceiver showRestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (probe == null)
                return;
            if (getContext() == null)
                return;
            try {
                Utils.showRestTimeDialog(getContext(), probe);
            } catch (NullPointerException e) {
                Log.e("ProbeSetting", e.toString());
            }
        }
    };

    /**
     * Continues the work of onResume once the first bind completes. It keeps the service, finds
     * the probe by id and builds the screen. If no device matches, the probe field keeps its
     * previous value, and setUpUI closes the screen when that value is null or the id is not in
     * the scanner state.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("Main", "onServiceConnected");
            ECPInBLEService.LocalBinder binder = (ECPInBLEService.LocalBinder) service;
            ecpInBLEService = binder.getService();
            // probeID is never null after onCreate, so this guard does not stop the lookup of an
            // empty id.
            if (probeID == null)
                return;
            Log.i("ProbeSettingFragment", "probeID = " + probeID);
            for (DiscoveredBluetoothDevice device : ecpInBLEService.mScannerViewModel.getScannerState().getDevices()) {
                if (device.getId().equals(probeID)) {
                    probe = device;
                    break;
                }
            }
            setUpUI(view, probe);
        }

        // The stored ecpInBLEService reference is left as it was when the service disconnects.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Keeps the listener that guided cook rows report taps to; the probe id still comes from the
     * arguments.
     */
    public ProbeSettingFragment(GuideCookFragment.OnListFragmentInteractionListener mListener) {
        listener = mListener;
    }

    /**
     * Required empty public constructor, for recreation by the framework. The probe id still comes
     * from the arguments; without a listener the guided cook rows do nothing when tapped.
     */
    public ProbeSettingFragment() {
    }

    /**
     * Registers eight receivers with the app-wide LocalBroadcastManager. They are unregistered
     * only in onDestroy, so they also fire while the fragment is paused or its view is gone; that
     * is why each handler checks the probe or the views first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ProbeSettingFragment", "onCreate");
        IntentFilter reloadProbeFilter = new IntentFilter(IntentActions.RELOAD_PROBE_INTENT);
        LocalBroadcastManager.getInstance(context).registerReceiver(probeChangedReceiver, reloadProbeFilter);
        IntentFilter reloadTargetFilter = new IntentFilter(IntentActions.RELOAD_TARGET_INTENT);
        LocalBroadcastManager.getInstance(context).registerReceiver(targetChangedReceiver, reloadTargetFilter);
        IntentFilter reloadUnitFilter = new IntentFilter(IntentActions.RELOAD_UNIT_INTENT);
        LocalBroadcastManager.getInstance(context).registerReceiver(unitChangedReceiver, reloadUnitFilter);
        IntentFilter clearNoticeFilter = new IntentFilter(IntentActions.CLEAR_NOTICE_INTENT);
        LocalBroadcastManager.getInstance(context).registerReceiver(clearNoticeReceiver, clearNoticeFilter);
        IntentFilter showTargetTempInputFilter = new IntentFilter(IntentActions.SHOW_TARGET_TEMP_INPUT_INTENT);
        LocalBroadcastManager.getInstance(context).registerReceiver(showTargetTempInputReceiver, showTargetTempInputFilter);
        IntentFilter reloadRepeaterFilter = new IntentFilter(IntentActions.RELOAD_REPEATER_INTENT);
        LocalBroadcastManager.getInstance(context).registerReceiver(repeaterUpdateReceiver, reloadRepeaterFilter);
        IntentFilter showGuideCookFilter = new IntentFilter(IntentActions.SHOW_GUIDE_COOK_INTENT);
        LocalBroadcastManager.getInstance(context).registerReceiver(showGuideCookReceiver, showGuideCookFilter);
        IntentFilter showRestTimeSettingFilter = new IntentFilter(IntentActions.SHOW_REST_TIME_SETTING_INTENT);
        LocalBroadcastManager.getInstance(context).registerReceiver(showRestReceiver, showRestTimeSettingFilter);
        // Stays empty if the fragment has no arguments, in which case no device id will match it.
        probeID = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Refreshed here because getContext() is the host activity while the view is created.
        context = getContext();
        // A new list per view, so the spinner adapter built in setUpUI never shares rows with a
        // previous view.
        cloneList = new ArrayList<>();
        Log.d("ProbeSettingFragment", "onCreateView");
        view = inflater.inflate(R.layout.fragment_probe_setting, container, false);
        // A value of 1 in MainActivity.temperatureUnit selects Fahrenheit for every display on this
        // screen.
        if (context != null)
            isFahrenheit = MainActivity.temperatureUnit == 1;
        else
            isFahrenheit = false;
        // Without arguments the clock icon and probe id are left unset, and the lookups in
        // onResume then search for an empty id.
        if (getArguments() == null)
            return view;
        ImageView timeIcon = view.findViewById(R.id.clockIcon);
        // The clock icon follows the app theme: white on dark, dark on light.
        if (Utils.isDark())
            timeIcon.setImageDrawable(context.getDrawable(R.drawable.ic_time_white));
        else
            timeIcon.setImageDrawable(context.getDrawable(R.drawable.ic_time_dark_small));
        // The probe is not looked up here; that waits for onResume, when the service may be bound.
        probeID = getArguments().getString("PROBE-ID");
        return view;
    }

    /**
     * Builds the whole screen for one probe and runs on every resume, creating fresh listeners,
     * child fragments and observers each time. It returns early and asks MainActivity to close
     * this screen when the service or probe is missing or the scanner no longer lists the probe
     * id.
     */
    private void setUpUI(View view, DiscoveredBluetoothDevice probe) {
        boolean ready = false;
        if (probe != null && ecpInBLEService != null)
            ready = true;
        if (!ready) {
            ((MainActivity) context).closeProbeSetting();
            return;
        }
        // Catches a probe that was removed from the scanner state after this screen was opened.
        if (!ecpInBLEService.mScannerViewModel.getScannerState().isProbeExist(probeID)) {
            ((MainActivity) context).closeProbeSetting();
            return;
        }
        timerButton = view.findViewById(R.id.timerButton);
        noticeButton = view.findViewById(R.id.noticeButton);
        stopButton = view.findViewById(R.id.stopButton);
        finishButton = view.findViewById(R.id.finishButton);
        startRestButton = view.findViewById(R.id.startRestButton);
        startRestButton2 = view.findViewById(R.id.startRestButton2);
        stopRestButton = view.findViewById(R.id.stopRestButton);
        restSettingButton = view.findViewById(R.id.restSettingButton);
        finishRestButton = view.findViewById(R.id.finishRestButton);
        finishRestLayout = view.findViewById(R.id.finishWaitLayout);
        timeLayout = view.findViewById(R.id.timeLayout);
        timeIcon = view.findViewById(R.id.clockIcon);
        timeText = view.findViewById(R.id.timeText);
        remainTimeText = view.findViewById(R.id.remainCookTimeText);
        // Fades between 30% and full opacity and reverses forever, so the views pulse until
        // clearAnimation is called.
        anim = new AlphaAnimation(0.3f, 1.0f);
        anim.setDuration(450); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        cookTitleText = view.findViewById(R.id.cookTitleText);
        cookingText = view.findViewById(R.id.cookingtext);
        finishCookTimeText = view.findViewById(R.id.finishCookTimeText);
        currentBar = view.findViewById(R.id.settingCurrentBar);
        repeaterBatteryImage = view.findViewById(R.id.settingRepeaterBatteryImage);
        seekArc = view.findViewById(R.id.seekArc);
        // The cook title is filled only for a cook in progress; otherwise the title view keeps its
        // text, and setUIMode hides it in the idle mode.
        if (probe.getCooking()) {
            cookTitleText.setText(probe.getTempRecord().getTitle(context));
        }
        // The arc shows the target in the Celsius scale: refreshTarget and setUpUI set it from
        // getTarget(false), and a drag stores it with setTarget(progress, false).
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                Log.i("B", String.valueOf(fromUser));
                // Only drags by the user change the target; calls to setProgress from code report
                // fromUser false, so redrawing the arc does not write the target again.
                if (fromUser) {
                    probe.setTarget(progress, false);
                    // Raised each time the target is changed on this screen and lowered when a
                    // cook starts.
                    ProbeWrapperFragment.targetLock = true;
                    String target = ProbeSettingFragment.this.getResources().getString(R.string.target);
                    String unit = isFahrenheit ? "°F" : "°C";
                    // The label converts to the display unit, while the arc keeps the Celsius
                    // value.
                    targetText.setText(target + ": " + probe.getTarget(isFahrenheit) + unit);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {

            }
        });
        batteryImage = view.findViewById(R.id.settingBatteryImage);
        currenttext = view.findViewById(R.id.settingCurrentTemperatureText);
        targetText = view.findViewById(R.id.settingTargetTemperatureText);
        id = view.findViewById(R.id.settingProbeIDText);
        cookPager = view.findViewById(R.id.probeSettingPager);
        // Tab order follows addFragment order: index 0 is guided cook and index 1 is previous
        // cook. refreshTemperatureUnit relies on getItem(1) being the RecordFragment.
        fragmentAdapter = new FragmentAdapter(getChildFragmentManager(), context);
        guideCookFragment = new GuideCookFragment(probe, listener);
        recordFragment = new RecordFragment();
        recordFragment.probeID = probeID;
        recordFragment.frag = guideCookFragment;
        // Picking a previous cook loads its settings into the probe, then broadcasts so that this
        // screen redraws the target and shows the guided cook tab.
        recordFragment.setmListener(new RecordFragment.OnListFragmentInteractionListener() {
            @Override
            public void onListFragmentInteraction(Record item, String probeID) {
                Log.i("Previous Cook", "onListFragmentInteraction");
                // The unit comes from the "UserInfo" preferences with 1 as the default; 1 is
                // passed on as the Fahrenheit flag when reading the record's target.
                int unitPref = context.getApplicationContext().getSharedPreferences("UserInfo", 0).getInt("unit", 1);
                if (ecpInBLEService == null)
                    return;
                // The probe is looked up again by the id the record list reports, which may differ
                // from this fragment's probe.
                List<DiscoveredBluetoothDevice> devices = ecpInBLEService.mScannerViewModel.getScannerState().getDevices();
                if (probeID == null) {
                    return;
                }
                DiscoveredBluetoothDevice probe = null;
                for (DiscoveredBluetoothDevice device : devices) {
                    if (device.getId().equals(probeID)) {
                        probe = device;
                        break;
                    }
                }
                if (probe == null)
                    return;
                // Array clone gives the probe its own copy of the record's choices, so later
                // changes on the probe leave the stored record untouched.
                probe.setChoices(item.detailChoices.clone(), context.getApplicationContext(), item.getTarget(unitPref == 1), unitPref == 1);
                // The rest duration is copied only for records whose first choice is beef or lamb;
                // other records leave the probe's rest setting as it was.
                if (item.detailChoices[0] == CookSetupManager.BeefPosition || item.detailChoices[0] == CookSetupManager.LambPosition) {
                    probe.setRestTimeSetting(item.restDuration);
                }
                ProbeWrapperFragment.targetLock = true;
                probe.setCookName(item.name);
                // Both intents come back to this fragment: targetChangedReceiver redraws the
                // target, and showGuideCookReceiver refreshes the list and selects tab 0.
                Intent probeRefresh = new Intent(IntentActions.RELOAD_TARGET_INTENT);
                probeRefresh.putExtra("id", probe.getId());
                LocalBroadcastManager.getInstance(context).sendBroadcast(probeRefresh);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(IntentActions.SHOW_GUIDE_COOK_INTENT));
            }

            @Override
            public void onListItemLongPress(Record item) {

            }
        });
        fragmentAdapter.addFragment(guideCookFragment);
        fragmentAdapter.addTitle(getString(R.string.guided_cook));
        fragmentAdapter.addFragment(recordFragment);
        fragmentAdapter.addTitle(getString(R.string.previous_cook));
        cookPager.setAdapter(fragmentAdapter);
        cookTab = view.findViewById(R.id.probeSettingTab);
        // Creates one tab per adapter page, named by the titles added above.
        cookTab.setupWithViewPager(cookPager);
        cookTab.setTabTextColors(context.getColor(R.color.wordGrey), context.getColor(R.color.colorPrimary));
        cookTab.setSelectedTabIndicatorColor(context.getColor(R.color.colorPrimary));
        // The record fragment keeps the guided cook tab; what it does with it is not shown here.
        recordFragment.tab = cookTab.getTabAt(0);
        String unit = isFahrenheit ? "°F" : "°C";
        // tempValue is the raw reading, which is converted for display below; targetValue is
        // already in the display unit.
        int tempValue = probe.getCurrent();
        int targetValue = probe.getTarget(isFahrenheit);
        String currentDisplay = "";
        int battery = probe.getBattery();
        boolean atOrBelowZero = false;
        // A reading at or below zero is shown with a leading "≤".
        if (tempValue <= 0) {
            currentDisplay += "≤";
            atOrBelowZero = true;
        }
        // In Fahrenheit the reading goes through DiscoveredBluetoothDevice.changeUnit before the
        // unit is added.
        String curTmp = isFahrenheit ? DiscoveredBluetoothDevice.changeUnit(tempValue) + unit : tempValue + unit;
        SpannableString currentText = new SpannableString(currentDisplay + curTmp);
        // Enlarges all but the trailing unit characters. For 25 in Celsius, "25°C" has length 4,
        // so the span covers 0 to 2 ("25"). For 0 the text "≤0°C" also has length 4, but only one
        // character is cut, so the span runs 0 to 3.
        currentText.setSpan(new RelativeSizeSpan(1.5f), 0, currentText.length() - (atOrBelowZero ? 1 : 2), 0);
        Log.i("Current", "Value: " + tempValue + ", Angle: " + probe.toBarAngle(tempValue));
        Log.i("Battery", "Value: " + battery);
        // The bar, arc and battery icon updates are posted to this thread's looper, so they run
        // after setUpUI has returned.
        Handler handler = new Handler();
        handler.post(() -> {
            currentBar.setSecondaryProgress(probe.toBarAngle(tempValue));
            seekArc.setProgress(probe.getTarget(false));
            Utils.setBatteryIcon(battery, batteryImage);
        });
        currenttext.setText(currentText);
        String target = getResources().getString(R.string.target);
        targetText.setText(target + ": " + targetValue + unit);
        // Tapping the target label opens a typed-input dialog, but only while the cooking state is
        // 0.
        targetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (probe.getmCookingState().getValue() != null && probe.getmCookingState().getValue() == 0)
                    showTargetTempInput();
            }
        });
        id.setText(probe.getId());
        id.setBackground(context.getDrawable(R.drawable.rounded_rectangular2));
        id.setTextColor(context.getColor(R.color.idTextColor));
        // The label starts as the raw id and is replaced by the user-defined name when one is set.
        probeID = probe.getId();
        String name = probe.getUserDefinedName();
        if (name != null && !name.equals("")) {
            id.setText(name);
        }
        // Tapping the id or name opens the rename dialog.
        id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProbeNameInputDialog();
            }
        });
        noticeSpinner = view.findViewById(R.id.probeSettingSpinner);
        noticeText = view.findViewById(R.id.probeNoticeText);
        noticeAdapter = new NoticeAdapter(context, R.layout.spinner_item_notice, cloneList);
        noticeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The adapter reads cloneList directly, so filling the list below also fills the spinner.
        noticeSpinner.setAdapter(noticeAdapter);
        // With reminders present, the spinner stays invisible and a count badge stands in for it;
        // tapping the badge opens the spinner.
        if (!probe.getNoticeList().isEmpty()) {
            cloneList.clear();
            cloneList.addAll(probe.getNoticeList());
            // The spinner is made invisible rather than gone, so the badge can still open its
            // dropdown.
            noticeSpinner.setVisibility(View.INVISIBLE);
            noticeSpinner.setSelected(false);
            Log.i("Notice Size", String.valueOf(probe.getNoticeList().size()));
            noticeText = view.findViewById(R.id.probeNoticeText);
            noticeText.setVisibility(View.VISIBLE);
            noticeText.setText(String.valueOf(probe.getNoticeList().size()));
        }
        noticeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // performClick opens the spinner's dropdown even though the spinner itself is not
                // visible.
                noticeSpinner.performClick();
            }
        });

        // This button starts the cook flow: name the cook, optionally confirm, then start.
        timerButton.setOnClickListener(v -> {
            showCustomCookNameDialog();
        });
        noticeButton.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
            builder.setTitle(getString(R.string.reminder_type));
            ArrayList<String> stringArrayList = new ArrayList<>();
            stringArrayList.add(getString(R.string.temperature_reminder));
            stringArrayList.add(getString(R.string.time_reminder));
            ArrayList<Drawable> drawableArrayList = new ArrayList<>();
            drawableArrayList.add(context.getDrawable(R.drawable.ic_temperature_dark));
            drawableArrayList.add(context.getDrawable(R.drawable.ic_time_dark));
            // Row 0 is the temperature reminder and row 1 the time reminder, matching the order
            // the two lists were filled in.
            builder.setAdapter(new ListIconWithTextAdapter(context, stringArrayList, drawableArrayList), (dialog, which) -> {
                if (which == 0) {
                    showCreateTemperatureReminderDialog();
                }
                if (which == 1) {
                    showCreateTimeReminderDialog();
                }
            });
            builder.show();
        });
        stopButton.setOnClickListener(v -> {
            stopCookDialog();
        });
        probeCookingButtons = view.findViewById(R.id.settingCookingProbeButtons);
        pauseButton = view.findViewById(R.id.pauseButton);
        // The label is set from the current pause flag first; the observer below keeps it in step
        // afterwards.
        if (probe.isPaused()) {
            pauseButton.setText(getString(R.string.resume_cook));
            pauseButton.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_play_arrow), null, null, null);
        } else {
            pauseButton.setText(getString(R.string.pause_cook));
            pauseButton.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_pause), null, null, null);
        }
        // Observed with this fragment as lifecycle owner; onPause removes it again, because
        // setUpUI adds a new one on every resume.
        probe.getPause().observe(this, paused -> {
            if (paused) {
                pauseButton.setText(getString(R.string.resume_cook));
                pauseButton.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_play_arrow), null, null, null);
            } else {
                pauseButton.setText(getString(R.string.pause_cook));
                pauseButton.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_pause), null, null, null);
            }
        });
        // Toggles pause and, in both directions, sends COOK_START_INTENT with the probe id.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (probe.isPaused()) {
                    probe.resumeCooking();
                } else {
                    probe.pauseCooking();
                }
                Intent intent = new Intent(IntentActions.COOK_START_INTENT);
                intent.putExtra("id", probe.getId());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
        // Pork, poultry and fish cooks end straight away with COOK_END_INTENT; every other
        // category asks for confirmation first, because those categories can still go on to a
        // rest.
        finishButton.setOnClickListener(v -> {
            if (probe.getTempRecord().detailChoices[0] == CookSetupManager.PorkPosition || probe.getTempRecord().detailChoices[0] == CookSetupManager.PoultryPosition || probe.getTempRecord().detailChoices[0] == CookSetupManager.FishPosition) {
                probe.stopCooking(context);
                Intent intent = new Intent(IntentActions.COOK_END_INTENT);
                intent.putExtra("id", probe.getId());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                return;
            }
            stopCookDialog();
        });
        finishRestButton.setOnClickListener(v -> {
            probe.stopCooking(context);
            Intent intent = new Intent(IntentActions.COOK_END_INTENT);
            intent.putExtra("id", probe.getId());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        });
        stopRestButton.setOnClickListener(v -> {
            stopCookDialog();
        });
        // Resting needs a rest duration above zero in the probe's record; otherwise a warning
        // toast is shown and nothing starts.
        startRestButton.setOnClickListener(v -> {
            if (probe.getTempRecord() == null || probe.getTempRecord().restDuration <= 0) {
                Toast.makeText(context, getString(R.string.start_rest_warning), Toast.LENGTH_LONG).show();
                return;
            }
            probe.startResting();
        });
        // Same as the first start-rest button; setUIMode shows both together in the cook-finished
        // mode.
        startRestButton2.setOnClickListener(v -> {
            if (probe.getTempRecord() == null || probe.getTempRecord().restDuration <= 0) {
                Toast.makeText(context, getString(R.string.start_rest_warning), Toast.LENGTH_LONG).show();
                return;
            }
            probe.startResting();
        });
        restSettingButton.setOnClickListener(v -> {
            if (getContext() != null)
                Utils.showRestTimeDialog(getContext(), probe);
        });
        inheritButton = view.findViewById(R.id.inheritButton);
        inheritButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) context).showInheritCookDialog(probe);
            }
        });
        // stateUI gets the current value first, so code that runs before the observer fires sees
        // the right mode. LiveData also hands the current value to a new active observer, which
        // then calls setUIMode.
        if (probe.getmCookingState() != null) {
            if (probe.getmCookingState().getValue() != null)
                stateUI = probe.getmCookingState().getValue();
            probe.getmCookingState().observe(this, val -> {
                stateUI = val;
                setUIMode(probe);
                // Each mode's tutorial starts the first time that mode shows.
                if (stateUI == 0)
                    showCase(true);
                else if (stateUI != 3)
                    showCaseCooking(true);
                // In the finished mode the elapsed label shows cookedSec, or the time the planned
                // rest ends once a rest is set and has been started. For example, restStartTime
                // 4000 and restDuration 15 give 4000 + 900 = 4900 seconds, shown as 01:21:40.
                if (stateUI == 3) {
                    int sec = probe.getTempRecord().cookedSec;
                    if (probe.getTempRecord().restDuration > 0 && probe.getTempRecord().restStartTime > 0)
                        sec = probe.getTempRecord().restStartTime + probe.getTempRecord().restDuration * 60;
                    // A Date of that many seconds after the epoch, formatted in GMT as HH:mm:ss,
                    // renders a duration. The hours wrap at 24.
                    Date date = new Date(sec * 1000L);
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String formattedDate = sdf.format(date);
                    finishCookTimeText.setText(context.getString(R.string.elapsed) + " " + formattedDate);
                } else if (stateUI == 4) {
                    int sec = probe.getTempRecord().cookedSec;
                    Date date = new Date(sec * 1000L);
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String formattedDate = sdf.format(date);
                    finishCookTimeText.setText(context.getString(R.string.elapsed) + " " + formattedDate);
                }
            });
        }
        // The seconds LiveData drives the clock, and updateTime decides per mode whether it is
        // elapsed, since-finish or remaining time.
        if (probe.getSec() != null) {
            if (probe.getSec().getValue() != null)
                updateTime(probe.getSec().getValue());
            probe.getSec().observe(this, val -> {
                updateTime(val);
            });
        }
        signalIcon = view.findViewById(R.id.settingSignalIcon);
        // Three icons: connected through a repeater, connected directly, or not connected.
        if (probe.isConnect()) {
            if (probe.isRepeater())
                signalIcon.setImageDrawable(context.getDrawable(R.drawable.ic_probe_signal_rep));
            else
                signalIcon.setImageDrawable(context.getDrawable(R.drawable.ic_probe_signal));
        } else {
            signalIcon.setImageDrawable(context.getDrawable(R.drawable.ic_probe_no_signal));
        }
        probe.getConnectionSate().observe(this, connected -> {
            if (connected) {
                if (probe.isRepeater())
                    signalIcon.setImageDrawable(context.getDrawable(R.drawable.ic_probe_signal_rep));
                else
                    signalIcon.setImageDrawable(context.getDrawable(R.drawable.ic_probe_signal));
            } else {
                signalIcon.setImageDrawable(context.getDrawable(R.drawable.ic_probe_no_signal));
            }
        });
        wifiIcon = view.findViewById(R.id.settingWifiIcon);
        // The icon shows while the probe reports WiFi on. When the service has created the WiFi
        // server, the icon switches to the repeater one, the screen asks MainActivity to close
        // itself, and an explanatory dialog is shown.
        if (probe.getWifi().getValue() != null) {
            if (probe.getWifi().getValue())
                wifiIcon.setVisibility(View.VISIBLE);
            else
                wifiIcon.setVisibility(View.INVISIBLE);
            if (ecpInBLEService.wifiServerCreated()) {
                wifiIcon.setImageDrawable(context.getDrawable(R.drawable.ic_wif_repeater));
                if (context != null && context instanceof MainActivity) {
                    ((MainActivity) context).closeProbeSetting();
                }
                showWifiRepeaterDialog();
            } else {
                wifiIcon.setImageDrawable(context.getDrawable(R.drawable.ic_wif_monitor));
            }
        }
        // The same handling as above, repeated for every later WiFi change.
        probe.getWifi().observe(this, wifiOn -> {
            if (wifiOn) {
                wifiIcon.setVisibility(View.VISIBLE);
            } else {
                wifiIcon.setVisibility(View.INVISIBLE);
            }
            if (ecpInBLEService.wifiServerCreated()) {
                wifiIcon.setImageDrawable(context.getDrawable(R.drawable.ic_wif_repeater));
                if (context != null && context instanceof MainActivity) {
                    ((MainActivity) context).closeProbeSetting();
                }
                showWifiRepeaterDialog();
            } else {
                wifiIcon.setImageDrawable(context.getDrawable(R.drawable.ic_wif_monitor));
            }
        });
        // Replays the tutorial for the current mode on request: the idle tour in mode 0, the
        // cooking tour in any mode other than 3, and nothing before the state is known.
        Button showCaseButton = view.findViewById(R.id.probeSettingTutorialButton);
        showCaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("InfoButton", String.valueOf(showCaseLock));
                if (probe.getmCookingState() == null)
                    return;
                if (probe.getmCookingState().getValue() == null)
                    return;
                if (probe.getmCookingState().getValue() == 0)
                    showCase(false);
                else if (probe.getmCookingState().getValue() != 3) {
                    showCaseCooking(false);
                }
            }
        });
        Log.i("ProbeSettingFragment", "onResume");
        repeaterBatteryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRepeaterDialog();
            }
        });
        // The repeater icon shows if the scanner lists any repeater, or if any probe reports that
        // it connects through one.
        boolean repeaterExist = false;
        if (ecpInBLEService == null)
            return;
        // Reached only with a bound service, because setUpUI returned early above without one.
        List<Repeater> repeaterList = ecpInBLEService.mScannerViewModel.getScannerState().getRepeaters();
        for (DiscoveredBluetoothDevice device : ecpInBLEService.mScannerViewModel.getScannerState().getDevices()) {
            if (device.isRepeater()) {
                repeaterExist = true;
                break;
            }
        }
        // With no repeater at all the icon is hidden and none of the handling below runs.
        if (repeaterList.isEmpty() && !repeaterExist) {
            repeaterBatteryImage.setVisibility(View.INVISIBLE);
            return;
        }
        if (!repeaterList.isEmpty()) {
            Repeater device = repeaterList.get(0);
            if (device.getConnectionSate().getValue() != null) {
                if (device.getConnectionSate().getValue()) {
                    // The first change from hidden to visible while the first repeater is
                    // connected also starts the one-time repeater tutorial.
                    if (repeaterBatteryImage.getVisibility() == View.INVISIBLE) {
                        repeaterBatteryImage.setVisibility(View.VISIBLE);
                        showCaseRepeater();
                    }
                    // The battery icon is updated only while the first repeater is connected;
                    // otherwise the icon shows with its previous image.
                    Utils.setRepeaterBatteryIcon(device.getBattery(), device.isPowered(), repeaterBatteryImage);
                } else
                    repeaterBatteryImage.setVisibility(View.VISIBLE);
            } else
                repeaterBatteryImage.setVisibility(View.VISIBLE);
        } else
            repeaterBatteryImage.setVisibility(View.VISIBLE);


    }

    /**
     * Builds the picker labels: secDisplay is "00","10",…,"50" (six steps of ten seconds),
     * minDisplay "00"–"59" and hrDisplay "00"–"04". Their lengths must match the picker maximums
     * set in showCreateTimeReminderDialog plus one.
     */
    @Override
    public void onAttach(@NonNull Context _context) {
        super.onAttach(_context);
        context = _context;
        minDisplay = new String[60];
        hrDisplay = new String[5];
        secDisplay = new String[6];
        for (int i = 0; i < 6; i++) {
            secDisplay[i] = String.format("%02d", i * 10);
        }
        for (int i = 0; i < 60; i++) {
            minDisplay[i] = String.format("%02d", i);
        }
        for (int i = 0; i < 5; i++) {
            hrDisplay[i] = String.format("%02d", i);
        }
    }

    /**
     * setUpUI observes the probe again on every resume, so the observers are removed here.
     */
    @Override
    public void onPause() {
        super.onPause();
        cleanObservers();
    }

    /**
     * Nothing is written to outState; the screen is rebuilt from the probe found by id on each
     * resume.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    /**
     * Tells the probe object it is no longer shown on this screen.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Log.i("ProbeSettingFragment", "onDetach");
        if (probe != null)
            probe.setShown(false);
    }

    /**
     * Removes the probe observers added in setUpUI with this fragment as owner, so the next resume
     * does not end up with two of each.
     */
    void cleanObservers() {
        if (probe != null) {
            probe.getPause().removeObservers(this);
            probe.getmCookingState().removeObservers(this);
            probe.getLowBattery().removeObservers(this);
            probe.getConnectionSate().removeObservers(this);
            probe.getSec().removeObservers(this);
            probe.getWifi().removeObservers(this);
        }
    }

    /**
     * Opens a numeric dialog that sets the target in the display unit. Accepted ranges are 0–100
     * °C or 32–212 °F; after a change it updates the label and the arc.
     */
    void showTargetTempInput() {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_input);
        ConstraintLayout dialogLayout = dialog.findViewById(R.id.dialogTempLayout);
        ConstraintSet set = new ConstraintSet();
        set.clone(dialogLayout);
        // Narrows the input field to 30% of the dialog width for a short number.
        set.constrainPercentWidth(R.id.inputEditText, 0.3f);
        set.applyTo(dialogLayout);
        EditText editText = dialog.findViewById(R.id.inputEditText);
        editText.setTextSize(30.0f);
        editText.setPadding(2, 2, 2, 2);
        // Prefilled with the current target in the display unit and fully selected, so typing
        // replaces it.
        editText.setText(String.valueOf(probe.getTarget(isFahrenheit)));
        editText.setSelectAllOnFocus(true);
        TextView title = dialog.findViewById(R.id.inputDialogTitle);
        Button doneButton = dialog.findViewById(R.id.inputDoneButton);
        Button cancelButton = dialog.findViewById(R.id.inputCancelButton);
        TextView unitText = dialog.findViewById(R.id.inputUnitFixText);
        String unit = isFahrenheit ? "°F" : "°C";
        unitText.setText(unit);
        unitText.setVisibility(View.VISIBLE);
        title.setText(R.string.input_temperature);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String input = editText.getText().toString();
                    // The pattern accepts decimals, but Integer.parseInt rejects them: "60.5"
                    // passes the pattern, throws NumberFormatException and lands in the
                    // range-message branch below.
                    if (input.matches("\\d+(?:\\.\\d+)?")) {
                        int value = Integer.parseInt(input);
                        // Checked in the unit that was typed: Celsius 0–100 or Fahrenheit 32–212,
                        // the same span in either scale.
                        if ((!isFahrenheit && value >= 0 && value <= 100) || (isFahrenheit && value >= 32 && value <= 212)) {
                            probe.setTarget(value, isFahrenheit);
                            ProbeWrapperFragment.targetLock = true;
                            String target = ProbeSettingFragment.this.getResources().getString(R.string.target);
                            targetText.setText(target + ": " + probe.getTarget(isFahrenheit) + unit);
                            // The arc always takes the Celsius target, whatever unit was typed.
                            seekArc.setProgress(probe.getTarget(false));
                            dialog.dismiss();
                        } else
                            Toast.makeText(context, isFahrenheit ? getString(R.string.input_invalid_f) : getString(R.string.input_invalid_c), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, getString(R.string.input_invalid_int), Toast.LENGTH_LONG).show();
                    }
                } catch (ClassCastException e) {
                    Toast.makeText(context, getString(R.string.input_invalid_int), Toast.LENGTH_LONG).show();
                    Log.i("ClassCastException", String.valueOf(e));
                } catch (NumberFormatException e) {
                    Toast.makeText(context, isFahrenheit ? getString(R.string.input_invalid_f) : getString(R.string.input_invalid_c), Toast.LENGTH_LONG).show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Keeps the keyboard open while the dialog shows.
        Window window = dialog.getWindow();
        if (window != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // show() throws BadTokenException when the activity window is gone; the method then
        // returns before styling the window.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        }
        if (window == null)
            return;
        window.setBackgroundDrawableResource(R.drawable.dialog_input_bg2);
    }

    /**
     * Renames the probe, limited to 1–10 characters. A probe that was not yet a favourite also
     * becomes one and moves to the front of both id lists.
     */
    private void showProbeNameInputDialog() {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_input);
        EditText editText = dialog.findViewById(R.id.inputEditText);
        TextView title = dialog.findViewById(R.id.inputDialogTitle);
        Button doneButton = dialog.findViewById(R.id.inputDoneButton);
        Button cancelButton = dialog.findViewById(R.id.inputCancelButton);
        Button clearButton = dialog.findViewById(R.id.inputClearButton);
        title.setText(R.string.input_probe_name);
        String name = probe.getUserDefinedName();
        if (name != null && !name.equals("")) {
            editText.setText(name);
        }
        editText.setSelectAllOnFocus(true);
        // The length filter already stops typing past 10 characters; the check on Done covers the
        // empty case.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setSingleLine();
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = editText.getText().toString();
                if (input.equals("") || input.length() > 10) {
                    Toast.makeText(context, getString(R.string.input_invalid_l), Toast.LENGTH_LONG).show();
                    return;
                }
                // The name is stored in MainActivity's shared name map as well as on the probe;
                // storeID below persists them.
                MainActivity.nameHashMap.put(probeID, input);
                probe.setUserDefinedName(input);
                // Naming a probe makes it a favourite: its id is put first in MainActivity.idList
                // and the device is moved to the front of the scanner list. For example, devices
                // [A, B, P] become [P, A, B].
                if (!probe.isFavourite()) {
                    probe.setFavourite(true);
                    MainActivity.idList.add(0, probe.getId());
                    List<DiscoveredBluetoothDevice> devices = ecpInBLEService.mScannerViewModel.getScannerState().getDevices();
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).getId().equals(probeID)) {
                            // Removes by index and then inserts the same probe object, so the list
                            // length is unchanged.
                            ecpInBLEService.mScannerViewModel.getScannerState().getDevices().remove(i);
                            ecpInBLEService.mScannerViewModel.getScannerState().getDevices().add(0, probe);
                            break;
                        }
                    }
                }
                id.setText(probe.getUserDefinedName());
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof MainActivity) {
                    ((MainActivity) activity).storeID();
                }
                dialog.dismiss();
            }
        });
        clearButton.setVisibility(View.VISIBLE);
        // Clearing resets the name to empty at once and shows the raw id; the dialog stays open.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText("");
                probe.setUserDefinedName("");
                MainActivity.nameHashMap.put(probeID, "");
                id.setText(probeID);
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof MainActivity) {
                    ((MainActivity) activity).storeID();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        if (window != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        }
        if (window == null)
            return;
        window.setBackgroundDrawableResource(R.drawable.dialog_input_bg2);
    }

    /**
     * Reads the unit again from MainActivity and redraws the target, the current reading and the
     * previous-cook list. It does nothing before a context is attached.
     */
    void refreshTemperatureUnit() {
        if (context != null) {
            isFahrenheit = MainActivity.temperatureUnit == 1;
            refreshTarget();
            refreshCurrentAndBattery();
            // getItem(1) is the RecordFragment because of the order pages were added in setUpUI;
            // its list adapter may not exist yet.
            if (fragmentAdapter != null && fragmentAdapter.getItem(1) != null && ((RecordFragment) fragmentAdapter.getItem(1)).recordRecyclerViewAdapter != null) {
                ((RecordFragment) fragmentAdapter.getItem(1)).recordRecyclerViewAdapter.refreshUnit(isFahrenheit);
                ((RecordFragment) fragmentAdapter.getItem(1)).recordRecyclerViewAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Redraws the current reading, the temperature bar and the battery icon, with the same text
     * rules as setUpUI (a "≤" prefix at or below zero and an enlarged number). It does nothing
     * while no probe is known.
     */
    void refreshCurrentAndBattery() {
        if (probe == null)
            return;
        String unit = isFahrenheit ? "°F" : "°C";
        int tempValue = probe.getCurrent();
        int battery = probe.getBattery();
        String currentDisplay = "";
        boolean atOrBelowZero = false;
        if (tempValue <= 0) {
            currentDisplay += "≤";
            atOrBelowZero = true;
        }
        String curTmp = isFahrenheit ? DiscoveredBluetoothDevice.changeUnit(tempValue) + unit : tempValue + unit;
        SpannableString currentText = new SpannableString(currentDisplay + curTmp);
        currentText.setSpan(new RelativeSizeSpan(1.5f), 0, currentText.length() - (atOrBelowZero ? 1 : 2), 0);
        Log.i("Current", "Value: " + tempValue + ", Angle: " + probe.toBarAngle(tempValue));
        Log.i("Battery", "Value: " + battery);
        // As in setUpUI, the bar and battery updates are posted to run after this call returns.
        new Handler().post(() -> {
            currentBar.setSecondaryProgress(probe.toBarAngle(tempValue));
            Utils.setBatteryIcon(battery, batteryImage);
        });
        currenttext.setText(currentText);
    }

    /**
     * Redraws the target label in the display unit and moves the arc to the Celsius target; called
     * from broadcasts and unit changes.
     */
    void refreshTarget() {
        if (probe == null)
            return;
        Log.i("Main", "refreshTarget");
        int targetValue = probe.getTarget(isFahrenheit);
        String target = context.getResources().getString(R.string.target);
        String unit = isFahrenheit ? "°F" : "°C";
        targetText.setText(target + ": " + targetValue + unit);
        seekArc.setProgress(probe.getTarget(false));
    }

    /**
     * Creates a time reminder from hour, minute and ten-second pickers. It adds the reminder to
     * this probe, and optionally offers the same reminder for other idle probes.
     */
    final void showCreateTimeReminderDialog() {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_time_spin);
        Button cancelButton = dialog.findViewById(R.id.spinCancelButton);
        Button doneButton = dialog.findViewById(R.id.spinDoneButton);
        NumberPicker hour = dialog.findViewById(R.id.hourPicker);
        NumberPicker min = dialog.findViewById(R.id.minutesPicker);
        NumberPicker sec = dialog.findViewById(R.id.secondPicker);
        // Picker values are indexes into the label arrays: hours 0–4, minutes 0–59 and seconds
        // 0–5, where the second index is multiplied by ten below.
        hour.setMaxValue(4);
        min.setMaxValue(59);
        sec.setMaxValue(5);
        sec.setDisplayedValues(secDisplay);
        min.setDisplayedValues(minDisplay);
        hour.setDisplayedValues(hrDisplay);
        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();
        });
        doneButton.setOnClickListener(v -> {
            int h = hour.getValue();
            int m = min.getValue();
            int s = sec.getValue() * 10;
            Log.d("Input", h + " : " + m + " : " + s);
            // Total seconds. For example 1 h, 30 min and second index 2 give (60 + 30) × 60 + 20 =
            // 5420.
            int value = (h * 60 + m) * 60 + s;
            // A zero duration is rejected with a toast and the dialog stays open.
            if (value != 0) {
                // The count badge is made visible only when this is the first reminder, checked
                // before the add.
                if (probe.getNoticeList().isEmpty())
                    noticeText.setVisibility(View.VISIBLE);
                // The first argument marks a time reminder (read back as timeNotice), and the
                // value is the duration in seconds.
                DiscoveredBluetoothDevice.cookingNotification cookingNotification = new DiscoveredBluetoothDevice.cookingNotification(true, value);
                probe.getNoticeList().add(cookingNotification);
                cloneList.add(cookingNotification);
                noticeText.setText(String.valueOf(probe.getNoticeList().size()));
                dialog.dismiss();
            } else {
                Toast.makeText(getContext(), getString(R.string.input_invalid_less_than_0), Toast.LENGTH_SHORT).show();
            }
        });
        Button addButton = dialog.findViewById(R.id.spinDoneMultipleButton);
        // Built once when the dialog opens: the idle probes other than this one, as they were at
        // that moment.
        AvailableProbes availableProbes = new AvailableProbes();
        // With no other idle probe, the "add to several probes" button group is removed from the
        // dialog.
        if (availableProbes.availableDevices.isEmpty()) {
            LinearLayoutCompat layout = dialog.findViewById(R.id.timeSpinButtonGroup2);
            layout.setVisibility(View.GONE);
        } else {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int h = hour.getValue();
                    int m = min.getValue();
                    int s = sec.getValue() * 10;
                    Log.d("Input", h + " : " + m + " : " + s);
                    int value = (h * 60 + m) * 60 + s;
                    if (value != 0) {
                        if (probe.getNoticeList().isEmpty())
                            noticeText.setVisibility(View.VISIBLE);
                        DiscoveredBluetoothDevice.cookingNotification cookingNotification = new DiscoveredBluetoothDevice.cookingNotification(true, value);
                        probe.getNoticeList().add(cookingNotification);
                        cloneList.add(cookingNotification);
                        noticeText.setText(String.valueOf(probe.getNoticeList().size()));
                        dialog.dismiss();
                        // Adds the reminder to this probe first, then lets the user copy it to
                        // other probes.
                        showMultipleProbeSelectDialog(cookingNotification, availableProbes);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.input_invalid_less_than_0), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null)
            window.setBackgroundDrawableResource(R.drawable.dialog_input_bg2);
    }

    /**
     * Creates a temperature reminder. The seek bar's progress is the Celsius value that gets
     * stored, and the label shows it in the display unit. Tapping the label opens typed input for
     * an exact value.
     */
    final void showCreateTemperatureReminderDialog() {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_temperature);
        SeekBar seekBar = dialog.findViewById(R.id.temperatureDialogSeekbar);
        TextView temperatureText = dialog.findViewById(R.id.temperatureDialogTemperature);
        Button addButton = dialog.findViewById(R.id.temperatureDialogAddButton);
        Button cancelButton = dialog.findViewById(R.id.temperatureDialogCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The starting label: 50 °C or the same temperature in Fahrenheit, 122 °F, matching the
        // seek bar's initial progress of 50.
        int dis = isFahrenheit ? 122 : 50;
        String unit = isFahrenheit ? "°F" : "°C";
        temperatureText.setText(dis + unit);
        // Typed entry for the reminder temperature, in the display unit and limited to 0–100 once
        // converted to Celsius.
        temperatureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.dialog_input);
                ConstraintLayout dialogLayout = dialog.findViewById(R.id.dialogTempLayout);
                ConstraintSet set = new ConstraintSet();
                set.clone(dialogLayout);
                set.constrainPercentWidth(R.id.inputEditText, 0.3f);
                set.applyTo(dialogLayout);
                EditText editText = dialog.findViewById(R.id.inputEditText);
                TextView title = dialog.findViewById(R.id.inputDialogTitle);
                Button doneButton = dialog.findViewById(R.id.inputDoneButton);
                Button cancelButton = dialog.findViewById(R.id.inputCancelButton);
                TextView unitText = dialog.findViewById(R.id.inputUnitFixText);
                String unit = isFahrenheit ? "°F" : "°C";
                unitText.setText(unit);
                unitText.setVisibility(View.VISIBLE);
                title.setText(R.string.input_temperature);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Prefilled with the dialog's starting value, not with the seek bar's current
                // position.
                editText.setText(String.valueOf(dis));
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String input = editText.getText().toString();
                            // As in showTargetTempInput, a decimal passes this pattern and then
                            // fails in parseInt, which lands in the NumberFormatException branch.
                            if (input.matches("\\d+(?:\\.\\d+)?")) {
                                int value = Integer.parseInt(input);
                                int valueInCelsius;
                                // Fahrenheit input is rounded to whole Celsius: 150 °F gives (150
                                // − 32) / 1.8 = 65.56, stored as 66.
                                if (isFahrenheit)
                                    valueInCelsius = Math.round((value - 32) / 1.8f);
                                else
                                    valueInCelsius = value;
                                if (valueInCelsius >= 0 && valueInCelsius <= 100) {
                                    String target = ProbeSettingFragment.this.getResources().getString(R.string.target);
                                    // When the seek bar value changes, setProgress below calls the
                                    // seek bar listener with fromUser false, which rewrites this
                                    // label in its own "value + unit" form; the "Target:" form
                                    // stays only when the value is unchanged.
                                    temperatureText.setText(target + ": " + value + unit);
                                    seekBar.setProgress(valueInCelsius);
                                    dialog.dismiss();
                                } else
                                    Toast.makeText(context, isFahrenheit ? getString(R.string.input_invalid_f) : getString(R.string.input_invalid_c), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, isFahrenheit ? getString(R.string.input_invalid_int) : getString(R.string.input_invalid_c), Toast.LENGTH_LONG).show();
                            }
                        } catch (ClassCastException e) {
                            Toast.makeText(context, isFahrenheit ? getString(R.string.input_invalid_int) : getString(R.string.input_invalid_c), Toast.LENGTH_LONG).show();
                            Log.i("ClassCastException", String.valueOf(e));
                        } catch (NumberFormatException e) {
                            Toast.makeText(context, isFahrenheit ? getString(R.string.input_invalid_f_o) : getString(R.string.input_invalid_c_o), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                Window window = dialog.getWindow();
                if (window != null) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    window.setBackgroundDrawableResource(R.drawable.dialog_input_bg2);
                }
                try {
                    dialog.show();
                } catch (WindowManager.BadTokenException e) {
                }
            }
        });
        // Starts at 50 °C. The seek bar's range comes from the layout.
        seekBar.setProgress(50);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Integer conversion for display: 37 gives 37 × 9 / 5 + 32 = 66 + 32 = 98 °F.
                i = isFahrenheit ? (i * 9 / 5 + 32) : i;
                String unit = isFahrenheit ? "°F" : "°C";
                temperatureText.setText(i + unit);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Adds a temperature reminder (first argument false) holding the Celsius value currently
        // on the seek bar.
        addButton.setOnClickListener(v -> {
            Log.d("Add", Integer.toString(seekBar.getProgress()));
            if (probe.getNoticeList().isEmpty())
                noticeText.setVisibility(View.VISIBLE);
            DiscoveredBluetoothDevice.cookingNotification cookingNotification = new DiscoveredBluetoothDevice.cookingNotification(false, seekBar.getProgress());
            probe.getNoticeList().add(cookingNotification);
            cloneList.add(cookingNotification);
            noticeText.setText(String.valueOf(probe.getNoticeList().size()));
            dialog.dismiss();
        });
        // The multiple-probe button is wired only after show() succeeds; if show fails the method
        // has already returned.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        }

        Button addMultipleButton = dialog.findViewById(R.id.temperatureDoneMultipleButton);
        AvailableProbes availableProbes = new AvailableProbes();
        // As in the time dialog, the multiple-probe group is removed when no other probe is idle.
        if (availableProbes.availableDevices.isEmpty()) {
            LinearLayoutCompat layout = dialog.findViewById(R.id.temperatureReminderButtonGroup2);
            layout.setVisibility(View.GONE);
        } else {
            addMultipleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (probe.getNoticeList().isEmpty())
                        noticeText.setVisibility(View.VISIBLE);
                    DiscoveredBluetoothDevice.cookingNotification cookingNotification = new DiscoveredBluetoothDevice.cookingNotification(false, seekBar.getProgress());
                    probe.getNoticeList().add(cookingNotification);
                    cloneList.add(cookingNotification);
                    noticeText.setText(String.valueOf(probe.getNoticeList().size()));
                    dialog.dismiss();
                    // The reminder goes to this probe first, then the user chooses other probes to
                    // copy it to.
                    showMultipleProbeSelectDialog(cookingNotification, availableProbes);
                }
            });
        }
        Window window = dialog.getWindow();
        if (window != null)
            window.setBackgroundDrawableResource(R.drawable.dialog_input_bg2);
    }

    /**
     * Lists the idle probes collected in availableProbes with check boxes. Done copies the
     * reminder to each checked one; cancel leaves those probes unchanged.
     */
    private void showMultipleProbeSelectDialog(DiscoveredBluetoothDevice.cookingNotification notification, AvailableProbes availableProbes) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_reminder_for_multiple_probe);
        RecyclerView recyclerView = dialog.findViewById(R.id.multipleProbeList);
        // The rows are the names collected by AvailableProbes, so list position i matches
        // availableDevicesIndex.get(i).
        MultipleSelectListAdapter adapter = new MultipleSelectListAdapter(availableProbes.availableDevices);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        Button cancelButton = dialog.findViewById(R.id.multipleProbeDialogCancelButton);
        Button doneButton = dialog.findViewById(R.id.multipleProbeDialogButton);
        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();
        });
        doneButton.setOnClickListener(v -> {
            // A position in the dialog list is mapped back to the scanner's device list through
            // availableDevicesIndex. Every selected probe gets its own copy of the notification,
            // because a notification is marked as fired on the probe that reached it.
            boolean[] selected = adapter.getSelected();
            // For example, with availableDevicesIndex [2, 3] and only the second row checked,
            // devices.get(3) gets a new reminder with the same type and value.
            for (int i = 0; i < selected.length; i++) {
                if (selected[i])
                    availableProbes.devices.get(availableProbes.availableDevicesIndex.get(i)).getNoticeList().add(new DiscoveredBluetoothDevice.cookingNotification(notification.timeNotice, notification.value));
            }
            dialog.dismiss();
        });
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null)
            window.setBackgroundDrawableResource(R.drawable.dialog_input_bg2);
    }

    /**
     * Empties both reminder lists through the adapter, which also hides the spinner and the badge.
     */
    void clearNotice() {
        noticeAdapter.clearNotice();
    }

    /**
     * Shows the probe's reminder count on the badge, if the badge view exists.
     */
    private void setNoticeText() {
        if (noticeText != null)
            noticeText.setText(String.valueOf(probe.getNoticeList().size()));
    }

    /**
     * Looks the probe up again on every resume and rebuilds the screen. The first time, the
     * service is bound first and the connection callback does the lookup and setUpUI instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Redraws with the probe found on an earlier resume; this does nothing the first time,
        // because the probe is still null.
        refreshCurrentAndBattery();
        // probeID is not null after onCreate, so the screen is not closed from here once the
        // fragment has been created.
        if (probeID == null) {
            ((MainActivity) context).closeProbeSetting();
            return;
        }
        Activity activity = getActivity();
        // Binding needs the activity; with no activity attached nothing more happens on this
        // resume.
        if (activity != null) {
            if (ecpInBLEService != null) {
                if (probeID == null)
                    return;
                Log.i("ProbeSettingFragment", "probeID = " + probeID);
                List<DiscoveredBluetoothDevice> devices = ecpInBLEService.mScannerViewModel.getScannerState().getDevices();
                for (DiscoveredBluetoothDevice d : devices) {
                    if (d.getId().equals(probeID)) {
                        probe = d;
                        break;
                    }
                }
                // Rebuilds the screen and re-adds the observers that onPause removed.
                setUpUI(view, probe);
            } else {
                // BIND_AUTO_CREATE starts the service if needed; the work continues in
                // connection.onServiceConnected.
                Intent intent = new Intent(activity, ECPInBLEService.class);
                activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Undoes onCreate: unregisters every receiver from the same LocalBroadcastManager singleton,
     * then unbinds the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("ProbeSettingFragment", "onDestroy");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(unitChangedReceiver);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(targetChangedReceiver);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(probeChangedReceiver);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(clearNoticeReceiver);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(showTargetTempInputReceiver);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(repeaterUpdateReceiver);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(showGuideCookReceiver);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(showRestReceiver);
        // unbindService throws IllegalArgumentException when this connection was never bound; that
        // case is ignored.
        if (context != null) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Removes the two child pages and selects the first tab, so the next resume rebuilds the pages
     * and starts on guided cook.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Child fragments from setUpUI are removed so that new instances can be added when the
        // screen is rebuilt.
        cleanupRetainInstanceFragment();
        if (cookTab == null)
            return;
        TabLayout.Tab tab = cookTab.getTabAt(0);
        if (tab != null)
            tab.select();
        Log.i("ProbeSettingFragment", "onStop");
    }

    private void cleanupRetainInstanceFragment() {
        FragmentManager manager = getChildFragmentManager();
        if (guideCookFragment != null)
            manager.beginTransaction().remove(guideCookFragment).commitAllowingStateLoss();
        if (recordFragment != null)
            manager.beginTransaction().remove(recordFragment).commitAllowingStateLoss();
    }

    /**
     * Removes the observers still tied to this fragment when its view is destroyed; it does
     * nothing when no probe was found.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (probe == null)
            return;
        probe.getmCookingState().removeObservers(this);
        probe.getSec().removeObservers(this);
        probe.getNotificationIndex().removeObservers(this);
        probe.getOverHeat().removeObservers(this);
        probe.getConnectionSate().removeObservers(this);
        Log.i("ProbeSettingFragment", "onDestroyView");
    }

    /**
     * Formats the seconds value from the probe for the clock label, depending on stateUI. The
     * cooking modes show it directly, the finished mode shows the time since the cook ended, and
     * the resting mode shows the rest time left. The idle and rest-finished modes leave the label
     * alone.
     */
    private void updateTime(int value) {
        if (stateUI == 1 || stateUI == 2) {
            // While cooking, the value is shown as elapsed time: 3725 seconds becomes 01:02:05.
            Date date = new Date(value * 1000L);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String formattedDate = sdf.format(date);
            timeText.setText(formattedDate);
        } else if (stateUI == 3) {
            int now = value;
            // Time since the cook finished, using cookedSec from the probe's record on the same
            // clock as value.
            int passed = now - probe.getTempRecord().cookedSec;
            Date date = new Date(passed * 1000L);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String formattedDate = sdf.format(date);
            timeText.setText(formattedDate);
        } else if (stateUI == 4) {
            int now = value;
            // Time left in the rest, clamped at zero. For example restStartTime 1000, restDuration
            // 10 minutes and now 1300 give 1000 + 600 − 1300 = 300, shown as 00:05:00.
            int remain = probe.getTempRecord().restStartTime + 60 * probe.getTempRecord().restDuration - now;
            if (remain < 0)
                remain = 0;
            Date date = new Date(remain * 1000L);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String formattedDate = sdf.format(date);
            timeText.setText(formattedDate);
        }
    }

    /**
     * Shows or hides each control for the probe's current cooking state (0 idle, 1 cooking, 2 near
     * target, 3 cook finished, 4 resting, 5 rest finished). It also sets colours, starts or stops
     * blinking, and enables the arc only when idle.
     */
    private void setUIMode(@NonNull DiscoveredBluetoothDevice probe) {
        int state = 0;
        // Reads the LiveData value directly, which is the same value stateUI was just given.
        if (probe.getmCookingState() != null)
            state = probe.getmCookingState().getValue();
        switch (state) {
            // Idle: the setup controls and the cook tabs show, the clock reads "--:--:--", every
            // animation stops and the arc can be dragged.
            case 0:
                timeText.setText("--:--:--");
                timerButton.setVisibility(View.VISIBLE);
                noticeButton.setVisibility(View.VISIBLE);
                cookPager.setVisibility(View.VISIBLE);
                cookTab.setVisibility(View.VISIBLE);
                inheritButton.setVisibility(View.GONE);
                timeLayout.setVisibility(View.INVISIBLE);
                remainTimeText.setVisibility(View.GONE);
                cookingText.setVisibility(View.INVISIBLE);
                cookTitleText.setVisibility(View.INVISIBLE);
                probeCookingButtons.setVisibility(View.GONE);
                startRestButton.setVisibility(View.INVISIBLE);
                startRestButton2.setVisibility(View.INVISIBLE);
                restSettingButton.setVisibility(View.INVISIBLE);
                finishRestButton.setVisibility(View.INVISIBLE);
                finishRestLayout.setVisibility(View.INVISIBLE);
                stopRestButton.setVisibility(View.INVISIBLE);
                finishButton.setVisibility(View.INVISIBLE);
                cookingText.clearAnimation();
                timeText.clearAnimation();
                timeIcon.clearAnimation();
                finishCookTimeText.setVisibility(View.GONE);
                seekArc.setEnabled(true);
                break;
            // Near target: the same layout as cooking, but the status text uses the near-target
            // colour and the text, clock and icon blink.
            case 2:
                inheritButton.setVisibility(View.VISIBLE);
                timerButton.setVisibility(View.INVISIBLE);
                noticeButton.setVisibility(View.INVISIBLE);
                cookPager.setVisibility(View.INVISIBLE);
                cookTab.setVisibility(View.INVISIBLE);
                timeLayout.setVisibility(View.VISIBLE);
                timeIcon.setVisibility(View.VISIBLE);
                remainTimeText.setVisibility(View.GONE);
                cookingText.setVisibility(View.VISIBLE);
                cookTitleText.setVisibility(View.VISIBLE);
                probeCookingButtons.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.INVISIBLE);
                startRestButton.setVisibility(View.INVISIBLE);
                startRestButton2.setVisibility(View.INVISIBLE);
                restSettingButton.setVisibility(View.INVISIBLE);
                finishRestButton.setVisibility(View.INVISIBLE);
                stopRestButton.setVisibility(View.INVISIBLE);
                finishRestLayout.setVisibility(View.INVISIBLE);
                cookingText.setTextColor(context.getColor(R.color.nearColor));
                if (Utils.isDark())
                    timeText.setTextColor(context.getColor(R.color.white));
                else
                    timeText.setTextColor(context.getColor(R.color.darkGrey));
                timeText.setVisibility(View.VISIBLE);
                cookingText.setText(getString(R.string.close_to_target));
                cookingText.clearAnimation();
                timeText.clearAnimation();
                timeIcon.clearAnimation();
                finishCookTimeText.setVisibility(View.GONE);
                cookingText.startAnimation(anim);
                timeText.startAnimation(anim);
                timeIcon.startAnimation(anim);
                seekArc.setEnabled(false);
                break;
            // Cook finished: the pause and stop buttons give way to finish, the elapsed-time line
            // shows, and the text and clock blink in the finish colour.
            case 3:
                inheritButton.setVisibility(View.VISIBLE);
                timerButton.setVisibility(View.INVISIBLE);
                noticeButton.setVisibility(View.INVISIBLE);
                cookPager.setVisibility(View.INVISIBLE);
                cookTab.setVisibility(View.INVISIBLE);
                timeLayout.setVisibility(View.VISIBLE);
                timeIcon.setVisibility(View.GONE);
                remainTimeText.setVisibility(View.GONE);
                cookingText.setVisibility(View.VISIBLE);
                cookTitleText.setVisibility(View.VISIBLE);
                probeCookingButtons.setVisibility(View.INVISIBLE);
                // Pork, poultry and fish get no rest controls; the finish button ends those cooks
                // without asking.
                if (probe.getTempRecord().detailChoices[0] == CookSetupManager.PorkPosition || probe.getTempRecord().detailChoices[0] == CookSetupManager.PoultryPosition || probe.getTempRecord().detailChoices[0] == CookSetupManager.FishPosition) {
                    startRestButton.setVisibility(View.INVISIBLE);
                    startRestButton2.setVisibility(View.INVISIBLE);
                    restSettingButton.setVisibility(View.INVISIBLE);
                } else {
                    startRestButton.setVisibility(View.VISIBLE);
                    startRestButton2.setVisibility(View.VISIBLE);
                    restSettingButton.setVisibility(View.VISIBLE);
                }
                finishRestButton.setVisibility(View.INVISIBLE);
                finishRestLayout.setVisibility(View.INVISIBLE);
                stopRestButton.setVisibility(View.INVISIBLE);
                finishButton.setVisibility(View.VISIBLE);
                cookingText.setTextColor(context.getColor(R.color.finishColor));
                timeText.setTextColor(context.getColor(R.color.finishColor));
                timeText.setVisibility(View.VISIBLE);
                cookingText.setText(getString(R.string.cook_complete));
                cookingText.clearAnimation();
                timeText.clearAnimation();
                timeIcon.clearAnimation();
                finishCookTimeText.setVisibility(View.VISIBLE);
                cookingText.startAnimation(anim);
                timeText.startAnimation(anim);
                seekArc.setEnabled(false);
                break;
            // Cooking: the pause and stop buttons and the running clock show, with no blinking.
            case 1:
                inheritButton.setVisibility(View.VISIBLE);
                timerButton.setVisibility(View.INVISIBLE);
                noticeButton.setVisibility(View.INVISIBLE);
                cookPager.setVisibility(View.INVISIBLE);
                cookTab.setVisibility(View.INVISIBLE);
                timeLayout.setVisibility(View.VISIBLE);
                remainTimeText.setVisibility(View.GONE);
                timeIcon.setVisibility(View.VISIBLE);
                cookingText.setVisibility(View.VISIBLE);
                cookTitleText.setVisibility(View.VISIBLE);
                probeCookingButtons.setVisibility(View.VISIBLE);
                startRestButton.setVisibility(View.INVISIBLE);
                startRestButton2.setVisibility(View.INVISIBLE);
                restSettingButton.setVisibility(View.INVISIBLE);
                finishRestButton.setVisibility(View.INVISIBLE);
                finishRestLayout.setVisibility(View.INVISIBLE);
                stopRestButton.setVisibility(View.INVISIBLE);
                finishButton.setVisibility(View.INVISIBLE);
                cookingText.setTextColor(context.getColor(R.color.colorPrimary));
                if (Utils.isDark())
                    timeText.setTextColor(context.getColor(R.color.white));
                else
                    timeText.setTextColor(context.getColor(R.color.darkGrey));
                timeText.setVisibility(View.VISIBLE);
                cookingText.setText(getString(R.string.cooking));
                cookingText.clearAnimation();
                timeText.clearAnimation();
                timeIcon.clearAnimation();
                finishCookTimeText.setVisibility(View.GONE);
                seekArc.setEnabled(false);
                break;
            // Resting: only the stop-rest button shows among the actions, and the clock counts the
            // rest down.
            case 4:
                timerButton.setVisibility(View.INVISIBLE);
                noticeButton.setVisibility(View.INVISIBLE);
                cookPager.setVisibility(View.INVISIBLE);
                cookTab.setVisibility(View.INVISIBLE);
                timeLayout.setVisibility(View.VISIBLE);
                remainTimeText.setVisibility(View.GONE);
                timeIcon.setVisibility(View.VISIBLE);
                cookingText.setVisibility(View.VISIBLE);
                cookTitleText.setVisibility(View.VISIBLE);
                probeCookingButtons.setVisibility(View.INVISIBLE);
                startRestButton.setVisibility(View.INVISIBLE);
                startRestButton2.setVisibility(View.INVISIBLE);
                restSettingButton.setVisibility(View.INVISIBLE);
                finishButton.setVisibility(View.INVISIBLE);
                finishRestButton.setVisibility(View.INVISIBLE);
                finishRestLayout.setVisibility(View.INVISIBLE);
                stopRestButton.setVisibility(View.VISIBLE);
                cookingText.setTextColor(context.getColor(R.color.barColorSecond));
                if (Utils.isDark())
                    timeText.setTextColor(context.getColor(R.color.white));
                else
                    timeText.setTextColor(context.getColor(R.color.darkGrey));
                timeText.setVisibility(View.VISIBLE);
                cookingText.setText(getString(R.string.resting));
                cookingText.clearAnimation();
                timeText.clearAnimation();
                timeIcon.clearAnimation();
                finishCookTimeText.setVisibility(View.GONE);
                seekArc.setEnabled(false);
                break;
            // Rest finished: the finish-rest button and layout show, and the clock and its icon
            // are hidden.
            case 5:
                timerButton.setVisibility(View.INVISIBLE);
                noticeButton.setVisibility(View.INVISIBLE);
                cookPager.setVisibility(View.INVISIBLE);
                cookTab.setVisibility(View.INVISIBLE);
                timeLayout.setVisibility(View.VISIBLE);
                remainTimeText.setVisibility(View.GONE);
                timeIcon.setVisibility(View.INVISIBLE);
                cookingText.setVisibility(View.VISIBLE);
                cookTitleText.setVisibility(View.VISIBLE);
                probeCookingButtons.setVisibility(View.INVISIBLE);
                startRestButton.setVisibility(View.INVISIBLE);
                startRestButton2.setVisibility(View.INVISIBLE);
                restSettingButton.setVisibility(View.INVISIBLE);
                finishButton.setVisibility(View.INVISIBLE);
                finishRestButton.setVisibility(View.VISIBLE);
                finishRestLayout.setVisibility(View.VISIBLE);
                stopRestButton.setVisibility(View.VISIBLE);
                cookingText.setTextColor(context.getColor(R.color.barColorSecond));
                if (Utils.isDark())
                    timeText.setTextColor(context.getColor(R.color.white));
                else
                    timeText.setTextColor(context.getColor(R.color.darkGrey));
                timeText.setVisibility(View.INVISIBLE);
                cookingText.setText(getString(R.string.rest_complete));
                cookingText.clearAnimation();
                timeText.clearAnimation();
                timeIcon.clearAnimation();
                finishCookTimeText.setVisibility(View.GONE);
                seekArc.setEnabled(false);
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation, then stops the cook or the rest and broadcasts COOK_END_INTENT with
     * the probe id. In the resting state the wording is about stopping the rest.
     */
    private void stopCookDialog() {
        if (getContext() == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_stop_cook, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        TextView title = dialogView.findViewById(R.id.stopDialogTitle);
        TextView message = dialogView.findViewById(R.id.stopDialogMessage);
        // Every other state keeps the default title and message from the layout.
        if (probe.getmCookingState() != null && probe.getmCookingState().getValue() != null && probe.getmCookingState().getValue() == 4) {
            title.setText(R.string.confirm_stop_rest);
            message.setText(R.string.confirm_stop_rest_content);
        }
        dialogView.findViewById(R.id.stopDialogOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                probe.stopCooking(context);
                Intent intent = new Intent(IntentActions.COOK_END_INTENT);
                intent.putExtra("id", probe.getId());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.stopDialogCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Hides both the spinner and its count badge, used once no reminder is left.
     */
    private void setSpinnerInvisible() {
        noticeSpinner.setVisibility(View.INVISIBLE);
        noticeText.setVisibility(View.INVISIBLE);
    }

    /**
     * First step of starting a cook: lets the user name it, then starts it at once or after a
     * confirmation dialog, depending on a stored preference.
     */
    private void showCustomCookNameDialog() {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_input);
        EditText editText = dialog.findViewById(R.id.inputEditText);
        TextView title = dialog.findViewById(R.id.inputDialogTitle);
        TextView titleMessage = dialog.findViewById(R.id.inputDialogMessage);
        Button doneButton = dialog.findViewById(R.id.inputDoneButton);
        Button cancelButton = dialog.findViewById(R.id.inputCancelButton);
        Button clearButton = dialog.findViewById(R.id.inputClearButton);
        title.setText(getString(R.string.customiseCookName));
        // Prefilled with the saved cook name, or with the default title built by Utils.getTitle
        // when no name is saved.
        if (probe.getCookName().equals(""))
            editText.setText(Utils.getTitle(context, probe));
        else
            editText.setText(probe.getCookName());
        editText.setSelectAllOnFocus(true);
        // Up to 50 characters and 4 visible lines; line breaks that are typed are removed on Done.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setMaxLines(4);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Newlines are stripped before the length check and before saving.
                String input = editText.getText().toString().replace("\n", "");
                if (input.length() > 50) {
                    Toast.makeText(context, "Input length must be smaller or equal to 50", Toast.LENGTH_LONG).show();
                    return;
                }
                // A name equal to the default title is stored as empty, so the probe keeps using
                // the generated title.
                if (!input.equals(Utils.getTitle(context, probe)))
                    probe.setCookName(input);
                else
                    probe.setCookName("");
                dialog.dismiss();
                // The "shaow_start_cook" flag defaults to true, so the confirmation shows until
                // the user unticks it there.
                if (context.getSharedPreferences("UserInfo", 0).getBoolean("shaow_start_cook", true))
                    showStartCookDialog();
                else {
                    probe.startCooking(context);
                    // Lowering targetLock here pairs with the places above that raise it whenever
                    // the target is changed.
                    ProbeWrapperFragment.targetLock = false;
                    cookTitleText.setText(probe.getTempRecord().getTitle(context));
                    Intent intent = new Intent(IntentActions.COOK_START_INTENT);
                    intent.putExtra("id", probe.getId());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    dialog.dismiss();
                }
            }
        });
        // The cancel button is relabelled "clear": it empties the field and the saved cook name
        // and keeps the dialog open.
        cancelButton.setText(R.string.clear);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText("");
                probe.setCookName("");
            }
        });
        // The background is set both before show() and again after it.
        Window window = dialog.getWindow();
        if (window != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            window.setBackgroundDrawableResource(R.drawable.dialog_input_bg2);
        }
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        }
        if (window == null)
            return;
        window.setBackgroundDrawableResource(R.drawable.dialog_input_bg2);
    }

    /**
     * Confirms the start of a cook. The tick box stores whether this dialog should appear the next
     * time; OK starts the cook and broadcasts COOK_START_INTENT.
     */
    private void showStartCookDialog() {
        if (getContext() == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_start_cook, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        CheckBox showDialog = dialogView.findViewById(R.id.alertStartDialogBox);
        // Starts ticked; each change writes the new value to "shaow_start_cook" at once.
        showDialog.setChecked(true);
        showDialog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                context.getSharedPreferences("UserInfo", 0).edit().putBoolean("shaow_start_cook", isChecked).apply();
            }
        });
        dialogView.findViewById(R.id.alertStartDialogOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                probe.startCooking(context);
                ProbeWrapperFragment.targetLock = false;
                cookTitleText.setText(probe.getTempRecord().getTitle(context));
                Intent intent = new Intent(IntentActions.COOK_START_INTENT);
                intent.putExtra("id", probe.getId());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.alertStartDialogCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
        }

    }

    /**
     * Shows details of the repeater first in the scanner's list, then lists the others so one can
     * be picked. Picking moves that repeater to the front and reopens the dialog.
     */
    private void showRepeaterDialog() {
        if (getContext() == null)
            return;
        if (ecpInBLEService == null)
            return;
        List<Repeater> repeaterList = ecpInBLEService.mScannerViewModel.getScannerState().getRepeaters();
        // A first repeater with an empty name counts as not available.
        if (repeaterList.isEmpty() || repeaterList.get(0).getName().equals("")) {
            Toast.makeText(getContext(), getString(R.string.repeater_not_available), Toast.LENGTH_LONG).show();
            return;
        }
        if (getContext() == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_repeater, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        String title = getString(R.string.current_repeater_displayed) + ": " + repeaterList.get(0).getName();
        String info = getString(R.string.connected_usb) + ": " + (repeaterList.get(0).isPowered() ? getString(R.string.yes) : getString(R.string.no)) + "\n" +
                getString(R.string.battery) + ": " + repeaterList.get(0).getBattery() + "%\n" +
                getString(R.string.charging_ecpin) + ": " + (repeaterList.get(0).isChargingProbe() ? getString(R.string.yes) : getString(R.string.no));
        ((TextView) dialogView.findViewById(R.id.repeaterDialogTitle)).setText(title);
        ((TextView) dialogView.findViewById(R.id.repeaterDialogInfo)).setText(info);

        // The pick list starts at the second repeater, because the first one is described above
        // it.
        if (repeaterList.size() > 1) {
            dialogView.findViewById(R.id.repeaterDialogPickMessage).setVisibility(View.VISIBLE);
            ArrayList<String> list = new ArrayList<>();
            for (int i = 1; i < repeaterList.size(); i++) {
                String item = repeaterList.get(i).getName() + " (" + repeaterList.get(i).getBattery() + ")";
                list.add(item);
            }
            ListView listView = dialogView.findViewById(R.id.repeaterDialogListView);
            listView.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, list));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position is shifted by one because the list left out index 0. For example,
                    // with [A, B, C], tapping C (position 1) moves index 2 to the front, giving
                    // [C, A, B].
                    Repeater repeater = repeaterList.get(position + 1);
                    repeaterList.remove(position + 1);
                    repeaterList.add(0, repeater);
                    // repeaterUpdateReceiver redraws the battery icon for the new first repeater.
                    Intent intent = new Intent(IntentActions.RELOAD_REPEATER_INTENT);
                    intent.putExtra("id", repeater.getName());
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    dialog.dismiss();
                    showRepeaterDialog();
                }
            });
        }

        dialogView.findViewById(R.id.repeaterDialogOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Runs the one-time repeater tutorial, but only once the main tutorial for the idle or cooking
     * mode has run, while the repeater icon is visible, and if the repeater tutorial has not run
     * before. Other modes skip the prerequisite check.
     */
    private void showCaseRepeater() {
        if (getContext() == null)
            return;
        if (stateUI == 0) {
            if (!PrefsManager.isFiredOnce(getContext(), SHOWCASE_ID))
                return;
        } else if (stateUI == 1 || stateUI == 2) {
            if (!PrefsManager.isFiredOnce(getContext(), SHOWCASE_ID_Cooking))
                return;
        }
        if (repeaterBatteryImage == null)
            return;
        if (repeaterBatteryImage.getVisibility() == View.INVISIBLE)
            return;
        // Once fired, PrefsManager keeps this sequence from running again.
        if (PrefsManager.isFiredOnce(getContext(), SHOWCASE_ID_Cooking_REPEATER))
            return;
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(200);
        config.setMaskColor(Utils.MaskColour);
        config.setRenderOverNavigationBar(true);
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence((MainActivity) context, SHOWCASE_ID_Cooking_REPEATER);
        sequence.setConfig(config);
        sequence.addSequenceItem(repeaterBatteryImage,
                getString(R.string.repeater_setting_tutorial_1),
                getString(R.string.repeater_setting_tutorial_1_c), getString(R.string.next));
        // Started half a second later so the screen can settle first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sequence.start();
            }
        }, 500);
    }

    /**
     * Runs the idle-screen tutorial. With single true it runs only if it never ran before; with
     * single false it is reset and replayed on request. showCaseLock keeps two tours from
     * overlapping.
     */
    private void showCase(boolean single) {
        if (single) {
            if (PrefsManager.isFiredOnce(context, SHOWCASE_ID))
                return;
        } else {
            PrefsManager.resetShowcase((MainActivity) context, SHOWCASE_ID);
        }
        if (showCaseLock)
            return;
        showCaseLock = true;
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(200);
        config.setMaskColor(Utils.MaskColour);
        config.setRenderOverNavigationBar(true);
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence((MainActivity) context, SHOWCASE_ID);
        sequence.setConfig(config);
        // Items are shown in the order added: battery, repeater, temperature bar, arc, target, id,
        // both tabs, reminder button and timer button.
        sequence.addSequenceItemWithSkip(batteryImage,
                getString(R.string.probe_setting_tutorial_1),
                getString(R.string.probe_setting_tutorial_1_c), getString(R.string.next), getString(R.string.skip));
        if (getContext() != null) {
            sequence.addSequenceItemWithSkip(repeaterBatteryImage,
                    getString(R.string.repeater_setting_tutorial_1),
                    getString(R.string.repeater_setting_tutorial_1_c), getString(R.string.next), getString(R.string.skip));
        }
        sequence.addSequenceItemWithSkip(currentBar,
                getString(R.string.probe_setting_tutorial_2),
                getString(R.string.probe_setting_tutorial_2_c), getString(R.string.next), getString(R.string.skip));
        sequence.addSequenceItemWithSkip(seekArc,
                getString(R.string.probe_setting_tutorial_3),
                getString(R.string.probe_setting_tutorial_3_c), getString(R.string.next), getString(R.string.skip));
        sequence.addSequenceItemWithSkip(targetText,
                getString(R.string.probe_setting_tutorial_4),
                getString(R.string.probe_setting_tutorial_4_c), getString(R.string.next), getString(R.string.skip));
        sequence.addSequenceItemWithSkip(id,
                getString(R.string.probe_setting_tutorial_5),
                getString(R.string.probe_setting_tutorial_5_c), getString(R.string.next), getString(R.string.skip));
        // The TabLayout's first child holds the tab views, so its children 0 and 1 are the guided
        // and previous cook tabs.
        sequence.addSequenceItemWithSkip(((ViewGroup) cookTab.getChildAt(0)).getChildAt(0),
                getString(R.string.guided_cook),
                getString(R.string.probe_setting_tutorial_6_c), getString(R.string.next), getString(R.string.skip));
        sequence.addSequenceItemWithSkip(((ViewGroup) cookTab.getChildAt(0)).getChildAt(1),
                getString(R.string.previous_cook),
                getString(R.string.probe_setting_tutorial_7_c), getString(R.string.next), getString(R.string.skip));
        sequence.addSequenceItemWithSkip(noticeButton,
                getString(R.string.add_reminder),
                getString(R.string.probe_setting_tutorial_8_c), getString(R.string.next), getString(R.string.skip));
        sequence.addSequenceItemWithSkip(timerButton,
                getString(R.string.probe_setting_tutorial_9),
                getString(R.string.probe_setting_tutorial_9_c), getString(R.string.next), getString(R.string.skip));
        // Dismissing the last item (titled with probe_setting_tutorial_9) releases the lock and
        // offers a replay. Dismissing the repeater item marks the repeater tutorial as done, so
        // showCaseRepeater will not show it again.
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                MainActivity.showcase = false;
                Log.i("showCase", String.valueOf(position));
                try {
                    if (itemView.getTitleText().equals(getString(R.string.probe_setting_tutorial_9)) && getContext() != null) {
                        showCaseLock = false;
                        if (getContext() == null)
                            return;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (inflater == null)
                            return;
                        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_tutorial, null);
                        builder.setView(dialogView);
                        AlertDialog dialog = builder.create();
                        ((TextView) dialogView.findViewById(R.id.tutorialDialogMessage)).setText(getString(R.string.tutorial_dialog_message_2));
                        dialogView.findViewById(R.id.tutorialDialogOkButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An automatic tour is marked as fired once finished, so it is
                                // reset before the replay; a manual replay resets itself inside
                                // showCase.
                                if (single) {
                                    if (getContext() != null)
                                        PrefsManager.resetShowcase(getContext(), SHOWCASE_ID);
                                }
                                showCase(single);
                                dialog.dismiss();
                            }
                        });
                        dialogView.findViewById(R.id.tutorialDialogCancelButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Declining the replay moves on to the repeater tutorial, which
                                // still checks its own conditions.
                                showCaseRepeater();
                            }
                        });
                        dialog.show();
                    } else if (itemView.getTitleText().equals(getString(R.string.repeater_setting_tutorial_1))) {
                        PrefsManager.setShowcase(context, SHOWCASE_ID_Cooking_REPEATER);
                    }
                } catch (IllegalStateException e) {
                    showCaseLock = false;
                }

            }
        });

        // Skipping asks for confirmation; only OK skips and releases the lock, while cancel leaves
        // the tour where it was.
        sequence.setOnSequenceItemSkippedListener(new MaterialShowcaseSequence.OnSequenceItemSkippedListener() {
            @Override
            public void onSkp(MaterialShowcaseView itemView) {
                if (getContext() != null) {
                    MainActivity.showcase = false;
                    if (getContext() == null)
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater == null)
                        return;
                    @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_tutorial, null);
                    builder.setView(dialogView);
                    AlertDialog dialog = builder.create();
                    ((TextView) dialogView.findViewById(R.id.tutorialDialogMessage)).setText(getString(R.string.tutorial_dialog_message_2));
                    ((TextView) dialogView.findViewById(R.id.tutorialDialogTitle)).setText(getString(R.string.skip_tutorial_dialog_title));
                    dialogView.findViewById(R.id.tutorialDialogOkButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCaseLock = false;
                            itemView.skip();
                            dialog.dismiss();
                        }
                    });
                    dialogView.findViewById(R.id.tutorialDialogCancelButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
        // MainActivity.showcase is true while an item is on screen and false once it is dismissed
        // or skipped.
        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
            @Override
            public void onShow(MaterialShowcaseView itemView, int position) {
                MainActivity.showcase = true;
                Log.i("showCase", String.valueOf(position));

            }
        });
        // The automatic tour waits half a second; a tour started from the button starts at once.
        if (single) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sequence.start();
                }
            }, 500);
        } else
            sequence.start();
    }

    /**
     * The same flow as showCase, for the cooking screen: the inherit, repeater, pause and stop
     * items, with the replay offered after the stop item.
     */
    private void showCaseCooking(boolean single) {
        if (single) {
            if (PrefsManager.isFiredOnce(context, SHOWCASE_ID_Cooking))
                return;
        } else
            PrefsManager.resetShowcase((MainActivity) context, SHOWCASE_ID_Cooking);
        if (showCaseLock)
            return;
        showCaseLock = true;
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(200);
        config.setMaskColor(Utils.MaskColour);
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence((MainActivity) context, SHOWCASE_ID_Cooking);
        sequence.setConfig(config);
        sequence.addSequenceItemWithSkip(inheritButton,
                getString(R.string.probe_cooking_tutorial_1),
                getString(R.string.probe_cooking_tutorial_1_c), getString(R.string.next), getString(R.string.skip));
        if (getContext() != null) {
            sequence.addSequenceItemWithSkip(repeaterBatteryImage,
                    getString(R.string.repeater_setting_tutorial_1),
                    getString(R.string.repeater_setting_tutorial_1_c), getString(R.string.next), getString(R.string.skip));
        }
        sequence.addSequenceItemWithSkip(pauseButton,
                getString(R.string.pause_cook),
                getString(R.string.probe_cooking_tutorial_2_c), getString(R.string.next), getString(R.string.skip));
        sequence.addSequenceItemWithSkip(stopButton,
                getString(R.string.stop_cook),
                getString(R.string.probe_cooking_tutorial_3_c), getString(R.string.next), getString(R.string.skip));
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                MainActivity.showcase = false;
                try {
                    if (itemView.getTitleText().equals(getString(R.string.stop_cook)) && getContext() != null) {

                        showCaseLock = false;
                        if (getContext() == null)
                            return;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (inflater == null)
                            return;
                        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_tutorial, null);
                        builder.setView(dialogView);
                        AlertDialog dialog = builder.create();
                        ((TextView) dialogView.findViewById(R.id.tutorialDialogMessage)).setText(getString(R.string.tutorial_dialog_message_2));
                        dialogView.findViewById(R.id.tutorialDialogOkButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (single) {
                                    if (getContext() != null)
                                        PrefsManager.resetShowcase(getContext(), SHOWCASE_ID_Cooking);
                                }
                                showCaseCooking(single);
                                dialog.dismiss();
                            }
                        });
                        dialogView.findViewById(R.id.tutorialDialogCancelButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else if (itemView.getTitleText().equals(getString(R.string.repeater_setting_tutorial_1)) && getContext() != null) {
                        PrefsManager.setShowcase(getContext(), SHOWCASE_ID_Cooking_REPEATER);
                    }
                } catch (IllegalStateException e) {
                    showCaseLock = false;
                }
            }
        });

        sequence.setOnSequenceItemSkippedListener(new MaterialShowcaseSequence.OnSequenceItemSkippedListener() {
            @Override
            public void onSkp(MaterialShowcaseView itemView) {
                if (getContext() != null) {
                    MainActivity.showcase = false;
                    if (getContext() == null)
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater == null)
                        return;
                    @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_tutorial, null);
                    builder.setView(dialogView);
                    AlertDialog dialog = builder.create();
                    ((TextView) dialogView.findViewById(R.id.tutorialDialogMessage)).setText(getString(R.string.tutorial_dialog_message_2));
                    ((TextView) dialogView.findViewById(R.id.tutorialDialogTitle)).setText(getString(R.string.skip_tutorial_dialog_title));
                    dialogView.findViewById(R.id.tutorialDialogOkButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCaseLock = false;
                            itemView.skip();
                            dialog.dismiss();
                        }
                    });
                    dialogView.findViewById(R.id.tutorialDialogCancelButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
            @Override
            public void onShow(MaterialShowcaseView itemView, int position) {
                MainActivity.showcase = true;
            }
        });
        if (single) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sequence.start();
                }
            }, 500);
        } else {
            sequence.start();
        }
    }

    /**
     * Tells the user the WiFi repeater is on; the id line of the shared alert layout is hidden.
     */
    private void showWifiRepeaterDialog() {
        if (getContext() == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_alert, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        dialogView.findViewById(R.id.alertDialogOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((TextView) dialogView.findViewById(R.id.alertDialogTitle)).setText(getString(R.string.repeater_on));
        dialogView.findViewById(R.id.alertDialogId).setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(R.id.alertDialogMessage)).setText(getString(R.string.repeater_on_content));
        dialog.show();
    }

    /**
     * Spinner adapter for the reminders. It formats time and temperature rows and lets a row be
     * removed while no cook is running. Both the closed and the dropdown views are inflated fresh
     * for every call.
     */
    protected class NoticeAdapter extends ArrayAdapter<DiscoveredBluetoothDevice.cookingNotification> {
        LayoutInflater inflater;
        private ImageButton removeButton;
        private TextView content;
        int resource;
        /**
         * The same list object as cloneList, so changes here are what the spinner shows.
         */
        List<DiscoveredBluetoothDevice.cookingNotification> cookingNotificationList;

        NoticeAdapter(Context context, int resource, List<DiscoveredBluetoothDevice.cookingNotification> notification) {
            super(context, resource, notification);
            this.resource = resource;
            cookingNotificationList = notification;
            inflater = LayoutInflater.from(context);
        }

        /**
         * convertView is not reused; each row is built new by createItemView.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            return this.createItemView(position, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return this.createItemView(position, parent);
        }

        /**
         * Empties the adapter's list and the probe's list together, keeping the two in step.
         */
        void clearNotice() {
            cookingNotificationList.clear();
            probe.getNoticeList().clear();
            if (cookingNotificationList.isEmpty()) {
                setSpinnerInvisible();
            } else {
                setNoticeText();
                notifyDataSetInvalidated();
            }
        }

        /**
         * Builds one row. removeButton and content are overwritten on each call, and the click
         * handler works with the captured position, not with those fields.
         */
        private View createItemView(int position, ViewGroup parent) {
            View view = inflater.inflate(resource, parent, false);
            removeButton = view.findViewById(R.id.spinnerItemRemoveButton);
            content = view.findViewById(R.id.probSpinnerContent);
            DiscoveredBluetoothDevice.cookingNotification notification = cookingNotificationList.get(position);
            // A time reminder holds seconds: 5420 is shown as 01:30:20.
            if (notification.timeNotice) {
                Date date = new Date(notification.value * 1000L);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                String formattedDate = sdf.format(date);
                String head = getString(R.string.time_reminder) + ": ";
                SpannableString spannableString = new SpannableString(head + formattedDate);
                spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, head.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setText(spannableString);
            } else {
                String unit = isFahrenheit ? "°F" : "°C";
                // A temperature reminder holds Celsius; in Fahrenheit 60 is shown as 60 × 9 / 5 +
                // 32 = 140.
                int value = isFahrenheit ? (notification.value * 9 / 5 + 32) : notification.value;
                String head = getString(R.string.temperature_reminder) + ": ";
                SpannableString spannableString = new SpannableString(head + value + unit);
                spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, head.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setText(spannableString);
            }
            removeButton.setOnClickListener(v -> {
                // Reminders cannot be removed while the probe is cooking; the button is also
                // hidden below in that case.
                if (probe.getCooking()) return;
                // The same index is removed from both lists, which relies on them having the same
                // order.
                cookingNotificationList.remove(position);
                probe.getNoticeList().remove(position);
                if (cookingNotificationList.isEmpty()) {
                    setSpinnerInvisible();
                    if (noticeText != null)
                        noticeText.setVisibility(View.INVISIBLE);
                }
                setNoticeText();
                notifyDataSetInvalidated();
            });
            // The remove button is hidden during a cook and shown otherwise.
            if (context != null) {
                if (probe.getCooking())
                    removeButton.setVisibility(View.GONE);
                else
                    removeButton.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    /**
     * The probes a reminder can be copied to: every idle probe (cooking state 0) except the one on
     * this screen, with display names and their indexes in the scanner's device list.
     */
    private class AvailableProbes {
        List<DiscoveredBluetoothDevice> devices;
        ArrayList<String> availableDevices;
        ArrayList<Integer> availableDevicesIndex;

        AvailableProbes() {
            availableDevices = new ArrayList<>();
            availableDevicesIndex = new ArrayList<>();
            // Keeps the scanner's own device list, so the indexes collected below point into that
            // list.
            devices = ecpInBLEService.mScannerViewModel.getScannerState().getDevices();
            for (int i = 0; i < devices.size(); i++) {
                DiscoveredBluetoothDevice device = devices.get(i);
                Integer state = device.getmCookingState().getValue();
                // Probes whose cooking state is unknown or not idle are left out.
                if (state == null || state != 0)
                    continue;
                if (device.getId().equals(probe.getId()))
                    continue;
                String name = device.getUserDefinedName();
                // A probe without a user-defined name is listed by its id. For example, devices
                // [P0 cooking, P1 this probe, P2 idle unnamed, P3 idle named "Grill"] give names
                // [P2's id, "Grill"] and indexes [2, 3].
                if (name.equals(""))
                    name = device.getId();
                availableDevices.add(name);
                availableDevicesIndex.add(i);
            }
        }
    }
}
