package com.nortevia.contactexporter.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;

import java.util.ArrayList;

/**
 * Launcher: a plain splash showing the app name. It applies the stored app language, asks for the
 * contacts permissions when they are not yet granted, and SPLASH_SCREEN_TIMEOUT ms after that
 * (granted or not) opens MainActivity and finishes.
 */
public class StartUpActivity extends AppCompatActivity {

    private static final int RC_CONTACTS_PERMISSIONS = 1;

    private ApplicationData appData;
    private Handler handler;
    private final Runnable startMainActivity = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(StartUpActivity.this, MainActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appData = ApplicationData.getSharedInstance();
        appData.changeAppLanguage(appData.getAppLanguage());

        TextView txtAppName = new TextView(this);
        txtAppName.setText(R.string.app_name);
        txtAppName.setGravity(Gravity.CENTER);
        setContentView(txtAppName);

        handler = new Handler(Looper.getMainLooper());

        String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (missing.isEmpty()) {
            startSplashTimer();
        } else {
            // The splash timer starts once the user has answered.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), RC_CONTACTS_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_CONTACTS_PERMISSIONS) {
            startSplashTimer();
        }
    }

    private void startSplashTimer() {
        handler.postDelayed(startMainActivity, AppConstant.SPLASH_SCREEN_TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash early (e.g. Back) does not open MainActivity afterwards.
        handler.removeCallbacks(startMainActivity);
        super.onDestroy();
    }
}
