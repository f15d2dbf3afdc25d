package com.brabetia.maverick;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brabetia.maverick.ultils.Utils;

public class SplashActivity extends AppCompatActivity {
    SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // Dark theme is the default when no value is stored. It is set before MainActivity starts.
        boolean isDarkTheme = settings.getBoolean("dark", true);
        Utils.setDark(isDarkTheme);
        // The first start goes through the welcome flow, which stores "first" as false at its end.
        final Intent launchIntent = new Intent(SplashActivity.this,
                settings.getBoolean("first", true) ? FirstActivity.class : MainActivity.class);
        startActivity(launchIntent);//Open Main/Home activity
        // Finishing means Back doesn't return to this screen.
        finish();//Finish SplashScreen
    }
}
