/*
 * Exercises the start screen, MainActivity, through Robolectric: the loading animation and storage
 * request, the privacy policy, reaching the editor from the gallery or camera, the store link and
 * the rate dialog. Each test begins with AppFlow.freshProcess, and all but two also grant storage.
 * The camera tests register MediaProvider under the media authority: it records the file it is
 * asked to scan, returns a numbered content URI and opens that file when the URI is read.
 * cameraWrites writes a photo through that URI as the camera would, and canOpen registers an
 * activity that can resolve a view intent for one link, so that code checking for a handler finds
 * one.
 */
package com.SytaRix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.SytaRix.Help.Miscellaneous.MagicEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    // loading animation, then the start screen; storage asked for; back closes the app
    @Test
    public void firstStartLoadsThenShowsStartScreenAndAsksForStorage() {
        AppFlow.freshProcess();
        MainActivity main = AppFlow.startMain().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.loadingContainerR).getVisibility());
        // Without storage granted, the request is made while the loading animation is still
        // showing.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // Advances the main looper 6.5 s, long enough for loading to end and the start buttons to
        // show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        assertEquals(View.GONE, main.findViewById(R.id.loadingContainerR).getVisibility());
        assertFalse(MagicEffect.LOADING);
        for (int id : new int[]{R.id.start_camera, R.id.start_gallery, R.id.start_more, R.id.privacyPolicy}) {
            assertTrue(main.findViewById(id).isShown());
        }
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // a pause during loading (the permission prompt, home) still ends in the start screen,
    // and the animation started is the one shown
    @Test
    public void pauseDuringLoadingStillEndsInStartScreen() throws Exception {
        AppFlow.freshProcess();
        File photo = AppFlow.jpeg("picked.jpg", 200, 100);
        ActivityController<MainActivity> start = AppFlow.startMain();
        MainActivity main = start.get();
        // One second into loading, a pause and resume mimic the permission prompt or leaving and
        // coming back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        start.pause().resume();
        // The drawable shown is the same gifFromResource instance the test inspects, and it is
        // still running after the resume.
        assertSame(main.gifFromResource, ((ImageView) main.findViewById(R.id.loadingImage)).getDrawable());
        assertTrue(main.gifFromResource.isRunning());

        // After a further 10 s loading has ended, the animation has stopped, and a gallery pick
        // still reaches the editor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(View.GONE, main.findViewById(R.id.loadingContainerR).getVisibility());
        assertFalse(main.gifFromResource.isRunning());
        Intent editor = AppFlow.pickFromGallery(main, photo);
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
    }

    // rules: once loaded (or with storage allowed) a start shows the buttons at once and asks nothing
    @Test
    public void laterStartSkipsLoadingAndGrantedStorageIsNotAskedFor() {
        AppFlow.freshProcess();
        AppFlow.grantStorage();
        // Marking loading as already done makes the start skip the animation.
        MagicEffect.LOADING = false;
        MainActivity main = AppFlow.startMain().get();
        assertEquals(View.GONE, main.findViewById(R.id.loadingContainerR).getVisibility());
        assertTrue(main.findViewById(R.id.start_gallery).isShown());
        // No request is recorded, because storage was already granted.
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    // privacy link -> policy text and link; back closes it
    @Test
    public void privacyLinkOpensPolicyAndBackCloses() {
        AppFlow.freshProcess();
        AppFlow.grantStorage();
        MainActivity main = AppFlow.startMain().get();
        main.findViewById(R.id.privacyPolicy).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), started.getComponent().getClassName());

        // Built from the intent the link started, so the policy activity sees what MainActivity
        // sent.
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, started).setup().get();
        TextView body = policy.findViewById(R.id.txtPrivacyPolicyBody);
        assertEquals(policy.getString(R.string.privacy_policy_body), body.getText().toString());
        TextView link = policy.findViewById(R.id.txtPrivacyPolicyLink);
        // The link text carries URLSpans; the first span's URL is checked, and LinkMovementMethod
        // makes it tappable.
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), URLSpan.class);
        assertEquals("https://example.com/privacy", spans[0].getURL());
        assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);

        policy.onBackPressed();
        assertTrue(policy.isFinishing());
        // Back closes only the policy screen; the start screen stays open.
        assertFalse(main.isFinishing());
    }

    // gallery pick -> editor with the picked file; the start screen closes
    @Test
    public void galleryPickOpensEditorWithThePhoto() throws Exception {
        AppFlow.freshProcess();
        AppFlow.grantStorage();
        File photo = AppFlow.jpeg("picked.jpg", 200, 100);
        MainActivity main = AppFlow.startMain().get();
        Intent editor = AppFlow.pickFromGallery(main, photo);
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets a one-element all_path array that holds the picked file's absolute path.
        assertArrayEquals(new String[]{photo.getAbsolutePath()}, editor.getStringArrayExtra("all_path"));
        assertTrue(main.isFinishing());
    }

    // camera -> capture intent with an output file -> OK -> editor with that file
    @Test
    public void cameraPhotoOpensEditor() throws Exception {
        AppFlow.freshProcess();
        AppFlow.grantStorage();
        // Registered under MediaStore.AUTHORITY so that content URIs with that authority resolve
        // to this provider.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        MainActivity main = AppFlow.startMain().get();
        main.findViewById(R.id.start_camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(1313, capture.requestCode);
        // The camera app's part is played here, writing a file through the intent's output URI.
        File out = cameraWrites(media, capture.intent);

        // The result carries no data, so the editor's path has to come from the output file the
        // activity set up itself.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertArrayEquals(new String[]{out.getAbsolutePath()}, editor.getStringArrayExtra("all_path"));
        assertTrue(main.isFinishing());
    }

    // rules: a second tap while the camera is open starts nothing; cancel deletes the file, opens nothing, re-arms
    @Test
    public void cameraCancelDeletesOutputAndSecondTapWaitsForResult() throws Exception {
        AppFlow.freshProcess();
        AppFlow.grantStorage();
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        MainActivity main = AppFlow.startMain().get();
        View camera = main.findViewById(R.id.start_camera);
        camera.performClick();
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        // Cleared so that the peek below sees only what the second tap starts.
        shadowOf(main).clearNextStartedActivities();
        camera.performClick();
        assertNull(shadowOf(main).peekNextStartedActivity());

        File out = cameraWrites(media, capture.intent);
        // Cancelling removes the written file and starts nothing.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertFalse(out.exists());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());

        // After the cancel, a new tap starts the capture again.
        camera.performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    // more opens the store link only when an app can open it
    @Test
    public void moreOpensStoreLinkOnlyWhenAnAppCanOpenIt() {
        AppFlow.freshProcess();
        AppFlow.grantStorage();
        MainActivity main = AppFlow.startMain().get();
        View more = main.findViewById(R.id.start_more);
        more.performClick();
        // With no app able to view the store link, the tap starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        canOpen(main, main.getString(R.string.link_to_store));
        more.performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(main.getString(R.string.link_to_store)), store.getData());
    }

    // after countTop + 1 picks the rate dialog; yes without a store: toast, stays; yes with one: store; no closes
    @Test
    public void rateDialogAfterEnoughPicks() throws Exception {
        AppFlow.freshProcess();
        AppFlow.grantStorage();
        File photo = AppFlow.jpeg("rate.jpg", 100, 100);

        MainActivity main = AppFlow.startMain().get();
        // One below countTop: the pick only raises counter to countTop and no dialog appears.
        MagicEffect.counter = MagicEffect.countTop - 1;
        AppFlow.pickFromGallery(main, photo);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MagicEffect.countTop, MagicEffect.counter);

        main = AppFlow.startMain().get();
        // Already at countTop: this pick shows the rate dialog and resets counter to 0.
        MagicEffect.counter = MagicEffect.countTop;
        AppFlow.pickFromGallery(main, photo);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals(0, MagicEffect.counter);
        assertEquals(main.getString(R.string.rate_dialog_text), ((TextView) rate.findViewById(R.id.dialog_text)).getText().toString());
        rate.findViewById(R.id.dialog_button_yes).performClick();
        // With nothing to open the app link, yes shows a toast and leaves the dialog up.
        assertEquals("Rate not available.", ShadowToast.getTextOfLatestToast());
        assertTrue(rate.isShowing());

        // Once the app link resolves, yes closes the dialog and starts it for result.
        canOpen(main, main.getString(R.string.link_to_app));
        rate.findViewById(R.id.dialog_button_yes).performClick();
        assertFalse(rate.isShowing());
        assertEquals(Uri.parse(main.getString(R.string.link_to_app)), shadowOf(main).getNextStartedActivityForResult().intent.getData());

        main = AppFlow.startMain().get();
        MagicEffect.counter = MagicEffect.countTop;
        AppFlow.pickFromGallery(main, photo);
        rate = ShadowDialog.getLatestDialog();
        // No simply closes the dialog.
        rate.findViewById(R.id.dialog_button_no).performClick();
        assertFalse(rate.isShowing());
    }

    /**
     * The media provider that Intent (targetSdk < 30) asks to scan a file:// capture output, as on a device:
     * it hands back a content URI that opens that file. Robolectric has none.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Scanned files in order; a file's URI number is its position plus one.
         */
        private final List<File> scanned = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Takes arg as the file path whatever the method is; the first scan returns a URI
            // ending in 1.
            scanned.add(new File(arg));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + scanned.size()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps the URI number back to a list index, e.g. 1 to 0, and opens the file in the
            // requested mode; parseMode turns strings such as "w" into open flags.
            File f = scanned.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * The same mapping as openFile, used by cameraWrites to find the file it wrote.
         */
        File fileOf(Uri uri) {
            return scanned.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining operations are not used by these tests and return null or 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Plays the camera app: writes a photo through the output URI of the capture intent; returns its file. */
    private static File cameraWrites(MediaProvider media, Intent capture) throws Exception {
        // The capture intent has to carry an output URI, otherwise the camera would have nowhere
        // to write.
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(uri);
        // The content resolver routes this URI to MediaProvider.openFile, which writes into the
        // scanned file; the copied photo is a 120x90 JPEG.
        try (OutputStream out = AppFlow.app().getContentResolver().openOutputStream(uri, "w")) {
            Files.copy(AppFlow.jpeg("cam.jpg", 120, 90).toPath(), out);
        }
        File file = media.fileOf(uri);
        // A non-empty file shows the write reached the file the provider maps to.
        assertTrue(file.length() > 0);
        return file;
    }

    /** Installs an app that can view the link. */
    private static void canOpen(Activity activity, String link) {
        // The resolved activity borrows the app's own ApplicationInfo so that the ResolveInfo is
        // complete.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "com.android.vending.Store";
        info.activityInfo.applicationInfo = activity.getApplicationInfo();
        // Registered for ACTION_VIEW on this exact URI, so only intents for this link resolve.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }
}
