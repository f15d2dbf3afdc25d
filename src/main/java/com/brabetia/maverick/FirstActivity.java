/*
 * Runs a two-page first-start flow in a pager: a welcome page, then a settings page. The button
 * moves from welcome to settings; on settings it stores that first start is done, opens
 * MainActivity and finishes this activity. Theme and language are read from the UserInfo
 * preferences before the layout is set. pickText opens a text-file picker, and onActivityResult
 * parses the chosen file as a JSON list of records, overwrites the stored UserData record list,
 * and reports success or failure in a dialog.
 */
package com.brabetia.maverick;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brabetia.maverick.objects.Record;
import com.brabetia.maverick.objects.RecordCodable;
import com.brabetia.maverick.ultils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Objects;

public class FirstActivity extends AppCompatActivity implements WelcomeFragment.OnFragmentInteractionListener {

    /**
     * UserInfo preferences, holding the dark, language and first entries used here.
     */
    SharedPreferences settings;
    NoSwipeViewPager pager;
    public FragmentAdapter fragmentAdapter;
    Button firstButton;
    /**
     * These page indices must match the order of the addFragment calls in setUpViewPager.
     */
    public final int welcomePageNum = 0;
    public final int settingPageNum = 1;

    public int language;
    /**
     * Request code that onActivityResult matches to recognise an import result.
     */
    int PICK_TEXT = 7;
    static final int REQUEST_CODE = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // Dark is the default when nothing is saved. The theme is set before super.onCreate and
        // setContentView so the views are inflated with it.
        Utils.setDark(settings.getBoolean("dark", true));
        Log.i("Theme", String.valueOf(Utils.isDark()));

        if (Utils.isDark()) setTheme(R.style.AppTheme_Dark);
        else setTheme(R.style.AppTheme);

        // Saved fragments are not restored, as in MainActivity: the pager's pages are the ones
        // made below, which onBackPressed and the import reach through the adapter.
        super.onCreate(null);
        setContentView(R.layout.activity_first);

        language = settings.getInt("language", 0);

        pager = findViewById(R.id.firstViewPager);
        setUpViewPager(pager);

        firstButton = findViewById(R.id.firstButton);

        firstButton.setText(R.string.next);
        firstButton.setOnClickListener(v -> {
            if (pager.getCurrentItem() == welcomePageNum) {
                pager.setCurrentItem(settingPageNum);
            } else if (pager.getCurrentItem() == settingPageNum) {
                // Writes first = false to UserInfo before starting MainActivity and closing this
                // activity.
                settings.edit().putBoolean("first", false).apply();
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Any other page index sends the user to settings and restores the button text.
                pager.setCurrentItem(settingPageNum);
                firstButton.setText(R.string.next);
            }
        });

        ConstraintLayout layout = findViewById(R.id.firstContainer);

        if (Utils.isDark()) layout.setBackgroundColor(getColor(R.color.black));
        else layout.setBackgroundColor(getColor(R.color.white));
    }



    private void setUpViewPager(ViewPager viewPager) {
        fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), this);

        // Added in the order given by welcomePageNum and settingPageNum.
        fragmentAdapter.addFragment(new WelcomeFragment());
        fragmentAdapter.addFragment(new SettingWrapperFragment());

        viewPager.setAdapter(fragmentAdapter);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    public void pickText() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("text/plain");
        startActivityForResult(intent, PICK_TEXT);
    }

    @Override
    public void onBackPressed() {
        // Back only forwards to the settings page's onTabClick; super is not called, so back never
        // closes this activity.
        if (pager.getCurrentItem() == settingPageNum) {
            ((SettingWrapperFragment)fragmentAdapter.getItem(settingPageNum)).onTabClick();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        //IMPORT
        if (requestCode == PICK_TEXT && resultData != null) {
            try {
                // requireNonNull turns a result without a URI into an exception, which leads to
                // the failure dialog below.
                InputStream is = getContentResolver().openInputStream(Objects.requireNonNull(resultData.getData()));
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with newlines, which JSON parsing treats as whitespace.
                    sb.append(line);
                    sb.append('\n');
                }
                reader.close();
                String response = sb.toString();

                Log.i("PICK_TEXT", response);

                Gson gson = new Gson();

                // Parse the imported records and store them
                if(!response.equals("")) {
                    ArrayList<Record> records = new ArrayList<>();
                    // The whole file is parsed as a JSON array of RecordCodable; malformed JSON
                    // throws and shows the failure dialog.
                    ArrayList<RecordCodable> recordCodables = gson.fromJson(response,
                            new TypeToken<ArrayList<RecordCodable>>(){}.getType());
                    Log.i("TAG","Load record length = " + recordCodables.size());

                    for(int i = 0; i < recordCodables.size(); i++) {
                        RecordCodable rc = recordCodables.get(i);
                        Record r = new Record(rc);
                        // Inserting at index 0 reverses the file's order, e.g. file records A, B,
                        // C are stored as C, B, A.
                        records.add(0, r);
                    }

                    // An empty array leaves the stored records untouched but still shows the
                    // success dialog.
                    if(!records.isEmpty()) {
                        SharedPreferences.Editor editor = getSharedPreferences("UserData", MODE_PRIVATE).edit();
                        String json = gson.toJson(records);
                        Log.d("TAG", "json = "+ json);
                        editor.putString("Records",json);
                        // commit writes synchronously, so the records are saved before the dialog
                        // appears.
                        editor.commit();
                    }
                }

                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this, R.style.CustomDialogTheme);
                dialog.setTitle(getString(R.string.export_success_title));
                dialog.setMessage(getString(R.string.import_success_content));
                dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } catch (Exception e) {
                // Any exception from opening, reading, parsing or saving ends here, with the
                // failure dialog.
                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this, R.style.CustomDialogTheme);
                dialog.setTitle(getString(R.string.export_fail_title));
                dialog.setMessage(getString(R.string.import_fail_content));
                dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }
}
