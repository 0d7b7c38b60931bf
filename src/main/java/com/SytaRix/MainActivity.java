/*
 * Home screen that lets the user take a camera photo or pick one from the gallery, then hands that
 * single path to EditorActivity in the "all_path" extra and finishes itself. On entry it can cover
 * the screen with a timed GIF loading overlay. It also hosts banner and native ads, swapping
 * between them through the WebelinxAdManager listener callbacks. After a random number of picks it
 * shows a rate dialog. State is shared through static fields on MagicEffect (LOADING, counter,
 * countTop, isCameraOn, allPaths) and ErasingController, and init must run before loading()
 * because loading uses the views that init looks up.
 */
package com.SytaRix;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.SytaRix.Help.Erasing.ErasingController;
import com.SytaRix.Help.Miscellaneous.CameraHelper;
import com.SytaRix.Help.Miscellaneous.MagicEffect;
import com.SytaRix.Manager.WebelinxAdManager;
import com.SytaRix.Model.Constants;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.io.IOException;
import java.util.Random;

import pl.droidsonroids.gif.GifDrawable;

public class MainActivity extends MainExteActivity implements WebelinxAdManager.AdManagerListener{

    private RelativeLayout layoutRoot;
    private ImageView camera, gallery, more;
    private RelativeLayout BannerHolder, NativeHolder;

    CameraHelper cameraHelper;
    private boolean isBannerClicked;
    private boolean isInterstitialShow;

    private RelativeLayout loadingContainer, logoContainer;
    GifDrawable gifFromResource;

    SharedPreferences sp_start;
    SharedPreferences.Editor editor;
    private boolean nativeLoaded = false;
    CountDownTimer ct;

    private String ratedSP = "RATED_SP";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A manager is built only when getInstance returns null, so one made earlier in the
        // process is reused.
        if (WebelinxAdManager.getInstance() == null) new WebelinxAdManager(getApplicationContext(), false);
        init();
        // Both backgrounds are found by resource name at run time; if no drawable has that name,
        // getIdentifier yields 0.
        layoutRoot.setBackgroundResource(getResources().getIdentifier("bg", "drawable", getPackageName()));
        logoContainer.setBackgroundResource(getResources().getIdentifier("logo", "drawable", getPackageName()));
        // The "Start" preferences hold the RATED_SP flag, and the rate dialog writes to it through
        // this shared editor.
        sp_start = getSharedPreferences("Start", MODE_PRIVATE);
        editor = sp_start.edit();


        cameraHelper = new CameraHelper(this);

        // LOADING is static and is cleared when the timer finishes, when a photo is chosen or when
        // "more" is tapped, so later visits in the same process skip the overlay.
        if (MagicEffect.LOADING) {
            loadingContainer.setVisibility(View.VISIBLE);
            loading();
        } else {
            loadingContainer.setVisibility(View.GONE);
        }

        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
            WebelinxAdManager.getInstance().loadUnityExitAd(this);

        }
        // With isBannerClicked true, the first onResume takes its else branch and resets both
        // flags to false, so initNativeAdFB is called only from the second resume on.
        isBannerClicked = true;
        isInterstitialShow = false;
        initBannerAM();

        TextView textView = (TextView) findViewById(R.id.privacyPolicy);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, PrivacyPolicyActivity.class));

            }
        });
        editor.apply();
    }

    /**
     * Any running timer is cancelled first so two timers never drive the overlay at once; the
     * native ad holder stays hidden until the timer finishes.
     */
    private void loading() {
        if (ct != null) ct.cancel();
        loadingContainer.setVisibility(View.VISIBLE);
        NativeHolder.setVisibility(View.GONE);
        try {
            gifFromResource = new GifDrawable(getResources(), R.drawable.l1234);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ((ImageView) findViewById(R.id.loadingImage)).setImageDrawable(gifFromResource);
        gifFromResource.start();

        // The timer runs 6 s with ticks about 200 ms apart; the last tick before the finish
        // reports about 200 ms left, which is under 290, so the GIF stops and the overlay hides a
        // moment before onFinish.
        ct = new CountDownTimer(6000, 200) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.v("TIMER_REM", String.valueOf(millisUntilFinished));
                if (millisUntilFinished < 290) {
                    gifFromResource.stop();
                    loadingContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFinish() {
                // Setting ct to null lets onPause skip cancelling and lets onResume's "ct == null"
                // check start a new timer if LOADING were still set.
                ct = null;
                loadingContainer.setVisibility(View.GONE);
                NativeHolder.setVisibility(View.VISIBLE);
                MagicEffect.LOADING = false;
            }
        }.start();

    }

    /**
     * When the manager exists, its banner is added to the holder found in init. Otherwise the
     * holder is looked up again and emptied, and the inner check also finds no manager, so no
     * banner is added.
     */
    private void initBannerAM() {
        if (BannerHolder != null) {
            if (WebelinxAdManager.getInstance() != null) {
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            } else {
                BannerHolder = (RelativeLayout) findViewById(R.id.adView);
                BannerHolder.removeAllViews();
                if (WebelinxAdManager.getInstance() != null)
                    BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }
        }

    }

    private void showRateDialog() {
        // Resetting the counter here means, with countTop 12, that twelve more picks raise it to
        // 12 again, and the pick after those shows the dialog once more, unless the user has
        // rated.
        MagicEffect.counter = 0;
        final Dialog rateDialog = new Dialog(this);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rateDialog.setContentView(R.layout.dilaog_layout);
        TextView tv = (TextView) rateDialog.findViewById(R.id.dialog_text);
        tv.setText(getString(R.string.rate_dialog_text));

        Button dialogButtonYes = (Button) rateDialog.findViewById(R.id.dialog_button_yes);
        dialogButtonYes.setBackgroundResource(R.drawable.btn_empty);
        dialogButtonYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The rated flag is stored before the store link is tried, so checkCount stops
                // showing the dialog even when no app can open the link.
                editor.putBoolean(ratedSP, true);
                editor.apply();
                Uri uri = Uri.parse(getString(R.string.link_to_app));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Checking for a matching activity first avoids an ActivityNotFoundException; if
                // there is none, the dialog stays open and a toast is shown.
                if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    rateDialog.dismiss();
                    // This uses request code 1234, the same code as the gallery pick;
                    // onActivityResult acts on 1234 only when the result is RESULT_OK.
                    startActivityForResult(intent, 1234);
                } else {
                    Toast.makeText(getApplicationContext(), "Rate not available.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button dialogButtonNo = (Button) rateDialog.findViewById(R.id.dialog_button_no);
        dialogButtonNo.setBackgroundResource(R.drawable.btn_empty);
        dialogButtonNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rateDialog.dismiss();
            }
        });

        rateDialog.show();
    }

    @Override
    public void init() {
        super.init();

        layoutRoot = (RelativeLayout) findViewById(R.id.root);
        BannerHolder = (RelativeLayout) findViewById(R.id.adView);
        NativeHolder = (RelativeLayout) findViewById(R.id.native_ad_holder);
        loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainerR);
        logoContainer = (RelativeLayout) findViewById(R.id.logoContainer);

        camera = (ImageView) findViewById(R.id.start_camera);
        // nextInt(6) returns 0 to 5, so countTop is 10 to 15, and it is drawn again on every
        // create.
        MagicEffect.countTop = (new Random()).nextInt(6) + 10;
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isCameraOn blocks a second camera launch from repeated taps until
                // onActivityResult clears it for code 1313.
                if (!MagicEffect.isCameraOn) {
                    MagicEffect.isCameraOn = true;
                    cameraHelper.dispatchTakePictureIntent(1313, MainActivity.this);
                }
            }
        });

        gallery = (ImageView) findViewById(R.id.start_gallery);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                Intent chooser = Intent.createChooser(intent, "Select Picture");
                // Request code 1234 is the code that onActivityResult treats as a gallery pick.
                startNewActivity(chooser, false, 1234);
            }
        });

        more = (ImageView) findViewById(R.id.start_more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing LOADING keeps onResume from showing the overlay again after returning
                // from the store.
                MagicEffect.LOADING = false;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.link_to_store)));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
    }


    /**
     * Codes 1313 (camera) and 1234 (gallery) share one success path: count the pick, drop the
     * loading state, mark Constants as single photo and running, put a one-element path array into
     * an EditorActivity intent, start it unless CLICKED_ON_EDIT is set, and finish in either case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1313) {
            MagicEffect.isCameraOn = false;
            if (resultCode == RESULT_OK) {
                // checkCount runs before finish(), so a rate dialog may be shown while this
                // activity is closing.
                checkCount();
                MagicEffect.LOADING = false;
                Constants.getInstance(getApplicationContext()).setSinglePhoto(true);
                Constants.getInstance(getApplicationContext()).setRunning(true);
                loadingContainer.setVisibility(View.GONE);
                MagicEffect.LOADING_HIDE = true;
                Intent intent = new Intent(this, EditorActivity.class);
                // handleBigCameraPhoto supplies the path of the captured image, which is stored
                // both in MagicEffect.allPaths and in the intent extra.
                MagicEffect.allPaths = new String[]{cameraHelper.handleBigCameraPhoto()};
                ErasingController.CURRENT_BGD_SELECTED = 3;
                intent.putExtra("all_path", MagicEffect.allPaths);
                setResult(RESULT_OK, intent);

                if (!ErasingController.CLICKED_ON_EDIT) {
                    startActivity(intent);
                }
                finish();
            } else if (resultCode == RESULT_CANCELED) {

                // On cancel, the file that CameraHelper prepared for the capture is deleted so no
                // empty output is left behind.
                if (cameraHelper.output != null) {
                    cameraHelper.output.delete();
                }
            }
        }

        if (requestCode == 1234) {
            if (resultCode == RESULT_OK) {
                checkCount();
                MagicEffect.LOADING = false;
                Constants.getInstance(getApplicationContext()).setSinglePhoto(true);
                Constants.getInstance(getApplicationContext()).setRunning(true);
                loadingContainer.setVisibility(View.GONE);
                MagicEffect.LOADING_HIDE = true;
                Uri selectedImage = data.getData();
                String imgPath = getPath(this.getApplicationContext(), selectedImage);

                Intent intent = new Intent(this, EditorActivity.class);
                MagicEffect.allPaths = new String[]{imgPath};

                ErasingController.CURRENT_BGD_SELECTED = 3;

                intent.putExtra("all_path", MagicEffect.allPaths);
                setResult(RESULT_OK, intent);

                if (!ErasingController.CLICKED_ON_EDIT) startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Queries MediaStore's DATA column and reads only the first row. It returns the literal "Not
     * found" when there is no cursor, no row or a null value, and it closes the cursor whenever
     * one was returned.
     */
    private String getPath(Context context, Uri selectedImage) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        String picturePath = null;
        Cursor cursor = context.getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return picturePath == null ? "Not found" : picturePath;
    }

    /**
     * Does the same loading shutdown as the photo branches, but without leaving the screen.
     */
    public void refreshGallery() {
        MagicEffect.LOADING = false;
        loadingContainer.setVisibility(View.GONE);
        MagicEffect.LOADING_HIDE = true;
    }

    // Shows the rate dialog once enough photos have been picked, otherwise counts up
    public void checkCount() {
        // The counter is checked before it is incremented: with countTop 12, calls 1 to 12 raise
        // it from 0 to 12, and call 13 shows the dialog, unless the user has already rated.
        if (MagicEffect.counter >= MagicEffect.countTop && !sp_start.getBoolean(ratedSP, false)) {
            showRateDialog();
        } else {
            MagicEffect.counter++;
        }
    }

    @Override
    public void onResume() {
        // Refreshing the listener and asking for a native ad on every resume lets this activity
        // take the callbacks back after another screen has used the manager.
        clicked = false;
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
            WebelinxAdManager.getInstance().getNativeAd();
        }
        if (!isBannerClicked && !isInterstitialShow) {
            initNativeAdFB();
        } else {
            isInterstitialShow = false;
            isBannerClicked = false;
        }

        // If the holder is null, it is looked up again and given a fresh banner; when init has
        // already found it, this step is skipped.
        if (BannerHolder == null) {
            BannerHolder = (RelativeLayout) findViewById(R.id.adView);
            BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null)
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
        }
        // inApp is true only between this resume and the next onPause.
        WebelinxAdManager.inApp = true;

        // A timer cancelled in onPause leaves LOADING set and ct null, so the overlay starts again
        // from the full 6 s here.
        if (MagicEffect.LOADING && ct == null) loading();

        super.onResume();
    }

    private void initNativeAdFB() {
    }


    @Override
    protected void onPause() {
        super.onPause();
        WebelinxAdManager.inApp = false;

        // A paused timer is let go, as onFinish lets it go, so onResume starts loading again.
        if (ct != null) {
            ct.cancel();
            ct = null;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the first child is treated as the banner and cast to AdView before it is destroyed.
        if (BannerHolder.getChildCount() > 0) {

            AdView banner = (AdView) BannerHolder.getChildAt(0);
            if (banner != null) {
                banner.destroy();

            }
        }

        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().exitApp();
        }
    }

    @Override
    public void onBackPressed() {
        if (WebelinxAdManager.getInstance() != null) {
            // finish() is called here when no exit ad is shown; otherwise onInterstitialClose
            // finishes when the exit ad closes.
            if (!WebelinxAdManager.getInstance().showUnityAd()) {
                finish();
            }
        }
    }

    @Override
    public void onInterstitialShow(String placementName) {
        placementName.equalsIgnoreCase(getString(R.string.StartAd));
    }

    /**
     * Only the ExitAd placement closes the screen, which completes the back press that showed it.
     */
    @Override
    public void onInterstitialClose(String placementName) {
        if (placementName.equalsIgnoreCase(getString(R.string.ExitAd))) {
            finish();
        }
    }

    @Override
    public void onNativeClicked() {
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().getNativeAd();
        }
    }

    /**
     * The holder views are bound before setNativeAd, and the headline, body and call to action are
     * cut to 30, 90 and 15 characters. nativeLoaded stays true afterwards, which keeps later
     * banner loads from taking the slot back.
     */
    @Override
    public void onNativeLoaded(UnifiedNativeAd unifiedNativeAd) {
        if (unifiedNativeAd != null && NativeHolder != null) {
            nativeLoaded = true;
            BannerHolder.setVisibility(View.GONE);
            UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.advanced_native_ad, null);
            adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
            adView.setMediaView((MediaView) adView.findViewById(R.id.contentad_image));
            adView.setBodyView(adView.findViewById(R.id.contentad_body));
            adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
            ((TextView) adView.getHeadlineView()).setText(reformatText(unifiedNativeAd.getHeadline(), 30));
            ((TextView) adView.getBodyView()).setText(reformatText(unifiedNativeAd.getBody(), 90));
            ((TextView) adView.getCallToActionView()).setText(reformatText(unifiedNativeAd.getCallToAction(), 15));
            adView.setNativeAd(unifiedNativeAd);
            // Clearing the holder first means a later native ad replaces the old one instead of
            // stacking under it.
            NativeHolder.removeAllViews();
            NativeHolder.setVisibility(View.VISIBLE);
            NativeHolder.addView(adView);

            Log.v("NATIVE_TEST", "object received");
        } else {
            if (NativeHolder != null)
                NativeHolder.setVisibility(View.GONE);

            Log.v("NATIVE_TEST", "object NOT received");
        }
    }

    /**
     * Text longer than the limit keeps its first allowedMax characters plus "...": a 20-character
     * call to action with limit 15 becomes 18 characters. Text at or under the limit is returned
     * as is, and null becomes "".
     */
    public CharSequence reformatText(CharSequence string, int allowedMax) {
        if (string != null) {
            if (string.length() > allowedMax) {
                string = string.subSequence(0, allowedMax) + "...";
            }
            return string;
        } else {
            return "";
        }

    }


    /**
     * The clicked banner is destroyed and replaced with a new one from the manager, so the holder
     * keeps one child.
     */
    @Override
    public void onBannerClicked() {
        if (BannerHolder != null && BannerHolder.getChildCount() > 0) {

            AdView banner = (AdView) BannerHolder.getChildAt(0);
            if (banner != null) {
                banner.destroy();
                BannerHolder.removeAllViews();
                if (WebelinxAdManager.getInstance() != null)
                    BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }
        }
    }

    @Override
    public void onBannerLoaded() {
        // A banner is shown only while no native ad has loaded; otherwise the native ad keeps the
        // slot.
        if (BannerHolder != null && !nativeLoaded) {
            BannerHolder.setVisibility(View.VISIBLE);
            NativeHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBannerFailedToLoad() {
        // The native holder is made visible whenever the banner holder exists or a native ad has
        // loaded.
        if (BannerHolder != null || nativeLoaded) {
            if (BannerHolder != null)
                BannerHolder.setVisibility(View.GONE);
            NativeHolder.setVisibility(View.VISIBLE);
        }
    }
}
