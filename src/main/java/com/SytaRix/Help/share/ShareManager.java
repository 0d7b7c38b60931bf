/*
 * Shares the finished bitmap by writing it as a JPEG into the app's Pictures folder and sending
 * that file with an ACTION_SEND intent. initShareManager must run first, since both share methods
 * use the activity and bitmap it stores in the shared instance. Each attempt ends in a call to the
 * activity's onShareTaskFinished when the activity implements IShareTaskStatus.
 */
package com.SytaRix.Help.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.SytaRix.Help.Miscellaneous.AndroidFileIO;
import com.SytaRix.Help.Miscellaneous.FileIO;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shares the finished image, with the app's message and link, to a named app or to any app that
 * takes an image.
 */
public class ShareManager {

    /**
     * The two request codes differ, so a result from a named app can be told apart from one that
     * came through the chooser.
     */
    public static final int SHARE_APP_REQUEST = 100, SHARE_ANY_REQUEST = 8000;
    /**
     * The same file is rewritten on every share, so only the latest image stays on disk.
     */
    private static final String SHARE_FILE = ".share.jpg";

    private static ShareManager instance;
    private Activity activity;
    private Bitmap bitmap;
    private String link, message, title;

    public interface IShareTaskStatus {
        void onShareTaskFinished(boolean isSuccess, String origin);
    }

    public static ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }

    public void initShareManager(Activity activity, Bitmap bitmap, String link, String message, String title) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.link = link;
        this.message = message;
        this.title = title;
    }

    /** Shares to the first of the given apps that is installed. */
    public void shareViaSocialNetworks(String[] packages) {
        for (String packageName : packages) {
            try {
                // getPackageInfo throws for an app that is not installed, which moves the loop on
                // to the next name.
                activity.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            Intent intent = shareIntent();
            if (intent == null) {
                finished(false, packageName);
                return;
            }
            // setPackage sends the intent straight to that app and skips the chooser.
            intent.setPackage(packageName);
            activity.startActivityForResult(intent, SHARE_APP_REQUEST);
            // Success here means the share screen was started, not that the image was posted.
            finished(true, packageName);
            return;
        }
        // Reached only when no name in the list is installed; the toast names the first one.
        Toast.makeText(activity, packages[0] + " is not installed.", Toast.LENGTH_SHORT).show();
        finished(false, packages[0]);
    }

    /** Offers every app that takes an image. */
    public void shareViaSocialNetworks() {
        Intent intent = shareIntent();
        if (intent == null) {
            finished(false, null);
            return;
        }
        activity.startActivityForResult(Intent.createChooser(intent, title), SHARE_ANY_REQUEST);
        finished(true, null);
    }

    public void onResume() {
        // nothing is held open between a share and the return to the screen
    }

    private Intent shareIntent() {
        FileIO fileIO = new AndroidFileIO(activity);
        try {
            OutputStream out = fileIO.writeFile(SHARE_FILE);
            // Quality is 95 of 100; any IO or runtime failure here, such as a null bitmap, yields
            // null, and the callers then report failure.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        File file = fileIO.returnFile(SHARE_FILE);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, message + " " + link);
        return intent;
    }

    private void finished(boolean isSuccess, String origin) {
        if (activity instanceof IShareTaskStatus) {
            ((IShareTaskStatus) activity).onShareTaskFinished(isSuccess, origin);
        }
    }
}
