/*
 * Shows regulatory entries in a ListView through RegulationListAdapter. onAttach builds the list,
 * here one entry pairing the localized USA label with an FCC ID. Because attaching always comes
 * before view creation, the list exists when onCreateView hands it to the adapter.
 */
package com.brabetia.maverick;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.brabetia.maverick.objects.Regulation;

import java.util.ArrayList;

public class LegalFragment extends Fragment {
    private ArrayList<Regulation> regulations;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_legal, container, false);
        RegulationListAdapter adapter = new RegulationListAdapter(context, regulations);
        Log.i("Regulation Length:", String.valueOf(regulations.size()));
        ListView regulationListView = view.findViewById(R.id.regulationListView);
        regulationListView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // A new list is built on each attach, so reattaching does not add a duplicate entry.
        regulations = new ArrayList<>();
        regulations.add(new Regulation(getString(R.string.usa),"FCC ID: TKCBT-30"));
    }
}
