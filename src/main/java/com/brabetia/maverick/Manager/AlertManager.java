/*
 * Turns probe, repeater and Wi-Fi events from the BLE service into system notifications, in-app
 * dialogs on the current MainActivity and an audio alarm. For most alert kinds, each output is
 * switched by a boolean in the "UserInfo" shared preferences that defaults to on. The probe and
 * repeater on... methods look up, or lazily create, one AlertItem for each device id or repeater
 * name in a map for that alert kind, then raise or close that item. An item owns its notification
 * id and the last dialog it showed, so in the shared alert flow a repeated alert only refreshes
 * the notification and sound while that dialog is open, and closing cancels both. The
 * probe-timeout and repeater-timeout items share repeaterTimeoutDialog and disconnectAlertList, so
 * a repeater timeout replaces probe disconnect dialogs and blocks new probe timeout alerts while
 * it is showing.
 */
package com.brabetia.maverick.Manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.brabetia.maverick.Application.ECPinApplication;
import com.brabetia.maverick.MainActivity;
import com.brabetia.maverick.R;
import com.brabetia.maverick.Services.ECPInBLEService;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.objects.Repeater;
import com.brabetia.maverick.ultils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class AlertManager {
    /**
     * The owning BLE service, used as the Context for preferences, notifications, strings and
     * audio, and for its mScannerViewModel; most methods do nothing when it is null.
     */
    private final ECPInBLEService context;
    /**
     * Checked by onWifiDisconnected: while this dialog is showing, that method posts no
     * notification and plays no sound.
     */
    protected AlertDialog alertWifiDisconnectDialog;
    /**
     * Host for every in-app dialog, set through setActivity; while it is null, alerts produce only
     * notifications and audio.
     */
    private MainActivity activity = null;
    /**
     * The single repeater-timeout dialog shared by all repeaters; while it is showing,
     * TimeoutAlertItem raises no probe timeout alert and RepeaterTimeoutAlertItem shows no second
     * dialog.
     */
    protected Dialog repeaterTimeoutDialog;
    /**
     * Name passed with the last repeater-timeout dialog that was shown, written by
     * RepeaterTimeoutAlertItem.showInAppAlert.
     */
    protected String repeaterTimoutId;
    /**
     * Probe timeout dialogs shown while a repeater was present; a repeater-timeout dialog
     * dismisses all of them and clears the list before it opens.
     */
    protected final ArrayList<Dialog> disconnectAlertList = new ArrayList<>();
    /**
     * Guards onWifiDisconnected against a second call that arrives while one is still posting.
     */
    protected boolean wifiHandleLock = false;
    /**
     * One alert item per key, created on the first event and never removed from these private
     * maps; probe maps are keyed by device id, the two repeater maps by repeater name.
     */
    private final HashMap<String, WeakSignalAlertItem> weakSignalMap = new HashMap<>();
    private final HashMap<String, TimeoutAlertItem> connectionMap = new HashMap<>();
    private final HashMap<String, CookStateAlertItem> cookingStateMap = new HashMap<>();
    private final HashMap<String, CookNoticeAlertItem> cookAlertMap = new HashMap<>();
    private final HashMap<String, LowBatteryAlertItem> lowBatteryMap = new HashMap<>();
    private final HashMap<String, OverheatAlertItem> overheatMap = new HashMap<>();
    private final HashMap<String, RepeaterTimeoutAlertItem> repeaterConnectionMap = new HashMap<>();
    private final HashMap<String, RepeaterLowBatteryAlertItem> repeaterLowBatteryMap = new HashMap<>();

    public AlertManager(ECPInBLEService context) {
        this.context = context;
    }

    /**
     * Called with the visible activity; passing null limits later alerts to notifications and
     * audio, while dialogs already open stay referenced by their items.
     */
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Base for each alert kind: holds the notification id, channel and last dialog, and implements
     * the shared notify, dialog and audio flow that subclasses reuse or override. Subclasses
     * implement alert(String) to check their own switch and choose title and message.
     */
    abstract class AlertItem {
        Integer pushId;
        String channel;
        String channelName;
        /**
         * Last dialog shown for this item; the shared flow creates a new one only when this is
         * null or no longer showing.
         */
        Dialog dialog;

        AlertItem(Integer notificationCategory, String channel, String channelName) {
            // The category picks a ten-million block and a random 0 to 10000 is added, so distinct
            // non-negative categories never share an id: category 3 with Math.random() 0.4567
            // gives 30000000 + 4567 = 30004567. A later notify with an id already in use replaces
            // that notification.
            this.pushId = (int) Math.round(Math.random() * 10000) + notificationCategory * 10000000;
            this.channel = channel;
            this.channelName = channelName;
        }

        /**
         * Shared flow: a notification if "push notice" is on; a dialog if "in-App" is on, an
         * activity is set, this item's last dialog is not showing and the app is in the
         * foreground; then the alarm if "audio" is on. The three steps are independent, so with
         * every switch off nothing happens.
         */
        protected void alert(String deviceName, String title, String message) {
            if(context == null) return;
            SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("push notice", true)) {
                int notificationId = this.pushId;
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Channels exist only from API 26; creating one again with the same id leaves an
                // existing channel's importance as it is, so repeating this on every alert is
                // harmless.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationChannel channel =
                            new NotificationChannel(this.channel, this.channelName, NotificationManager.IMPORTANCE_HIGH);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                }
                // An empty device name drops the prefix: name "Probe A" with message "Low" gives
                // "Probe A: Low", while name "" gives just "Low".
                String notificationMessage = !deviceName.equals("") ? deviceName + ": " + message : message;

                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, this.channel)
                                .setSmallIcon(R.mipmap.ic_stakepro_launcher)
                                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                                .setContentTitle(title)
                                .setContentText(notificationMessage);

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                // Notifying again with the same id replaces the shown notification instead of
                // adding one, which keeps repeated alerts for one item as a single entry.
                notificationManagerCompat.notify(notificationId, builder.build());
            }
            if (sharedPreferences.getBoolean("in-App", true) && activity != null) {
                // An open dialog from this item is left in place rather than stacked with a
                // duplicate.
                if (this.dialog == null || !this.dialog.isShowing()) {
                    boolean isInForeground = true;
                    // When the application is not an ECPinApplication, the foreground state is
                    // unknown and the dialog is shown.
                    if(context.getApplicationContext() instanceof ECPinApplication) {
                        isInForeground = ((ECPinApplication) context.getApplicationContext()).isInForeground();
                    }
                    if (isInForeground) {
                        this.dialog = showInAppAlert(deviceName, title, message);
                    }
                }
            }
            if (sharedPreferences.getBoolean("audio", true)) {
                Utils.playAudioAlarm(context);
            }
        }

        /**
         * Default dialog; subclasses override this to change the layout or to record the dialog
         * elsewhere.
         */
        Dialog showInAppAlert(String deviceName, String title, String message){
            return Utils.showAlertDialog(activity,
                    deviceName, title, message, false);
        }

        /**
         * Implemented by each subclass to check its own preference switch and choose title and
         * message before calling the three-argument alert.
         */
        abstract void alert(String deviceName);

        /**
         * Closing first cancels the notification under the old id and dismisses the dialog, so the
         * alert is then posted as a new notification and a new dialog can open.
         */
        void alertWithNewPushId(Integer notificationCategory, String deviceName, String title, String message) {
            close();
            this.pushId = (int) Math.round(Math.random() * 10000) + notificationCategory * 10000000;
            alert(deviceName, title, message);
        }

        /**
         * Closes first and then alerts under the same id, so an open dialog is replaced by one
         * with the new text instead of being kept.
         */
        void alertWithNewTitleMessage(String deviceName, String title, String message) {
            close();
            alert(deviceName, title, message);
        }

        /**
         * Cancels this item's notification and dismisses its dialog. The dialog reference is kept,
         * and later checks rely on its isShowing state.
         */
        void close() {
            if(context == null) return;
            Log.d("AlertManager","close");
            if (pushId != null) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                if (notificationManager != null) {
                    notificationManager.cancel(pushId);
                }
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Weak-signal alert under the "Weak Signal" switch, posted on the shared status channel.
     */
    class WeakSignalAlertItem extends AlertItem {

        WeakSignalAlertItem() {
            // The channel name is read from the service's strings here, which is why the on...
            // methods check context before creating an item.
            super(Utils.weakSignalID, "ecpin_status", context.getString(R.string.ecpin_status));
        }

        /**
         * With "Weak Signal" off the call does nothing; it does not close an alert that is already
         * shown either.
         */
        void alert(String deviceName) {
            if(context == null) return;
            SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("Weak Signal", true)) {
                super.alert(deviceName, context.getString(R.string.weakSig_alert_title), context.getString(R.string.weakSig_alert_content));
            }
        }
    }
    /**
     * isActive false raises the alert and true clears it; the item is reused, so a cleared alert
     * is raised again under the same notification id.
     */
    public void onWeakSignal(DiscoveredBluetoothDevice device, boolean isActive){
        if(context == null) return;
        WeakSignalAlertItem alertItem = weakSignalMap.get(device.getId());
        if(alertItem == null) {
            alertItem = new WeakSignalAlertItem();
            weakSignalMap.put(device.getId(), alertItem);
        }
        if (!isActive) {
            alertItem.alert(device.getNameDisplay());
        } else {
            alertItem.close();
        }
    }

    class OverheatAlertItem extends AlertItem {

        OverheatAlertItem() {
            super(Utils.overheatID, "ecpin_status", context.getString(R.string.ecpin_status));
        }

        void alert(String deviceName) {
            if(context == null) return;
            alert(deviceName, context.getString(R.string.over_heat), context.getString(R.string.over_heat_content));
        }


        /**
         * Unlike the shared flow, this posts the notification and dialog without checking "push
         * notice", "in-App" or the foreground state; only the sound follows the "audio" switch.
         */
        protected void alert(String deviceName, String title, String message) {
            if(context == null) return;
            SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            int notificationId = this.pushId;
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel =
                        new NotificationChannel(this.channel, this.channelName, NotificationManager.IMPORTANCE_HIGH);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            String notificationMessage = !deviceName.equals("") ? deviceName + ": " + message : message;

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, this.channel)
                            .setSmallIcon(R.mipmap.ic_stakepro_launcher)
                            .setDefaults(NotificationCompat.DEFAULT_SOUND)
                            .setContentTitle(title)
                            .setContentText(notificationMessage);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.notify(notificationId, builder.build());
            if (activity != null) {
                if (this.dialog == null || !this.dialog.isShowing()) {
                    this.dialog = showInAppAlert(deviceName, title, message);
                }
            }
            if (sharedPreferences.getBoolean("audio", true)) {
                Utils.playAudioAlarm(context);
            }
        }
    }
    /**
     * isOverHeat true raises the alert and false clears it; the name passed on is the device id,
     * so the message is prefixed with the id rather than the display name.
     */
    public void onOverHeat(DiscoveredBluetoothDevice device, boolean isOverHeat){
        if(context == null) return;
        OverheatAlertItem alertItem = overheatMap.get(device.getId());
        if(alertItem == null) {
            alertItem = new OverheatAlertItem();
            overheatMap.put(device.getId(), alertItem);
        }

        if (isOverHeat) {
            alertItem.alert(device.getId());
        } else {
            alertItem.close();
        }
    }
    /**
     * Low-battery alert that keeps the probe, because both the in-app dialog and the choice of
     * layout depend on the probe's cooking state.
     */
    class LowBatteryAlertItem extends AlertItem {
        DiscoveredBluetoothDevice probe;
        LowBatteryAlertItem(DiscoveredBluetoothDevice probe) {
            super(Utils.lowBatteryID, "ecpin_status", context.getString(R.string.ecpin_status));
            this.probe = probe;
        }

        /**
         * Stores the probe before alerting so the cooking state read later is the current one; a
         * null probe raises nothing.
         */
        void alert(DiscoveredBluetoothDevice probe) {
            this.probe = probe;
            if(probe != null) alert(probe.getNameDisplay());
        }

        void alert(String deviceName) {
            if(context == null || probe == null) return;
            SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("Low Battery", true)) {
                alert(deviceName, context.getString(R.string.low_battery), context.getString(R.string.lowBat_alert_content));
            }
        }

        /**
         * Same steps as the shared flow, except that the dialog may also open in the background,
         * provided the probe's cooking state is known and is neither 0 nor 3.
         */
        protected void alert(String deviceName, String title, String message) {
            if(context == null) return;
            SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

            if (sharedPreferences.getBoolean("push notice", true)) {
                int notificationId = this.pushId;
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationChannel channel =
                            new NotificationChannel(this.channel, this.channelName, NotificationManager.IMPORTANCE_HIGH);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                }

                String notificationMessage = !deviceName.equals("") ? deviceName + ": " + message : message;

                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, this.channel)
                                .setSmallIcon(R.mipmap.ic_stakepro_launcher)
                                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                                .setContentTitle(title)
                                .setContentText(notificationMessage);

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                notificationManagerCompat.notify(notificationId, builder.build());
            }
            if (sharedPreferences.getBoolean("in-App", true) && activity != null && probe != null) {
                if (this.dialog == null || !this.dialog.isShowing()) {
                    boolean isInForeground = true;
                    if(context.getApplicationContext() instanceof ECPinApplication) {
                        isInForeground = ((ECPinApplication) context.getApplicationContext()).isInForeground();
                    }
                    boolean isCooking = false;
                    // An unknown cooking state counts as not cooking.
                    if(probe.getmCookingState() != null && probe.getmCookingState().getValue() != null) {
                        int cookingState = probe.getmCookingState().getValue();
                        // For example, state 2 gives isCooking true, while states 0 and 3 give
                        // false.
                        isCooking = cookingState != 3 && cookingState != 0;
                    }
                    if (isInForeground || isCooking) {
                        this.dialog = showInAppAlert(deviceName, title, message);
                    }
                }
            }
            if (sharedPreferences.getBoolean("audio", true)) {
                Utils.playAudioAlarm(context);
            }
        }

        /**
         * Returns null when no activity is set or the state is unknown, so the item's dialog stays
         * null and the next alert tries again. For states other than 0 and 3 it builds the
         * low-battery layout with two buttons; for 0 and 3 it falls back to the plain alert
         * dialog.
         */
        Dialog showInAppAlert(String deviceName, String title, String message){
            if (activity == null) return null;
            if(probe.getmCookingState() == null || probe.getmCookingState().getValue() == null) return null;
            int cookingState = probe.getmCookingState().getValue();
            if(cookingState != 3 && cookingState != 0) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity, R.style.CustomDialogTheme);

                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if(inflater == null) return null;
                View dialogView = inflater.inflate(R.layout.dialog_low_battery, null);
                builder.setView(dialogView);

                AlertDialog dialog = builder.create();

                TextView title_tv = dialogView.findViewById(R.id.lowBatDialogTitle);
                title_tv.setText(String.format("%s: %s", deviceName, title));

                // Gets one entry for each scanned device whose cooking state is 0; only whether
                // the list is empty is used, to decide if the OK button is offered.
                ArrayList<DiscoveredBluetoothDevice> devices = new ArrayList<>();
                for(DiscoveredBluetoothDevice dev : context.mScannerViewModel.getScannerState().getDevices()) {

                    if (dev.getmCookingState() != null && dev.getmCookingState().getValue() != null) {
                        if (dev.getmCookingState().getValue() == 0) {
                            devices.add(probe);
                        }
                    }
                }
                Button okButton = dialogView.findViewById(R.id.lowBatDialogOkButton);
                Button cancelButton = dialogView.findViewById(R.id.lowBatDialogCancelButton);
                // With no device in state 0 the OK button is hidden, leaving only the button that
                // pauses cooking.
                if(devices.isEmpty()) {
                    okButton.setVisibility(View.GONE);
                } else {
                    // OK hands this probe to MainActivity.showInheritCookDialog and then closes
                    // the dialog.
                    okButton.setOnClickListener(v -> {
                        activity.showInheritCookDialog(probe);
                        dialog.dismiss();
                    });
                }

                // The cancel button pauses the probe's cook before dismissing the dialog.
                cancelButton.setOnClickListener(v -> {
                    probe.pauseCooking();
                    dialog.dismiss();
                });
                // show throws BadTokenException when the activity window is no longer valid; the
                // dialog is then dropped and the method returns null.
                try {
                    dialog.show();
                    return dialog;
                } catch (WindowManager.BadTokenException ignore) {
                }
            } else {
                return Utils.showAlertDialog(activity, deviceName, title, message, false);
            }
            return null;
        }
    }
    /**
     * Only the first device object is passed to the constructor; alert(device) stores the current
     * one on each low-battery event, and false closes the alert.
     */
    public void onLowBattery(DiscoveredBluetoothDevice device, boolean isLowBattery){
        if(context == null) return;
        LowBatteryAlertItem alertItem = lowBatteryMap.get(device.getId());
        if(alertItem == null) {
            alertItem = new LowBatteryAlertItem(device);
            lowBatteryMap.put(device.getId(), alertItem);
        }
        if (isLowBattery) {
            alertItem.alert(device);
        } else {
            alertItem.close();
        }
    }

    /**
     * Probe connection-loss alert whose text depends on whether the scanner state holds any
     * repeater.
     */
    class TimeoutAlertItem extends AlertItem {
        /**
         * Repeater presence seen on the previous alert; starts false.
         */
        boolean repeaterExist;

        TimeoutAlertItem() {
            super(Utils.timeoutID, "ecpin_status",context.getString(R.string.ecpin_status));
        }

        void alert(String deviceName) {
            if (context == null) return;
            SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            // While a repeater-timeout dialog is open, probe timeout alerts are skipped entirely,
            // including the notification and sound.
            if (repeaterTimeoutDialog != null && repeaterTimeoutDialog.isShowing()) return;
            if (sharedPreferences.getBoolean("Time out", true)) {
                boolean previousRepeaterExist = repeaterExist;
                boolean currentRepeaterExist = !context.mScannerViewModel.getScannerState().getRepeaters().isEmpty();
                // This is true when repeater presence has changed since the last call. In that
                // case the old alert is closed before the new one is posted, so an open dialog
                // takes the new title and message. When presence is the same, an open dialog is
                // kept and only the notification and audio repeat.
                boolean isRepeaterExistNew = previousRepeaterExist != currentRepeaterExist;
                repeaterExist = currentRepeaterExist;
                // With one or more repeaters the repeater_not_repeating_probe strings are used;
                // with none, the time_out strings are used.
                String title = repeaterExist ? context.getString(R.string.repeater_not_repeating_probe) : context.getString(R.string.time_out);
                String message = repeaterExist ? context.getString(R.string.repeater_not_repeating_probe_content) : context.getString(R.string.time_out_content);
                if(isRepeaterExistNew) {
                    super.alertWithNewTitleMessage(deviceName, title, message);
                } else {
                    super.alert(deviceName, title, message);
                }
            }
        }

        /**
         * Dialogs shown while a repeater is present are added to disconnectAlertList so that a
         * later repeater timeout can dismiss them; other dialogs are not recorded.
         */
        Dialog showInAppAlert(String deviceName, String title, String message){
            if (repeaterExist) {
                Dialog dialog = Utils.showAlertDialog(activity,
                        deviceName, title, message, false);
                disconnectAlertList.add(dialog);
                return dialog;
            }
            return Utils.showAlertDialog(activity,
                    deviceName, title, message, false);
        }
    }
    /**
     * isTimeOut false raises the alert and true closes it.
     */
    public void onTimeOut(DiscoveredBluetoothDevice device, boolean isTimeOut){
        if(context == null) return;
        TimeoutAlertItem alertItem = connectionMap.get(device.getId());
        if(alertItem == null) {
            alertItem = new TimeoutAlertItem();
            connectionMap.put(device.getId(), alertItem);
        }
        if (!isTimeOut) {
            alertItem.alert(device.getNameDisplay());
        } else {
            alertItem.close();
        }
    }

    /**
     * Cooking-progress alert; each state it reports is posted under a freshly drawn id in a
     * category chosen by the state.
     */
    class CookStateAlertItem extends AlertItem {
        DiscoveredBluetoothDevice probe;
        CookStateAlertItem(DiscoveredBluetoothDevice probe) {
            // Category 0 only sets the first id; in this class the shared flow is reached only
            // through alertWithNewPushId, which replaces the id before anything is posted.
            super(0, "cooking_status",context.getString(R.string.cooking_status));
            this.probe = probe;
        }

        void alert(DiscoveredBluetoothDevice probe) {
            this.probe = probe;
            if (probe != null) {
                alert(probe.getNameDisplay());
            }
        }
        void alert(String deviceName) {
            // Without a probe or a known cooking state the method returns, and nothing is closed.
            if(this.probe == null) return;
            if(probe.getmCookingState() == null || probe.getmCookingState().getValue() == null) return;
            int cookingState = probe.getmCookingState().getValue();
            SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            // State 0 closes the current alert. States 2, 3 and 5 each raise an alert under their
            // own switch. Any other non-zero state leaves whatever is showing in place.
            if(cookingState != 0) {
                int pushType = 0;
                boolean shouldPush = false;
                String title = "";
                String message = "";
                // For example, state 3 with "Cook Finish" on gives the cook_complete title, a
                // message made of the temperature record's title followed by the is_done text, and
                // category Utils.cookFinishID.
                switch (cookingState) {
                    case 2:
                        shouldPush = sharedPreferences.getBoolean("Close to Target", true);
                        title = context.getString(R.string.cook_almost_complete);
                        message = probe.getTempRecord().getTitle(context) + " " + context.getString(R.string.is_almost_complete) + "!";
                        pushType = Utils.closeTargetID;
                        break;
                    case 3:
                        shouldPush = sharedPreferences.getBoolean("Cook Finish", true);
                        title = context.getString(R.string.cook_complete);
                        message = probe.getTempRecord().getTitle(context) + " " + context.getString(R.string.is_done) + "!";
                        pushType = Utils.cookFinishID;
                        break;
                    case 5:
                        shouldPush = sharedPreferences.getBoolean("Resting", true);
                        title = context.getString(R.string.rest_finished);
                        message = context.getString(R.string.please_enjoy_your_meat) + "!";
                        pushType = Utils.restingID;
                        break;
                    default:
                        break;
                }
                if(shouldPush) {
                    // Replaces the previous stage's notification and dialog with the new stage's,
                    // under a freshly drawn id.
                    super.alertWithNewPushId(pushType, deviceName, title, message);
                }
            } else {
                close();
            }
        }
        /**
         * Same as the shared flow, but no dialog opens while MainActivity reports that the probe
         * settings are showing.
         */
        protected void alert(String deviceName, String title, String message) {
            if(context == null) return;
            SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("push notice", true)) {
                int notificationId = this.pushId;
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationChannel channel =
                            new NotificationChannel(this.channel, this.channelName, NotificationManager.IMPORTANCE_HIGH);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                }
                String notificationMessage = !deviceName.equals("") ? deviceName + ": " + message : message;

                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, this.channel)
                                .setSmallIcon(R.mipmap.ic_stakepro_launcher)
                                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                                .setContentTitle(title)
                                .setContentText(notificationMessage);

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                notificationManagerCompat.notify(notificationId, builder.build());
            }
            if (sharedPreferences.getBoolean("in-App", true) && activity != null) {
                if (!activity.isProbeSettingShowing() && (dialog == null || !dialog.isShowing())) {
                    boolean isInForeground = true;
                    if(context.getApplicationContext() instanceof ECPinApplication) {
                        isInForeground = ((ECPinApplication) context.getApplicationContext()).isInForeground();
                    }

                    if (isInForeground) {
                        this.dialog = showInAppAlert(deviceName, title, message);
                    }
                }
            }
            if (sharedPreferences.getBoolean("audio", true)) {
                Utils.playAudioAlarm(context);
            }
        }
    }
    /**
     * Time and temperature reminders for one probe, kept apart: each kind has its own notification
     * id and dialog, so a new reminder replaces only an earlier reminder of the same kind.
     */
    class CookNoticeAlertItem extends AlertItem {
        Integer pushTimeId;
        Integer pushTempId;
        Dialog timeDialog;
        Dialog tempDialog;
        DiscoveredBluetoothDevice probe;
        /**
         * The latest reminder; close() acts on the kind of this one.
         */
        DiscoveredBluetoothDevice.cookingNotification alert;

        CookNoticeAlertItem(DiscoveredBluetoothDevice probe) {
            super(0, "cook_reminder", context.getString(R.string.cooking_reminders));
            this.probe = probe;
            // Same id scheme as AlertItem, with one id for each reminder kind, drawn once and kept
            // for the item's life.
            this.pushTimeId = (int) Math.round(Math.random() * 10000) + Utils.timeRemindID * 10000000;
            this.pushTempId = (int) Math.round(Math.random() * 10000) + Utils.tempReminderID * 10000000;
        }

        /**
         * Stores the reminder and probe, closes the previous reminder of the same kind and shows
         * the new one; a null reminder or probe returns before anything is closed.
         */
        void alert(DiscoveredBluetoothDevice.cookingNotification alertItem, DiscoveredBluetoothDevice probe) {
            if(context == null) return;
            this.probe = probe;
            this.alert = alertItem;
            if (this.alert == null || this.probe == null) return;

            String deviceName = probe.getNameDisplay();
            close();
            alert(deviceName);
        }

        void alert(String deviceName) {
            if(context == null || this.alert == null || this.probe == null) return;
            SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

            String title = null;
            String message = null;
            Integer notificationId = null;
            // The timeNotice flag picks the kind; when that kind's switch is off, title stays null
            // and the method returns before posting anything.
            if (this.alert.timeNotice && sharedPreferences.getBoolean("Time Reminder", true)) {
                // value is a count of seconds, formatted in GMT so no zone offset is added: 5400
                // gives 01:30:00, and 90000 gives 01:00:00 because the day part is not printed.
                Date date = new Date(this.alert.value * 1000L);
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                String time = formatter.format(date);
                title = context.getString(R.string.time_reminder);
                message = time + " " + context.getString(R.string.has_passed);
                notificationId = this.pushTimeId;

            } else if (!this.alert.timeNotice && sharedPreferences.getBoolean("Temperature Reminder", true)) {
                int isF = 0;
                // Only MainActivity.temperatureUnit 1 selects Fahrenheit; any other value shows
                // Celsius.
                if(MainActivity.temperatureUnit == 1) isF = 1;
                String unit = isF != 0 ? "°F" : "°C";
                // value is treated as Celsius and converted with integer arithmetic, which
                // truncates: 63 gives 63*9 = 567, 567/5 = 113, and 113+32 = 145°F.
                int temp = isF != 0 ? this.alert.value * 9 / 5 +32 : this.alert.value;
                title = context.getString(R.string.temperature_reminder);
                message = context.getString(R.string.temperature_has_reached) + " " + temp + unit;
                notificationId = this.pushTempId;
            }

            // Reached when the switch for the reminder's kind is off.
            if(title == null) return;

            if (sharedPreferences.getBoolean("push notice", true)) {
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel =
                            new NotificationChannel(this.channel, this.channelName, NotificationManager.IMPORTANCE_HIGH);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                }

                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, this.channel)
                                .setSmallIcon(R.mipmap.ic_stakepro_launcher)
                                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                                .setContentTitle(title)
                                .setContentText(deviceName + ": " + message);

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                notificationManagerCompat.notify(notificationId, builder.build());
            }
            // There is no check for an open dialog here: alert(reminder, probe) has already closed
            // the previous one of this kind, so each reminder opens a fresh dialog.
            if (sharedPreferences.getBoolean("in-App", true) && activity != null) {
                boolean isInForeground = true;
                if(context.getApplicationContext() instanceof ECPinApplication) {
                    isInForeground = ((ECPinApplication) context.getApplicationContext()).isInForeground();
                }
                if (isInForeground) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(activity, R.style.CustomDialogTheme);

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if(inflater != null) {
                        View dialogView = inflater.inflate(R.layout.dialog_alert, null);
                        builder.setView(dialogView);

                        AlertDialog dialog = builder.create();
                        Dialog displayDialog = null;
                        try {
                            // The layout edits run inside the try, so any exception while building
                            // or showing leaves displayDialog null.
                            ConstraintLayout alertDialogLayout = dialogView.findViewById(R.id.alertDialogLayout);
                            ConstraintSet constraintSet = new ConstraintSet();
                            constraintSet.clone(alertDialogLayout);

                            // This pins the title's right edge to the dialog layout's right edge.
                            constraintSet.connect(R.id.alertDialogTitle, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);

                            constraintSet.applyTo(alertDialogLayout);

                            TextView title_tv = dialogView.findViewById(R.id.alertDialogTitle);
                            title_tv.setText(title);

                            TextView id = dialogView.findViewById(R.id.alertDialogId);
                            if (!deviceName.equals("")) {
                                id.setText(context.getString(R.string.device_name) + " [" + deviceName + "]");
                            } else {
                                id.setVisibility(View.GONE);
                            }
                            TextView alertDialogMessage = dialogView.findViewById(R.id.alertDialogMessage);
                            alertDialogMessage.setText(message);

                            Button okbtn = dialogView.findViewById(R.id.alertDialogOkButton);
                            // Captured now because this.alert can be replaced by a later reminder
                            // before the button is pressed, and the button must close the kind it
                            // was shown for.
                            boolean finalTimeNotice = this.alert.timeNotice;
                            okbtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    close(finalTimeNotice);
                                }
                            });

                            dialog.show();
                            displayDialog = dialog;
                        } catch (WindowManager.BadTokenException ignore) {
                        } catch (Exception ignore){

                        }
                        // Records the dialog for its kind, or null if showing failed, so that
                        // closing picks the right one.
                        if(alert.timeNotice) timeDialog = displayDialog;
                        else tempDialog = displayDialog;
                    }
                }
            }
            if (sharedPreferences.getBoolean("audio", true)) {
                Utils.playAudioAlarm(context);
            }
        }

        /**
         * Closes only the reminder of the given kind; used by the dialog's OK button.
         */
        void close(Boolean timeNotice) {
            if(context == null) return;
            if(timeNotice) {
                if (pushTempId != null) {
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.cancel(pushTimeId);
                    }
                }
                if (timeDialog != null && timeDialog.isShowing()) {
                    timeDialog.dismiss();
                }
            } else {
                if (pushTempId != null) {
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.cancel(pushTempId);
                    }
                }
                if (tempDialog != null && tempDialog.isShowing()) {
                    tempDialog.dismiss();
                }
            }
        }

        /**
         * Closes both kinds; onCookStatusChange calls this when the probe's cooking state is 0.
         */
        void closeAll() {
            if(context == null) return;
            if (pushTempId != null) {
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(pushTimeId);
                }
            }
            if (timeDialog != null && timeDialog.isShowing()) {
                timeDialog.dismiss();
            }

            if (pushTempId != null) {
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(pushTempId);
                }
            }
            if (tempDialog != null && tempDialog.isShowing()) {
                tempDialog.dismiss();
            }

        }

        /**
         * Overrides AlertItem.close to act on the kind of the latest reminder; does nothing before
         * the first reminder.
         */
        void close() {
            if(context == null) return;
            if (this.alert == null) return;
            if (this.alert.timeNotice) {
                if (pushTempId != null) {
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.cancel(pushTimeId);
                    }
                }
                if (timeDialog != null && timeDialog.isShowing()) {
                    timeDialog.dismiss();
                }
            } else {
                if (pushTempId != null) {
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.cancel(pushTempId);
                    }
                }
                if (tempDialog != null && tempDialog.isShowing()) {
                    tempDialog.dismiss();
                }
            }
        }

        // Reminders are shown through alert(String) only
        @Override
        protected void alert(String deviceName, String title, String message) {
        }
    }
    /**
     * Runs the cook-state alert first, which closes that alert in state 0. In state 0 it then also
     * clears both reminder kinds; a probe with no reminder item yet has nothing to clear.
     */
    public void onCookStatusChange(DiscoveredBluetoothDevice device) {
        if(context == null) return;
        CookStateAlertItem alertItem = cookingStateMap.get(device.getId());
        if(alertItem == null) {
            alertItem = new CookStateAlertItem(device);
            cookingStateMap.put(device.getId(), alertItem);
        }
        alertItem.alert(device);
        if(device.getmCookingState() != null && device.getmCookingState().getValue() != null) {
            if(device.getmCookingState().getValue() == 0) {
                CookNoticeAlertItem item = cookAlertMap.get(device.getId());
                if(item != null) item.closeAll();
            }
        }
    }

    /**
     * Reminder items are created once for each device id and reused, so their two notification ids
     * stay the same across reminders.
     */
    public void onCookAlert(DiscoveredBluetoothDevice.cookingNotification notification, DiscoveredBluetoothDevice device){
        if(context == null) return;
        CookNoticeAlertItem item = cookAlertMap.get(device.getId());
        if(item == null) {
            item = new CookNoticeAlertItem(device);
            cookAlertMap.put(device.getId(), item);
        }
        item.alert(notification, device);
    }

    /**
     * Repeater low-battery alert on the range channel, shown with the repeater dialog layout.
     */
    class RepeaterLowBatteryAlertItem extends AlertItem {

        RepeaterLowBatteryAlertItem() {
            super(Utils.repeaterLowBatteryID, "ecpin_range", context.getString(R.string.repeater_status));
        }

        void alert(String repeaterName) {
            if(context == null) return;
            SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("Repeater Low Battery", true)) {
                super.alert(repeaterName, context.getString(R.string.repeater_low_battery), context.getString(R.string.repeater_low_battery_content));
            }
        }

        Dialog showInAppAlert(String deviceName, String title, String message){
            return Utils.showAlertDialogRepeater(activity, deviceName, title, message, false);
        }
    }

    /**
     * Keyed by repeater name, so two repeaters with the same name share one alert; lowBattery
     * false closes it.
     */
    public void onRepeaterLowBattery(Repeater repeater, boolean lowBattery) {
        if (context == null) return;
        RepeaterLowBatteryAlertItem alertItem = repeaterLowBatteryMap.get(repeater.getName());

        if (alertItem == null) {
            alertItem = new RepeaterLowBatteryAlertItem();
            repeaterLowBatteryMap.put(repeater.getName(), alertItem);
        }
        if (lowBattery) {
            alertItem.alert(repeater.getName());
        } else {
            alertItem.close();
        }
    }

    /**
     * Repeater connection-loss alert; it opens the shared repeaterTimeoutDialog.
     */
    class RepeaterTimeoutAlertItem extends AlertItem {

        RepeaterTimeoutAlertItem() {
            super(Utils.repeaterTimeoutID, "ecpin_range", context.getString(R.string.repeater_status));
        }

        /**
         * With "Repeater Time Out" off nothing is raised, and the shared dialog slot is left as it
         * is.
         */
        void alert(String repeaterName) {
            if (context == null) return;
            SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("Repeater Time Out", true)) {
                super.alert(repeaterName, context.getString(R.string.repeater_timeout), context.getString(R.string.repeater_disconnect_alert_content));
            }
        }

        /**
         * The first argument is the repeater name, passed as deviceName by the shared flow.
         * Returns null while a repeater-timeout dialog is already up, so a second repeater's
         * timeout adds only its notification and sound. Otherwise the probe timeout dialogs in
         * disconnectAlertList are dismissed first, so the repeater dialog replaces them.
         */
        Dialog showInAppAlert(String repeaterTimoutId, String title, String message) {
            if (repeaterTimeoutDialog != null && repeaterTimeoutDialog.isShowing())
                return null;

            for (Dialog d : disconnectAlertList) {
                if (d != null && d.isShowing()) {
                    d.dismiss();
                }
            }
            disconnectAlertList.clear();

            repeaterTimeoutDialog = Utils.showAlertDialogRepeater(activity,
                    repeaterTimoutId, title, message, false);
            // The parameter hides the outer field, hence the qualified assignment.
            AlertManager.this.repeaterTimoutId = repeaterTimoutId;
            return repeaterTimeoutDialog;
        }
    }

    /**
     * There is no clearing flag here; onRepeaterConnected closes the alert.
     */
    public void onRepeaterTimeOut(Repeater repeater) {
        if (context == null) return;
        RepeaterTimeoutAlertItem alertItem = repeaterConnectionMap.get(repeater.getName());
        if (alertItem == null) {
            alertItem = new RepeaterTimeoutAlertItem();
            repeaterConnectionMap.put(repeater.getName(), alertItem);
        }
        alertItem.alert(repeater.getName());
    }

    /**
     * Creates an item if none exists, and cancelling a notification id that was never posted has
     * no effect. Only the item whose call opened the shared dialog holds it, so connecting a
     * different repeater leaves that dialog open.
     */
    public void onRepeaterConnected(Repeater repeater) {
        RepeaterTimeoutAlertItem alertItem = repeaterConnectionMap.get(repeater.getName());
        if (alertItem == null) {
            alertItem = new RepeaterTimeoutAlertItem();
            repeaterConnectionMap.put(repeater.getName(), alertItem);
        }
        alertItem.close();
    }

    /**
     * Cancels the fixed-id notification posted by onWifiDisconnected; no dialog is involved.
     */
    public void onWifiConnected() {
        if (context != null) {
            NotificationManagerCompat.from(context).cancel(Utils.wifiDisconnectID);
        }
    }

    /**
     * Under the "Wifi Disconnect" switch, asks MainActivity to start its client again and posts a
     * notification and sound; no in-app dialog is created here.
     */
    public void onWifiDisconnected(){
        if (context == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("Wifi Disconnect", true)) {
            return;
        }
        // Drops a call that arrives while another is still running.
        if(this.wifiHandleLock) return;
        this.wifiHandleLock = true;
        if (alertWifiDisconnectDialog != null && alertWifiDisconnectDialog.isShowing()) {
            return;
        }

        // The client start comes before the notification and audio switches are checked, so it
        // runs even when both are off.
        if (activity != null) {
            activity.startClient();
        }

        if (sharedPreferences.getBoolean("push notice", true)) {
            String title = context.getString(R.string.ecpin_connect);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel =
                        new NotificationChannel("ecpin_connect", title, NotificationManager.IMPORTANCE_HIGH);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, "ecpin_connect")
                            .setSmallIcon(R.mipmap.ic_stakepro_launcher)
                            .setDefaults(NotificationCompat.DEFAULT_SOUND)
                            .setContentTitle(context.getString(R.string.wifi_disconnect))
                            .setContentText(context.getString(R.string.disconnected_from_ecpin_connect));

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            // A fixed id, so repeated disconnects replace one notification and onWifiConnected can
            // cancel it.
            notificationManagerCompat.notify(Utils.wifiDisconnectID, builder.build());
        }
        if (sharedPreferences.getBoolean("audio", true)) {
            Utils.playAudioAlarm(this.context);
        }
        wifiHandleLock = false;
    }
}
