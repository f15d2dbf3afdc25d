/*
 * Binds a list of discovered Bluetooth probes to RecyclerView rows, showing current and target
 * temperature, battery, favourite mark, connection and wifi icons, a notice count and the cooking
 * status of each. onBindViewHolder fills a row from the device at that position and registers
 * LiveData observers on the device, with the fragment as lifecycle owner, so the row follows
 * changes to connection, wifi, cooking state and a seconds value; onViewDetachedFromWindow and the
 * next bind remove them again. Toggling a favourite edits the static id list in MainActivity, asks
 * the fragment to move the row, then persists the list through storeID. The first row also starts
 * a guided tutorial that can be replayed or followed by a separate repeater tutorial, with the
 * static intro flag stopping a rebind from starting the list tutorial twice.
 */
package com.brabetia.maverick;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brabetia.maverick.Services.ECPInBLEService;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.objects.Repeater;
import com.brabetia.maverick.ultils.Utils;

import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class ProbeRecyclerViewAdapter extends RecyclerView.Adapter<ProbeRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, as given to the constructor; getItemCount and every bind read it
     * directly, so the owner must notify the adapter after changing it.
     */
    private final List<DiscoveredBluetoothDevice> probeValues;
    private final ProbeFragment.OnListFragmentInteractionListener probeItemListener;
    /**
     * Public flag that onViewAttachedToWindow clears on every attach; nothing else in this class
     * sets it.
     */
    public boolean reload = false;
    /**
     * Chooses the displayed unit and whether the current reading is converted; the progress bars
     * ignore it.
     */
    private boolean fahrenheit;
    Context context;
    /**
     * Taken from MainActivity at construction and read again during each bind; the favourite click
     * reads its device from this service's scanner state.
     */
    ECPInBLEService ecpInBLEService;
    private ProbeFragment probeFragment;

    /**
     * PrefsManager key for the probe list tutorial; once it is recorded as fired, binding row 0 no
     * longer starts the tutorial.
     */
    private final String SHOWCASE_ID = "ECPin_Probe_List";
    /**
     * Static, so it is shared by every adapter instance; true from the moment a tutorial is
     * started until a dismiss or cancel clears it.
     */
    public static boolean intro = false;
    /**
     * PrefsManager key for the one-item repeater tutorial, also set when the repeater item inside
     * the list tutorial is dismissed.
     */
    private final String SHOWCASE_ID_REPEATER = "ECPin_Probe_List_Repeater";

    /**
     * The context is cast to MainActivity here and in both tutorial methods, so any other Context
     * type makes construction throw ClassCastException.
     */
    ProbeRecyclerViewAdapter(ProbeFragment probeFragment, Context context, List<DiscoveredBluetoothDevice> items, ProbeFragment.OnListFragmentInteractionListener listener, boolean fahrenheit) {
        probeValues = items;
        probeItemListener = listener;
        this.fahrenheit = fahrenheit;
        this.context = context;
        this.probeFragment = probeFragment;
        // The service may not be ready yet; onBindViewHolder reads the field from MainActivity
        // again.
        ecpInBLEService = ((MainActivity)context).ecpInBLEService;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_probe, parent, false);
        Log.i("ECPin","onCreateViewHolder");
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Log.e("ProbeRecycler", "onBindViewHolder");
        // The raw reading is on the Celsius scale: it is shown as is for Celsius and passed
        // through changeUnit only for display in Fahrenheit, whereas the target is asked for
        // already in the display unit.
        int current = probeValues.get(position).getCurrent();
        int target = probeValues.get(position).getTarget(fahrenheit);
        probeValues.get(position).getBattery();

        String unit;
        if(fahrenheit){
            unit = "\u00B0"+"F";
        }else {
            unit = "\u00B0"+"C";
        }
        String under = "";
        // Readings at or below zero get a "≤" prefix.
        if(current<=0){
            under += "\u2264";
        }
        // Example with Celsius and current 25: under is empty and the text is "25°C"; with current
        // -3 it is "≤-3°C".
        SpannableString currentTemp = new SpannableString(under+(fahrenheit?DiscoveredBluetoothDevice.changeUnit(current):current)+unit);
        // The span enlarges the number and leaves the two-character unit at normal size. Example:
        // "25°C" has length 4, so the span covers 0..2, which is "25". A "≤" prefix is enlarged
        // with the number: "≤0°C" gives 0..2.
        currentTemp.setSpan(new RelativeSizeSpan(1.5f),0,currentTemp.length()-2,0);
        // The target gets no "≤" prefix, so its span also covers everything but the two-character
        // unit.
        SpannableString targetTemp = new SpannableString(target+unit);
        targetTemp.setSpan(new RelativeSizeSpan(1.5f),0,targetTemp.length()-2,0);
        // Kept on the holder so the row click listener passes the device bound here.
        holder.probeItem = probeValues.get(position);
        String deviceName = probeValues.get(position).getId();
        holder.idTextView.setText(deviceName);
        holder.idTextView.setBackground(context.getDrawable(R.drawable.rounded_rectangular));
        holder.idTextView.setTextColor(context.getColor(R.color.idTextColor));
        // A user-defined name replaces the id only when it is non-null and non-empty; otherwise
        // the id set just above stays.
        if(!(probeValues.get(position).getUserDefinedName() == null ||probeValues.get(position).getUserDefinedName().equals(""))){
            holder.idTextView.setText(probeValues.get(position).getUserDefinedName());
        }
        holder.currentTextView.setText(currentTemp);
        // Both bars take toBarAngle of Celsius values (the target is read with getTarget(false)),
        // so bar length does not change when the display unit is switched.
        holder.currentBar.setSecondaryProgress(probeValues.get(position).toBarAngle(current));
        holder.targetTextView.setText(targetTemp);
        holder.targetBar.setSecondaryProgress(probeValues.get(position).toBarAngle(probeValues.get(position).getTarget(false)));

        Utils.setSamllBatteryIcon(probeValues.get(position).getBattery(),holder.batteryImage);

        // Forwards the device and the position captured at bind time; the position is not re-read
        // when the click happens.
        holder.probeView.setOnClickListener(v -> {
            if (null != probeItemListener) {
                probeItemListener.onListFragmentInteraction(holder.probeItem,position);
            }
        });


        // Registers cooking-state and seconds observers for this device before the rest of the row
        // is filled.
        holder.setObserver(probeValues.get(position));

        // The bookmark icon reflects the state at bind time; the click handler below flips the
        // device flag but the icon changes only when the row is bound again.
        if(probeValues.get(position).isFavourite()){
            holder.favourite.setImageDrawable(context.getDrawable(R.drawable.ic_bookmark_2));
        }else {
            holder.favourite.setImageDrawable(context.getDrawable(R.drawable.ic_bookmark));
        }

        holder.favourite.setOnClickListener(v -> {
            // The device comes from the service's scanner list at the bound index, not from
            // probeValues, so both lists must hold the same devices in the same order.
            DiscoveredBluetoothDevice device = ecpInBLEService.mScannerViewModel.getScannerState().getDevices().get(position);
            Log.i("Favourite","id: "+device.getId());
            device.setFavourite(!device.isFavourite());
            // Static list of favourite ids shared with MainActivity, kept newest first; storeID
            // below persists it.
            ArrayList<String> idList = MainActivity.idList;
            // The flag has just been flipped, so false means the probe was un-favourited: the
            // first matching id is removed and the fragment moves the row out of the favourites
            // position.
            if(!device.isFavourite()) {
                for (int i = 0; i < idList.size(); i++) {
                    if (idList.get(i).equals(device.getId())) {
                        idList.remove(i);
                        probeFragment.changePosition(false,position);
                        break;
                    }
                }
            }else {
                // alreadySaved is true when the id is already stored. Only an absent id is inserted,
                // at index 0, so the newest favourite comes first and ids are never duplicated.
                boolean alreadySaved = false;
                for(int i=0; i<idList.size();i++){
                    if(idList.get(i).equals(device.getId())){
                        alreadySaved = true;
                        break;
                    }
                }
                if(!alreadySaved) {
                    idList.add(0, device.getId());
                    probeFragment.changePosition(true,position);
                }
            }
            // Persists the id list after either branch, including a toggle that changed nothing
            // because the id was already stored.
            if(context!=null&&context instanceof MainActivity) {
                ((MainActivity) context).storeID();
            }
        });

        // Sets the icon from the current connection flag so the row is correct even before the
        // observer below first fires.
        if (probeValues.get(position).isConnect()) {
            if (probeValues.get(position).isRepeater()) {
                holder.signalIcon.setImageDrawable(context.getDrawable(R.drawable.ic_probe_signal_rep));
            } else {
                holder.signalIcon.setImageDrawable(context.getDrawable(R.drawable.ic_probe_signal));
            }
        } else {
            holder.signalIcon.setImageDrawable(context.getDrawable(R.drawable.ic_probe_no_signal));
        }

        // Observers added here use probeFragment as lifecycle owner and are removed in
        // onViewDetachedFromWindow, and before each bind of the device observes again, so that
        // rebinding a row without a detach does not stack them.
        probeValues.get(position).getConnectionSate().removeObservers(probeFragment);
        // The lambda reads probeValues at the captured position each time it fires, so it reflects
        // whatever device sits at that index then.
        probeValues.get(position).getConnectionSate().observe(probeFragment, connect -> {
            if(connect){
                if(probeValues.get(position).isRepeater()){
                    holder.signalIcon.setImageDrawable(context.getDrawable(R.drawable.ic_probe_signal_rep));
                }else {
                    holder.signalIcon.setImageDrawable(context.getDrawable(R.drawable.ic_probe_signal));
                }
            }else {
                holder.signalIcon.setImageDrawable(context.getDrawable(R.drawable.ic_probe_no_signal));
            }
        });

        // The wifi value can still be null before it is first set; the icon is then left untouched
        // here and the observer below fills it once a value arrives.
        if(probeValues.get(position).getWifi().getValue()!=null) {

            if (probeValues.get(position).getWifi().getValue()) {
                holder.wifiIcon.setVisibility(View.VISIBLE);
            } else {
                holder.wifiIcon.setVisibility(View.INVISIBLE);
            }

            // The image picks between the repeater and monitor variant from whether the service
            // has created its wifi server, checked again on each wifi change.
            if (ecpInBLEService.wifiServerCreated()) {
                holder.wifiIcon.setImageDrawable(context.getDrawable(R.drawable.ic_wif_repeater));
            } else {
                holder.wifiIcon.setImageDrawable(context.getDrawable(R.drawable.ic_wif_monitor));
            }
        }

        probeValues.get(position).getWifi().removeObservers(probeFragment);
        probeValues.get(position).getWifi().observe(probeFragment, wifi -> {
            if (wifi) {
                holder.wifiIcon.setVisibility(View.VISIBLE);
            } else {
                holder.wifiIcon.setVisibility(View.INVISIBLE);
            }
            if (ecpInBLEService.wifiServerCreated()) {
                holder.wifiIcon.setImageDrawable(context.getDrawable(R.drawable.ic_wif_repeater));
            } else {
                holder.wifiIcon.setImageDrawable(context.getDrawable(R.drawable.ic_wif_monitor));
            }
        });

        // state 0: no cook running
        if(probeValues.get(position).getNoticeList().size()>0&&probeValues.get(position).getmCookingState().getValue()!=0){
            // Shows the number of notices as text, e.g. three notices give "3"; with no notices or
            // no cook running the badge is hidden but keeps its space.
            holder.noticeText.setVisibility(View.VISIBLE);
            holder.noticeText.setText(String.valueOf(probeValues.get(position).getNoticeList().size()));
        }else {
            holder.noticeText.setVisibility(View.INVISIBLE);
        }

        if(context!=null) {

            if(context instanceof MainActivity){
                ecpInBLEService = ((MainActivity)context).ecpInBLEService;
                if(ecpInBLEService!=null){
                    // Only the first repeater's battery and power state are shown; an empty list
                    // hides the icon.
                    List<Repeater> repeaterList = ecpInBLEService.mScannerViewModel.getScannerState().getRepeaters();
                    holder.repeaterBatteryImage.setVisibility(repeaterList.isEmpty()?View.INVISIBLE:View.VISIBLE);
                    if(!repeaterList.isEmpty()){
                        Utils.setSmallRepeaterBatteryIcon(repeaterList.get(0).getBattery()
                        ,repeaterList.get(0).isPowered(),holder.repeaterBatteryImage);
                    }
                }
            }

            // Recorded on the holder so the tutorial knows which row it targets.
            holder.first = position==0;
            // The first row starts the probe list tutorial, once until it is reset.
            if(holder.first && !intro && !PrefsManager.isFiredOnce(context,SHOWCASE_ID)){
                // Set before showCase so that rebinding row 0 before the sequence is recorded as
                // fired does not start a second sequence.
                intro = true;
                showCase(holder);
            }
        }

    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        Log.i("ECPin","onDetachedFromRecyclerView");
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        Log.i("ECPin","onViewRecycled");
    }



    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // The position is NO_POSITION (-1) when the item was already removed from the adapter, so
        // the bounds check skips observer removal in that case.
        int pos = holder.getAdapterPosition();
        if (pos >= 0 && pos < probeValues.size()) {
            Log.i("ProbeRecycler", "removeObservers: " + pos);
            // removeObservers with the fragment as owner drops every observer the fragment
            // registered on that LiveData; the cooking-state and seconds observers are left to
            // setObserver's next call.
            probeValues.get(pos).getConnectionSate().removeObservers(probeFragment);
            probeValues.get(pos).getWifi().removeObservers(probeFragment);
        }
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        Log.e("ECPin", "onViewAttachedToWindow");
        // Every attach clears reload, whichever row is attached.
        reload = false;
    }

    @Override
    public int getItemCount() {
        return probeValues.size();
    }


    /**
     * Looks up all row views once in its constructor; several, such as readyText and the fix
     * texts, are only toggled by the observers or used as tutorial targets.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        final View probeView;
        final TextView idTextView;
        final TextView currentTextView;
        final TextView targetTextView;
        final ProgressBar currentBar;
        final ProgressBar targetBar;
        final ImageView batteryImage;
        final TextView readyText;
        final TextView cookingText;
        final TextView cookingDetailText;
        final ImageButton favourite;
        final ImageView wifiIcon;
        final TextView closeText;
        final TextView finishText;
        final TextView currentFixText;
        final TextView targetFixtext;
        final TextView noticeText;
        final ImageView signalIcon;

        final ImageView repeaterBatteryImage;

        final TextView restingText;
        final TextView restFinishText;

        /**
         * True only for the holder last bound at position 0.
         */
        boolean first = false;

        /**
         * Tutorial sequence started on this row, replaced each time showCase runs again for a
         * replay.
         */
        MaterialShowcaseSequence sequence;

        /**
         * Device bound for click handling, set in onBindViewHolder.
         */
        DiscoveredBluetoothDevice probeItem;
        /**
         * Device set by setObserver and read by setCookTitle and the seconds observer.
         */
        DiscoveredBluetoothDevice device;

        /**
         * Tutorial item most recently shown on this row, set in onShow.
         */
        MaterialShowcaseView currentitem;

        ViewHolder(View view) {
            super(view);
            probeView = view;
            idTextView = view.findViewById(R.id.probeIDText);
            currentTextView = view.findViewById(R.id.currentTemperatureText);
            targetTextView = view.findViewById(R.id.targetTemperatureText);
            currentBar = view.findViewById(R.id.currentBar);
            targetBar = view.findViewById(R.id.targetBar);
            batteryImage = view.findViewById(R.id.batteryImage);
            readyText = view.findViewById(R.id.statusReadyText);
            cookingText = view.findViewById(R.id.statusCookingText);
            cookingDetailText = view.findViewById(R.id.cookingDetailText);
            favourite = view.findViewById(R.id.favouriteButton);
            wifiIcon = view.findViewById(R.id.wifiProbeIcon);
            closeText = view.findViewById(R.id.statusCloseText);
            finishText = view.findViewById(R.id.statusFinishText);

            currentFixText = view.findViewById(R.id.currentFixText);
            targetFixtext = view.findViewById(R.id.targetFixText);
            noticeText = view.findViewById(R.id.probeListNoticeText);
            signalIcon = view.findViewById(R.id.signalIcon);
            repeaterBatteryImage = view.findViewById(R.id.repeaterBatteryImage);

            restingText = view.findViewById(R.id.statusRestingText);
            restFinishText = view.findViewById(R.id.statusRestFinishText);

        }

        /**
         * Removing the fragment's observers on the device's LiveData first means a rebind leaves
         * one cooking-state and one seconds observer instead of stacking another pair.
         */
        void setObserver(DiscoveredBluetoothDevice discoveredBluetoothDevice) {
            device = discoveredBluetoothDevice;
            device.getmCookingState().removeObservers(probeFragment);
            device.getmCookingState().observe(probeFragment, cookingState -> {
                // states: 0 ready, 1 cooking, 2 nearly done, 3 done, 4 resting, 5 rest done
                switch (cookingState) {
                    // Each case makes exactly one status text visible; the others stay INVISIBLE
                    // so the layout keeps their space.
                    case 0:
                        cookingDetailText.setVisibility(View.VISIBLE);
                        // The second call wins, so in the ready state the detail text is GONE and
                        // takes no space.
                        cookingDetailText.setVisibility(View.GONE);
                        readyText.setVisibility(View.VISIBLE);
                        cookingText.setVisibility(View.INVISIBLE);
                        closeText.setVisibility(View.INVISIBLE);
                        finishText.setVisibility(View.INVISIBLE);
                        restFinishText.setVisibility(View.INVISIBLE);
                        restingText.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        // States 1 and 2 use setCookTitle so the seconds observer can keep
                        // refreshing the same title while cooking.
                        setCookTitle();
                        cookingDetailText.setVisibility(View.VISIBLE);
                        readyText.setVisibility(View.INVISIBLE);
                        cookingText.setVisibility(View.VISIBLE);
                        closeText.setVisibility(View.INVISIBLE);
                        finishText.setVisibility(View.INVISIBLE);
                        restFinishText.setVisibility(View.INVISIBLE);
                        restingText.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        setCookTitle();
                        cookingDetailText.setVisibility(View.VISIBLE);
                        readyText.setVisibility(View.INVISIBLE);
                        cookingText.setVisibility(View.INVISIBLE);
                        closeText.setVisibility(View.VISIBLE);
                        finishText.setVisibility(View.INVISIBLE);
                        restFinishText.setVisibility(View.INVISIBLE);
                        restingText.setVisibility(View.INVISIBLE);
                        break;
                    case 3:
                        // States 3 to 5 set the title once here; the seconds observer only
                        // refreshes it in states 1 and 2.
                        cookingDetailText.setText(discoveredBluetoothDevice.getTempRecord().getTitle(context));
                        cookingDetailText.setVisibility(View.VISIBLE);
                        readyText.setVisibility(View.INVISIBLE);
                        cookingText.setVisibility(View.INVISIBLE);
                        closeText.setVisibility(View.INVISIBLE);
                        finishText.setVisibility(View.VISIBLE);
                        restFinishText.setVisibility(View.INVISIBLE);
                        restingText.setVisibility(View.INVISIBLE);
                        break;
                    case 4:
                        cookingDetailText.setText(discoveredBluetoothDevice.getTempRecord().getTitle(context));
                        cookingDetailText.setVisibility(View.VISIBLE);
                        readyText.setVisibility(View.INVISIBLE);
                        cookingText.setVisibility(View.INVISIBLE);
                        closeText.setVisibility(View.INVISIBLE);
                        finishText.setVisibility(View.INVISIBLE);
                        restFinishText.setVisibility(View.INVISIBLE);
                        restingText.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        cookingDetailText.setText(discoveredBluetoothDevice.getTempRecord().getTitle(context));
                        cookingDetailText.setVisibility(View.VISIBLE);
                        readyText.setVisibility(View.INVISIBLE);
                        cookingText.setVisibility(View.INVISIBLE);
                        closeText.setVisibility(View.INVISIBLE);
                        finishText.setVisibility(View.INVISIBLE);
                        restFinishText.setVisibility(View.VISIBLE);
                        restingText.setVisibility(View.INVISIBLE);
                        break;
                }
            });

            device.getSec().removeObservers(probeFragment);
            // Each new seconds value refreshes the cook title during states 1 and 2; a null
            // cooking state is skipped because unboxing it would throw.
            device.getSec().observe(probeFragment, sec -> {
                if(device.getmCookingState().getValue()==null){
                    return;
                }
                int state = device.getmCookingState().getValue();
                if(state==1||state==2){
                    setCookTitle();
                }
            });
        }

        /**
         * Reads the device from setObserver, not probeItem, so it must not run before setObserver
         * has been called for this holder.
         */
        private void setCookTitle(){
            cookingDetailText.setText(device.getTempRecord().getTitle(context));
        }

        @Override
        public String toString() {
            // Adds the target text to the default holder description.
            return super.toString() + " '" + targetTextView.getText() + "'";
        }
    }

    /**
     * Shows the repeater tutorial only when the repeater icon exists and is not INVISIBLE, the
     * repeater tutorial has not fired and the list tutorial has already fired; any failed check
     * returns without touching intro.
     */
    private void showCaseRepeater(final ViewHolder holder){

        if(context==null){
            return;
        }

        if(holder.repeaterBatteryImage==null){
            return;
        }
        if(holder.repeaterBatteryImage.getVisibility()==View.INVISIBLE){
            return;
        }

        if(PrefsManager.isFiredOnce(context,SHOWCASE_ID_REPEATER)){
            return;
        }

        if(!PrefsManager.isFiredOnce(context,SHOWCASE_ID)){
            return;
        }

        // Set only after all checks pass, and cleared when the single item is dismissed.
        intro = true;

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(200L);
        config.setMaskColor(Utils.MaskColour);
        // Unlike the list tutorial, this one may draw over the navigation bar.
        config.setRenderOverNavigationBar(true);

        // The id lets the library record the sequence as fired; on a later call the isFiredOnce
        // check above returns early.
        final MaterialShowcaseSequence sequence = new MaterialShowcaseSequence((MainActivity)context, SHOWCASE_ID_REPEATER);
        sequence.setConfig(config);
        sequence.addSequenceItem(
                holder.repeaterBatteryImage, context.getString(R.string.repeater_setting_tutorial_1)
                        , context.getString(R.string.repeater_setting_tutorial_1_c)
                        ,context.getString(R.string.next));

        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                intro = false;
            }
        });
        // The start is posted 500 ms later on the handler's thread, on top of the 200 ms delay set
        // in the config.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                sequence.start();
            }
        };
        handler.postDelayed(runnable,500);
    }

    /**
     * Builds an eight-item tutorial over this row's views and starts it after a delay; dismissing
     * the last item offers a replay, and skipping asks for confirmation first.
     */
    private void showCase(final ViewHolder holder){

        if(context==null){
            return;
        }

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(200L);
        config.setMaskColor(Utils.MaskColour);

        // Replaces any earlier sequence on the holder, which is how the replay button starts a
        // fresh run.
        holder.sequence = new MaterialShowcaseSequence((MainActivity)context, SHOWCASE_ID);
        holder.sequence.setConfig(config);
        holder.sequence.addSequenceItemWithSkip(
                holder.probeView, context.getString(R.string.probe_tutorial_1)
                        , context.getString(R.string.probe_tutorial_1_c)
                ,context.getString(R.string.next),context.getString(R.string.skip));

        holder.sequence.addSequenceItemWithSkip(
                holder.signalIcon, context.getString(R.string.probe_tutorial_2)
                        , context.getString(R.string.probe_tutorial_2_c) ,context.getString(R.string.next)
        ,context.getString(R.string.skip));

        if(context!=null) {
            // The repeater battery item is added whether or not that icon is currently visible.
            holder.sequence.addSequenceItemWithSkip(
                    holder.repeaterBatteryImage, context.getString(R.string.repeater_setting_tutorial_1)
                    , context.getString(R.string.repeater_setting_tutorial_1_c),
                    context.getString(R.string.next)
            ,context.getString(R.string.skip));
        }

        // The favourite and target items use the overload without a separate title text.
        holder.sequence.addSequenceItemWithSkip(
                holder.favourite, context.getString(R.string.probe_tutorial_3_c),
                context.getString(R.string.next),context.getString(R.string.skip));

        holder.sequence.addSequenceItemWithSkip(
                holder.currentTextView, context.getString(R.string.probe_tutorial_4),
                context.getString(R.string.probe_tutorial_4_c), context.getString(R.string.next),context.getString(R.string.skip));


        holder.sequence.addSequenceItemWithSkip(holder.targetTextView,context.getString(R.string.probe_tutorial_5_c),
                context.getString(R.string.next),context.getString(R.string.skip));

        holder.sequence.addSequenceItemWithSkip(
                holder.idTextView, context.getString(R.string.probe_tutorial_6),
                context.getString(R.string.probe_tutorial_6_c),context.getString(R.string.next),context.getString(R.string.skip));

        holder.sequence.addSequenceItemWithSkip(
                holder.readyText, context.getString(R.string.probe_tutorial_7),
                context.getString(R.string.probe_tutorial_7_c), context.getString(R.string.next),context.getString(R.string.skip));

        holder.sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {

                // Every dismissal clears MainActivity.showcase; onShow sets it again for the next
                // item.
                MainActivity.showcase = false;

                // The last item is recognised by comparing its title with the probe_tutorial_7
                // string, so changing that string's use elsewhere changes which dismissal opens
                // the dialog.
                if (itemView.getTitleText().equals(context.getString(R.string.probe_tutorial_7))) {
                    if(context==null){
                        return;
                    }

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context,R.style.CustomDialogTheme);

                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater == null) return;
                    View dialogView = inflater.inflate(R.layout.dialog_tutorial, null);

                    dialogBuilder.setView(dialogView);

                    final AlertDialog dialog = dialogBuilder.create();

                    dialogView.findViewById(R.id.tutorialDialogOkButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if(context!=null){
                                // Clearing the fired record lets the new sequence built by
                                // showCase run again instead of being skipped as already shown.
                                PrefsManager.resetShowcase(context,SHOWCASE_ID);
                            }
                            // The replay reuses the same holder, so its views must still belong to
                            // row 0.
                            showCase(holder);
                            dialog.dismiss();
                        }
                    });

                    dialogView.findViewById(R.id.tutorialDialogCancelButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Clears intro before showCaseRepeater, which sets it again only if
                            // its own checks pass.
                            intro = false;
                            showCaseRepeater(holder);
                        }
                    });

                    dialog.show();
                }else if(itemView.getTitleText().equals(context.getString(R.string.repeater_setting_tutorial_1))){
                    // Seeing the repeater item inside the list tutorial counts as having seen the
                    // repeater tutorial, so showCaseRepeater will not show it again.
                    PrefsManager.setShowcase(context,SHOWCASE_ID_REPEATER);
                }
            }
        });

        holder.sequence.setOnSequenceItemSkippedListener(new MaterialShowcaseSequence.OnSequenceItemSkippedListener() {
            @Override
            public void onSkp(MaterialShowcaseView itemView) {
                // Clears the flag before asking, even when the user then cancels and stays on the
                // item.
                MainActivity.showcase = false;

                if(context==null){
                    return;
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context,R.style.CustomDialogTheme);

                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater == null) return;
                View dialogView = inflater.inflate(R.layout.dialog_tutorial, null);

                dialogBuilder.setView(dialogView);

                final AlertDialog dialog = dialogBuilder.create();

                ((TextView)dialogView.findViewById(R.id.tutorialDialogTitle)).setText(context.getString(R.string.skip_tutorial_dialog_title));

                dialogView.findViewById(R.id.tutorialDialogOkButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirming hands the skip back to the item; cancelling only closes the
                        // dialog and leaves the item showing.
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
        });

        holder.sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
            @Override
            public void onShow(MaterialShowcaseView itemView, int position) {
                // Kept true while an item is on screen and recorded on the holder.
                MainActivity.showcase = true;
                holder.currentitem = itemView;
            }
        });

        // Posted 500 ms later on the handler's thread, like the repeater tutorial.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                holder.sequence.start();
            }
        };
        handler.postDelayed(runnable,500);
    }


}
