/*
 * Shows one step of a probe's cook setup: either the cuts for the meat type stored in the probe's
 * first choice, or the user's saved cook profiles when that choice is negative. Tapping a cut
 * writes its position into the probe's second choice and hands the probe to the host through
 * nextPage. Tapping a profile either opens the create/edit dialog (while isEdit is set) or copies
 * the profile's name and target onto the probe, broadcasts a target reload and calls done. Saving
 * or deleting a profile goes through the CookSetupManager singleton, then flips edit mode and
 * reloads the shared adapter.
 */
package com.brabetia.maverick.CookSetup;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabetia.maverick.CookSetup.Adapters.TextAdapter;
import com.brabetia.maverick.ProbeWrapperFragment;
import com.brabetia.maverick.R;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.ultils.IntentActions;
import com.brabetia.maverick.ultils.Utils;

public class CutOfMeatFragment extends Fragment {
    /**
     * Host callback for back, nextPage and done; stays null when the framework builds the fragment
     * with the empty constructor.
     */
    CutOfMeatFragmentListener cutOfMeatFragmentListener;
    /**
     * Attached in cut mode; the profile listener below is attached in profile mode, and only one
     * is used per page.
     */
    private final TextAdapterListener textAdapterListener = new TextAdapterListener();
    private final CookProfileAdapterListener cookProfileAdapterListener = new CookProfileAdapterListener();
    /**
     * One adapter serves both modes; reloadTable refills it from the same source chosen in
     * onCreateView.
     */
    TextAdapter textAdapter;
    /**
     * Its choices array drives the page: index 0 selects meat type or profile mode, and index 1 is
     * written by the item listeners.
     */
    DiscoveredBluetoothDevice probe;
    Toolbar toolbar;
    /**
     * Toggled by setEdit and forced to true by setProfileEmpty when no profiles exist; it decides
     * whether the add menu item shows and whether a profile tap edits or applies.
     */
    private boolean isEdit = false;
    /**
     * Empty-state image that also acts as an add button; it is visible only on the profile page
     * when the list is empty.
     */
    ImageButton addProfileImageButton;

    /**
     * A fragment made this way loses probe and listener if the system recreates it, because
     * recreation goes through the empty constructor.
     */
    public CutOfMeatFragment(DiscoveredBluetoothDevice probe, CutOfMeatFragmentListener cutOfMeatFragmentListener) {
        this.probe = probe;
        this.cutOfMeatFragmentListener = cutOfMeatFragmentListener;
    }

    /**
     * Required empty public constructor, for recreation by the framework. Probe and listener stay
     * null, so onCreateView returns the page unfilled.
     */
    public CutOfMeatFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cut_of_meat, container, false);
        // Without a probe, no views are wired and every listener stays unset.
        if (probe == null)
            return view;


        toolbar = view.findViewById(R.id.cutOfMeatToolbar);
        toolbar.setNavigationIcon(R.drawable.ic_left_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cutOfMeatFragmentListener.back();
            }
        });

        // Profile page: toolbar item 0 is "add" and item 1 is "edit/tick"; add starts hidden
        // unless already editing.
        if (probe.getChoices()[0] == CookSetupManager.CookProfilePosition) {
            toolbar.getMenu().getItem(0).setVisible(isEdit);
            TextView toolbarTitle = view.findViewById(R.id.cutOfMeatToolbarTitle);
            toolbarTitle.setText(R.string.cook_profiles);

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Add works only in edit mode; position -1 tells the dialog to create a new
                    // profile rather than edit one.
                    if (item.getItemId() == R.id.cook_profile_add && isEdit) {
                        int profileCount = CookSetupManager.getInstance(getContext()).getCookProfiles().size();
                        if (profileCount >= CookSetupManager.CookProfileLimit) {
                            openProfileLimitAlert();
                        } else {
                            showTargetTempInput(-1);
                        }
                    }
                    if (item.getItemId() == R.id.cook_profile_edit) {
                        setEdit();
                    }
                    // Reports the click as unhandled to the toolbar.
                    return false;
                }
            });
        } else {
            TextView toolbarTitle = view.findViewById(R.id.cutOfMeatToolbarTitle);
            String[] meatType = getResources().getStringArray(R.array.guide_cook_meat_array);
            // Indexes the meat-type array directly with the first choice, so that choice must be a
            // valid index here.
            toolbarTitle.setText(meatType[probe.getChoices()[0]]);

            toolbar.getMenu().getItem(0).setVisible(false);
            toolbar.getMenu().getItem(1).setVisible(false);
        }
        Button doneButton = view.findViewById(R.id.cutOfMeatDoneButton);
        addProfileImageButton = view.findViewById(R.id.noCookProfileImage);
        // Uses the same limit check as the add menu item, so both entry points refuse to exceed
        // CookProfileLimit.
        addProfileImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int profileCount = CookSetupManager.getInstance(getContext()).getCookProfiles().size();
                if (profileCount >= CookSetupManager.CookProfileLimit){
                    openProfileLimitAlert();
                }else {
                    showTargetTempInput(-1);
                }
            }
        });


        // A non-negative first choice means a meat type, so the list shows its cuts; otherwise it
        // shows profile names.
        if (probe.getChoices()[0] >=0) {
            RecyclerView cutOfMeatList = view.findViewById(R.id.cutOfMeatList);
            cutOfMeatList.setLayoutManager(new LinearLayoutManager(getContext()));
            textAdapter = new TextAdapter(getList(probe.getChoices()[0]), textAdapterListener, getContext().getDrawable(R.drawable.ic_meat_grey));
            cutOfMeatList.setAdapter(textAdapter);

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cutOfMeatFragmentListener.done();
                }
            });
            addProfileImageButton.setVisibility(View.GONE);

        }else{
            RecyclerView cookProfileList = view.findViewById(R.id.cutOfMeatList);
            cookProfileList.setLayoutManager(new LinearLayoutManager(getContext()));
            textAdapter = new TextAdapter(CookSetupManager.getInstance(getContext()).getCookProfilesNames(getContext()), cookProfileAdapterListener, getContext().getDrawable(R.drawable.ic_chef_grey));
            cookProfileList.setAdapter(textAdapter);
            // Runs after the adapter is set, so an empty profile list puts the page straight into
            // edit mode with the add image showing.
            setProfileEmpty();

            // Choosing a profile finishes the flow itself, so the profile page has no done button.
            doneButton.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * With no profiles this enters edit mode once (it does nothing if already editing), shows add
     * and hides edit; with profiles it only hides the image and never leaves edit mode.
     */
    private void setProfileEmpty() {
        if (CookSetupManager.getInstance(getContext()).getCookProfiles().isEmpty()) {
            if (!isEdit) {
                isEdit = true;
                toolbar.getMenu().getItem(1).setVisible(false);
                toolbar.getMenu().getItem(0).setVisible(true);
                addProfileImageButton.setVisibility(View.VISIBLE);
            }
        }else{
            addProfileImageButton.setVisibility(View.GONE);
        }
    }

    /**
     * Example with an empty list and isEdit true: tapping tick sets isEdit false, then
     * setProfileEmpty sets it back to true and hides item 1, so an empty list keeps the page in
     * edit mode.
     */
    private void setEdit() {
        isEdit = !isEdit;
        toolbar.getMenu().getItem(1).setVisible(true);
        toolbar.getMenu().getItem(1).setIcon(isEdit ? getContext().getDrawable(R.drawable.ic_tick) : getContext().getDrawable(R.drawable.ic_edit_record));

        toolbar.getMenu().getItem(0).setVisible(isEdit);
        setProfileEmpty();
    }


    /**
     * Maps meat types 0 to 4 to their cut arrays; any other value falls back to the same array as
     * 0.
     */
    private String[] getList(int choice) {
        switch (choice) {
            case 0:
                return getResources().getStringArray(R.array.meat_part_1_des);
            case 1:
                return getResources().getStringArray(R.array.meat_part_2);
            case 2:
                return getResources().getStringArray(R.array.meat_part_3);
            case 3:
                return getResources().getStringArray(R.array.meat_part_4);
            case 4:
                return getResources().getStringArray(R.array.meat_part_5);
            default:
                return getResources().getStringArray(R.array.meat_part_1_des);
        }
    }
    /**
     * Rebuilds the whole data set and calls notifyDataSetChanged, so no per-row change animation
     * is done.
     */
    private void reloadTable(){

        if(probe.getChoices()[0] >=0){
            textAdapter.setLocalDataSet(getList(probe.getChoices()[0]));
        }else{
            textAdapter.setLocalDataSet(CookSetupManager.getInstance(getContext()).getCookProfilesNames(getContext()));
        }
        textAdapter.notifyDataSetChanged();
    }
    public interface CutOfMeatFragmentListener {
        void back();
        void nextPage(DiscoveredBluetoothDevice probe);
        void done();
    }

    class TextAdapterListener implements TextAdapter.TextAdapterListener {
        @Override
        public void onItemSelected(int pos) {
            // The tapped row position becomes choice index 1 before the host moves to the next
            // page.
            probe.setChoice(1, pos, getContext());
            cutOfMeatFragmentListener.nextPage(probe);
        }
    }
    class CookProfileAdapterListener implements TextAdapter.TextAdapterListener {
        @Override
        public void onItemSelected(int pos) {
            if (isEdit) {
                showTargetTempInput(pos);
            } else {
                // pos indexes the same profile list whose names fill the adapter, so the two must
                // stay in step through reloadTable.
                CookProfile profile = CookSetupManager.getInstance(getContext()).getCookProfiles().get(pos);
                if (null != profile) {
                    probe.setChoice(1, pos, getContext());
                    probe.setCookName(profile.name);
                    probe.setTarget(profile.getValue(),profile.getFahrenheit());
                    // The static lock is set before the reload broadcast is sent.
                    ProbeWrapperFragment.targetLock = true;
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(IntentActions.RELOAD_TARGET_INTENT));

                    cutOfMeatFragmentListener.done();
                }
            }
        }
    }
    /**
     * A position of zero or more edits that profile; -1 creates one. The dialog's target field is
     * narrowed to 30% of the layout width.
     */
    void showTargetTempInput(int position) {
        Dialog dialog = new Dialog(getContext());
        Context activityContext = getContext();
        boolean isFahrenheit = Utils.isFahrenheit(getContext());
        dialog.setContentView(R.layout.dialog_cook_profile);
        ConstraintLayout layout = dialog.findViewById(R.id.dialogProfileTempLayout);
        ConstraintSet set = new ConstraintSet();
        set.clone(layout);
        set.constrainPercentWidth(R.id.inputProfileEditTargetText,0.3f);
        set.applyTo(layout);

        EditText editNameText = dialog.findViewById(R.id.inputProfileNameEditText);
        editNameText.setTextSize(30);
        editNameText.setPadding(2, 2, 2, 2);
        // Both fields are first filled with the probe's target, but the branch below always
        // overwrites them.
        editNameText.setText(String.valueOf(probe.getTarget(isFahrenheit)));
        editNameText.setSelectAllOnFocus(true);

        EditText editText = dialog.findViewById(R.id.inputProfileEditTargetText);
        editText.setTextSize(30);
        editText.setPadding(2, 2, 2, 2);
        editText.setText(String.valueOf(probe.getTarget(isFahrenheit)));
        editText.setSelectAllOnFocus(true);

        TextView titleText = dialog.findViewById(R.id.inputProfileDialogTitle);
        Button doneButton = dialog.findViewById(R.id.inputProfileDoneButton);
        Button clearButton = dialog.findViewById(R.id.inputProfileClearButton);
        Button cancelButton = dialog.findViewById(R.id.inputProfileCancelButton);
        TextView unitText = dialog.findViewById(R.id.inputProfileUnitFixText);
        unitText.setText(isFahrenheit ? "°F" : "°C");

        if (position >= 0) {
            titleText.setText(R.string.edit_profile);
        }else{
            titleText.setText(R.string.creat_profile);
        }
        editNameText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The title follows position alone, but the fields are filled only if position is within
        // the current list; otherwise both start empty.
        if (position >= 0 && position < CookSetupManager.getInstance(getContext()).getCookProfiles().size()) {
            CookProfile profile = CookSetupManager.getInstance(getContext()).getCookProfiles().get(position);
            editNameText.setText(profile.name);
            editText.setText(String.valueOf(profile.getTarget(Utils.isFahrenheit(getContext()))));
        }else{
            editNameText.setText("");
            editText.setText("");
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Context currentContext = getContext();
                    // Returns when the fragment is no longer attached, since saving needs a
                    // context.
                    if (currentContext == null) {
                        return;
                    }
                    String profileName = editNameText.getText().toString();
                    String profileValue = editText.getText().toString();
                    if (!profileName.equals("")) {
                        // Accepts digits with an optional decimal part; "65.5" passes here, then
                        // parseInt throws and the catch below shows the unit-range message.
                        if (profileValue.matches("\\d+(?:\\.\\d+)?")) {
                            int input = Integer.parseInt(profileValue);
                            boolean inputInRange = false;
                            // Inclusive ranges: 0–100 in Celsius, 32–212 in Fahrenheit; for
                            // example, 20 is rejected in °F.
                            if((!isFahrenheit && input >= 0 && input <= 100) || (isFahrenheit && input >= 32 && input <= 212)){//temperature input checking
                                inputInRange = true;
                            }
                            if (inputInRange) {
                                // Size is checked again at save time, so an out-of-range position
                                // adds a new profile instead of modifying one.
                                if (position < 0 || position >= CookSetupManager.getInstance(currentContext).getCookProfiles().size()) {
                                    CookSetupManager.getInstance(currentContext).addCookProfile(getContext(), profileName, input, Utils.isFahrenheit(currentContext));
                                }else{
                                    CookSetupManager.getInstance(currentContext).modifyCookProfile(activityContext,position,profileName,input, Utils.isFahrenheit(currentContext));
                                }
                                // Flips edit mode before reloading, so the list refreshes with the
                                // toolbar and empty state already updated.
                                setEdit();
                                reloadTable();
                                dialog.dismiss();
                            }else{
                                Toast.makeText(currentContext, isFahrenheit ? getString(R.string.input_invalid_f) : getString(R.string.input_invalid_c), Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(currentContext, getString(R.string.input_invalid_int), Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(currentContext, getString(R.string.input_name_empty), Toast.LENGTH_LONG).show();
                    }


                } catch (ClassCastException e) {
                    Toast.makeText(activityContext, getString(R.string.input_invalid_int), Toast.LENGTH_LONG).show();
                    Log.i("ClassCastException", String.valueOf(e));
                } catch (NumberFormatException e) {
                    Toast.makeText(activityContext, isFahrenheit ? getString(R.string.input_invalid_f) : getString(R.string.input_invalid_c), Toast.LENGTH_LONG).show();
                }

            }
        });
        // Delete exists only for existing positions and follows the same setEdit, reload and
        // dismiss order as saving.
        if (position >= 0) {
            clearButton.setVisibility(View.VISIBLE);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        CookSetupManager.getInstance(getContext()).removeCookProfile(getContext(), position);
                        setEdit();
                        reloadTable();
                        dialog.dismiss();
                }
            });
        }else{
            clearButton.setVisibility(View.GONE);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        if (null != window) {
            // Keeps the soft keyboard open while the dialog shows.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            window.setBackgroundDrawableResource(R.drawable.dialog_input_bg2);
        }
        try {
            // If the window token is gone, the dialog simply does not appear.
            dialog.show();
        }catch (WindowManager.BadTokenException ignored){

        }

    }


    /**
     * Shows a one-line alert using the shared alert layout, with its id and message views hidden;
     * any exception while building it ends the call silently.
     */
    void openProfileLimitAlert(){
        try{
            if (getContext() == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Without an inflater no alert is built.
            if (null == inflater) {
                return;
            }
            View view = inflater.inflate(R.layout.dialog_alert, null);
            builder.setView(view);
            AlertDialog dialog = builder.create();
            TextView alertTitle = view.findViewById(R.id.alertDialogTitle);
            alertTitle.setText(getString(R.string.profile_limit_msg));
            TextView alertBleId = view.findViewById(R.id.alertDialogId);
            alertBleId.setVisibility(View.GONE);
            TextView alertId = view.findViewById(R.id.alertDialogMessage);
            alertId.setVisibility(View.GONE);
            Button okButton = view.findViewById(R.id.alertDialogOkButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            try {
                dialog.show();
            }catch (WindowManager.BadTokenException ignored){

            }
        }
        catch(Exception e){

        }
    }


}
