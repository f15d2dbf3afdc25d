/*
 * Hosts the probe screens in one child container: a probe list at the root, a settings page for
 * the chosen probe, and cook setup pages stacked above that page. Taps on the list, broadcasts
 * that ask for a probe to be shown, and choices made in guide-cook dialogs push or pop screens on
 * the child back stack. The settings entry is named so that setup pages can be popped back to it.
 * Dialog choices are written into the probe's choice array by index and announced to other screens
 * through local broadcasts. A static lock flag, set by a doneness choice, makes a tab press from
 * settings ask before it returns to the list.
 */
package com.brabetia.maverick;

import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brabetia.maverick.CookSetup.CookSetupManager;
import com.brabetia.maverick.CookSetup.CutOfMeatFragment;
import com.brabetia.maverick.CookSetup.DonenessFragment;
import com.brabetia.maverick.CookSetup.FoodTypeFragment;
import com.brabetia.maverick.Services.ECPInBLEService;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.ultils.IntentActions;
import com.brabetia.maverick.ultils.Utils;

public class ProbeWrapperFragment extends Fragment {
    /**
     * Set when the bound service connects and read to check whether a wifi server is up. It is
     * null until then, which is why the probe click checks it before use.
     */
    ECPInBLEService ecpInBLEService;
    /**
     * True while a probe settings page pushed by this fragment is on top. Tab presses return this
     * value so the caller knows whether that page is still up.
     */
    boolean isProbeSetting = false;
    /**
     * Back stack name given to each settings entry. popToProbeSetting pops down to the latest
     * entry with this name and keeps that entry.
     */
    private static final String ProbeSettingName = "probe_setting";
    /**
     * Static, so every instance shares it. A doneness choice sets it. Opening a probe, a cook
     * start on the current probe, or a tab press that leaves settings without the warning clears
     * it.
     */
    public static boolean targetLock = false;
    private final GuideCookListener guideCookListener = new GuideCookListener();

    // cook setup
    private final FoodTypeFragmentListener foodTypeFragmentListener = new FoodTypeFragmentListener();
    private final CutOfMeatFragmentListener cutOfMeatFragmentListener = new CutOfMeatFragmentListener();
    private final DonenessFragmentListener donenessFragmentListener = new DonenessFragmentListener();
    /**
     * Compared with the food type in choices[0] when the doneness page moves on, to decide whether
     * the rest time and target reload broadcasts go out.
     */
    private static final int BEEF_POSITION = 0;
    private static final int LAMB_POSITION = 2;
    /**
     * The probe last tapped in the list. cookReceiver unlocks the target only for a cook start on
     * this probe.
     */
    private DiscoveredBluetoothDevice currentProbe;
    private int prevTarget = -1;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_probe_wrapper, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE starts the service if it is not running. The connection fills
        // ecpInBLEService once binding completes, and onDestroy unbinds.
        if (getContext() != null) {
            final Intent i = new Intent(getContext(), ECPInBLEService.class);
            getContext().bindService(i, connection, Context.BIND_AUTO_CREATE);
        }

        //get intents
        IntentFilter filter = new IntentFilter(IntentActions.RELOAD_PROBE_SHOWN_INTENT);
        IntentFilter cookFilter = new IntentFilter(IntentActions.COOK_START_INTENT);

        Context context = getActivity();
        // Both receivers are registered on the application context's LocalBroadcastManager, which
        // is the same instance onDestroy unregisters them from.
        if (context != null) {
            LocalBroadcastManager.getInstance(context.getApplicationContext())
                    .registerReceiver(probeChangedReceiver, filter);
            LocalBroadcastManager.getInstance(context.getApplicationContext())
                    .registerReceiver(cookReceiver,cookFilter);
        }

        final ProbeFragment probeListFragment = new ProbeFragment();

        // The listener is set before the list is committed below, so taps on list rows reach this
        // fragment.
        probeListFragment
                .setmListener(new ProbeFragment.OnListFragmentInteractionListener() {
                    @Override
                    public void onListFragmentInteraction(DiscoveredBluetoothDevice item, int position) {
                        // Only a probe that is connected or cooking opens settings; taps on other
                        // rows do nothing. The probe, its target and the cleared lock are recorded
                        // before the repeater check, so they change even when the dialog stops the
                        // navigation.
                        if (item.isConnect() || item.getCooking()) {
                            currentProbe = item;
                            prevTarget = currentProbe.getTarget(false);
                            targetLock = false;

                            // While the service reports a wifi server, a notice is shown instead
                            // of the settings page and the back stack is left as it is.
                            if (ecpInBLEService != null && ecpInBLEService.wifiServerCreated()) {
                                showWifiRepeaterDialog();
                                return;
                            }

                            Log.d("Item click", "onListFragmentInteraction: " + item.getId());
                            ProbeSettingFragment probeSettingFragment =
                                    new ProbeSettingFragment(guideCookListener);
                            Bundle bundle = new Bundle();
                            bundle.putString("PROBE-ID", item.getId());
                            probeSettingFragment.setArguments(bundle);
                            item.setShown(true);

                            // Pushed under ProbeSettingName so setup pages can later pop back to
                            // this entry. With the list as an unstacked root, the back stack count
                            // is one while settings is on top.
                            getChildFragmentManager().beginTransaction()
                                    .setCustomAnimations(
                                            R.animator.slide_in_left,
                                            R.animator.slide_out_right,
                                            R.animator.slide_in_right,
                                            R.animator.slide_out_left)
                                    .replace(R.id.probeContainer, probeSettingFragment)
                                    .addToBackStack(ProbeSettingName)
                                    .commit();
                            isProbeSetting = true;
                        }
                    }
                });

        // The list is added without addToBackStack, so it is the root that popping never removes,
        // and the back stack count covers only screens above it. Adding it only when the count is
        // zero keeps a restored stack from getting a second list on top, and replace swaps a
        // restored list for this one, which has the listener.
        if(getChildFragmentManager().getBackStackEntryCount() == 0) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                    R.animator.slide_in_right, R.animator.slide_out_left);
            ft.replace(R.id.probeContainer, probeListFragment);
            ft.commit();
            isProbeSetting = false;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Context context = getActivity();
        if (context != null) {
            LocalBroadcastManager.getInstance(context
                    .getApplicationContext())
                    .unregisterReceiver(probeChangedReceiver);
            LocalBroadcastManager.getInstance(context
                    .getApplicationContext())
                    .unregisterReceiver(this.cookReceiver);
        }
        // popBackStack throws IllegalStateException once the state has been saved. The exception
        // is only logged, so the unbind below still runs.
        try {
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            Log.i("Wrapper", "IllegalStateException");
        }
        if (getContext() != null) {
            getContext().unbindService(connection);
        }
    }

    /**
     * Handles a tab press as a back step. A count other than one means either a setup page sits
     * above settings, so one pop steps back a page, or only the list is shown and there is nothing
     * to pop. With settings on top, the warning appears only when targetLock is set and the stored
     * preference, true by default, still asks for it. Otherwise settings is popped and both flags
     * are cleared.
     */
    public boolean onTabClick() {
        try{
            if(getChildFragmentManager().getBackStackEntryCount() != 1) {
                getChildFragmentManager().popBackStack();
            } else {
                boolean showTargetAColWarning = true;
                if (getContext() != null) {
                    showTargetAColWarning =  getContext()
                                .getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
                                .getBoolean("show_target_warn_acknowledge2", true);
                }
                if (targetLock && showTargetAColWarning) {
                    showBackToListDialog();
                } else {
                    getChildFragmentManager().popBackStack();
                    isProbeSetting = false;
                    targetLock = false;
                }
            }
        }catch(IllegalStateException e){
            Log.e("Tab", String.valueOf(e));
        }
        // Pops are queued, so this returns the flag as just set, not the result of a finished
        // transaction. A press that opens the warning leaves the flag unchanged because the dialog
        // has not popped anything yet.
        return isProbeSetting;
    }

    /**
     * Returns to the probe settings page from any setup page. Popping to the latest
     * ProbeSettingName entry with flags 0 removes every unnamed setup entry above it and keeps the
     * settings entry. The reload broadcast follows because the setup pages may have changed the
     * probe's choices.
     */
    private void popToProbeSetting() {
        try{
            getChildFragmentManager().popBackStack(ProbeSettingName, 0);
            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                        new Intent(IntentActions.RELOAD_GUIDE_COOK_INTENT));
            }
        }catch(IllegalStateException e){
            Log.e("Tab", String.valueOf(e));
        }
    }

    /**
     * Turns a tap on a guide-cook row into a picker dialog. The row position selects the list:
     * food types, the cuts for the chosen food type, or the doneness levels for it. The picked
     * entry is written into the probe's choices array, where index 0 is food type, 1 is cut and 2
     * is doneness. Each level resets the levels after it, so a new food type clears cut and
     * doneness.
     */
    class GuideCookListener implements GuideCookFragment.OnListFragmentInteractionListener {
        @Override
        public void onListFragmentInteraction(
                final GuideCookRecyclerViewAdapter adapter, GuideCookRecyclerViewAdapter.ViewHolder holder,
                final int position, final DiscoveredBluetoothDevice item) {
            Log.d("Guidecook interaction", item.getId());

            if(getContext() == null) {
                return;
            }

            // The rest-time row opens its own dialog, except for pork, poultry and fish. For those
            // three, the position goes on to the switch below; a position that matches none of its
            // cases leaves content null, and nothing is shown.
            if (position == CookSetupManager.RestTimeGuideCookPosition && item.getChoices()[0] != CookSetupManager.PorkPosition && item.getChoices()[0] != CookSetupManager.PoultryPosition && item.getChoices()[0] != CookSetupManager.FishPosition) {
                Utils.showRestTimeDialog(getContext(), item);
                return;
            }

            // get the builder
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);

            // set title
            builder.setTitle(GuideCookFragment.title[position]);

            String[] content = null;
            int [] choices = item.getChoices();

            switch(position){
                case CookSetupManager.FoodTypeGuideCookPosition:
                    // The list has nine entries. Entry 0 is clear, entries 1 to 6 copy six
                    // options from catOneOptions[0], entry 7 is custom and entry 8 opens the
                    // cook setup pages. The which handler below depends on this layout.
                    content = new String[9];
                    content[0] = "--" + ProbeWrapperFragment.this.getString(R.string.clear_choice_and_reminders) + "--";
                    System.arraycopy(GuideCookFragment.catOneOptions[0], 0, content, 1, 6);
                    content[7] = ProbeWrapperFragment.this.getString(R.string.custom_cook);
                    content[8] = ProbeWrapperFragment.this.getString(R.string.cook_setup_pages);
                    break;
                case CookSetupManager.CutOfMeatGuideCookPosition:
                    // Cuts exist only for food types 0 to 5, the range used here to index
                    // catTwoOptionsDes. A cleared type below 0, or any type of 6 or more, gets no
                    // list and no dialog.
                    if (choices[0] >= 0 && choices[0] < 6) {
                        content = GuideCookFragment.catTwoOptionsDes[choices[0]];
                    }
                    break;
                case CookSetupManager.DonenessGuideCookPosition:
                    // Doneness also needs a cut to have been chosen, so tapping this row before
                    // picking a cut does nothing.
                    if (choices[0] >= 0 && choices[0] < 6 && choices[1] != CookSetupManager.UnselectedPosition) {
                        content = GuideCookFragment.catThreeOptions[choices[0]];
                    }
                    break;
            }

            if(content != null) {
                // which is the tapped index into content, so its meaning depends on the list built
                // above for the same position.
                builder.setItems(content, (dialog, which) -> {
                        if(getContext() == null) {
                            return;
                        }
                        int w = which;
                        Intent intent;

                        switch(position){
                            case CookSetupManager.FoodTypeGuideCookPosition:
                                // Entry 0 sets the rest time to zero and sends the clear-notice
                                // broadcast. It then falls through to the decrement below, which
                                // stores food type -1 and resets cut and doneness.
                                if(w == 0) {
                                    item.setRestTimeSetting(0);
                                    intent = new Intent(IntentActions.CLEAR_NOTICE_INTENT);
                                    LocalBroadcastManager.getInstance(getContext()).
                                            sendBroadcast(intent);
                                }
                                else if(w == 7) {
                                    item.setChoice(0, CookSetupManager.CustomCookPosition, getContext());
                                    item.setChoice(1, CookSetupManager.UnselectedPosition, getContext());
                                    item.setChoice(2, CookSetupManager.UnselectedPosition, getContext());
                                    intent = new Intent(IntentActions.SHOW_TARGET_TEMP_INPUT_INTENT);
                                    LocalBroadcastManager
                                            .getInstance(getContext())
                                            .sendBroadcast(intent);
                                    adapter.notifyDataSetChanged();
                                    return;
                                } else if (w == 8) {
                                    // Entry 8 leaves the choices untouched and pushes the food
                                    // type setup page, whose listener drives the later pages.
                                    openFoodType(item);
                                    return;
                                }
                                // the first entry clears the food type (index -1)
                                w--;
                                // For example, tapping entry 3 gives w = 2 after the decrement, so
                                // food type 2 is stored.
                                item.setChoice(0,w, getContext());
                                // Food types 0, 2 and 5 get a rest time of 5 only when none is
                                // set, so a value the user chose is kept. Types 1, 3 and 4 always
                                // reset it to 0. A cleared type (-1) matches neither branch.
                                if((w == CookSetupManager.BeefPosition || w == CookSetupManager.LambPosition || w == CookSetupManager.TurkeyPosition) && item.getRestTimeSetting() == 0) {
                                    item.setRestTimeSetting(5);
                                } else if (w == CookSetupManager.PorkPosition || w == CookSetupManager.FishPosition || w == CookSetupManager.PoultryPosition) {
                                    item.setRestTimeSetting(0);
                                }
                                item.setChoice(1, CookSetupManager.UnselectedPosition, getContext());
                                item.setChoice(2, CookSetupManager.UnselectedPosition, getContext());
                                break;
                            case CookSetupManager.CutOfMeatGuideCookPosition:
                                // which is used unchanged as the cut index because the cut list
                                // has no clear entry. Doneness is reset because it depends on the
                                // cut.
                                item.setChoice(1, w, getContext());
                                item.setChoice(2, CookSetupManager.UnselectedPosition, getContext());
                                break;
                            case CookSetupManager.DonenessGuideCookPosition:
                                // After doneness is stored, the target reload is broadcast and
                                // targetLock is raised, so a tab press from settings now warns
                                // before returning to the list.
                                item.setChoice(2, w, getContext());
                                intent = new Intent(IntentActions.RELOAD_TARGET_INTENT);
                                if (getContext() != null) {
                                    LocalBroadcastManager
                                            .getInstance(getContext())
                                            .sendBroadcast(intent);
                                }
                                targetLock = true;
                        }
                        // Redraws the guide-cook rows for every branch that reaches here,
                        // including the clear entry.
                        adapter.notifyDataSetChanged();
                });
            }
            if(content != null) {
                // show alert
                builder.show();
            }
        }
    }

    /**
     * Tells the user the repeater is on, shown in place of opening probe settings. The dialog has
     * only an OK button, which dismisses it, and the id line of the shared layout is hidden.
     */
    private void showWifiRepeaterDialog(){
        if(getContext() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater == null) {
            return;
        }
        View dialog = inflater.inflate(R.layout.dialog_alert, null);
        builder.setView(dialog);
        final AlertDialog alertDialog = builder.create();
        Button okButton = dialog.findViewById(R.id.alertDialogOkButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        TextView title = dialog.findViewById(R.id.alertDialogTitle);
        title.setText(getString(R.string.repeater_on));
        TextView message = dialog.findViewById(R.id.alertDialogMessage);
        TextView id = dialog.findViewById(R.id.alertDialogId);
        id.setVisibility(View.GONE);
        message.setText(getString(R.string.repeater_on_content));
        alertDialog.show();
    }

    /**
     * Warns before leaving probe settings once a doneness choice has locked the target. OK pops
     * settings and clears isProbeSetting; Cancel only dismisses, so settings stays shown. The
     * checkbox starts checked and writes the show_target_warn_acknowledge2 preference that
     * onTabClick reads, so unchecking it stops the warning on later presses.
     */
    private void showBackToListDialog(){
        if(getContext() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater == null) {
            return;
        }
        View dialog = inflater.inflate(R.layout.dialog_target_warning, null);
        builder.setView(dialog);
        final AlertDialog alertDialog = builder.create();
        Button okButton = dialog.findViewById(R.id.alertTargetWarnDialogOkButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getChildFragmentManager().popBackStack();
                isProbeSetting = false;
                alertDialog.dismiss();
            }
        });
        Button cancelButton = dialog.findViewById(R.id.alertTargetWarnDialogCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        CheckBox checkBox = dialog.findViewById(R.id.alertTargetWarnDialogBox);
        checkBox.setChecked(true);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (getContext() != null) {
                     getContext()
                                .getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
                                .putBoolean("show_target_warn_acknowledge2", b).apply();
                    }
            }
        });
        TextView message = dialog.findViewById(R.id.alertTargetWarnDialogBoxMessage);
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the message toggles the box. setChecked also fires the change listener
                // above, which writes the same value, so the preference ends up matching the box
                // either way.
                boolean b = !checkBox.isChecked();
                if(getContext() != null) {
                    checkBox.setChecked(b);
                    getContext()
                            .getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
                            .putBoolean("show_target_warn_acknowledge2", b).apply();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Wires up the food type page. Next pushes the cut page. Custom returns to settings and asks
     * for a target temperature. Back acts as a tab press, which pops one page because the count is
     * above one. Done returns to settings.
     */
    class FoodTypeFragmentListener implements FoodTypeFragment.FoodTypeFragmentListener {
        @Override
        public void nextPage(DiscoveredBluetoothDevice item) {
            openCutOfMeat(item);
        }
        @Override
        public void onCustomSelected() {
            popToProbeSetting();
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                    new Intent(IntentActions.SHOW_TARGET_TEMP_INPUT_INTENT));
        }
        @Override
        public void back() {
            onTabClick();
        }
        @Override
        public void done() {
            popToProbeSetting();
        }
    }

    /**
     * Setup pages are pushed without a back stack name, so popToProbeSetting removes all of them
     * at once. Going from settings to food type makes the count two.
     */
    private void openFoodType(DiscoveredBluetoothDevice device) {
        FoodTypeFragment fragment = new FoodTypeFragment(device, foodTypeFragmentListener);
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                        R.animator.slide_in_right, R.animator.slide_out_left)
                .replace(R.id.probeContainer, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Same wiring as the food type listener, except that next pushes the doneness page.
     */
    class CutOfMeatFragmentListener implements CutOfMeatFragment.CutOfMeatFragmentListener {
        @Override
        public void nextPage(DiscoveredBluetoothDevice item) {
            openDoneness(item);
        }
        @Override
        public void back() {
            onTabClick();
        }
        @Override
        public void done() {
            popToProbeSetting();
        }
    }

    /**
     * Pushed unnamed above the food type page, which makes the count three when this page is
     * reached from settings.
     */
    private void openCutOfMeat(DiscoveredBluetoothDevice device) {
        CutOfMeatFragment fragment = new CutOfMeatFragment(device, cutOfMeatFragmentListener);
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                        R.animator.slide_in_right, R.animator.slide_out_left)
                .replace(R.id.probeContainer, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * When the doneness page finishes, settings is restored first. For food types 0 and 2, the
     * rest time setting is then requested and the target reloaded; other types only return to
     * settings. done returns to settings without these broadcasts.
     */
    class DonenessFragmentListener implements DonenessFragment.DonenessFragmentListener {
        @Override
        public void nextPage(DiscoveredBluetoothDevice item) {
            popToProbeSetting();
            int[] choices = item.getChoices();
            if (choices[0] == BEEF_POSITION || choices[0] == LAMB_POSITION) {
                if(getContext() != null) {
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
                    localBroadcastManager.sendBroadcast(
                            new Intent(IntentActions.SHOW_REST_TIME_SETTING_INTENT));
                    localBroadcastManager.sendBroadcast(
                            new Intent(IntentActions.RELOAD_TARGET_INTENT));
                }
            }
        }
        @Override
        public void back() {
            onTabClick();
        }
        @Override
        public void done(DiscoveredBluetoothDevice item) {
            popToProbeSetting();
        }
    }

    /**
     * The last setup page, pushed unnamed above the cut page. popToProbeSetting removes it
     * together with the pages below it.
     */
    private void openDoneness(DiscoveredBluetoothDevice device) {
        DonenessFragment fragment = new DonenessFragment(device, donenessFragmentListener);
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                        R.animator.slide_in_right, R.animator.slide_out_left)
                .replace(R.id.probeContainer, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Opens the settings page for the probe whose id arrives in the id extra, whatever screen is
     * currently shown.
     */
    private final BroadcastReceiver probeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("ProbeFragment", "probeChangedReceiver onReceive");
            final String id = intent.getStringExtra("id");
            if(id == null) {
                return;
            }
            if(id.equals("")) {
                return;
            }
            // Steps back to the list, past any setup page and without the target warning, before
            // pushing the requested probe's settings. An absent or empty id leaves the screen
            // unchanged.
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            targetLock = false;
            ProbeSettingFragment probeSettingFragment =
                    new ProbeSettingFragment(guideCookListener);
            Bundle bundle = new Bundle();
            bundle.putString("PROBE-ID", id);
            probeSettingFragment.setArguments(bundle);

            // The context handed in is the application context, so the activity is asked for.
            if(getActivity() instanceof MainActivity) {
                // Marks the matching scanned device as shown and stops at the first id match. It
                // reads the device list through MainActivity's service, not through this
                // fragment's own binding.
                for(final DiscoveredBluetoothDevice device :
                        ((MainActivity) getActivity()).ecpInBLEService
                                .mScannerViewModel.getScannerState().getDevices()) {
                    if (device.getId().equals(id)) {
                        device.setShown(true);
                        break;
                    }
                }
            }
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.animator.slide_in_left,
                            R.animator.slide_out_right,
                            R.animator.slide_in_right,
                            R.animator.slide_out_left
                    )
                    .replace(R.id.probeContainer, probeSettingFragment)
                    .addToBackStack(ProbeSettingName)
                    .commit();
            isProbeSetting = true;
        }
    };

    /**
     * Clears targetLock when a cook start is announced for the probe last opened from the list.
     * The lock stays as it is if the intent is missing, no probe has been tapped yet, the probe
     * has no id, or the extra holds a different or absent id.
     */
    private final BroadcastReceiver cookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || currentProbe == null) {
                return;
            }

            String id = intent.getStringExtra("id");
            if(currentProbe.getId() == null) {
                return;
            }
            if(currentProbe.getId().equals(id)) {
                targetLock = false;
            }
        }
    };

    /**
     * The binder is cast to ECPInBLEService.LocalBinder to reach the service object, which is then
     * kept for the wifi server check on probe taps.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            Log.i("Main", "onServiceConnected");
            ECPInBLEService.LocalBinder binder = (ECPInBLEService.LocalBinder) iBinder;
            ecpInBLEService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
}
