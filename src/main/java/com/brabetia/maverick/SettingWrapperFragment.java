/*
 * Hosts the settings screen in a child container and reacts to its buttons. The legal and about
 * screens are pushed onto the child back stack, while unit and filter changes are saved in the
 * UserInfo preferences. A unit change also updates MainActivity.temperatureUnit and broadcasts
 * RELOAD_UNIT_INTENT, and a filter change restarts the Bluetooth scan. onTabClick pops one screen
 * and reports when the settings screen itself is showing.
 */
package com.brabetia.maverick;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brabetia.maverick.ultils.IntentActions;

public class SettingWrapperFragment extends Fragment {
    private static final String SETTING_TAG = "setting";
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_wrapper, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the restored settings screen is reused and given its listener again,
        // so no second one is stacked over it.
        SettingFragment restored = (SettingFragment) getChildFragmentManager().findFragmentByTag(SETTING_TAG);
        SettingFragment setting = restored != null ? restored : new SettingFragment();
        setting.setmListener(new SettingFragment.settingButtonListener() {
            @Override
            public void onClicked(int id) {
                // Button id 1 opens the legal screen and id 2 the about screen, and other ids are
                // ignored. Both screens slide in and go onto the back stack, so onTabClick or back
                // returns to settings.
                if(id==1) {
                    LegalFragment legalFragment = new LegalFragment();
                    getChildFragmentManager().beginTransaction()
                            .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left)
                            .replace(R.id.settingContainer, legalFragment)
                            .addToBackStack(null)
                            .commit();
                } else if(id==2) {
                    AboutFragment aboutFragment = new AboutFragment();
                    getChildFragmentManager().beginTransaction()
                            .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left)
                            .replace(R.id.settingContainer, aboutFragment)
                            .addToBackStack(null)
                            .commit();
                }
            }

            @Override
            public void setCelsius(int unit) {
                // Choosing the unit already in use returns early, which skips both the preference
                // write and the reload broadcast.
                if (MainActivity.temperatureUnit == unit) return;

                SharedPreferences refs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = refs.edit();
                Log.i("Setting", "Change unit");
                // apply() writes asynchronously. The static MainActivity.temperatureUnit is set
                // before the broadcast, so receivers read the new unit.
                editor.putInt("unit", unit);
                editor.apply();
                MainActivity.temperatureUnit = unit;
                Intent intent = new Intent(IntentActions.RELOAD_UNIT_INTENT);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            public void setLanguage(int id) {
            }

            @Override
            public void setFilter(Boolean on) {

                SharedPreferences refs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = refs.edit();
                // The filter flag is saved under "filter" before the scan restarts.
                editor.putBoolean("filter", on);
                editor.apply();

                // The scan is stopped and started again only when the host is MainActivity, which
                // holds the BLE service, and otherwise only the preference changes.
                if(context instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity)context;
                    mainActivity.ecpInBLEService.stopScan();
                    mainActivity.ecpInBLEService.startScan();
                }
            }

        });
        if (restored == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.settingContainer, setting, SETTING_TAG)
                    .commit();
        }
    }

    public boolean onTabClick() {
        // Zero back-stack entries means settings itself is on top, so true tells the caller the
        // tab can be left, and any other count pops one screen. An IllegalStateException from
        // popping after the state is saved is logged and ignored.
        boolean shallExit = getChildFragmentManager().getBackStackEntryCount()==0;
        try {
            getChildFragmentManager().popBackStack();
        } catch (IllegalStateException e) {
            Log.e("Tab", String.valueOf(e));
        }
        return shallExit;
    }
}
