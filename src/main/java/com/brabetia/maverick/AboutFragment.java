package com.brabetia.maverick;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Static page with the app's name and version. It is opened from the settings in both
 * MainActivity and FirstActivity, so it never casts its host.
 */
public class AboutFragment extends Fragment {
    Context context;

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        TextView versionText = view.findViewById(R.id.aboutVersion);
        // The version comes from the installed package; it is left blank if it cannot be read.
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            versionText.setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            versionText.setText("");
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
