/*
 * Shows the doneness levels for the meat type and cut already stored in the probe's choice slots 0
 * and 1, each labelled with its target temperature in the user's unit. Tapping a row normally
 * stores the doneness in choice slot 2 and hands the probe to the listener's nextPage. The
 * toolbar's edit item switches the page into edit mode. In edit mode a tap opens a dialog that
 * saves or restores that row's temperature through CookSetupManager. After saving or restoring,
 * the page leaves edit mode and the list labels are rebuilt. The probe and listener must come from
 * the two-argument constructor, and slot 0 must be 0 or more for the title and list to appear.
 */
package com.brabetia.maverick.CookSetup;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabetia.maverick.CookSetup.Adapters.TextAdapter;
import com.brabetia.maverick.ProbeWrapperFragment;
import com.brabetia.maverick.R;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.ultils.Utils;

public class DonenessFragment extends Fragment
{
    DiscoveredBluetoothDevice probe;
    DonenessFragmentListener donenessFragmentListener;
    TextAdapter textAdapter;

    Toolbar toolbar;

    /**
     * When false, a row tap picks that doneness; when true, it opens the temperature dialog for
     * that row instead.
     */
    private boolean isEdit = false;
    /**
     * One listener instance serves the adapter, so row taps always read the current isEdit value.
     */
    private final TextAdapterListener textAdapterListener = new TextAdapterListener();

    public DonenessFragment(DiscoveredBluetoothDevice probe, DonenessFragmentListener donenessFragmentListener)
    {
        super();

        this.probe = probe;
        this.donenessFragmentListener = donenessFragmentListener;
    }

    /**
     * Required empty public constructor, for recreation by the framework. Probe and listener stay
     * null, so onCreateView returns the page unfilled.
     */
    public DonenessFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_doneness, container, false);
        if (probe == null)
            return view;

        // The title, like the list below, needs a meat type of 0 or more.
        TextView textView = view.findViewById(R.id.donenessToolbarTitle);
        if (probe.getChoices()[0] >= 0)
            textView.setText(getTitle(probe));

        toolbar = view.findViewById(R.id.donenessToolbar);
        toolbar.setNavigationIcon(R.drawable.ic_left_arrow);
        // The back arrow only notifies the listener; this fragment does no navigation itself.
        toolbar.setNavigationOnClickListener(v -> donenessFragmentListener.back());
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                int id = item.getItemId();
                if (id == R.id.doneness_edit)
                {
                    setEdit();
                }

                // Returning false leaves the menu click unconsumed, after the edit toggle has
                // already run.
                return false;
            }
        });

        if (probe.getChoices()[0] >= 0)
        {
            RecyclerView donenessList = view.findViewById(R.id.donenessList);
            donenessList.setLayoutManager(new LinearLayoutManager(getContext()));
            // textAdapter is only created here, so it stays null when slot 0 is negative.
            textAdapter = new TextAdapter(getList(probe.getChoices()[0]),
                    textAdapterListener,
                    getContext().getDrawable(R.drawable.ic_temperature_dark));
            donenessList.setAdapter(textAdapter);
        }

        // Done passes the probe on whether or not a doneness row has been picked.
        view.findViewById(R.id.donenessDoneButton).setOnClickListener(v -> donenessFragmentListener.done(probe));

        return view;
    }

    private String[] getCutList(int meatType)
    {
        String cutList[];
        // Meat types 0 to 4 map to meat_part_1 to meat_part_5; any other value falls back to
        // meat_part_1.
        switch(meatType)
        {
            case 0:
                cutList = getResources().getStringArray(R.array.meat_part_1);
                break;

            case 1:
                cutList = getResources().getStringArray(R.array.meat_part_2);
                break;

            case 2:
                cutList = getResources().getStringArray(R.array.meat_part_3);
                break;

            case 3:
                cutList = getResources().getStringArray(R.array.meat_part_4);
                break;

            case 4:
                cutList = getResources().getStringArray(R.array.meat_part_5);
                break;

            default:
                cutList = getResources().getStringArray(R.array.meat_part_1);
                break;
        }

        return cutList;
    }

    private String getTitle(DiscoveredBluetoothDevice discoveredBluetoothDevice)
    {
        int choices[] = discoveredBluetoothDevice.getChoices();

        String[] meatTypeList = getResources().getStringArray(R.array.guide_cook_meat_array);
        // Slot 0 indexes the meat names and slot 1 indexes that meat's cut list. For example,
        // choices {1, 2, ...} gives meat name 1, a space, then entry 2 of meat_part_2.
        String meatType = meatTypeList[choices[0]];

        String[] cutList = getCutList(choices[0]);
        String cut = cutList[choices[1]];

        return meatType + " " + cut;
    }

    private void setEdit()
    {
        // Each call flips the mode and swaps the icon, so calling it after a save or restore takes
        // the page back out of edit mode.
        isEdit = !isEdit;

        // Takes the first toolbar menu item as the edit button.
        MenuItem menuItem = toolbar.getMenu().getItem(0);
        if (isEdit)
        {
            menuItem.setIcon(getContext().getDrawable(R.drawable.ic_tick));
        }
        else
        {
            menuItem.setIcon(getContext().getDrawable(R.drawable.ic_edit_record));
        }
    }

    private void reloadTable()
    {
        // Rebuilds every label from CookSetupManager, so a changed or restored temperature shows
        // at once. This needs textAdapter to have been created in onCreateView.
        textAdapter.setLocalDataSet(getList(probe.getChoices()[0]));
        textAdapter.notifyDataSetChanged();
    }

    class TextAdapterListener implements TextAdapter.TextAdapterListener
    {

        @Override
        public void onItemSelected(int pos)
        {
            if (!isEdit)
            {
                // The tapped row index becomes the doneness in choice slot 2.
                probe.setChoice(2, pos, getContext());

                // Sets the shared static flag on ProbeWrapperFragment before handing the probe on.
                ProbeWrapperFragment.targetLock = true;

                // Move to the next page
                donenessFragmentListener.nextPage(probe);
            }
            else
            {
                // Builds the meat, cut and doneness triple that CookSetupManager uses as the key
                // for one temperature setting.
                int[] position=new int[3];
                position[0]=probe.getChoices()[0];
                position[1]=probe.getChoices()[1];
                position[2]=pos;

                // Reads the stored value in the unit currently shown, so the dialog opens with the
                // same number as the row label.
                int temperatureVal=CookSetupManager.getInstance(getContext())
                        .getTemperatureSettingValue(position, Utils.isFahrenheit(getContext()));
                showTargetTempInput(temperatureVal, position);
            }
        }
    }

    void showTargetTempInput(int target, int[] position)
    {
        Dialog dialog = new Dialog(getContext());
        Context context = getContext();
        boolean isFahrenheit = Utils.isFahrenheit(getContext());
        dialog.setContentView(R.layout.dialog_input);

        ConstraintLayout dialogTempLayout = dialog.findViewById(R.id.dialogTempLayout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(dialogTempLayout);
        // Narrows the input field to 30% of the dialog layout's width.
        constraintSet.constrainPercentWidth(R.id.inputEditText, (float) 0.3);
        constraintSet.applyTo(dialogTempLayout);

        EditText editText = dialog.findViewById(R.id.inputEditText);
        editText.setTextSize(30);
        editText.setPadding(2, 2, 2, 2);
        editText.setText(String.valueOf(probe.getTarget(isFahrenheit)));
        editText.setSelectAllOnFocus(true);

        TextView dialogTitle = dialog.findViewById(R.id.inputDialogTitle);
        Button done = dialog.findViewById(R.id.inputDoneButton);
        Button cancel = dialog.findViewById(R.id.inputCancelButton);
        Button restore = dialog.findViewById(R.id.inputClearButton);
        TextView unit=dialog.findViewById(R.id.inputUnitFixText);
        unit.setText(isFahrenheit?"\u00B0F":"\u00B0C");

        unit.setVisibility(View.VISIBLE);
        dialogTitle.setText(R.string.input_temperature);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // This replaces the probe target set above, so the field opens with the tapped row's
        // stored setting.
        editText.setText(String.valueOf(target));

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                try
                {
                    String strVal = editText.getText().toString();

                    // Accepts digits with an optional decimal part. A value such as "98.5" passes
                    // here, but Integer.parseInt then throws, so it ends in the
                    // NumberFormatException branch.
                    if (strVal.matches("\\d+(?:\\.\\d+)?"))
                    {
                        int newTarget = Integer.parseInt(strVal);

                        boolean isValid;
                        if (!isFahrenheit)
                        {
                            // Both bounds are inclusive: 0 to 100 in Celsius, 32 to 212 in
                            // Fahrenheit. For example, 250 in Fahrenheit fails the check, shows
                            // input_invalid_f and leaves the dialog open.
                            isValid = newTarget >= 0 && newTarget <= 100;
                        }
                        else
                        {
                            isValid = newTarget >= 32 && newTarget <= 212;
                        }

                        if (isValid)
                        {
                            // Saves in the entered unit, then leaves edit mode, rebuilds the
                            // labels and closes the dialog.
                            CookSetupManager.getInstance(context).changeTemperatureSettings(context, position, newTarget, isFahrenheit);
                            setEdit();
                            reloadTable();

                            dialog.dismiss();
                        }
                        else
                        {
                            if (isFahrenheit)
                            {
                                Toast.makeText(context, getString(R.string.input_invalid_f), Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Toast.makeText(context, getString(R.string.input_invalid_c), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else
                    {
                        // Empty text or text with signs or letters fails the pattern and gets the
                        // whole-number message.
                        Toast.makeText(context, getString(R.string.input_invalid_int), Toast.LENGTH_LONG).show();
                    }
                }
                catch (ClassCastException e)
                {
                    Toast.makeText(context, getString(R.string.input_invalid_int), Toast.LENGTH_LONG).show();
                    Log.i("ClassCastException", String.valueOf(e));
                }
                catch (NumberFormatException e)
                {
                    // Reached by decimals, and by digit strings too large for an int, such as
                    // "99999999999". Either way the range message for the current unit is shown.
                    if (isFahrenheit)
                    {
                        Toast.makeText(context, getString(R.string.input_invalid_f), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(context, getString(R.string.input_invalid_c), Toast.LENGTH_LONG).show();
                    }

                }
            }
        });

        restore.setVisibility(View.VISIBLE);
        restore.setText(getString(R.string.restore));
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Resets this one meat, cut and doneness setting to its default value. The page
                // then follows the same exit path as a save.
                CookSetupManager.getInstance(context).restoreDefaultTemp(context, position);
                setEdit();
                reloadTable();
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        if (window != null)
        {
            // Keeps the soft keyboard open while the dialog is up, so the number can be typed at
            // once.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            window.setBackgroundDrawableResource(R.drawable.dialog_input_bg2);
        }

        try
        {
            // show throws BadTokenException when the host window is no longer valid. The exception
            // is swallowed, so the dialog simply does not appear.
            dialog.show();
        }
        catch (WindowManager.BadTokenException bad)
        {

        }
    }

    private String[] getList(int meatType)
    {
        // doneness1 serves meat type 0 and any type outside 1 to 4.
        String strToRet[] = getResources().getStringArray(R.array.doneness1);

        switch (meatType)
        {
            case 1:
                strToRet = getResources().getStringArray(R.array.doneness2);
                break;

            case 2:
                strToRet = getResources().getStringArray(R.array.doneness3);
                break;

            case 3:
                strToRet = getResources().getStringArray(R.array.doneness4);
                break;

            case 4:
                strToRet = getResources().getStringArray(R.array.doneness5);
                break;
        }

        boolean isFahrenheit = Utils.isFahrenheit(getContext());
        // Appends each row's stored temperature and unit. For example, if row 0 is "Rare" and its
        // stored value is 125 with Fahrenheit on, the label becomes "Rare (125°F)".
        for (int i = 0; i < strToRet.length; i++)
        {
            int choices[] = { probe.getChoices()[0], probe.getChoices()[1], i };
            strToRet[i] = strToRet[i] + " (" +
                    CookSetupManager.getInstance(getContext()).getTemperatureSettingValue(choices, Utils.isFahrenheit(getContext())) +
                    (isFahrenheit ? "\u00B0F)" : "\u00B0C)");
        }

        return strToRet;
    }

    /**
     * The host supplies these callbacks and does the page navigation; this fragment only calls
     * them.
     */
    public interface DonenessFragmentListener
    {
        void nextPage(DiscoveredBluetoothDevice probe);
        void back();
        void done(DiscoveredBluetoothDevice probe);
    }
}
