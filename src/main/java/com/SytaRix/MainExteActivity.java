package com.SytaRix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Base of the start screen. The editor and finish screens close without storage access, so it is
 * asked for here, before a photo is picked.
 */
public class MainExteActivity extends Activity {

    static final int REQUEST_STORAGE_CODE = 101;
    /** Set while a started screen is on its way, so a second tap starts nothing. */
    protected boolean clicked = false;

    public void init() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_CODE);
        }
    }

    public void startNewActivity(Intent intent, boolean finishThis, int requestCode) {
        if (clicked) {
            return;
        }
        clicked = true;
        startActivityForResult(intent, requestCode);
        if (finishThis) {
            finish();
        }
    }
}
