/*
 * Settings screen fragment. In onCreateView it reads saved choices from the "UserInfo" preferences
 * and copies the overheat and low-battery thresholds into static setters on
 * DiscoveredBluetoothDevice. It then binds the spinners and clickable labels. A change goes out
 * either through settingButtonListener mListener (unit, filter, tutorial, regulation, about) or
 * straight back into the same preferences (thresholds, notification toggles, unit when there is no
 * listener). context is captured in onAttach and must be set before onCreateView runs. mListener
 * must be set through setmListener before the filter or the tutorial, regulation or about labels
 * are used. Export writes records as JSON and is available only under MainActivity.
 */
package com.brabetia.maverick;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.objects.Record;
import com.brabetia.maverick.objects.RecordCodable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import uk.co.deanwild.materialshowcaseview.PrefsManager;

public class SettingFragment extends Fragment {
    /**
     * Name of the preferences file that clearShowCase empties completely.
     */
    private static final String PREFS_NAME = "material_showcaseview_prefs";
    /**
     * Supplied by the host through setmListener. Only the unit spinner checks it for null; the
     * filter spinner and the tutorial, regulation and about labels call it directly.
     */
    settingButtonListener mListener;
    ViewGroup container;
    /**
     * Spinner items; index 0 is Celsius and index 1 is Fahrenheit, matching the stored "unit" int
     * where 1 means Fahrenheit everywhere in this class.
     */
    private ArrayList<String> unit;
    private ArrayList<String> theme;
    /**
     * Filled in onCreate; idToLanguage searches it, so list positions are the language indices it
     * returns.
     */
    private ArrayList<String> language;
    /**
     * Spinner items where position 0 means filter on and position 1 means off, mirrored by the
     * boolean filterChoice.
     */
    private ArrayList <String> filter;
    /**
     * Set in onAttach; every preference read or write, string lookup via context, and dialog in
     * this class depends on it.
     */
    Context context;
    /**
     * Kept as fields because the dialog handlers rewrite these labels after onCreateView has
     * returned.
     */
    TextView overHeatText;
    TextView batteryText;
    int overHeatTemperature;
    /**
     * Tells which unit the stored "overheat" value is in, so the static setter can read it
     * correctly.
     */
    boolean overHeatTemperatureF;
    int lowBattery;
    /**
     * Loaded from preferences but only logged in the code shown.
     */
    int languageChoice;
    /**
     * 0 for Celsius, 1 for Fahrenheit. Updated by the unit spinner and read by the overheat dialog
     * when it opens and again when Done is pressed.
     */
    int unitChoice;
    /**
     * Previous filter state; the filter spinner compares against it so the listener fires only on
     * a real change.
     */
    boolean filterChoice;
    SharedPreferences settings;
    private String[] notificationTypes = {
        "Close to Target", "Cook Rest", "Cook Finish", "Time Reminder", "Temperature Reminder", "Weak Signal",
        "Time out", "Overheat", "Low Battery", "Wifi Disconnect", "Screen Lock"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Insertion order defines the indices returned by idToLanguage: English 0, 中文 1, Deutsch
        // 2, Français 3, Polski 4.
        language = new ArrayList<>();
        language.add("English");
        language.add("中文");
        language.add("Deutsch");
        language.add("Français");
        language.add("Polski");
    }

    @SuppressLint({"SetTextI18n", "ApplySharedPref"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Setting", "onCreateView");
        // Relies on onAttach having stored context, which the fragment lifecycle runs before
        // onCreateView.
        settings = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Defaults when nothing is saved: Fahrenheit unit, language 0, overheat 100 in Celsius,
        // low battery 1 percent, filter on.
        unitChoice = settings.getInt("unit", 1);
        languageChoice = settings.getInt("language", 0);
        overHeatTemperature = settings.getInt("overheat", 100);
        overHeatTemperatureF = settings.getBoolean("overheatF", false);
        lowBattery = settings.getInt("lowBattery", 1);
        filterChoice = settings.getBoolean("filter", true);
        // Pushes the saved thresholds into static state so device checks use them before any
        // dialog is opened.
        DiscoveredBluetoothDevice.setOverHeatTemperature(overHeatTemperature, overHeatTemperatureF);
        DiscoveredBluetoothDevice.setLowBatteryThreshold(lowBattery);
        unit = new ArrayList<>();
        unit.add(getString(R.string.celsius));
        unit.add(getString(R.string.fahrenheit));
        filter = new ArrayList<>();
        filter.add(getString(R.string.on));
        filter.add(getString(R.string.off));
        theme = new ArrayList<>();
        theme.add(context.getString(R.string.settingThemeLight));
        theme.add(context.getString(R.string.settingThemeDark));
        Log.i("Setting language", String.valueOf(languageChoice));
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_setting, container, false);
        Spinner unitSpinner = view.findViewById(R.id.unitSpinner);
        Spinner filterSpinner = view.findViewById(R.id.filterSpinner);
        // The XML ids use "overhit"; they are kept as they stand because they must match the
        // layout.
        overHeatText = view.findViewById(R.id.overhitText);
        TextView lowBatteryFixText = view.findViewById(R.id.lowBatFixText);
        batteryText = view.findViewById(R.id.lowBatText);
        this.container = container;

        ArrayAdapter unitSpinnerAdapter = new ArrayAdapter(context, R.layout.spinner_item, unit);
        unitSpinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_item_blk);
        unitSpinner.setAdapter(unitSpinnerAdapter);
        // Assumes the stored unit is 0 or 1, since the adapter holds exactly two items.
        unitSpinner.setSelection(unitChoice);
        ArrayAdapter filterSpinnerAdapter = new ArrayAdapter(context, R.layout.spinner_item, filter);
        filterSpinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_item_blk);
        filterSpinner.setAdapter(filterSpinnerAdapter);
        // Maps the boolean to a spinner position. Because the selection mirrors filterChoice, the
        // first selection callback after layout makes no listener call.
        if (filterChoice) { filterSpinner.setSelection(0); } else { filterSpinner.setSelection(1); }
        ArrayAdapter themeSpinnerAdapter = new ArrayAdapter(context, R.layout.spinner_item, theme);
        themeSpinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_item_blk);
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the position inside the two-entry Celsius/Fahrenheit range before it is
                // used as a unit code.
                if (position < 2) {
                    if (mListener != null) {
                        // With a listener, saving the unit is left to the host. Without one, the
                        // fragment writes "unit" itself. Either way this also runs for the initial
                        // selection made above.
                        mListener.setCelsius(position);
                    } else {
                        SharedPreferences settings = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        Log.i("Setting", "Change unit");
                        editor.putInt("unit", position);
                        editor.apply();
                    }
                    // The threshold is read again in the newly chosen unit, so the number and the
                    // °C/°F suffix on the label always change together.
                    unitChoice = position;
                    String text = (unitChoice == 1) ? "°F" : "°C";
                    String overHeatNum = String.valueOf(Math.round(DiscoveredBluetoothDevice.getOverHeatTemperature(unitChoice == 1)));
                    overHeatText.setText(overHeatNum + " " + text);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The listener is called only when the position differs from the remembered state,
                // e.g. going from on (position 0) to off (position 1) calls setFilter(false).
                if (position == 0) {
                    if (!filterChoice) {
                        mListener.setFilter(true);
                    }
                } else {
                    if (filterChoice) {
                        mListener.setFilter(false);
                    }
                }
                // Updated after the comparison above so that check sees the previous state.
                filterChoice = position == 0;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Initial label, built the same way as in the unit spinner callback.
        String text = (unitChoice == 1) ? "°F" : "°C";
        String overHeatNum = String.valueOf(Math.round(DiscoveredBluetoothDevice.getOverHeatTemperature(unitChoice == 1)));
        overHeatText.setText(overHeatNum + " " + text);
        // The value label and its fixed caption both open the same threshold dialog.
        overHeatText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOverHeatTemperature();
            }
        });
        TextView overHeatFixText = view.findViewById(R.id.overhitFixText);
        overHeatFixText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOverHeatTemperature();
            }
        });
        // The fixed caption and the value label both open the low-battery dialog.
        lowBatteryFixText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLowBattery();
            }
        });
        // Shows the threshold taken back from the static holder rather than the raw preference.
        batteryText.setText(DiscoveredBluetoothDevice.getLowBatteryThreshold() + "%");
        batteryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLowBattery();
            }
        });
        TextView tutorialText = view.findViewById(R.id.tutorialText);
        tutorialText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 identifies the tutorial entry to the listener, 1 regulation and 2 about.
                mListener.onClicked(0);
            }
        });
        TextView regulationText = view.findViewById(R.id.regulationText);
        regulationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClicked(1);
            }
        });
        TextView aboutText = view.findViewById(R.id.aboutText);
        aboutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClicked(2);
            }
        });
        TextView exportText = view.findViewById(R.id.exportText);
        View line = view.findViewById(R.id.toolFirstLine);
        // Export needs MainActivity's records list. Under any other host the export row and its
        // divider line are hidden.
        if (getActivity() instanceof MainActivity) {
            exportText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<RecordCodable> recordCodables = new ArrayList<>();
                    // A null list shows the failure dialog and stops. An empty list still exports
                    // and produces the JSON "[]".
                    if (((MainActivity) context).records == null) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.CustomDialogTheme)
                                .setTitle(getString(R.string.export_fail_title))
                                .setMessage(getString(R.string.export_fail_content))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();
                        return;
                    }
                    // Each Record is wrapped in a RecordCodable, and Gson serializes that form.
                    for (Record record:((MainActivity) context).records) {
                        recordCodables.add(new RecordCodable(record));
                    }
                    Gson gson = new Gson();
                    String json = gson.toJson(recordCodables);
                    Log.d("TAG", "json = " + json);
                    File fileCacheItem;
                    FileWriter out = null;
                    try {
                        // Day, month, two-digit year, 12-hour hour and minute, with the AM/PM
                        // marker to tell the halves of the day apart. Two exports in the same
                        // minute get the same name, and FileWriter replaces that file's contents.
                        @SuppressLint("SimpleDateFormat") String format = new SimpleDateFormat("dd_MM_yy_hh_mm_aa").format(new Date());
                        // Files go to the shared public Documents directory, under a fixed
                        // "STAKE_" prefix.
                        String prefix = Objects.requireNonNull(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)).getPath() + File.separator;
                        String newFileName = prefix + "STAKE_" + format + ".txt";
                        fileCacheItem = new File(newFileName);
                        out = new FileWriter(fileCacheItem);
                        out.append(json);
                        out.flush();
                        out.close();
                        // The success dialog shows the full path, so the user can find the file.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.CustomDialogTheme)
                                .setTitle(getString(R.string.export_success_title))
                                .setMessage(getString(R.string.export_success_content) + ": " + newFileName)
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();
                    } catch (IOException e){
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.CustomDialogTheme)
                                .setTitle(getString(R.string.export_fail_title))
                                .setMessage(getString(R.string.export_fail_content))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();
                    }
                }
            });
        } else {
            exportText.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        }

        // Importing is handed to the host activity's pickText. Hosts other than MainActivity or
        // FirstActivity do nothing.
        TextView importText = view.findViewById(R.id.importText);
        importText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) context).pickText();
                } else if (getActivity() instanceof FirstActivity){
                    ((FirstActivity) context).pickText();
                }
            }
        });

        TextView noticeSetting = view.findViewById(R.id.noticeSettingFixText);
        noticeSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotificationSetting();
            }
        });

        TextView resetTutorial = view.findViewById(R.id.restartTutorial);
        resetTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Reset", "Reset");
                // Resets the showcase library's saved state, so its walkthroughs count as not yet
                // shown.
                PrefsManager.resetAll(context);
                // Clears the static intro flags on both adapters so their own intros run again.
                ProbeRecyclerViewAdapter.intro = false;
                RecordRecyclerViewAdapter.intro = false;
                // Confirmation dialog; it reuses the export success title as its only text.
                AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.CustomDialogTheme)
                    .setTitle(getString(R.string.export_success_title))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                dialog.show();
            }
        });

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Every later preference, resource and dialog call in this class uses this reference.
        this.context = context;
    }

    /**
     * The host must call this for the filter spinner and the tutorial, regulation and about labels
     * to work.
     */
    public void setmListener(settingButtonListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onDetach() {
        // Only delegates; context and mListener keep their values after detach.
        super.onDetach();
    }

    @SuppressLint("SetTextI18n")
    private void setOverHeatTemperature() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_input);
        ConstraintLayout cl = dialog.findViewById(R.id.dialogTempLayout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(cl);
        constraintSet.constrainPercentWidth(R.id.inputEditText,0.2f);
        constraintSet.applyTo(cl);
        final EditText editText = dialog.findViewById(R.id.inputEditText);
        editText.setTextSize(30);
        editText.setPadding(2,2,2,2);
        final TextView titleText = dialog.findViewById(R.id.inputDialogTitle);
        final Button inputDoneButton = dialog.findViewById(R.id.inputDoneButton);
        final Button inputCancelButton = dialog.findViewById(R.id.inputCancelButton);
        final TextView unitFixText = dialog.findViewById(R.id.inputUnitFixText);
        // Unit captured when the dialog opens, for the suffix. The Done handler reads unitChoice
        // again when pressed.
        final boolean temperatureUnitIsFarenheit = this.unitChoice == 1;
        unitFixText.setText(temperatureUnitIsFarenheit ? "°F" : "°C");
        unitFixText.setVisibility(View.VISIBLE);

        titleText.setText(R.string.overheat_threshold_setting);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Prefills the current threshold in the displayed unit, and select-all-on-focus lets
        // typing replace it.
        String text = String.valueOf(Math.round(DiscoveredBluetoothDevice.getOverHeatTemperature(unitChoice == 1)));

        editText.setSelectAllOnFocus(true);
        editText.setText(text);

        inputDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    boolean isFarenheit = unitChoice == 1;
                    String editTextString = editText.getText().toString();
                    // Accepts digits with an optional decimal part. "85.5" passes here, but
                    // parseInt then throws NumberFormatException, which is handled below with the
                    // range message.
                    if (editTextString.matches("\\d+(?:\\.\\d+)?")){
                        int overHeatTemp = Integer.parseInt(editTextString);
                        // && binds tighter than ||, so this is (Celsius and 80 to 100) or
                        // (Fahrenheit and 176 to 212). The two ranges are the same temperatures,
                        // since 80°C is 176°F and 100°C is 212°F. Example: 90 is accepted in
                        // Celsius but rejected in Fahrenheit.
                        boolean overHeatTemperatureValid = !isFarenheit && (overHeatTemp >= 80 && overHeatTemp <= 100) || (isFarenheit && (overHeatTemp >= 176 && overHeatTemp <= 212));
                        if (overHeatTemperatureValid){
                            // The dialog closes only on valid input; invalid input keeps it open
                            // with a toast.
                            dialog.dismiss();
                            DiscoveredBluetoothDevice.setOverHeatTemperature(overHeatTemp,isFarenheit);
                            String text = (unitChoice == 1) ? "°F" : "°C";
                            String overHeatNum = String.valueOf(Math.round(DiscoveredBluetoothDevice.getOverHeatTemperature(unitChoice == 1)));
                            overHeatText.setText(overHeatNum + " " + text);
                            SharedPreferences settings = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            Log.i("BluetoothDevice", String.valueOf(DiscoveredBluetoothDevice.getOverHeatTemperature(false)));
                            // Stores the value read back in the current unit together with the
                            // overheatF flag, so onCreateView can restore it through
                            // setOverHeatTemperature with the matching unit.
                            editor.putInt("overheat", DiscoveredBluetoothDevice.getOverHeatTemperature(unitChoice == 1));
                            editor.putBoolean("overheatF", unitChoice ==1);
                            editor.apply();
                        } else {
                            String msg = isFarenheit ? getString(R.string.input_invalid_f_o) : getString(R.string.input_invalid_c_o);
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.input_invalid_int), Toast.LENGTH_LONG).show();
                    }
                } catch (ClassCastException exception){
                    Toast.makeText(context, getString(R.string.input_invalid_int), Toast.LENGTH_LONG).show();
                    Log.i("ClassCastException", String.valueOf(exception));
                } catch (NumberFormatException e){
                    boolean isFarenheit = unitChoice == 1;
                    String msg = isFarenheit ? getString(R.string.input_invalid_f_o) : getString(R.string.input_invalid_c_o);
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            }
        });
        inputCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            // Opens the keyboard right away so the user can type without tapping the field first.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            window.setBackgroundDrawableResource(R.drawable.dialog_input_bg2);
        }
        // show throws BadTokenException when the host window is gone. It is swallowed, so the
        // dialog simply does not appear.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ignored) {

        }

    }

    @SuppressLint("SetTextI18n")
    private void setLowBattery() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_input);
        ConstraintLayout cl = dialog.findViewById(R.id.dialogTempLayout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(cl);
        constraintSet.constrainPercentWidth(R.id.inputEditText,0.2f);
        constraintSet.applyTo(cl);
        final EditText editText = dialog.findViewById(R.id.inputEditText);
        editText.setTextSize(30);
        editText.setPadding(2,2,2,2);
        final TextView titleText = dialog.findViewById(R.id.inputDialogTitle);
        final Button inputDoneButton = dialog.findViewById(R.id.inputDoneButton);
        final Button inputCancelButton = dialog.findViewById(R.id.inputCancelButton);
        final TextView unitFixText = dialog.findViewById(R.id.inputUnitFixText);
        unitFixText.setText("%");
        unitFixText.setVisibility(View.VISIBLE);

        titleText.setText(R.string.input_low_battery_threshold);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Prefill comes from the int field loaded in onCreateView and updated on each save.
        editText.setText(String.valueOf(lowBattery));
        editText.setSelectAllOnFocus(true);

        inputDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String editTextString = editText.getText().toString();
                    if (editTextString.matches("\\d+(?:\\.\\d+)?")){
                        int batteryLevel = 0;
                        boolean lowBatteryLevelIsValid = false;
                        // Parsing has its own try so that decimals such as "12.5" or overlong
                        // digit strings give the battery message and leave the dialog open.
                        try {
                            batteryLevel = Integer.parseInt(editTextString);
                            lowBatteryLevelIsValid = (batteryLevel >= 0 && batteryLevel <= 100);
                        } catch (NumberFormatException e){
                            Toast.makeText(context, getString(R.string.input_low_battery_invalid), Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (lowBatteryLevelIsValid){
                            // The static holder is updated first, and the value saved below is
                            // read back from it.
                            DiscoveredBluetoothDevice.setLowBatteryThreshold(batteryLevel);
                            lowBattery = batteryLevel;
                            batteryText.setText(batteryLevel + "%");
                            SharedPreferences settings = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("lowBattery", DiscoveredBluetoothDevice.getLowBatteryThreshold());
                            editor.apply();
                            // Closes only after a valid value has been applied and saved.
                            dialog.dismiss();
                        } else {
                            Toast.makeText(context, getString(R.string.input_low_battery_invalid), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.input_invalid_int), Toast.LENGTH_LONG).show();
                    }
                } catch (ClassCastException exception){
                    // Non-numeric text is already caught by the regex branch above; this catch
                    // shows the same integer message.
                    Toast.makeText(context, getString(R.string.input_invalid_int), Toast.LENGTH_LONG).show();
                    Log.i("ClassCastException", String.valueOf(exception));
                }
            }
        });
        inputCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Same keyboard and background setup as the overheat dialog.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            window.setBackgroundDrawableResource(R.drawable.dialog_input_bg2);
        }
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ignored) {

        }
    }

    /**
     * Turns a numeric language id into a name, then finds that name's position in the language
     * list. Example: id 3 gives "Deutsch", which is index 2. Ids whose name is not in the list,
     * such as 1 or anything above 5, fall through to index 0.
     */
    private int idToLanguage(int i) {
        String lan = i == 2 ? "中文" : i == 1 ? "日本語" : i == 3 ?"Deutsch" : i == 4 ? "Français" : i == 5 ? "Polski" : "English";
        for (int index = 0; index < language.size(); index++) {
            if (lan.equals(language.get(index))) {
                return index;
            }
        }
        return 0;
    }

    private void clearShowCase() {
        // Removes every key in the showcase preferences file, not only particular entries.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    private void showNotificationSetting() {
        // Preference identifiers paired by index with the localized names in R.array.noticeName,
        // so that array needs at least 14 entries or the lookups below throw
        // ArrayIndexOutOfBoundsException.
        String[] keys = {
          "Close to Target", "Resting", "Cook Finish", "Time Reminder", "Temperature Reminder", "Weak Signal",
                "Time out", "Overheat", "Low Battery", "Wifi Disconnect", "Screen Lock",
                "New Repeater", "Repeater Time Out", "Repeater Low Battery"
        };
        String[] names = context.getResources().getStringArray(R.array.noticeName);
        SharedPreferences pref = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Each group maps a displayed name to its identifier. LinkedHashMap keeps insertion order,
        // so items appear as put, and a repeated localized name would overwrite an earlier item.
        Map<String, String> e_button = new LinkedHashMap<>();
        e_button.put(names[5], keys[5]);
        e_button.put(names[6], keys[6]);
        e_button.put(names[8], keys[8]);
        Map<String, String> repeater_button = new LinkedHashMap<>();
        repeater_button.put(names[12], keys[12]);
        repeater_button.put(names[13], keys[13]);
        Map<String, String> cooking_button = new LinkedHashMap<>();
        cooking_button.put(names[0], keys[0]);
        cooking_button.put(names[2], keys[2]);
        // Put after index 2, so "Resting" is listed after "Cook Finish".
        cooking_button.put(names[1], keys[1]);
        Map<String, String> reminder_button = new LinkedHashMap<>();
        reminder_button.put(names[3], keys[3]);
        reminder_button.put(names[4], keys[4]);
        Map<String, String> ecpin_button = new LinkedHashMap<>();
        ecpin_button.put(names[9], keys[9]);
        Map<String, String> phone_button = new LinkedHashMap<>();
        phone_button.put(names[10], keys[10]);

        // Group titles in display order; each maps to its item map for the expandable list
        // adapter.
        Map<String, Map<String, String>> notifications = new LinkedHashMap<>();
        notifications.put(getString(R.string.ecpin_status), e_button);
        notifications.put(getString(R.string.repeater_status), repeater_button);
        notifications.put(getString(R.string.cooking_status), cooking_button);
        notifications.put(getString(R.string.cooking_reminders), reminder_button);
        notifications.put(getString(R.string.ecpin_connect), ecpin_button);
        notifications.put(getString(R.string.phone_status), phone_button);

        // getContext is null once the fragment is detached, and no dialog is built then.
        if (getContext() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        // A null root is passed because the AlertDialog provides the parent when setView attaches
        // the view.
        View view = inflater.inflate(R.layout.dialog_notification_setting2, null);

        builder.setView(view);

        final AlertDialog dialog = builder.create();

        ExpandableListView expandableListView = view.findViewById(R.id.notificationSettingList);

        expandableListView.setAdapter(new NotificationSettingListAdapter(this.getContext(), notifications));

        Button dialogExitButton = view.findViewById(R.id.notificationSettingButton);
        dialogExitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        CheckBox in_app_check = view.findViewById(R.id.inAppNoticeCheckBox);
        // Each of the three switches defaults to true and is saved immediately on every toggle, so
        // closing the dialog needs no separate save step.
        in_app_check.setChecked(pref.getBoolean("in-App", true));
        in_app_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pref.edit().putBoolean("in-App", isChecked).apply();
            }
        });

        CheckBox push_noti_check = view.findViewById(R.id.pushNoticeCheckBox);
        push_noti_check.setChecked(pref.getBoolean("push notice", true));
        push_noti_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pref.edit().putBoolean("push notice", isChecked).apply();
            }
        });

        CheckBox audio_check = view.findViewById(R.id.audioNoticeCheckBox);
        audio_check.setChecked(pref.getBoolean("audio", true));
        audio_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pref.edit().putBoolean("audio", isChecked).apply();
            }
        });

        // Same guard as the input dialogs: a stale window token just means the dialog is not
        // shown.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ignored) {}
    }

    /**
     * Callbacks the host implements. onClicked gets 0, 1 or 2 for tutorial, regulation and about;
     * setCelsius gets the unit position (1 means Fahrenheit); setFilter gets true when filtering
     * is turned on.
     */
    public interface settingButtonListener {
        void onClicked(int index);
        void setCelsius(int unit);
        void setLanguage(int language);
        void setFilter(Boolean filterIndex);
    }
}
