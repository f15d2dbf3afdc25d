/*
 * Shows the Bluetooth devices held in the bound ECPInBLEService's scanner state, switching between
 * a scanning animation, two empty-list texts and a RecyclerView of devices. onAttach stores the
 * context that onCreate uses to register local broadcast receivers; those receivers reload the
 * adapter or choose text or list by whether any device is present. onResume binds the service on
 * first use and otherwise rebuilds the adapter from the service's device list. The adapter wraps
 * that same list object, so changePosition reorders it in place and then notifies the adapter.
 */
package com.brabetia.maverick;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabetia.maverick.Services.ECPInBLEService;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.ultils.IntentActions;

import java.util.List;

/**
 * A fragment representing a list of Items.
 */
public class ProbeFragment extends Fragment{

    ProbeFragment frag;
    /**
     * Rebuilt on each service connection and each later resume; the receivers set its reload flag
     * and refresh it, and skip that step while it is null.
     */
    public ProbeRecyclerViewAdapter adapter;

    private OnListFragmentInteractionListener mListener;

    Context context;

    View view;
    // get views

    TextView probeText1;
    TextView probeText2;

    ImageView scanningGif;
    TextView scanningText;
    RecyclerView recyclerView;
    boolean start = false;

    ECPInBLEService ecpInBLEService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ProbeFragment","onCreate");

        IntentFilter i = new IntentFilter(IntentActions.RELOAD_PROBE_INTENT);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(probeChangedReceiver, i);
        IntentFilter gif = new IntentFilter(IntentActions.GIF_INTENT);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(gifChangedReceiver, gif);
        IntentFilter repeaterUpdate = new IntentFilter(IntentActions.RELOAD_REPEATER_INTENT);
        LocalBroadcastManager.getInstance(context).registerReceiver(repeaterUpdateReceiver, repeaterUpdate);
        IntentFilter repeaterTimeOut = new IntentFilter(IntentActions.REPEATER_TIME_OUT_INTENT);
        // repeaterUpdateReceiver is registered under three actions, and all three lead to the same
        // adapter reload.
        LocalBroadcastManager.getInstance(context).registerReceiver(repeaterUpdateReceiver, repeaterTimeOut);
        IntentFilter addRepeater = new IntentFilter(IntentActions.ADD_REPEATER_INTENT);
        LocalBroadcastManager.getInstance(context).registerReceiver(repeaterUpdateReceiver, addRepeater);
        frag = this;
    }



    /**
     * Forces the adapter to reload, then shows the list or the empty texts by whether the scanner
     * state holds any device; before the service is bound only the adapter, if any, is refreshed.
     */
    private final BroadcastReceiver probeChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("ProbeFragment","probeChangedReceiver onReceive");
            if(adapter!=null){
                adapter.reload = true;
                adapter.notifyDataSetChanged();
            }

            if(ecpInBLEService != null) {
                // looks to if there is a probe in list. changes view based off it
                if (ecpInBLEService.mScannerViewModel.getScannerState().getDevices().isEmpty()) {
                    setToText(); // there is no devices to show
                } else {
                    setToList(); // shows the list because there is devices to show
                }
            }

        }
    };

    private final BroadcastReceiver gifChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // setScanning shows or hides the animation from the "start" extra; once scanning
            // stops, the device count picks list or text, and with no service bound yet the empty
            // texts are shown.
            start = intent.getBooleanExtra("start",false);
            setScanning(start);
            if(!start){
                if(ecpInBLEService != null) {
                    // looks to if there is a probe in list. changes view based off it
                    if (ecpInBLEService.mScannerViewModel.getScannerState().getDevices().isEmpty()) {
                        setToText(); // there is no devices to show
                    } else {
                        setToList(); // shows the list because there is devices to show
                    }
                }else{
                    setToText();
                }
            }
        }
    };

    private final BroadcastReceiver repeaterUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("ProbeFragment","repeaterUpdateReceiver onReceive");
            if(adapter!=null){
                adapter.reload = true;
                adapter.notifyDataSetChanged();
            }
        }
    };
    private final BroadcastReceiver probeChangedReceiver2 = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("ProbeFragment","probeChangedReceiver onReceive");

            if(adapter!=null){
                adapter.reload = true;
                adapter.notifyDataSetChanged();
            }
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder rawBinder) {
            Log.i("Main", "onServiceConnected");
            ECPInBLEService.LocalBinder binder = (ECPInBLEService.LocalBinder) rawBinder;
            ecpInBLEService = binder.getService();


            List<DiscoveredBluetoothDevice> devices = ecpInBLEService.mScannerViewModel.getScannerState().getDevices();
            // The host must be MainActivity. While it reports spinning, the scanning views stay up
            // and the list-or-text choice waits for gifChangedReceiver's stop broadcast.
            if(!((MainActivity)context).spinning) {
                if (devices.size() == 0) {
                    setToText();
                } else {
                    setToList();
                }
            }


            // Set the adapter
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            if(frag != null) {
                // The adapter gets the scanner state's own list, so changes made to that list,
                // such as by changePosition, are what it displays; the last argument is true when
                // MainActivity.temperatureUnit equals 1.
                adapter = new ProbeRecyclerViewAdapter(frag, context, devices, mListener, MainActivity.temperatureUnit==1);
                recyclerView.setAdapter(adapter);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_probe_list, container, false);
        // get all the views
        probeText1 = view.findViewById(R.id.probeListText);
        probeText2 = view.findViewById(R.id.probeListText2);
        scanningGif = view.findViewById(R.id.scanningGif);
        scanningText = view.findViewById(R.id.scanningText);
        recyclerView = view.findViewById(R.id.guideCooklist);
        Log.i("Pro","onCreate");

        // Starts in the scanning state when MainActivity is already spinning; otherwise only the
        // animation and its text are hidden, and list or text is chosen once the service connects.
        setScanning(((MainActivity)context).spinning);
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.i("Pro", "onResume");
        // getActivity is null once the fragment is no longer attached, and then nothing is bound
        // or refreshed.
        context = getActivity();
        if(context != null) {

            // The first resume binds the service and setup ends in onServiceConnected; later
            // resumes reuse the bound service and rebuild the adapter at once, so the current
            // listener and temperature unit are applied.
            if (ecpInBLEService == null) {

                Intent intent = new Intent(context, ECPInBLEService.class);
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            } else {
                List<DiscoveredBluetoothDevice> devices = ecpInBLEService.mScannerViewModel.getScannerState().getDevices();

                    if (devices.size() == 0) {
                        setToText();
                    } else {
                        setToList();
                    }

                // Set the adapter
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                if(frag != null) {
                    adapter = new ProbeRecyclerViewAdapter(frag, context, devices, mListener, MainActivity.temperatureUnit==1);
                    recyclerView.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * Needs a bound service and created views first; before that the field dereferences throw the
     * declared NullPointerException.
     */
    public void setAdapter() throws NullPointerException{

        List<DiscoveredBluetoothDevice> devices = ecpInBLEService.mScannerViewModel.getScannerState().getDevices();
        adapter = new ProbeRecyclerViewAdapter(this, context, devices, mListener, MainActivity.temperatureUnit==1);
        recyclerView.setAdapter(adapter);
    }

    public void setmListener(OnListFragmentInteractionListener l){
        mListener = l;
    }

    @Override
    public void onAttach(@NonNull Context c) {
        super.onAttach(c);
        // The only place context is set before onResume; onCreate, onCreateView (which casts it to
        // MainActivity) and onDestroy all read it.
        context = c;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // remove the receivers
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(gifChangedReceiver);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(probeChangedReceiver);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(repeaterUpdateReceiver);

        final Context c = getActivity();
        if(c != null) {
            try {
                // unbindService throws IllegalArgumentException when this connection is not bound,
                // for example if the fragment is destroyed before any resume, and that case is
                // ignored.
                c.unbindService(connection);
            } catch (IllegalArgumentException ignore) {}
        }
    }

    /**
     * Moves the device at position to the head (up) or tail of the service's list in place, so it
     * needs a bound service and a built adapter. With [A,B,C,D], position 2 and up, C is removed
     * and reinserted to give [C,A,B,D] with notifyItemMoved(2,0); down from position 1 gives
     * [A,C,D,B] with notifyItemMoved(1,3). Every row is then marked changed so each redraws for
     * its new position.
     */
    void changePosition(boolean up,int position){

        List<DiscoveredBluetoothDevice> devices = ecpInBLEService.mScannerViewModel.getScannerState().getDevices();
        if(up){
            DiscoveredBluetoothDevice temp = devices.get(position);
            devices.remove(position);
            devices.add(0,temp);
			adapter.notifyItemMoved(position,0);
			adapter.notifyItemChanged(0);
			for (int i = 0; i < devices.size(); i++) {
				adapter.notifyItemChanged(i);
			}
        }else{
            DiscoveredBluetoothDevice temp = devices.get(position);
            devices.remove(position);
            devices.add(temp);
			adapter.notifyItemMoved(position,devices.size()-1);
			adapter.notifyItemChanged(devices.size()-1);
			for (int i = 0; i < devices.size(); i++) {
				adapter.notifyItemChanged(i);
			}
        }
    }

    /**
     * Does nothing until onCreateView has found all three views.
     */
    public void setToText(){
        if(probeText1 != null && probeText2 != null && recyclerView != null) {
            probeText1.setVisibility(View.VISIBLE);
            probeText2.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }
    public void setToList(){
        if(probeText1 != null && probeText2 != null && recyclerView != null) {
            probeText1.setVisibility(View.INVISIBLE);
            probeText2.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null argument leaves all views untouched. Scanning hides the texts and list so only the
     * animation shows, and with scanning true the views from onCreateView must exist; stopping
     * only hides the animation, leaving the caller to pick list or text.
     */
    public void setScanning(Boolean scanning){
        if(scanning == null){
            return;
        }
        if(scanningGif != null)
            scanningGif.setVisibility(scanning?View.VISIBLE:View.INVISIBLE);
        if(scanningText != null)
            scanningText.setVisibility(scanning?View.VISIBLE:View.INVISIBLE);


        if(scanning){
            probeText1.setVisibility(View.INVISIBLE);
            probeText2.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Set through setmListener and handed to each ProbeRecyclerViewAdapter built here.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(DiscoveredBluetoothDevice item, int i);
    }
}
