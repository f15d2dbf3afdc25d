/*
 * Shows a PDF read from a raw resource in a PDFView, opening at a stored page. The caller sets the
 * page with setPage before the view exists, and onCreateView then finds the PDFView and loads the
 * document at that page. A receiver for the language-changed local broadcast is registered in
 * onCreate and unregistered in onDestroy, using the context saved in onAttach.
 */
package com.brabetia.maverick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.brabetia.maverick.ultils.IntentActions;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class TutorialFragment extends Fragment {
    PDFView pdfView;
    /**
     * Page handed to defaultPage when the view is built; changing it later does not reload the
     * document unless showPage is called.
     */
    public int page = 0;
    Context context;

    BroadcastReceiver languageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshLanguage();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter iF = new IntentFilter(IntentActions.LANGUAGE_CHANGED_INTENT);
        // context is already set here, because onAttach runs before onCreate.
        LocalBroadcastManager.getInstance(context).registerReceiver(languageReceiver, iF);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // LocalBroadcastManager.getInstance keys on the application context, so this reaches the
        // same instance the receiver was registered with.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(languageReceiver);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_info, container, false);

        pdfView = v.findViewById(R.id.pdfView);
        showPage(page);
        return v;
    }

    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

    }

    public void setPage(int page){
        this.page = page;
    }
    public void showPage(int page){
        // Before onCreateView assigns pdfView the call does nothing, so an early page request
        // takes effect only through setPage.
        if (pdfView != null){
            Log.i("PDFView", "showPage: " + pdfView.isRecycled());
            InputStream inputStream = new BufferedInputStream(getResources().openRawResource(R.raw.stake_eng_android));
            pdfView.fromStream(inputStream).defaultPage(page).load();
        }
    }

    private void refreshLanguage() {

    }
}
