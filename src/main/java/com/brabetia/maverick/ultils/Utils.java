/*
 * Static helpers for an app that talks to Bluetooth probe devices: they check whether Bluetooth
 * and location are ready, pick battery icons, append advertisement and scan records to CSV files
 * on external storage, build a cook title from resource arrays, and show alert, rest-time and
 * alarm-sound UI. Shared state lives in two preference stores. The default preferences hold the
 * permission and location flags. The "UserInfo" file holds the temperature unit and the CSV file
 * counters. markLocationPermissionRequested must run before a permission request for
 * isLocationPermissionDeniedForever to ever return true.
 */
package com.brabetia.maverick.ultils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.opencsv.CSVWriter;
import com.brabetia.maverick.CookSetup.CookSetupManager;
import com.brabetia.maverick.R;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Every member is static and the class is never instantiated here; apart from constants, its only
 * mutable state is the dark flag.
 */
public class Utils {
    // To use emulator or not
    public static final boolean emulator = false;
    /**
     * Returns false when the device has no adapter (getDefaultAdapter gives null), so callers need
     * no separate null check.
     */
    public static boolean isBleEnabled() {
        final BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
        // Both isEnabled and STATE_ON must hold, so an adapter that is still turning on or off
        // counts as not enabled.
        return bleAdapter != null && bleAdapter.isEnabled() && bleAdapter.getState() == BluetoothAdapter.STATE_ON;
    }
    /**
     * Only ACCESS_COARSE_LOCATION is checked; a grant of fine location alone is not looked at.
     */
    public static boolean isLocationPermissionsGranted(@NonNull final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Android returns false from shouldShowRequestPermissionRationale both before the first
     * request and after the user picks "don't ask again", so the stored requested flag tells those
     * two cases apart.
     */
    public static boolean isLocationPermissionDeniedForever(@NonNull final Activity activity) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // All three must hold: permission missing, a request recorded by
        // markLocationPermissionRequested, and no rationale to show.
        return !isLocationPermissionsGranted(activity) &&
                preferences.getBoolean(PREFS_PERMISSION_REQUESTED, false) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    /**
     * On API 23 and above the system location mode is read; below that, location is treated as
     * always on.
     */
    public static boolean isLocationEnabled(@NonNull final Context context) {
        if (Utils.isMarshmallowOrAbove()) {
            try {
                final int locationMode;
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (final Settings.SettingNotFoundException e) {
                // A missing LOCATION_MODE setting is reported as location off, not as an error.
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Keys in the default shared preferences, separate from the "UserInfo" file the CSV and unit
     * code use.
     */
    private static final String PREFS_PERMISSION_REQUESTED = "permission_requested";
    private static final String PREFS_LOCATION_NOT_REQUIRED = "location_not_required";
    public static boolean isLocationRequired(@NonNull final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored, the result is whether the device runs API 23 or above; once
        // markLocationNotRequired has run, the stored false is returned on any version.
        return preferences.getBoolean(PREFS_LOCATION_NOT_REQUIRED, Utils.isMarshmallowOrAbove());
    }
    public static void markLocationNotRequired(@NonNull final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Writes false under PREFS_LOCATION_NOT_REQUIRED, which isLocationRequired returns as is;
        // apply() saves asynchronously.
        preferences.edit().putBoolean(PREFS_LOCATION_NOT_REQUIRED, false).apply();
    }

    public static void markLocationPermissionRequested(@NonNull final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is only ever set to true here, so once set it stays set for
        // isLocationPermissionDeniedForever.
        preferences.edit().putBoolean(PREFS_PERMISSION_REQUESTED, true).apply();
    }
    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    public static int px2dp(Context context, float pixelValue) {
        // Divides by the display density and adds 0.5 before truncating, which rounds positive
        // values to the nearest dp; for example, 301 px at density 2.0 gives 150.5 + 0.5 = 151.
        return (int) (pixelValue / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Each icon covers a 10-point band and is named after the top of that band, so 45 shows
     * ic_battery50 and 90 to 100 shows ic_battery100; 1 to 9 shows the red icon.
     */
    public static void setBatteryIcon(int battery, ImageView batteryView) {
        // Zero or negative readings show the empty icon.
        if (battery <= 0) {
            batteryView.setImageResource(R.drawable.ic_battery0_small);
        } else if (battery < 10) {
            batteryView.setImageResource(R.drawable.ic_battery10red);
        } else if (battery < 20) {
            batteryView.setImageResource(R.drawable.ic_battery20);
        } else if (battery < 30) {
            batteryView.setImageResource(R.drawable.ic_battery30);
        } else if (battery < 40) {
            batteryView.setImageResource(R.drawable.ic_battery40);
        } else if (battery < 50) {
            batteryView.setImageResource(R.drawable.ic_battery50);
        } else if (battery < 60) {
            batteryView.setImageResource(R.drawable.ic_battery60);
        } else if (battery < 70) {
            batteryView.setImageResource(R.drawable.ic_battery70green);
        } else if (battery < 80) {
            batteryView.setImageResource(R.drawable.ic_battery80);
        } else if (battery < 90) {
            batteryView.setImageResource(R.drawable.ic_battery90);
        } else if (battery <= 100) {
            batteryView.setImageResource(R.drawable.ic_battery100);
        } else {
            // Readings above 100 fall back to the empty icon, the same as 0.
            batteryView.setImageResource(R.drawable.ic_battery0_small);
        }
    }

    /**
     * Uses the same bands and drawables as setBatteryIcon, so a given level shows the same image
     * through either method.
     */
    public static void setSamllBatteryIcon(int battery, ImageView batteryView) {
        if (battery <= 0) {
            batteryView.setImageResource(R.drawable.ic_battery0_small);
        } else if (battery < 10) {
            batteryView.setImageResource(R.drawable.ic_battery10red);
        } else if (battery < 20) {
            batteryView.setImageResource(R.drawable.ic_battery20);
        } else if (battery < 30) {
            batteryView.setImageResource(R.drawable.ic_battery30);
        } else if (battery < 40) {
            batteryView.setImageResource(R.drawable.ic_battery40);
        } else if (battery < 50) {
            batteryView.setImageResource(R.drawable.ic_battery50);
        } else if (battery < 60) {
            batteryView.setImageResource(R.drawable.ic_battery60);
        } else if (battery < 70) {
            batteryView.setImageResource(R.drawable.ic_battery70green);
        } else if (battery < 80) {
            batteryView.setImageResource(R.drawable.ic_battery80);
        } else if (battery < 90) {
            batteryView.setImageResource(R.drawable.ic_battery90);
        } else if (battery <= 100) {
            batteryView.setImageResource(R.drawable.ic_battery100);
        } else {
            batteryView.setImageResource(R.drawable.ic_battery0_small);
        }
    }

    /**
     * Coarser quarter bands for the repeater: 0 to 25 red, 26 to 50 yellow, 51 to 75 the 75 icon,
     * and anything higher, including over 100, full green.
     */
    public static void setRepeaterBatteryIcon(int battery, boolean isCharging, ImageView batteryView) {
        if (!isCharging) {
            if (battery <= 25) {
                batteryView.setImageResource(R.drawable.ic_repeater_red0);
            } else if (battery <= 50) {
                batteryView.setImageResource(R.drawable.ic_repeater_yellow);
            } else if (battery <= 75) {
                batteryView.setImageResource(R.drawable.ic_repeater_green_75);
            } else if (battery <= 100) {
                batteryView.setImageResource(R.drawable.ic_repeater_green);
            } else {
                batteryView.setImageResource(R.drawable.ic_repeater_green);
            }
        } else {
            // While charging, the level is ignored and the full green icon is shown.
            batteryView.setImageResource(R.drawable.ic_repeater_green);
        }
    }

    /**
     * Same charging rule and quarter bands as setRepeaterBatteryIcon.
     */
    public static void setSmallRepeaterBatteryIcon(int battery, boolean isCharging, ImageView batteryView) {
        if (!isCharging) {
            if (battery <= 25) {
                batteryView.setImageResource(R.drawable.ic_repeater_red0);
            } else if (battery <= 50) {
                batteryView.setImageResource(R.drawable.ic_repeater_yellow);
            } else if (battery <= 75) {
                batteryView.setImageResource(R.drawable.ic_repeater_green_75);
            } else if (battery <= 100) {
                batteryView.setImageResource(R.drawable.ic_repeater_green);
            } else {
                batteryView.setImageResource(R.drawable.ic_repeater_green);
            }
        } else {
            batteryView.setImageResource(R.drawable.ic_repeater_green);
        }
    }

    public static final int defaultRestMinutes = 5;

    /**
     * Appends one row per call to mimic_logs_<n>.csv in the external storage root; the number n is
     * kept under "logs" in "UserInfo" so it survives restarts.
     */
    public static void writeCSV(DiscoveredBluetoothDevice device, Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // -1 marks a first run; it is replaced with 1 and saved, so file numbers start at 1.
        int count = sp.getInt("logs", -1);
        String baseDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (count == -1) {
            SharedPreferences.Editor editor = sp.edit();
            count = 1;
            editor.putInt("logs", count);
            editor.apply();
        }
        String fileName = "mimic_logs_" + count + ".csv";
        String filePath = baseDirectory + File.separator + fileName;
        File f = new File(filePath);
        CSVWriter writer;
        // Rollover at 1 MiB (1048576 bytes): with mimic_logs_1.csv at that size, the count becomes
        // 2, is saved, and the row goes to mimic_logs_2.csv. File.length() is 0 for a missing
        // file, so a new file never triggers it.
        if (f.length() >= 1048576) {
            count++;
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("logs", count);
            editor.apply();
            fileName = "mimic_logs_" + count + ".csv";
            filePath = baseDirectory + File.separator + fileName;
        }

        try {
            // The existence check uses f, the file built from the name before rollover; when it is
            // true, FileWriter opens filePath in append mode, otherwise it creates or truncates
            // that path.
            if (f.exists() && !f.isDirectory()) {
                writer = new CSVWriter((new FileWriter(filePath, true)));
            } else {
                writer = new CSVWriter((new FileWriter(filePath)));
            }
            // Columns are label-prefixed strings such as "Rssi: -60" instead of a header row, so
            // each row explains itself.
            String advPack = device.getThisPacket().toString();
            String rssi = "Rssi: " + device.getRssi();
            String name = "Name: " + device.getId();
            String current = "Temperature: " + device.getCurrent(false);
            String battery = "Battery: " + device.getBattery();
            // The interval values are formatted with one decimal using the default locale, so the
            // decimal separator can vary by device.
            String advInterval = "advInterval: " + String.format("%.1f", device.getTime());
            String avgInterval = "advInterval(AVG): " + String.format("%.1f", device.getAvgTime());
            String isCharging = "isCharging: " + device.isCharging();
            String[] record = {advPack, name, rssi, current, battery, advInterval, avgInterval, isCharging};
            writer.writeNext(record);
            // The writer is closed only on success; an IOException from opening or writing is
            // logged and the row is dropped.
            writer.close();
        } catch (IOException e) {
            Log.e("writeCSV", e.toString());
        }
    }

    /**
     * Same rollover scheme as the device overload, but with its own counter key "logs_scan" and
     * file prefix, so the two logs number independently.
     */
    public static void writeCSV(ScanResult scanResult, Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        int count = sp.getInt("logs_scan", -1);
        String baseDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (count == -1) {
            SharedPreferences.Editor editor = sp.edit();
            count = 1;
            editor.putInt("logs_scan", count);
            editor.apply();
        }
        String fileName = "mimic_scan_logs_" + count + ".csv";
        String filePath = baseDirectory + File.separator + fileName;
        File f = new File(filePath);
        CSVWriter writer;
        if (f.length() >= 1048576) {
            count++;
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("logs_scan", count);
            editor.apply();
            fileName = "mimic_scan_logs_" + count + ".csv";
            filePath = baseDirectory + File.separator + fileName;
        }

        try {
            if (f.exists() && !f.isDirectory()) {
                writer = new CSVWriter((new FileWriter(filePath, true)));
            } else {
                writer = new CSVWriter((new FileWriter(filePath)));
            }
            // The timestamp is the phone's time at write time, in Date.toString() form, since the
            // scan result supplies none here.
            Date currentTime = new Date();
            String dateString = "Date: " + currentTime.toString();
            String rssi = "Rssi: " + scanResult.getRssi();
            // getName() on the scanned device can be null, which concatenation writes as "Name:
            // null".
            String name = "Name: " + scanResult.getDevice().getName();
            String[] record = {dateString, rssi, name};
            writer.writeNext(record);
            writer.close();
        } catch (IOException e) {
            Log.e("writeCSV", e.toString());
        }
    }

    /**
     * Alpha 217 of 255 makes this black about 85% opaque.
     */
    public static final int MaskColour = Color.argb(217, 0, 0, 0);

    /**
     * Int ids; together with those near the end of the class they take the values 1 to 15, each
     * used once.
     */
    public static final int tempReminderID = 5;
    public static final int timeoutID = 7;
    public static final int timeRemindID = 4;
    public static final int cookFinishID = 3;
    public static final int closeTargetID = 2;
    public static final int serviceNoticeID = 1;
    /**
     * String ids, kept apart from the numeric ones above.
     */
    public static final String cookingReminderID = "cook_reminder";
    public static final String phoneStatusID = "phone_status";
    public static final String ecpinStatusID = "ecpin_status";
    public static final String ecpinConnectID = "ecpin_connect";
    public static final String ecpinRangeID = "ecpin_range";
    public static final String cookStatusID = "cooking_status";
    public static final int backupPeriod = 3;

    /**
     * Same check as isBleEnabled: true only with a present adapter that is enabled and in
     * STATE_ON.
     */
    public static boolean isBluetoothAvailable() {
        final BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
        return bleAdapter != null && bleAdapter.isEnabled() && bleAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * Only a stored unit of 1 means Fahrenheit, which is also the default; any other value reads
     * as not Fahrenheit.
     */
    public static boolean isFahrenheit(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        int unit = sp.getInt("unit", 1);
        return unit == 1;
    }

    /**
     * Returns true when the target differs from the recommended temperature for the choices.
     * CookSetupManager returning -1 means no recommendation, and that always gives false; with a
     * recommendation of 57 and a target of 60 the result is true.
     */
    public static boolean checkCustom(Context context, int[] choice, int target) {
        int recommendedTarget = CookSetupManager.getInstance(context).getTemperatureSettingValue(choice, false);
        return recommendedTarget != -1 && target != recommendedTarget;
    }

    /**
     * Reads the probe's choices and the target from getTarget(false), then applies the int-array
     * check.
     */
    private static boolean checkCustom(Context context, DiscoveredBluetoothDevice probe) {
        return checkCustom(context, probe.getChoices(), probe.getTarget(false));
    }


    /**
     * The title is "<meat> <part> <doneness>". choices[0] picks the meat name and also selects
     * which part and doneness arrays to use; choices[1] and choices[2] index into those arrays. A
     * " custom" suffix is added when the target differs from the recommended one.
     */
    public static String getTitle(Context context, DiscoveredBluetoothDevice probe) {
        int[] choices = probe.getChoices();
        // Row i of meatPart and doneness must line up with item i of guide_cook_meat_array,
        // because choices[0] indexes both.
        String[][] doneness = new String[6][];
        String[][] guideCookMeat = new String[1][];
        String[][] meatPart = new String[6][];

        guideCookMeat[0] = context.getResources().getStringArray(R.array.guide_cook_meat_array);
        meatPart[0] = context.getResources().getStringArray(R.array.meat_part_1);
        meatPart[1] = context.getResources().getStringArray(R.array.meat_part_2);
        meatPart[2] = context.getResources().getStringArray(R.array.meat_part_3);
        meatPart[3] = context.getResources().getStringArray(R.array.meat_part_4);
        meatPart[4] = context.getResources().getStringArray(R.array.meat_part_6);
        meatPart[5] = context.getResources().getStringArray(R.array.meat_part_7);
        doneness[0] = context.getResources().getStringArray(R.array.doneness1);
        doneness[1] = context.getResources().getStringArray(R.array.doneness2);
        doneness[2] = context.getResources().getStringArray(R.array.doneness3);
        doneness[3] = context.getResources().getStringArray(R.array.doneness4);
        doneness[4] = context.getResources().getStringArray(R.array.doneness6);
        doneness[5] = context.getResources().getStringArray(R.array.doneness7);
        String title = "";
        try {
            // A choices array shorter than 3 throws here, before anything is appended, so the
            // title falls back to the custom-cook text.
            Log.i("Detail choice", choices[0] + ", " + choices[1] + ", " + choices[2]);
            title += guideCookMeat[0][choices[0]];
            title += " " + meatPart[choices[0]][choices[1]];
            title += " " + doneness[choices[0]][choices[2]];
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.i("ERROR", "ArrayIndexOutOfBoundsException");
            // An index fault keeps any words already appended: a valid meat with a bad part index
            // gives just the meat name. The fallback text is used only when nothing was appended.
            if (title.equals("")) {
                title = context.getResources().getString(R.string.custom_cook);
            }
        }

        // The suffix check runs even after the fallback, so the result can read as the custom-cook
        // text followed by the custom word.
        if (checkCustom(context, probe)) {
            title += " " + context.getResources().getString(R.string.custom);
        }

        return title;

    }

    /**
     * Returns the shown dialog, or null when the context or inflater is missing, setup throws, or
     * the window token is invalid. A null deviceID throws inside the try, so the method returns
     * null and nothing is shown.
     */
    public static Dialog showAlertDialog(Context context, String deviceID, String alertDialogTitleText, String alertDialogMessage, boolean boldTitle) {
        if (context == null) return null;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return null;
        View alertDialogLayout = inflater.inflate(R.layout.dialog_alert, null);
        alertDialogBuilder.setView(alertDialogLayout);
        final AlertDialog alertDialog = alertDialogBuilder.create();

        try {
            // ConstraintSet clone and applyTo change only this one constraint and leave the rest
            // of the inflated layout as defined.
            if (boldTitle) {
                ConstraintLayout constraintLayout = alertDialogLayout.findViewById(R.id.alertDialogLayout);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraintLayout);
                // Connects the title's right edge to the parent's right edge.
                constraintSet.connect(R.id.alertDialogTitle, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
                constraintSet.applyTo(constraintLayout);
            }

            TextView alertDialogTitle = alertDialogLayout.findViewById(R.id.alertDialogTitle);
            alertDialogTitle.setText(alertDialogTitleText);

            String deviceIdString = context.getString(R.string.device_name) + " [" + deviceID + "]";
            TextView alertDialogId = alertDialogLayout.findViewById(R.id.alertDialogId);
            // An empty deviceID hides the id row (GONE, so it takes no space) instead of showing
            // "[]".
            if (!deviceID.equals("")) {
                alertDialogId.setText(deviceIdString);
            } else {
                alertDialogId.setVisibility(View.GONE);
            }

            TextView alertDialogMessageView = alertDialogLayout.findViewById(R.id.alertDialogMessage);
            alertDialogMessageView.setText(alertDialogMessage);

            Button okButton = alertDialogLayout.findViewById(R.id.alertDialogOkButton);
            // The OK button only dismisses; the dialog has no callback for the caller.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            // BadTokenException arises when the activity window is gone; it is caught so a late
            // alert can't crash, and the method returns null.
            try {
                alertDialog.show();

                return alertDialog;
            } catch (WindowManager.BadTokenException e) {
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Starts true; isDark returns it as is.
     */
    private static boolean dark = true;

    public static boolean isDark() {
        return dark;
    }

    public static void setDark(boolean isDark) {
    }

    /**
     * Same flow and null returns as showAlertDialog, but the id row is labelled with the repeater
     * string and the given name. A null name throws inside the try and gives null.
     */
    public static Dialog showAlertDialogRepeater(Context context, String name, String alertDialogTitleText, String alertDialogMessage, boolean boldTitle) {
        if (context == null) return null;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return null;
        View alertDialogLayout = inflater.inflate(R.layout.dialog_alert, null);
        alertDialogBuilder.setView(alertDialogLayout);
        final AlertDialog alertDialog = alertDialogBuilder.create();

        try {
            if (boldTitle) {
                ConstraintLayout constraintLayout = alertDialogLayout.findViewById(R.id.alertDialogLayout);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraintLayout);
                constraintSet.connect(R.id.alertDialogTitle, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
                constraintSet.applyTo(constraintLayout);
            }

            TextView alertDialogTitle = alertDialogLayout.findViewById(R.id.alertDialogTitle);
            alertDialogTitle.setText(alertDialogTitleText);
            TextView alertDialogId = alertDialogLayout.findViewById(R.id.alertDialogId);

            if (name.equals("")) {
                alertDialogId.setVisibility(View.GONE);
            } else {
                alertDialogId.setText(context.getString(R.string.repeater) + " [" + name + "]");
            }

            TextView alertDialogMessageView = alertDialogLayout.findViewById(R.id.alertDialogMessage);
            alertDialogMessageView.setText(alertDialogMessage);



            Button okButton = alertDialogLayout.findViewById(R.id.alertDialogOkButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            try {
                alertDialog.show();

                return alertDialog;
            } catch (WindowManager.BadTokenException e) {
            }
        } catch (Exception e) {
        }

        return null;
    }

    public static void playAudioAlarm(Context context) {
        // Builds an android.resource URI from the package name and the numeric raw resource id,
        // which setDataSource resolves inside the app's own resources.
        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.audio_alarm);

        MediaPlayer mediaPlayer;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, uri);
            // The usage is set to alarm, and the legacy stream type maps it to the notification
            // stream; setAudioStreamType below sets that same stream.
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                            .build());

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            // prepare() is synchronous and can throw IOException, which is printed; no sound plays
            // in that case.
            mediaPlayer.prepare();
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();

                }
            });
            // Each alarm has its own player, released once the sound has played.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the user set the probe's rest time in minutes, from 0 to 180. A valid entry is saved on
     * the probe, and a local broadcast tells guide-cook screens to reload.
     */
    public static void showRestTimeDialog(Context context, DiscoveredBluetoothDevice probe) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_input_rest);

        ConstraintLayout constraintLayout = dialog.findViewById(R.id.dialogRestLayout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        // The input field takes 30% of the dialog layout's width.
        constraintSet.constrainPercentWidth(R.id.inputRestEditText, 0.3f);
        constraintSet.applyTo(constraintLayout);

        TextView title;
        Button closeButton;
        Button done;
        final EditText et_inputValue;

        et_inputValue = dialog.findViewById(R.id.inputRestEditText);
        et_inputValue.setTextSize(30);
        et_inputValue.setPadding(2, 2, 2, 2);
        title = dialog.findViewById(R.id.inputRestDialogTitle);

        // 完成、取消按鈕
        done = dialog.findViewById(R.id.inputRestDoneButton);
        closeButton = dialog.findViewById(R.id.inputRestCancelButton);

        TextView fixUnit = dialog.findViewById(R.id.inputRestUnitFixText);

        // 內容
        fixUnit.setText(context.getString(R.string.minute));
        fixUnit.setVisibility(View.VISIBLE);
        title.setText(context.getString(R.string.rest_time_setting));

        et_inputValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        et_inputValue.setVisibility(View.VISIBLE);
        fixUnit.setVisibility(View.VISIBLE);
        // A stored 0 leaves the field empty, so the user sees a blank field instead of "0".
        if (probe.getRestTimeSetting() != 0) {
            et_inputValue.setText(String.valueOf(probe.getRestTimeSetting()));
        }
        // Focusing the field selects the current value, so typing replaces it.
        et_inputValue.setSelectAllOnFocus(true);

        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    String inputText = et_inputValue.getText().toString();
                    // The pattern accepts "90" or "90.5". Text that does not match, including
                    // empty text, does nothing and leaves the dialog open.
                    if (inputText.matches("\\d+(?:\\.\\d+)?")) {
                        // A decimal such as "90.5" passes the pattern but makes parseInt throw
                        // NumberFormatException, as does a digit string too long for an int; both
                        // reach the toast below.
                        int restTime = Integer.parseInt(inputText);
                        // There is no lower bound beyond the digits-only pattern, so 0 is
                        // accepted; "200" shows the too-long toast and keeps the dialog open.
                        if (restTime <= 180) {
                            probe.setRestTimeSetting(restTime);
                            dialog.dismiss();

                            // The broadcast goes out only after a successful save, through
                            // LocalBroadcastManager, so only receivers in this app get it.
                            Intent iReload = new Intent(IntentActions.RELOAD_GUIDE_COOK_INTENT);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(iReload);

                        } else {
                            Toast.makeText(context, context.getString(R.string.input_rest_time_too_long), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (ClassCastException e) {
                    Toast.makeText(context, context.getString(R.string.input_invalid_int), Toast.LENGTH_LONG).show();
                    Log.i("ClassCastException", String.valueOf(e));

                } catch (NumberFormatException e) {
                    Toast.makeText(context, "Input must larger than 0", Toast.LENGTH_LONG).show();
                }

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            // Asks for the soft keyboard to show as soon as the dialog opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            window.setBackgroundDrawableResource(R.drawable.dialog_input_bg2);
        }

        try {
            // A BadTokenException from showing on a finished activity is swallowed, so nothing is
            // shown.
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
        }

    }


    /**
     * String keys for alert types, grouped with the in-app, audio and push delivery channel keys
     * that follow.
     */
    public static final String WifiDisconnectKey = "Wifi Disconnect";
    public static final String TimeOutKey = "Time out";
    public static final String CookFinishKey = "Cook Finish";
    public static final String OverheatKey = "Overheat";
    public static final String CloseTargetKey = "Close to Target";
    public static final String ScreenLockKey = "Screen Lock";
    public static final String WeakSignalKey = "Weak Signal";
    public static final String TempReminderKey = "Temperature Reminder";
    public static final String TimeReminderKey = "Time Reminder";
    public static final String LowBatteryKey = "Low Battery";
    public static final String RepeaterTimeOutKey = "Repeater Time Out";
    public static final String RepeaterLowBatteryKey = "Repeater Low Battery";
    public static final String NewRepeaterKey = "New Repeater";
    public static final String RestingKey = "Resting";
    public static final String InAppNoticeKey = "in-App";
    public static final String AudioKey = "audio";
    public static final String PushNoticeKey = "push notice";


    /**
     * The remaining int ids, 6 and 8 to 15; none repeats a value in the block above.
     */
    public static final int lowBatteryID = 9;
    public static final int overheatID = 8;
    public static final int weakSignalID = 6;
    public static final int screenLockID = 11;
    public static final int wifiDisconnectID = 10;
    public static final int newRepeaterID = 12;
    public static final int repeaterTimeoutID = 13;
    public static final int repeaterLowBatteryID = 14;
    public static final int restingID = 15;
}
