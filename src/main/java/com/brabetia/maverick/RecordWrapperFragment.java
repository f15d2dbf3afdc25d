/*
 * Hosts the record list in a child container and stacks screens over it. Tapping a record opens
 * its summary, and the summary's share button opens a share screen, with each screen pushed onto
 * the child back stack using slide animations. In edit mode, taps and long presses pass records to
 * the list's delete cache instead. onTabClick pops one screen at a time and tells the caller when
 * the list itself is already showing, and loadImage hands images to the share screen once it
 * exists.
 */
package com.brabetia.maverick;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brabetia.maverick.objects.Record;

import java.io.InputStream;

public class RecordWrapperFragment extends Fragment {
    private static final String RECORD_LIST_TAG = "record_list";
    Context context;

    ShareFragment shareFragment;
    /**
     * Set when the share screen opens, and cleared on every onTabClick.
     */
    boolean shareShown = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record_wrapper, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the restored list is reused and given its listener again, so no
        // second list is added over it.
        RecordFragment restored = (RecordFragment) getChildFragmentManager().findFragmentByTag(RECORD_LIST_TAG);
        RecordFragment recordFragment = restored != null ? restored : new RecordFragment();
        recordFragment.setmListener(new RecordFragment.OnListFragmentInteractionListener() {
            @Override
            public void onListFragmentInteraction(Record record, String probeID) {
                // Outside edit mode a tap opens the record's summary. In edit mode the tap passes
                // the record to editDeleteCache, whose contents decide the row's check mark.
                if(!recordFragment.isEdit()) {
                    CookSummaryFragment summaryFragment = new CookSummaryFragment();
                    summaryFragment.setRecord(record);
                    summaryFragment.setShareButtonListener(new CookSummaryFragment.ShareButtonListener() {
                        @Override
                        public void onClick() {
                            shareFragment = new ShareFragment();
                            shareShown = true;
                            // The share screen replaces the summary and is pushed onto the back
                            // stack, so one step back returns to the summary.
                            getChildFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left)
                                    .replace(R.id.recordContainer, shareFragment)
                                    .addToBackStack(null)
                                    .commit();
                        }
                    });

                    getChildFragmentManager().beginTransaction()
                            .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left)
                            .replace(R.id.recordContainer, summaryFragment)
                            .addToBackStack(null)
                            .commit();
                } else {
                    recordFragment.editDeleteCache(record);
                }
            }

            @Override
            public void onListItemLongPress(Record record) {
                // A long press only starts edit mode and selects the pressed record, so further
                // long presses during edit mode do nothing.
                if(!recordFragment.isEdit()) {
                    recordFragment.setEdit(true);
                    recordFragment.editDeleteCache(record);
                }
            }
        });
        if (restored == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.recordContainer, recordFragment, RECORD_LIST_TAG)
                    .commit();
        }
    }

    public boolean onTabClick() {
        // This is checked before popping. Zero entries means the list is on top, so the caller may
        // treat the tap as leaving, and otherwise one screen is popped. popBackStack throws
        // IllegalStateException once the state has been saved, and that exception is only logged.
        boolean shallExit = getChildFragmentManager().getBackStackEntryCount()==0;
        try {
            getChildFragmentManager().popBackStack();
        } catch (IllegalStateException e) {
            Log.e("Tab", String.valueOf(e));
        }
        shareShown = false;
        return shallExit;
    }

    /**
     * Both overloads do nothing until the share button has created a share screen.
     */
    void loadImage(InputStream inputStream) {
        if(shareFragment!=null)
            shareFragment.loadImage(inputStream);
    }

    void loadImage(String path) {
        if(shareFragment!=null)
            shareFragment.loadImage(path);
    }
}
