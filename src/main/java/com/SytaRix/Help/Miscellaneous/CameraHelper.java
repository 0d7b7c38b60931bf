package com.SytaRix.Help.Miscellaneous;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Starts the camera with an output file in the pictures folder and hands that file back.
 */
public class CameraHelper {

    public File output;
    Context context;

    public CameraHelper(Context context) {
        this.context = context;
    }

    public void dispatchTakePictureIntent(int requestCode, Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        output = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        activity.startActivityForResult(intent, requestCode);
    }

    /** Path of the photo the camera wrote. */
    public String handleBigCameraPhoto() {
        return output == null ? null : output.getAbsolutePath();
    }
}
