/*
 * Hosts the tutorial index and the PDF pages in one container through the child fragment manager.
 * The index sits at the bottom, and each page request from it replaces the container with a new
 * TutorialFragment and pushes a back stack entry, so popping returns to the index. onTabClick pops
 * one entry per call.
 */
package com.brabetia.maverick;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class TutorialWrapperFragment extends Fragment {
    private static final String INDEX_TAG = "tutorial_index";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is built on every onCreate; on recreation this new fragment is never added
        // and serves only to carry the listener.
        TutorialIndexFragment tutorialIndexFragment = new TutorialIndexFragment(new TutorialIndexFragment.TutorialIndexListener() {
            @Override
            public void showPage(int page) {
                TutorialFragment tutorialFragment = new TutorialFragment();
                // The page must be set before the transaction so the new fragment's onCreateView
                // loads it.
                tutorialFragment.setPage(page);
                // The first two animations apply to this replace; the last two run when the entry
                // is popped back to the index.
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(
                                R.animator.slide_in_left,
                                R.animator.slide_out_right,
                                R.animator.slide_in_right,
                                R.animator.slide_out_left
                        )
                        .replace(R.id.tutorialContainer, tutorialFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
        // Not added to the back stack, so the index stays as the bottom entry and cannot be
        // popped. After recreation the restored index is kept and only gets the listener again.
        TutorialIndexFragment restored = (TutorialIndexFragment) getChildFragmentManager().findFragmentByTag(INDEX_TAG);
        if (restored != null) {
            restored.tutorialIndexListener = tutorialIndexFragment.tutorialIndexListener;
        } else {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.tutorialContainer, tutorialIndexFragment, INDEX_TAG)
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_wrapper, container, false);
    }

    public boolean onTabClick() {
        //handle tab click event; returns true when there was nothing to pop
        boolean hadNoBackStackEntries = (getChildFragmentManager().getBackStackEntryCount() == 0);
        // popBackStack throws IllegalStateException once the manager has saved its state; the
        // error is logged and the result is still returned.
        try {
            getChildFragmentManager().popBackStack();
        } catch (IllegalStateException e) {
            Log.e("Tab", String.valueOf(e));
        }
        return hadNoBackStackEntries;
    }
}
