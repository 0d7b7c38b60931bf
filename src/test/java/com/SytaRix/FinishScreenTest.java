package com.SytaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ImageView;

import com.SytaRix.Help.Miscellaneous.MagicEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FinishScreenTest {

    private ActivityController<EditorActivity> editor;
    private Bitmap canvas;
    private Intent finishIntent;

    // the finish button opens the finish screen with the canvas as it was
    @Test
    public void finishShowsTheCanvas() throws Exception {
        FinishActivity finish = toFinish();
        Bitmap shown = ((BitmapDrawable) ((ImageView) finish.findViewById(R.id.finishImageView)).getDrawable()).getBitmap();
        assertSame(MagicEffect.finishBitmap, shown);
        assertTrue(shown.sameAs(canvas));
        assertTrue(finish.findViewById(R.id.finishImageView).isShown());
    }

    // save writes a PNG of the image into the pictures folder, scans it and says so; a second save a second file
    @Test
    public void saveWritesPngToGallery() throws Exception {
        FinishActivity finish = toFinish();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), finish.getString(R.string.app_name));
        File first = save(finish, dir, 1);
        Bitmap png = BitmapFactory.decodeFile(first.getPath());
        assertTrue(png.sameAs(canvas));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(first.getAbsolutePath()));

        Thread.sleep(5); // files are named by System.currentTimeMillis() (the real clock here): let it move
        File second = save(finish, dir, 2);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(second.getAbsolutePath()));
    }

    // rule: without the storage permission the finish screen stays; save asks for it, a denial
    // offers the app's settings, and the image is saved once it is granted there
    @Test
    public void withoutStorageSaveAsksAndSavesOnceGranted() throws Exception {
        openEditorAndTapFinish();
        shadowOf(AppFlow.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<FinishActivity> screen = Robolectric.buildActivity(FinishActivity.class, finishIntent).setup();
        FinishActivity finish = screen.get();
        assertFalse(finish.isFinishing());
        finish.findViewById(R.id.mainOption5).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(finish).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // the system prompt covers the screen and the user denies
        shadowOf(finish).clearNextStartedActivities();
        screen.pause();
        finish.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        screen.resume();
        assertFalse(finish.isFinishing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(finish.getString(R.string.permission_storage_gallery_settings), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        ShadowActivity.IntentForResult settings = shadowOf(finish).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        AppFlow.grantStorage();
        shadowOf(finish).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AppFlow.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(finish.getString(R.string.ImageSavedToGalleryMessage), ShadowToast.getTextOfLatestToast());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), finish.getString(R.string.app_name));
        assertEquals(1, dir.listFiles((d, name) -> name.endsWith(".png")).length);
    }

    // each named share button sends the image to its app; the last one offers every app that takes an image
    @Test
    public void shareSendsImageToNamedAppOrAnyApp() throws Exception {
        FinishActivity finish = toFinish();
        String text = finish.getString(R.string.message) + " " + finish.getString(R.string.link);
        int[] buttons = {R.id.mainOption1, R.id.mainOption2, R.id.mainOption3, R.id.mainOption4};
        String[] apps = {"com.instagram.android", "com.twitter.android", "com.facebook.katana", "com.google.android.apps.plus"};
        for (int i = 0; i < 4; i++) {
            PackageInfo app = new PackageInfo();
            app.packageName = apps[i];
            shadowOf(finish.getPackageManager()).installPackage(app);
            finish.findViewById(buttons[i]).performClick();
            ShadowActivity.IntentForResult sent = shadowOf(finish).getNextStartedActivityForResult();
            assertEquals(apps[i], sent.intent.getPackage());
            assertEquals(100, sent.requestCode);
            assertSharesImage(sent.intent, text);
        }

        finish.findViewById(R.id.mainOption6).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(finish).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(8000, chooser.requestCode);
        Intent any = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(any.getPackage());
        assertSharesImage(any, text);
    }

    // error path: a named app that is not installed is reported, nothing starts, the screen stays
    @Test
    public void shareToMissingAppIsReported() throws Exception {
        FinishActivity finish = toFinish();
        finish.findViewById(R.id.mainOption3).performClick();
        assertEquals("com.facebook.katana is not installed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(finish).getNextStartedActivity());
        assertFalse(finish.isFinishing());
    }

    // new asks; yes closes the editor and this screen and shows the start screen
    @Test
    public void newConfirmedClosesEditorAndShowsStartScreen() throws Exception {
        FinishActivity finish = toFinish();
        AlertDialog ask = tapNew(finish);
        assertEquals(finish.getString(R.string.CreateNewImageMessage), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertTrue(editor.get().isFinishing());
        assertTrue(finish.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(finish).getNextStartedActivity().getComponent().getClassName());
    }

    // rule: after a save New asks the exit-after-save question; "no" keeps both screens
    @Test
    public void newAfterSaveAsksExitAfterSaveAndNoKeepsWork() throws Exception {
        FinishActivity finish = toFinish();
        save(finish, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), finish.getString(R.string.app_name)), 1);
        AlertDialog ask = tapNew(finish);
        assertEquals(finish.getString(R.string.ExitAfterSaveMessage), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppFlow.idle();
        assertFalse(editor.get().isFinishing());
        assertFalse(finish.isFinishing());
        assertNull(shadowOf(finish).getNextStartedActivity());
    }

    // back returns to the editor with the work as it was
    @Test
    public void backReturnsToEditorAsItWas() throws Exception {
        FinishActivity finish = toFinish();
        finish.findViewById(R.id.buttonBack).performClick();
        assertTrue(finish.isFinishing());
        editor.restart().start().resume();
        AppFlow.idle();
        assertFalse(editor.get().isFinishing());
        assertTrue(AppFlow.capture(EditorExteActivity.centerContainer).sameAs(canvas));
    }

    /** Editor on a photo; canvas captured; finish tapped (its intent kept; the editor goes to the background). */
    private void openEditorAndTapFinish() throws Exception {
        AppFlow.freshProcess();
        AppFlow.grantStorage();
        editor = AppFlow.openEditor(AppFlow.jpeg("work.jpg", 640, 480));
        canvas = AppFlow.capture(EditorExteActivity.centerContainer);
        editor.get().findViewById(R.id.buttonFinish).performClick();
        finishIntent = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), finishIntent.getComponent().getClassName());
        shadowOf(editor.get()).clearNextStartedActivities(); // the list is app-wide: forget the gallery's
        editor.pause().stop();
    }

    private FinishActivity toFinish() throws Exception {
        openEditorAndTapFinish();
        return Robolectric.buildActivity(FinishActivity.class, finishIntent).setup().get();
    }

    /** Taps save, waits for the saved message; returns the one new PNG (the folder then holds {@code count}). */
    private static File save(FinishActivity finish, File dir, int count) throws Exception {
        File[] before = dir.exists() ? dir.listFiles() : new File[0];
        finish.findViewById(R.id.mainOption5).performClick();
        AppFlow.waitFor(() -> ShadowToast.shownToastCount() == count);
        assertEquals(finish.getString(R.string.ImageSavedToGalleryMessage), ShadowToast.getTextOfLatestToast());
        File[] pngs = dir.listFiles((d, name) -> name.endsWith(".png"));
        assertEquals(count, pngs.length);
        return Arrays.stream(pngs).filter(f -> !Arrays.asList(before).contains(f)).findFirst().get();
    }

    private static AlertDialog tapNew(FinishActivity finish) {
        finish.findViewById(R.id.buttonNew).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** ACTION_SEND of an image with the app's message and link; the stream is the finished image. */
    private void assertSharesImage(Intent send, String text) {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap image = BitmapFactory.decodeFile(stream.getPath());
        assertEquals(canvas.getWidth(), image.getWidth());
        assertEquals(canvas.getHeight(), image.getHeight());
        int tl = image.getPixel(image.getWidth() / 4, image.getHeight() / 4);
        assertTrue(Integer.toHexString(tl), Color.red(tl) > 200 && Color.green(tl) < 60 && Color.blue(tl) < 60);
    }
}
