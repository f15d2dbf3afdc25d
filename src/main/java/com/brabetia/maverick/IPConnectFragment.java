/*
 * Drives a two-step screen for linking phones over Wi-Fi through a bound ECPInBLEService: step one
 * sends the user to Wi-Fi or hotspot settings, and step two lets the phone act as server or
 * client. onResume binds the service the first time; once it is connected, and on each later
 * resume, setUpUI draws both role buttons from the service's state, registers two local broadcast
 * receivers and wires the click handlers. Role changes go through confirmation dialogs that call
 * the service. The service's server and client change broadcasts come back through the receivers
 * to redraw the check icons, dismiss progress dialogs and set every scanned device's Wi-Fi flag.
 * The mode field picks which step is shown and is kept between resumes.
 */
package com.brabetia.maverick;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brabetia.maverick.ServerClient.Client;
import com.brabetia.maverick.Services.ECPInBLEService;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.ultils.IntentActions;
import com.brabetia.maverick.ultils.Utils;

import java.lang.reflect.Method;

public class IPConnectFragment extends Fragment {
    private Toolbar actionBarToolBar;
    private ScrollView step1Layout;
    private ScrollView step2Layout;
    private ImageButton clientConnectButton;
    private ImageButton serverConnectButton;
    private TextView serverPhoneText;
    private TextView clientPhoneText;
    /**
     * Set in onAttach and replaced by the host activity on each resume; every drawable lookup,
     * dialog and system service call goes through it.
     */
    Context context;
    /**
     * Null until onServiceConnected; almost every handler dereferences it, which is why the
     * handlers are only wired in setUpUI, after the service is known.
     */
    ECPInBLEService ecpInBLEService;
    /**
     * Holds the Wi-Fi scanning dialog: scanningDialog checks it so a second one is not stacked,
     * and setClientLayout dismisses it on CONNECTED.
     */
    private AlertDialog alertDialog;
    /**
     * Holds the "creating Wi-Fi" progress dialog, dismissed by serverChangedReceiver once the
     * server reports created, or by its own cancel button.
     */
    private AlertDialog alertServerDialog;
    private ConstraintLayout wifiSettingButton;
    private ConstraintLayout hotspotSettingButton;
    private Button infoButton;
    private TextView step1Text3;
    /**
     * Lets the dialog listeners pass the fragment to endServerLayout, since inside an anonymous
     * listener "this" is the listener.
     */
    IPConnectFragment frag = this;

    private int count = 0;
    /**
     * Only logged in setUpUI.
     */
    private String clientName = Build.MANUFACTURER + " " + Build.MODEL;
    /**
     * 0 shows step one (choose Wi-Fi network or hotspot), 1 shows step two (choose server or
     * client role); setUpUI restores whichever was last set.
     */
    private int mode = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ipconnect, container, false);
        // Without a host the bare layout is returned and none of the view fields are filled.
        if (getActivity() == null || getContext() == null) {
            return view;
        }
        actionBarToolBar = view.findViewById(R.id.toolbar);
        step1Layout = view.findViewById(R.id.connectStep1Layout);
        step2Layout = view.findViewById(R.id.connectStep2Layout);
        clientConnectButton = view.findViewById(R.id.clientConnectButton);
        serverConnectButton = view.findViewById(R.id.serverConnectButton);
        serverPhoneText = view.findViewById(R.id.serverPhoneText);
        clientPhoneText = view.findViewById(R.id.clientPhoneText);
        wifiSettingButton = view.findViewById(R.id.connectWifiNetworkButton);
        hotspotSettingButton = view.findViewById(R.id.connectWifiHotSpotButton);

        ImageView wifiNetworkIcon = view.findViewById(R.id.wifiNetworkIcon);
        ImageView wifiHotSpotIcon = view.findViewById(R.id.wifiHotSpotIcon);
        ImageView serverRoleIcon = view.findViewById(R.id.serverRoleIcon);
        ImageView clientRoleIcon = view.findViewById(R.id.clientRoleIcon);
        ImageView connectProbeIcon = view.findViewById(R.id.connectProbeIcon);

        // Picks the white icon set for the dark theme and the black set otherwise, both from the
        // same five image views.
        if (Utils.isDark()) {
            wifiNetworkIcon.setImageDrawable(context.getDrawable(R.drawable.ic_router_white));
            wifiHotSpotIcon.setImageDrawable(context.getDrawable(R.drawable.ic_hotspot_white));
            serverRoleIcon.setImageDrawable(context.getDrawable(R.drawable.phone_blk_white));
            clientRoleIcon.setImageDrawable(context.getDrawable(R.drawable.phone_white_white));
            connectProbeIcon.setImageDrawable(context.getDrawable(R.drawable.ecpin_horizontal_white2));
        } else {
            wifiNetworkIcon.setImageDrawable(context.getDrawable(R.drawable.ic_router_blk));
            wifiHotSpotIcon.setImageDrawable(context.getDrawable(R.drawable.ic_hotspot_blk));
            serverRoleIcon.setImageDrawable(context.getDrawable(R.drawable.phone_blk));
            clientRoleIcon.setImageDrawable(context.getDrawable(R.drawable.phone_white));
            connectProbeIcon.setImageDrawable(context.getDrawable(R.drawable.ecpin_horizontal));
        }

        infoButton = view.findViewById(R.id.ipTutorialButton);
        step1Text3 = view.findViewById(R.id.step1Text3);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null while detached, in which case neither binding nor UI setup runs.
        context = getActivity();
        if (context != null) {
            // On the first resume setup waits for onServiceConnected, because binding with
            // BIND_AUTO_CREATE is asynchronous; later resumes reuse the held service and set up at
            // once.
            if (ecpInBLEService == null) {
                Intent bleServiceIntent = new Intent(context, ECPInBLEService.class);
                context.bindService(bleServiceIntent, connection, Context.BIND_AUTO_CREATE);
            } else {
                setUpUI();
            }
        }
    }

    private void setUpUI() {
        setLayout(mode);
        Log.i("ClientName", clientName);
        setServerLayout(ecpInBLEService.wifiServerCreated());
        // Client state is drawn only when no server runs and a client object exists, so a phone
        // acting as server shows the client button from its last drawn state.
        if (!ecpInBLEService.wifiServerCreated() && !ecpInBLEService.isWifiClientNull()) {
            setClientLayout(ecpInBLEService.getWifiClientState());
        }

        // setUpUI runs on each resume, and the receivers stay registered while the page is hidden
        // so a joined phone still hears that sharing stopped; unregistering first keeps one each.
        IntentFilter serverWifiFilter = new IntentFilter(IntentActions.WIFI_SERVER_CHANGED_INTENT);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(serverChangedReceiver);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(serverChangedReceiver, serverWifiFilter);

        IntentFilter clientWifiFilter = new IntentFilter(IntentActions.WIFI_CLIENT_CHANGED_INTENT);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(clientChangedReceiver);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(clientChangedReceiver, clientWifiFilter);
        // Three cases: a running server offers to stop it, a running client offers to switch
        // roles, otherwise the progress dialog opens and the server is created;
        // serverChangedReceiver closes the dialog once creation is reported.
        serverConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ecpInBLEService.wifiServerCreated()) {
                    serverDestroyWarning();
                } else if (ecpInBLEService.wifiClientWorking()) {
                    clientToServerWarning();
                } else {
                    registrationDialog();
                    ecpInBLEService.createWifiServer();
                }


            }
        });
        // Mirrors the server button, except creating a client shows no dialog here; the scanning
        // dialog appears when a client broadcast reports SCANNING.
        clientConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ecpInBLEService.wifiClientWorking()) {
                    clientDestroyWarning();
                } else if (ecpInBLEService.wifiServerCreated()) {
                    serverToClientWarning();
                } else {
                    ecpInBLEService.createWifiClient();
                }
            }
        });

        // Already on Wi-Fi moves straight to step two; otherwise the system Wi-Fi settings open,
        // and on return onResume re-runs setUpUI so the user can tap again.
        wifiSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isWifiConnected()) {
                    mode=1;
                    setLayout(mode);
                } else {
                    IPConnectFragment.this.openWifiSetting();
                }
            }
        });

        // Same flow as the Wi-Fi button, but it checks the device's own hotspot and falls back to
        // the tethering settings screen.
        hotspotSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSharingWiFi()) {
                    mode=1;
                    setLayout(mode);
                } else {
                    IPConnectFragment.this.openHotspotSetting();
                }
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideo();
            }
        });

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Init Menu
        inflater.inflate(R.menu.connect_manu, menu);
    }

    /**
     * The server button shows a check and the phone label only while the server exists. The loop
     * then marks every discovered device as on Wi-Fi when either role is active, so the device
     * list follows the link whichever side changed.
     */
    private void setServerLayout(boolean wifiServerCreated) {
        if (wifiServerCreated) {
            serverConnectButton.setImageDrawable(context.getDrawable(R.drawable.ic_check_2));
            serverPhoneText.setVisibility(View.VISIBLE);
        } else {
            serverConnectButton.setImageDrawable(context.getDrawable(R.drawable.ic_empty));
            serverPhoneText.setVisibility(View.INVISIBLE);
        }
        for (DiscoveredBluetoothDevice device : ecpInBLEService.mScannerViewModel.getScannerState().getDevices()) {
            device.setWifi(ecpInBLEService.wifiClientWorking() || ecpInBLEService.wifiServerCreated());
        }
    }

    /**
     * Stops the server and redraws the button as off at once rather than waiting for the change
     * broadcast.
     */
    private void endServerLayout(IPConnectFragment fragment) {
        ecpInBLEService.destroyServer();
        setServerLayout(false);
    }

    /**
     * On CONNECTED the scanning dialog is closed and the alert manager told of the connection;
     * both only happen when a scanning dialog object exists. Any other state shows the empty icon,
     * and SCANNING also opens the scanning dialog. The device loop matches setServerLayout.
     */
    private void setClientLayout(int state) {
        Log.i("setClientLayout", String.valueOf(state));
        if (state == Client.CONNECTED) {
            if (alertDialog != null) {
                alertDialog.dismiss();
                if (ecpInBLEService != null && ecpInBLEService.alertManager != null) {
                    ecpInBLEService.alertManager.onWifiConnected();
                }
            }
            clientConnectButton.setImageDrawable(context.getDrawable(R.drawable.ic_check_2));
            clientPhoneText.setVisibility(View.VISIBLE);
        } else {
            clientConnectButton.setImageDrawable(context.getDrawable(R.drawable.ic_empty));
            clientPhoneText.setVisibility(View.INVISIBLE);
        }
        // scanningDialog returns early when one is already showing, so repeated SCANNING
        // broadcasts leave a single dialog.
        if (state == Client.SCANNING) {
            scanningDialog();
        }
        for (DiscoveredBluetoothDevice device : ecpInBLEService.mScannerViewModel.getScannerState().getDevices()) {
            device.setWifi(ecpInBLEService.wifiClientWorking() || ecpInBLEService.wifiServerCreated());
        }
    }

    /**
     * Mode 0 shows step one with a "next" menu item and no back arrow; mode 1 shows step two with
     * a back arrow and an empty menu. Listeners are set again on each call, and any other value
     * changes nothing.
     */
    private void setLayout(int layoutMode) {

        if (layoutMode == 0) {
            actionBarToolBar.setNavigationIcon(null);
            actionBarToolBar.getMenu().clear();
            actionBarToolBar.inflateMenu(R.menu.connect_manu);
            // Tapping this text is a second way, besides the "next" item, to reach step two.
            step1Text3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mode = 1;
                    setLayout(mode);
                }
            });

            actionBarToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.connect_next) {
                        mode = 1;
                        setLayout(mode);
                    }
                    // Returns false whether or not the "next" item matched.
                    return false;
                }
            });
            step1Layout.setVisibility(View.VISIBLE);
            step2Layout.setVisibility(View.GONE);
        } else if (layoutMode == 1) {
            step1Layout.setVisibility(View.GONE);
            step2Layout.setVisibility(View.VISIBLE);
            actionBarToolBar.setNavigationIcon(R.drawable.ic_left_arrow);
            actionBarToolBar.getMenu().clear();
            actionBarToolBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mode = 0;
                    setLayout(mode);
                }
            });
        }
    }

    /**
     * Asks the hidden isWifiApEnabled method through reflection. Any failure, such as a missing
     * method, refused access or a null result, ends in false, so the hotspot button then opens the
     * tethering settings.
     */
    private boolean isSharingWiFi() {
        WifiManager manager = (WifiManager) context
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // Hidden API, reached by reflection
            final Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(manager);
        } catch (final Throwable ignored) {
        }
        return false;
    }

    /**
     * getNetworkInfo can return null when no Wi-Fi network type is known; the caught
     * NullPointerException turns that into "not connected".
     */
    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Ignores broadcasts while the service holds no server object. Otherwise, once the server
     * reports created, it closes the progress dialog and redraws the server button; a failed or
     * stopped server only redraws.
     */
    private final BroadcastReceiver serverChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ecpInBLEService.isWifiServerNull()) {
                return;
            }
            boolean wifiServerCreated = ecpInBLEService.wifiServerCreated();
            if (wifiServerCreated) {
                if (alertServerDialog != null) {
                    alertServerDialog.dismiss();
                }
            }
            setServerLayout(wifiServerCreated);
        }
    };

    private final BroadcastReceiver clientChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every client broadcast in a non-working state reports a disconnect, so alertManager
            // may hear it more than once. Without a client (the user stopped it) there is no link
            // to lose, and the restart in onWifiDisconnected would only send this broadcast again.
            if (!ecpInBLEService.isWifiClientNull() && !ecpInBLEService.wifiClientWorking()) {
                ecpInBLEService.alertManager.onWifiDisconnected();
            }
            // Redraws from the client's current state, which may close the scanning dialog on
            // CONNECTED or open it on SCANNING.
            setClientLayout(ecpInBLEService.getWifiClientState());
        }
    };


    /**
     * Stores the service from the local binder and runs the first UI setup; a disconnect leaves
     * the old reference in place.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("Main", "onServiceConnected");
            ECPInBLEService.LocalBinder binder = (ECPInBLEService.LocalBinder) service;
            ecpInBLEService = binder.getService();
            setUpUI();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };


    @Override
    public void onDestroy() {
        // The receivers stay registered from setUpUI until here, so broadcasts keep updating the
        // fields while the page is hidden. unbindService throws IllegalArgumentException when
        // nothing is bound, for example if the activity was gone on resume; that case is
        // swallowed.
        Log.i("IPConnect", "onDestroy");
        super.onDestroy();

        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(clientChangedReceiver);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(serverChangedReceiver);
        if (context != null) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {

            }
        }
    }

    /**
     * Opens the Settings app's tethering screen by explicit component name, as a new task.
     */
    private void openHotspotSetting() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        final ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void openWifiSetting() {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * True while step one is showing.
     */
    boolean checkStep1() {
        return (mode == 0);
    }

    /**
     * Before this phone becomes server, looks for any discovered device with a non-null, non-zero
     * cooking state. If none is found, it shows the progress dialog, drops the client when
     * switching from client, and creates the server. Otherwise it shows a warning: "stop cook"
     * ends every cooking device and then switches the same way, while "close" abandons the switch.
     */
    private void cookTaskDialog(boolean clientToServer) {
        if (ecpInBLEService == null || context == null) {
            return;
        }

        boolean cooking = false;
        // Example: cooking states [null, 0, 2] skip the first two and set cooking on the third
        // device, stopping the search.
        for (DiscoveredBluetoothDevice bluetoothDevice : ecpInBLEService.mScannerViewModel.getScannerState().getDevices()) {
            if (bluetoothDevice.getmCookingState().getValue() == null || bluetoothDevice.getmCookingState().getValue() == 0) {
                continue;
            }
            cooking = true;
            break;
        }
        if (!cooking) {
            registrationDialog();
            // When switching from client, the client is destroyed before the server is created, so
            // the two roles never run together.
            if (clientToServer) {
                ecpInBLEService.destroyWifiClient();
            }
            ecpInBLEService.createWifiServer();
            return;
        }

        if (getContext() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext(), R.style.CustomDialogTheme);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        // Only the low-battery dialog layout is reused here; its title, message and both button
        // labels are replaced below.
        View dialogView = inflater.inflate(R.layout.dialog_low_battery, null);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();

        Button cancelButton = dialogView.findViewById(R.id.lowBatDialogCancelButton);
        cancelButton.setText(getString(R.string.stop_cook));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same null-or-zero test as above picks the devices to stop. Each stop is
                // followed by a COOK_END broadcast carrying that device's id.
                for (DiscoveredBluetoothDevice cookingBLDevice : ecpInBLEService.mScannerViewModel.getScannerState().getDevices()) {
                    if (cookingBLDevice.getmCookingState().getValue()==null||cookingBLDevice.getmCookingState().getValue()==0){
                        continue;
                    }
                    cookingBLDevice.stopCooking(context);
                    Intent intent = new Intent(IntentActions.COOK_END_INTENT);
                    intent.putExtra("id", cookingBLDevice.getId());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                registrationDialog();
                if (clientToServer) {
                    ecpInBLEService.destroyWifiClient();
                }
                ecpInBLEService.createWifiServer();
                dialog.dismiss();
            }

        });

        Button okButton = dialogView.findViewById(R.id.lowBatDialogOkButton);
        okButton.setText(getString(R.string.close));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView titleText = dialogView.findViewById(R.id.lowBatDialogTitle);
        titleText.setText(getString(R.string.repeater_on));
        TextView messageText = dialogView.findViewById(R.id.lowBatDialogMessage);
        messageText.setText(getString(R.string.repeater_on_content));

        dialog.show();
    }

    /**
     * Cancel stops the client's scan and closes the dialog; touches outside do not close it.
     * BadTokenException is swallowed when the host window can no longer show a dialog.
     */
    private void scanningDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
        builder.setTitle(getString(R.string.scanningWifi));

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ecpInBLEService.stopWifiClientSCanning();
                alertDialog.dismiss();
            }
        });

        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);

        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }

    /**
     * Has no showing check, so each call builds a new dialog and replaces the stored one. Cancel
     * destroys the server; touches outside do not close the dialog.
     */
    private void registrationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
        builder.setTitle(getString(R.string.creatingWifi));

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ecpInBLEService.destroyServer();
                if (alertServerDialog != null) {
                    alertServerDialog.dismiss();
                }
            }
        });

        alertServerDialog = builder.create();
        alertServerDialog.setCanceledOnTouchOutside(false);

        try {
            alertServerDialog.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }

    /**
     * Only OK acts: it destroys the client. Cancel has no listener and just closes the dialog.
     */
    private void clientDestroyWarning() {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                context, R.style.CustomDialogTheme);
        builder.setTitle(getString(R.string.clientDestroyWarning));

        // Add the buttons
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ecpInBLEService.destroyWifiClient();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);

        // Create the AlertDialog
        builder.show();
    }

    /**
     * OK goes through cookTaskDialog(true), so the cooking check and the client teardown both
     * happen before the server is created.
     */
    private void clientToServerWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context, R.style.CustomDialogTheme);
        builder.setTitle(getString(R.string.clientToServerWarning));

        // Add the buttons
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cookTaskDialog(true);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);

        // Create the AlertDialog
        builder.show();
    }

    /**
     * The message shows how many clients are connected, so the user sees who would lose the link
     * before confirming.
     */
    private void serverDestroyWarning() {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                context, R.style.CustomDialogTheme);
        builder.setTitle(getString(R.string.serverDestroyWarning));

        if (ecpInBLEService != null) {
            builder.setMessage(getString(R.string.monitor_num_connected) + ": " + ecpInBLEService.getClientNumber());
        }

        // Add the buttons
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                endServerLayout(frag);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);

        // Create the AlertDialog
        builder.show();
    }

    /**
     * OK stops the server and redraws it before starting the client, so the two roles never
     * overlap.
     */
    private void serverToClientWarning() {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                context, R.style.CustomDialogTheme);
        builder.setTitle(getString(R.string.serverToClientWarning));

        if (ecpInBLEService != null) {
            builder.setMessage(getString(R.string.monitor_num_connected) + ": " + ecpInBLEService.getClientNumber());
        }


        // Add the buttons
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                endServerLayout(frag);
                ecpInBLEService.createWifiClient();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);

        // Create the AlertDialog
        builder.show();
    }

    /**
     * Acts only when the service holds a client. Off the connect page it opens the scanning dialog
     * here, then asks the client to restart scanning. Reading the pager assumes the host is
     * MainActivity.
     */
    public void startScanning(){
        if(!ecpInBLEService.isWifiClientNull()){
            if (getActivity() != null) {
                int currentItem = ((MainActivity) getActivity()).pager.getCurrentItem();
                if (currentItem != MainActivity.connectPageNum) {
                    scanningDialog();
                }
            }
            ecpInBLEService.wifiClientRestartScanning();
        }
    }

    /**
     * Window settings are applied after show(), giving a transparent background and full-width
     * layout for the tutorial dialog.
     */
    private void showVideo() {
        Dialog videoDialog = new Dialog(context);
        videoDialog.setContentView(R.layout.dialog_video);

        Button okVideoButton = videoDialog.findViewById(R.id.videoDialogOkButton);
        okVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                videoDialog.dismiss();
            }
        });

        videoDialog.show();
        Window window = videoDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

}
