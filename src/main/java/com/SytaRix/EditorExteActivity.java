/*
 * Runs the photo editing screen: it sizes a center canvas to an aspect ratio, keeps photos,
 * stickers, text, a frame and drawing in a WorkingArea, and drives them from a main footer row and
 * a tool row whose tags pick each action. Text enters a hidden EditText whose watcher re-renders
 * the last text image, while a Handler runnable blinks a cursor image. A layout listener measures
 * the keyboard from a height difference and closes text options when it drops. Static state in
 * this class, MagicEffect and WorkingArea is reset in initStaticValues before views are built, and
 * sizing finishes on first window focus.
 */
package com.SytaRix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.SytaRix.Adapter.FilterAdapter;
import com.SytaRix.Adapter.FontAdapter;
import com.SytaRix.Adapter.FrameAdapter;
import com.SytaRix.Adapter.StickersAdapter;
import com.SytaRix.Adapter.TextColorAdapter;
import com.SytaRix.Comp.MyDialog;
import com.SytaRix.Comp.MyGridInfo;
import com.SytaRix.Comp.WorkingArea;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import com.SytaRix.Help.Erasing.ErasingController;
import com.SytaRix.Help.Miscellaneous.ExifUtil;
import com.SytaRix.Help.Miscellaneous.FontItem;
import com.SytaRix.Help.Miscellaneous.Frame;
import com.SytaRix.Help.Miscellaneous.GPUImageGLSurfaceView;
import com.SytaRix.Help.Miscellaneous.ImageHelper;
import com.SytaRix.Help.Miscellaneous.MagicEffect;
import com.SytaRix.Help.Miscellaneous.PreferencesManager;
import com.SytaRix.Help.text.TextOptions;
import com.SytaRix.Manager.WebelinxAdManager;
import com.SytaRix.Model.Constants;
import com.SytaRix.Model.Font;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Besides being the activity, it receives WorkingArea selection callbacks, GPUImageView save
 * callbacks and ad manager events. onSelectImage, onPictureSaved and several ad callbacks are
 * empty here, and firstInitWindow, initFooters, checkIfSpecificTypeIsSelect and refreshPipIfExist
 * are empty or fixed hooks that a subclass can override.
 */
public class EditorExteActivity extends Activity implements WorkingArea.OnSelectInterface, GPUImageView.OnPictureSavedListener, WebelinxAdManager.AdManagerListener {
    /**
     * Optional listener told of each main type change by changeMainType; while it is null, changes
     * are not reported to anyone.
     */
    EditorChanges editorChanges;
    LinearLayout mainMenuLayout;
    RecyclerView recV;
    LinearLayout toolMenuLayout;
    RelativeLayout textManipulateLayout;


    RelativeLayout textLayout;
    /**
     * Static so other classes can reach the views; each new instance overwrites them in initView.
     * container is the whole canvas area whose layout params the text panels and keyboard handling
     * rewrite.
     */
    public static RelativeLayout container;
    /**
     * The canvas itself. Its layout params width and height, set by setAspectRation, are the size
     * used for frames, texture tiling, image recentering and the Finish capture.
     */
    public static RelativeLayout centerContainer;
    ImageButton buttonBack, buttonFinish;
    LinearLayout opacitySlider, outlineSlider;

    /**
     * Static because changeLastSticker is static and reaches the canvas through it; assigned in
     * onCreate from R.id.workArea.
     */
    public static WorkingArea workArea;
    /**
     * Set when the leave dialog is confirmed; onBackPressed then skips the dialog and goes
     * straight to the Back ad or finish.
     */
    private boolean backClicked = false;
    DialogInterface.OnClickListener dialogClickListener;


    /**
     * Main footer buttons, indexed 0 to 6 by getImageViewByNumber(i, true). Their tags hold the
     * MagicEffect type numbers that the click listener parses and selectMainOptionByType matches.
     */
    ImageView mainOption0, mainOption1, mainOption2, mainOption3, mainOption4, mainOption5, mainOption6;
    /**
     * Tool row buttons indexed 1 to 6; their icons and tags are rewritten per mode from
     * Constants.stickersResIDs or Constants.drawResIDs. In draw mode slot 2 shows the color swatch
     * and slots 4 and 5 the undo and redo icons.
     */
    public ImageView toolOption1, toolOption2, toolOption3, toolOption4, toolOption5, toolOption6;
    /**
     * textOption5 is bound to the view R.id.textOption6, which is the id the text option listener
     * switches on for it.
     */
    ImageView textOption1, textOption2, textOption3, textOption4, textOption5;

    /**
     * The footer button last clicked. openDialog's dismiss callback reads its tag to know which
     * dialog closed.
     */
    public static ImageView currentImage;
    /**
     * -1 at start means no main type is chosen. previousMainType holds the value before the latest
     * click, so a second tap on the same main button can be told apart from a first one.
     */
    public static int currentMainType;
    int previousMainType;
    /**
     * The text option bar's layout params as inflated. closeKeyboard replaces them with
     * margin-based params, and textOption1 and openKeyboardAndAllTextOptions put these back.
     */
    ViewGroup.LayoutParams textManipulateLayoutParams;

    TextColorAdapter.CustomDialogInterface gridInterface;

    /**
     * Raised when Finish captures the canvas and lowered again in onResume.
     */
    public static boolean SAVE = false;
    MyDialog dialog;

    /**
     * Tells the shared yes/no listener what a positive answer means: 0 leaves the editor, 1 clears
     * the drawing.
     */
    int yesNoChooseMeaning;

    RelativeLayout rootLayout;

    /**
     * Filled only by getInstance.
     */
    private static EditorExteActivity ourInstance;


    /**
     * Height of the tool row, read in openKeyboardAndAllTextOptions before the row is hidden, and
     * subtracted from the container height to get MagicEffect.CURRENT_KEYBOARD_TOP.
     */
    static int toolMenuHeight;
    /**
     * True from initStaticValues until the first onWindowFocusChanged, which does the one-time
     * sizing and clears it; setAspectRation skips its closing requestLayout while it is still
     * true.
     */
    static boolean firstIn;

    /**
     * Recomputed by setScale as a tenth of the screen width minus 10, for example 98 on a 1080
     * pixel wide screen.
     */
    public static int MARGIN = 100;

    /**
     * These static flags coordinate the keyboard, the text option panels and the blink runnable
     * across several listeners; initStaticValues resets most of them on each launch, since statics
     * outlive an activity instance in the same process.
     */
    public static boolean isKeyboardVisible = false;
    public static boolean startFromEditText = false;
    public static boolean cursorLookAtLastPlace = false;
    /**
     * Text opacity from 0 to 255, the range of opacitySeekBar; CURRENT_OUTLINE_OPACITY is the same
     * for the outline.
     */
    public static int CURRENT_OPACITY = 255;
    public static int CURRENT_OUTLINE_OPACITY = 255;
    public static boolean lastValueValid = false;
    public static boolean isTextOptionsUp = false;
    public static boolean outlineSettings = false;
    /**
     * Gate for closing: when the keyboard drops, the layout listener closes the text options only
     * while this is true. The font, color and outline panels clear it before hiding the keyboard,
     * so that drop keeps their panel open.
     */
    public static boolean permissionToCloseTextOptions = false;
    /**
     * Raised when the sticker footer or the sticker main button is shown.
     */
    public static boolean isSticker = false;

    private RelativeLayout BannerHolder;
    public ArrayList<NativeAd> nativeAd;
    private boolean isBannerClicked;
    private boolean isInterstitialShow;
    /**
     * Public so a subclass can choose another layout before onCreate passes it to setContentView.
     */
    public int displayLayout = R.layout.activity_editor_exte;

    /**
     * counter counts taps up to countTop. Reaching it shows the rate dialog, which sets the
     * counter back to 0, unless the user has already rated.
     */
    public void checkCount(){
        // Example with countTop 3 and no rating stored: taps at counter 0, 1 and 2 only count up,
        // and the fourth tap shows the dialog, which resets the counter to 0. Once rated, the
        // counter only grows.
        if(MagicEffect.counter >=  MagicEffect.countTop && !sp_start.getBoolean(ratedSP, false)){
            showRateDialog();
        }else{
            MagicEffect.counter++;
        }
    }
    /**
     * Reset to false in initStaticValues. While false at Finish, with the app running and
     * ErasingController.CURRENT_BGD_SELECTED at 2 or 3, the canvas background is removed before
     * the capture.
     */
    public boolean isBackgroundChanged;

    /**
     * Resets the counter first, so a No answer starts a fresh count. Yes stores the rated flag
     * before looking for a store handler, so checkCount never offers the dialog again even when
     * only the toast is shown.
     */
    private void showRateDialog() {
        MagicEffect.counter = 0;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dilaog_layout);
        TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
        text.setText(getString(R.string.rate_dialog_text));
        Button yes_button = (Button) dialog.findViewById(R.id.dialog_button_yes);
        yes_button.setBackgroundResource(R.drawable.btn_empty);
        yes_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editor.putBoolean(ratedSP,true);
                editor.apply();
                Uri uri = Uri.parse(getString(R.string.link_to_app));
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // Lists activities able to open the link; with none, the dialog stays open and a
                // toast is shown instead.
                List<ResolveInfo> list = getPackageManager().queryIntentActivities(goToMarket, 0);
                if (list.size() > 0) {
                    dialog.dismiss();
                    // onActivityResult acts only on request code 1, so returning from the store
                    // runs no further code here.
                    startActivityForResult(goToMarket, 1234);
                }
                else {
                    Toast.makeText(getApplicationContext(),"Rate not available.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button no_button = (Button) dialog.findViewById(R.id.dialog_button_no);
        no_button.setBackgroundResource(R.drawable.btn_empty);
        no_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Key of the rated flag in the "Start" preferences file.
     */
    private String ratedSP = "RATED_SP";
    /**
     * Keyboard tracking in pixels: the current and previous differences between the root view
     * height and rootLayout height, and the baseline difference with no keyboard, taken from
     * getNavBarHeight.
     */
    static int trenutnaVisinaTastature;
    public static int pomerajTastature;
    static int predhodnaVisinaTastature;
    SharedPreferences sp_start;
    /**
     * Chooses what a pick in the sticker strip does: false adds a new sticker, true replaces the
     * selected one through changeLastSticker.
     */
    public boolean isFromEdit;
    /**
     * Editor on the "Start" preferences, kept for the rate dialog's write.
     */
    SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without storage write permission the activity finishes at once; the early return skips
        // setContentView, so no code below touches views. initStaticValues and onResume repeat
        // this check.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

        } else {
            finish();
            return;
        }
        if (WebelinxAdManager.getInstance() == null) {
            new WebelinxAdManager(getApplicationContext(),false);
        }
        sp_start = getSharedPreferences("Start", Context.MODE_PRIVATE);
        editor = sp_start.edit();
        editor.apply();
        // Must run before setContentView and initView: it sets fontListColor and the default text
        // color, which initView's font list and cursor tint use, and raises firstIn, which arms
        // onWindowFocusChanged.
        initStaticValues();
        // A window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(displayLayout);
        // Low profile is applied before and after the not-fullscreen flag is swapped for the
        // fullscreen one.
        darkSoftKey();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        darkSoftKey();

        // The baseline keyboard height is the navigation bar height; the layout listener treats a
        // root height difference equal to it as the keyboard being closed.
        pomerajTastature = getNavBarHeight(this);
        predhodnaVisinaTastature = trenutnaVisinaTastature = pomerajTastature;
        initView();
        initFooters();
        // Starts with no main type; changeMainType reports -1 to a listener if one is set.
        currentMainType = -1;
        previousMainType = -1;
        changeMainType(currentMainType);
        // Photo mode goes through the shared footer fallback. Otherwise, with four main buttons,
        // the format footer is shown, and the sticker footer only when an override of
        // populateFormat returns false.
        if (Constants.getInstance(getApplicationContext()).isPhoto()) {
            solveMissingStickersTextOrPhotos();
        } else {
            if (Constants.getInstance(getApplicationContext()).mainCount == 4) {
                if (!populateFormat()) {
                    if (Constants.getInstance(getApplicationContext()).isStickers()) {
                        populateStickerFooter();
                    }
                }
            }
        }

        // Stays true while this editor runs; cleared in onDestroy and when leaving is confirmed.
        MagicEffect.isStartedFromEditor = true;
        workArea = ((WorkingArea) findViewById(R.id.workArea));
        if (workArea != null) {
            workArea.setBackgroundColor(Color.TRANSPARENT);
        }
        setDialogClickListener();
        // nativeAd ends as null whenever an ad manager instance exists and as an empty list
        // otherwise.
        nativeAd = new ArrayList<>();
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
            nativeAd = null;
        }
        this.isBannerClicked = true;
        this.isInterstitialShow = false;
        // BannerHolder was already found in initView, so with an ad manager present only the
        // direct add branch of initBannerAM runs.
        initBannerAM();

    }

    /**
     * framee holds the tiled texture that makeFrame draws into; frame holds the collage drawable
     * scaled to the canvas.
     */
    Bitmap framee;
    Bitmap frame;

    /**
     * Tiles b over the canvas size with makeBitmapFromTexture, then draws the result onto itself
     * through the DST_IN paint, which multiplies each pixel by its own alpha: fully opaque and
     * fully clear pixels stay as they are, partly clear ones fade further. Returns the tiled
     * bitmap, not the argument.
     */
    public Bitmap makeFrameBM(Bitmap b) {
        b = makeBitmapFromTexture(b, (float) centerContainer.getLayoutParams().width, (float) centerContainer.getLayoutParams().height);
        Canvas ctmp = new Canvas(b);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setXfermode(mPorterDuffXferMode);
        ctmp.drawBitmap(b, 0, 0, paint);
        return b;
    }

    /**
     * Decodes the current collage scaled to the canvas, tiles the texture resource over the canvas
     * and sets a copy as centerContainer's background. The copy is taken before the DST_IN
     * self-draw, so that draw changes only framee and not the background.
     */
    public void makeFrame(int texture) {
        frame = BitmapFactory.decodeResource(getResources(),
                MagicEffect.getInstance().CURRENT_COLLAGE);
        if (frame != null)
            frame = Bitmap.createScaledBitmap(frame, centerContainer.getLayoutParams().width, centerContainer.getLayoutParams().height, true);
        framee = BitmapFactory.decodeResource(getResources(), texture);
        framee = makeBitmapFromTexture(framee, (float) centerContainer.getLayoutParams().width, (float) centerContainer.getLayoutParams().height);
        centerContainer.setBackground(new BitmapDrawable(framee.copy(framee.getConfig(), true)));
        Canvas ctmp = new Canvas(framee);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setXfermode(mPorterDuffXferMode);
        ctmp.drawBitmap(framee, 0, 0, paint);
    }

    /**
     * Tiles a texture over a width by height bitmap, scaling each tile to width/tilesX by
     * height/tilesY so the grid fits the area. Example: 1080 by 1080 with a 500 by 400 texture
     * gives tilesX 3, tilesY 3 and 360 by 360 tiles. At 1001 wide with a 300 wide texture, tilesX
     * is 4 and tiles are 250 wide, leaving the last pixel column transparent. The texture must be
     * non-null with a positive size.
     */
    public Bitmap makeBitmapFromTexture(Bitmap bitmap, float width, float height) {


        int imagWidth = bitmap.getWidth();
        int imagHeight = bitmap.getHeight();

        int visWidth = (int) (width);
        int visHeight = (int) (height);

        // Adding 1 means a texture larger than the area still yields one tile, scaled down to the
        // full size.
        int tilesX = visWidth / imagWidth + 1;
        int tilesY = visHeight / imagHeight + 1;

        Bitmap cropped = Bitmap.createScaledBitmap(bitmap, visWidth / tilesX, visHeight / tilesY, false);

        Bitmap finalBitmap = Bitmap.createBitmap(visWidth, visHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);

        // A null paint copies the tile pixels as they are, without filtering.
        for (int x = 0; x < tilesX; x++) {
            for (int y = 0; y < tilesY; y++) {
                canvas.drawBitmap(cropped, cropped.getWidth() * x, cropped.getHeight() * y, null);
            }
        }

        return finalBitmap;
    }

    /**
     * Run flag of the blink loop. Whoever stops blinking clears it, removes pending callbacks and
     * removes the last cursor image; the runnable returns without reposting while it is false.
     */
    public static boolean isupdateTimerThreadRun;


    /**
     * With a holder and an ad manager, the banner is added and the method returns. With a holder
     * but no manager, the holder is looked up again and emptied and nothing is added. With no
     * holder nothing happens.
     */
    private void initBannerAM() {
        if (this.BannerHolder != null) {
            if (WebelinxAdManager.getInstance() != null) {
                this.BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
                return;
            }
            this.BannerHolder = (RelativeLayout) findViewById(R.id.adView);
            this.BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null) {
                this.BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }
        }
    }

    /**
     * Main thread handler that posts updateTimerThread.
     */
    public Handler customHandler;
    public Runnable updateTimerThread;
    /**
     * The last half-second slot, uptime divided by 500, in which the cursor was toggled.
     */
    int previousTimeInSeconds;
    String currentText = "";
    /**
     * Chooses the next toggle: true adds a cursor image, false removes the last one.
     */
    boolean blink;
    Bitmap bmp;
    Bitmap scaledBitmap;
    GPUImage gpuImage;
    ArrayList<MyGridInfo> data;
    /**
     * Cursor drawable scaled to 30 by 120 and tinted by changeCursorColor; it goes onto the canvas
     * as a TYPE_CURSOR image.
     */
    Bitmap cursor;
    /**
     * Hidden field that receives keyboard input; its TextWatcher is where typed text reaches the
     * canvas.
     */
    public EditText hidenEdit;
    float cursorX, cursorY;

    RecyclerView gridTextColor;
    TextColorAdapter gridAdapter;
    RelativeLayout gridContainer;

    ListView fontListView;

    FontAdapter fontAdapter;

    SeekBar opacitySeekBar, outlineSeekBar;
    public ImageView progressBar;
    Animation rotate;

    /**
     * Paths from the starting intent's "all_path" extra; null when the extra is absent.
     */
    public String[] allPath;

    /**
     * Decoded only to read a single photo's aspect ratio in initStaticValues, then recycled.
     */
    Bitmap bitmapForSize;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs the setup that needs real view sizes once, on the first focus after layout; firstIn
        // is cleared at the end so later focus changes skip it. setAspectRation gets
        // MagicEffect.CURRENT_ASPECT itself, so images are not repositioned by this call.
        if (firstIn) {
            setAspectRation(MagicEffect.CURRENT_ASPECT);
            setScale();
            allPath = getIntent().getStringArrayExtra("all_path");
            if (MagicEffect.CURRENT_ASPECT == null)
                MagicEffect.CURRENT_ASPECT = "";
            // An empty aspect yields equal width and height, a ratio of 1; "16:9" gives 16 and 9,
            // and a string without a colon throws.
            int aspectWidth = 1;
            int aspectHeight = 1;
            if (!MagicEffect.CURRENT_ASPECT.equals("")) {
                aspectWidth = Integer.parseInt(MagicEffect.CURRENT_ASPECT.split(":")[0]);
                aspectHeight = Integer.parseInt(MagicEffect.CURRENT_ASPECT.split(":")[1]);
            } else {
                aspectWidth = centerContainer.getLayoutParams().width;
                aspectHeight = centerContainer.getLayoutParams().width;
            }
            // With no paths the count is 0, which orderImages maps to a 0 by 0 grid.
            orderImages(allPath == null ? 0 : allPath.length, aspectWidth / (double) aspectHeight);
            workArea.setCenterContainerHeight(centerContainer.getLayoutParams().height);
            workArea.setCenterContainerWidth(centerContainer.getLayoutParams().width);
            startAnimationForProgress();
            // WorkingArea.firstInit is true only while the listener is being set.
            WorkingArea.firstInit = true;
            workArea.setListener(this);
            ArrayList<String> pathList = new ArrayList<>();
            if (allPath != null) {
                Collections.addAll(pathList, allPath);
            }
            WorkingArea.firstInit = false;
            workArea.setEditorExteActivity(this);
            firstIn = false;
            centerContainer.requestLayout();
            // Called after the canvas has its size, so an override can rely on it.
            firstInitWindow();
        }
    }

    /**
     * Guards stopSelf so its freeing of bitmaps runs at most once.
     */
    protected boolean memoryClean = false;

    /**
     * Empty here; a subclass can place work that needs the sized canvas.
     */
    public void firstInitWindow() {

    }

    /**
     * Splits size items into a grid of parts[0] by parts[1] following a width to height ratio.
     * Ratio exactly 1: two items give 2 by 1, more give a square of ceil(sqrt(size)). One item
     * gives 1 by 1. Otherwise parts[1] is size/(ratio+1) rounded and parts[0] is size/parts[1]
     * rounded: ratio 1.5 and size 6 give parts[1] = (int)(2.4+0.5) = 2 and parts[0] = 3. Size 0
     * yields 0 by 0.
     */
    public int[] orderImages(int size, double ratio) {
        int[] parts = new int[2];
        // The ratio is compared exactly to 1.0, so 0.9999 takes the general branch.
        if (ratio == 1.0f && size == 2) {
            parts[0] = 2;
            parts[1] = 1;
        } else if (ratio == 1.0f && size > 1) {
            // Adds 1 only when the square root has a fraction: size 4 gives 2 by 2, size 5 gives 3
            // by 3.
            parts[0] = parts[1] = (int) Math.sqrt(size) + (Math.sqrt(size) - (int) Math.sqrt(size) == 0 ? 0 : 1);
        } else if (size == 1) {
            parts[0] = parts[1] = 1;
        } else {
            // A parts[1] of 0 is treated as 1 in the next line to avoid dividing by zero.
            parts[1] = (int) (size / (ratio + 1.0f) + 0.5);
            parts[0] = (int) ((float) size / (parts[1] > 0 ? parts[1] : 1) + 0.5);
        }
        // Rounding can leave too few cells; parts[0] then grows when the ratio is below 1 and
        // parts[1] otherwise. Example ratio 1.1, size 7: parts[1] = (int)(3.33+0.5) = 3, parts[0]
        // = (int)(2.33+0.5) = 2, and 6 < 7 makes parts[1] 4.
        if (parts[0] * parts[1] < size) {
            if (ratio < 1.0f) {
                parts[0]++;
            } else {
                parts[1]++;
            }
        }
        return parts;
    }

    /**
     * Builds every view reference and listener. Drawables are looked up by name with
     * getIdentifier, which returns 0 for a missing name.
     */
    public void initView() {

        int id = getResources().getIdentifier(
                "bg",
                "drawable", getPackageName());

        findViewById(R.id.rootLayout).setBackgroundResource(id);

        id = getResources().getIdentifier(
                "text_editor_bg",
                "drawable", getPackageName());

        findViewById(R.id.textLayout).setBackgroundResource(id);

        id = getResources().getIdentifier(
                "icon_opacity",
                "drawable", getPackageName());
        ((ImageView) findViewById(R.id.iconOpacityView)).setImageResource(id);
        id = getResources().getIdentifier(
                "icon_outline",
                "drawable", getPackageName());
        ((ImageView) findViewById(R.id.iconOutlineView)).setImageResource(id);

        // BannerHolder is set here, so initBannerAM in onCreate finds it.
        BannerHolder = (RelativeLayout) findViewById(R.id.adView);

        progressBar = (ImageView) findViewById(R.id.progressBar);

        rootLayout = ((RelativeLayout) findViewById(R.id.rootLayout));
        // Runs after every layout pass. The root view height minus rootLayout height is taken as
        // the keyboard height, navigation bar included. Example: root 2340 and layout 1500 give
        // 840; if the previous pass gave 126, the keyboard is rising and the flags are raised. A
        // later fall back to 126 closes the text options if permitted, then selects the last text
        // or picks another footer.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {

                        predhodnaVisinaTastature = trenutnaVisinaTastature;
                        // Recomputed every pass; closeKeyboard places the text option bar at this
                        // y.
                        MagicEffect.CURRENT_KEYBOARD_TOP = container.getHeight() - toolMenuHeight;
                        int rootViewHeight = rootLayout.getRootView().getHeight();
                        int rootLayoutHeight = rootLayout.getHeight();
                        trenutnaVisinaTastature = rootViewHeight - rootLayoutHeight;
                        // KEYBOARD_MAX only grows, so it holds the tallest keyboard seen;
                        // closeKeyboard uses it as the panel height and the container's bottom
                        // margin.
                        if (trenutnaVisinaTastature >= MagicEffect.KEYBOARD_MAX) {
                            MagicEffect.KEYBOARD_MAX = trenutnaVisinaTastature;
                        }
                        if (trenutnaVisinaTastature < predhodnaVisinaTastature) {
                            //Keyboard is getting down
                            if (permissionToCloseTextOptions) {
                                if (isTextOptionsUp) {
                                    closeEditText();
                                    if (workArea.selectLastImageByType(WorkingArea.TYPE_TEXT) == null) {
                                        checkWhatToSelect(WorkingArea.TYPE_TEXT);
                                    }
                                }
                            }
                        } else if (trenutnaVisinaTastature > predhodnaVisinaTastature) {
                            //Keyboard is getting up
                            isKeyboardVisible = true;
                            isTextOptionsUp = true;
                            permissionToCloseTextOptions = true;

                        }
                        // Back at the baseline, closing is allowed again so the next drop is acted
                        // on.
                        if (trenutnaVisinaTastature == pomerajTastature) {
                            permissionToCloseTextOptions = true;
                        }


                    }
                });

        mainMenuLayout = (LinearLayout) findViewById(R.id.mainManuLayout);
        recV = (RecyclerView) findViewById(R.id.footerRec);
        toolMenuLayout = (LinearLayout) findViewById(R.id.toolMenuLayout);
        textManipulateLayout = (RelativeLayout) findViewById(R.id.textManipulateLayout);
        textManipulateLayoutParams = textManipulateLayout.getLayoutParams();

        textLayout = (RelativeLayout) findViewById(R.id.textLayout);
        id = getResources().getIdentifier(
                "text_editor_bg",
                "drawable", getPackageName());
        textLayout.setBackgroundResource(id);

        container = (RelativeLayout) findViewById(R.id.Container);


        centerContainer = (RelativeLayout) findViewById(R.id.centerContainer);


        buttonBack = (ImageButton) findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(buttonClickListener);

        buttonFinish = (ImageButton) findViewById(R.id.buttonFinish);
        buttonFinish.setOnClickListener(buttonClickListener);

        opacitySlider = (LinearLayout) findViewById(R.id.opacitySlider);
        outlineSlider = (LinearLayout) findViewById(R.id.outlineSlider);

        mainOption0 = (ImageView) findViewById(R.id.mainOption0);
        mainOption1 = (ImageView) findViewById(R.id.mainOption1);
        mainOption2 = (ImageView) findViewById(R.id.mainOption2);
        mainOption3 = (ImageView) findViewById(R.id.mainOption3);
        mainOption4 = (ImageView) findViewById(R.id.mainOption4);
        mainOption5 = (ImageView) findViewById(R.id.mainOption5);
        mainOption6 = (ImageView) findViewById(R.id.mainOption6);

        // Main buttons 0 to 6 and tool buttons 1 to 6 share one listener, which tells them apart
        // by tag value.
        for (int i = 0; i <= 6; i++) {
            getImageViewByNumber(i, true).setOnClickListener(mainButtonClickListener);
        }

        toolOption1 = (ImageView) findViewById(R.id.toolOption1);
        toolOption2 = (ImageView) findViewById(R.id.toolOption2);
        toolOption3 = (ImageView) findViewById(R.id.toolOption3);
        toolOption4 = (ImageView) findViewById(R.id.toolOption4);
        toolOption5 = (ImageView) findViewById(R.id.toolOption5);
        toolOption6 = (ImageView) findViewById(R.id.toolOption6);

        for (int i = 1; i <= 6; i++) {
            getImageViewByNumber(i, false).setOnClickListener(mainButtonClickListener);
        }

        textOption1 = (ImageView) findViewById(R.id.textOption1);
        id = getResources().getIdentifier("icon_edit", "drawable", getPackageName());
        textOption1.setImageResource(id);
        textOption2 = (ImageView) findViewById(R.id.textOption2);
        id = getResources().getIdentifier("icon_font", "drawable", getPackageName());
        textOption2.setImageResource(id);
        textOption3 = (ImageView) findViewById(R.id.textOption3);
        id = getResources().getIdentifier("icon_text_color", "drawable", getPackageName());
        textOption3.setImageResource(id);
        textOption4 = (ImageView) findViewById(R.id.textOption4);
        id = getResources().getIdentifier("icon_text_outline", "drawable", getPackageName());
        textOption4.setImageResource(id);
        // The fifth text option is the view R.id.textOption6.
        textOption5 = (ImageView) findViewById(R.id.textOption6);
        id = getResources().getIdentifier("icon_drop_down", "drawable", getPackageName());
        textOption5.setImageResource(id);

        textOption1.setOnClickListener(textOptionClickListener);
        textOption2.setOnClickListener(textOptionClickListener);
        textOption3.setOnClickListener(textOptionClickListener);
        textOption4.setOnClickListener(textOptionClickListener);
        textOption5.setOnClickListener(textOptionClickListener);

        // The blink loop starts from a zero slot and the add phase.
        customHandler = new Handler();
        previousTimeInSeconds = 0;
        blink = true;
        cursor = BitmapFactory.decodeResource(getResources(),
                getResources()
                        .getIdentifier("cursor", "drawable", getPackageName()));
        // Scaled before tinting, so changeCursorColor works on the 30 by 120 shape. A missing
        // drawable leaves cursor null, and the tint is skipped.
        if (cursor != null)
            cursor = Bitmap.createScaledBitmap(cursor, 30, 120, false);
        changeCursorColor(MagicEffect.CURRENT_TEXT_COLOR);


        // Blinks the text cursor by adding and removing it every half second
        updateTimerThread = new Runnable() {
            // Reposts itself with no delay, so it runs on every main loop turn but acts only when
            // uptime/500 changes. Example: 12,340 ms is slot 24 and 12,500 ms is slot 25, so the
            // cursor toggles about every half second. Returning on a cleared flag ends the loop.
            public void run() {

                if (!isupdateTimerThreadRun)
                    return;
                // Recomputed on each run so the cursor follows the current canvas size.
                cursorX = centerContainer.getWidth() / 2;
                cursorY = centerContainer.getHeight() / 2;
                final long start = SystemClock.uptimeMillis();
                int seconds = (int) (start / 500);
                if (previousTimeInSeconds != seconds) {
                    if (blink) {
                        WorkingArea.lookAtLastValues = true;
                        // Once text exists and cursorLookAtLastPlace is set, the cursor values are
                        // taken from the last text image with its scale doubled; otherwise the
                        // cursor goes to the canvas centre, unscaled and unrotated.
                        if (cursorLookAtLastPlace && !textNotAddedYet) {
                            final WorkingArea.Img img = workArea.getLastImageByType(WorkingArea.TYPE_TEXT);
                            if (img != null) {
                                WorkingArea.lastX = img.getCenterX();
                                WorkingArea.lastY = img.getCenterY();
                                WorkingArea.lastScaleX = img.getScaleX() * 2;
                                WorkingArea.lastScaleY = img.getScaleY() * 2;
                                WorkingArea.lastAngle = img.getAngle();
                            }
                        } else {
                            WorkingArea.lastX = cursorX;
                            WorkingArea.lastY = cursorY;
                            WorkingArea.lastScaleX = 1;
                            WorkingArea.lastScaleY = 1;
                            WorkingArea.lastAngle = 0;
                        }
                        // The blinking cursor is itself a TYPE_CURSOR image inside WorkingArea.
                        // Every path that stops blinking must also remove the last cursor image,
                        // or a stale cursor stays on the canvas.
                        workArea.addImage(cursor, WorkingArea.TYPE_CURSOR, null);
                        workArea.invalidate();
                    } else {
                        workArea.removeLastImageByType(WorkingArea.TYPE_CURSOR);
                    }
                    blink = !blink;
                    previousTimeInSeconds = seconds;

                }
                // The flag is raised again after posting, so the loop keeps going until someone
                // clears it.
                customHandler.postDelayed(this, 0);
                isupdateTimerThreadRun = true;
            }

        };
        hidenEdit = (EditText) findViewById(R.id.hidenEdit);
        hidenEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Every edit re-renders the last text image from the hidden field. startFromEditText
        // chooses the styling: that of the existing text image, or the current global values for a
        // new text. lastValueValid is passed to the render and set true after the first non-empty
        // render.
        hidenEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                currentText = hidenEdit.getText().toString();
                // First character: the loop stops, the cursor image goes, and the text counts as
                // added, so style changes now re-render it. An emptied field starts the blinking
                // again.
                if (currentText.length() > 0) {
                    if (isupdateTimerThreadRun) {
                        isupdateTimerThreadRun = false;
                        customHandler.removeCallbacks(updateTimerThread);
                        workArea.removeLastImageByType(WorkingArea.TYPE_CURSOR);
                    }
                    textNotAddedYet = false;
                } else {
                    if (!isupdateTimerThreadRun) {
                        isupdateTimerThreadRun = true;
                        customHandler.post(updateTimerThread);
                    }
                }
                final String text = currentText;
                // Editing an existing text keeps its own opacity, colors, font and outline width
                // instead of the current globals.
                if (startFromEditText) {
                    WorkingArea.Img img = workArea.getLastImageByType(WorkingArea.TYPE_TEXT);
                    if (img != null) {
                        TextOptions textOptions = (TextOptions) img.characteristic;
                        WorkingArea.isFirstText = false;
                        workArea.makeBitmapByText(text, textOptions.textOpacity, textOptions.textColor, textOptions.font, textOptions.outlineOpacity, textOptions.outlineColor, textOptions.outlineWidth, lastValueValid);
                        lastValueValid = true;
                        cursorLookAtLastPlace = true;
                        workArea.removeLastImageByType(WorkingArea.TYPE_CURSOR);
                        // An emptied field puts "Sample text" into MagicEffect.CURRENT_TEXT before
                        // the font adapter is refreshed.
                        if(text.equals("")){
                            MagicEffect.CURRENT_TEXT = "Sample text";
                        }
                        fontAdapter.setTextForAdapter();
                    } else {
                        workArea.makeBitmapByText(text, CURRENT_OPACITY, MagicEffect.CURRENT_TEXT_COLOR, MagicEffect.CURRENT_FONT, CURRENT_OUTLINE_OPACITY, MagicEffect.CURRENT_OUTLINE_COLOR, MagicEffect.CURRENT_OUTLINE_WIDTH, lastValueValid);
                        if(!text.equals("")){
                            lastValueValid = true;
                            cursorLookAtLastPlace = true;
                        }else{
                            MagicEffect.CURRENT_TEXT = "Sample text";
                        }
                        fontAdapter.setTextForAdapter();
                        workArea.addImage(cursor, WorkingArea.TYPE_CURSOR, null);
                        workArea.removeLastImageByType(WorkingArea.TYPE_CURSOR);
                    }
                } else {
                    workArea.makeBitmapByText(text, CURRENT_OPACITY, MagicEffect.CURRENT_TEXT_COLOR, MagicEffect.CURRENT_FONT, CURRENT_OUTLINE_OPACITY, MagicEffect.CURRENT_OUTLINE_COLOR, MagicEffect.CURRENT_OUTLINE_WIDTH, lastValueValid);
                    if(!text.equals("")){
                        lastValueValid = true;
                        cursorLookAtLastPlace = true;
                    }else{
                        MagicEffect.CURRENT_TEXT = "Sample text";
                    }
                    fontAdapter.setTextForAdapter();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        fontListView = (ListView) findViewById(R.id.fontListView);
        // Highlights the tapped row and resets the other visible rows, then applies the font.
        // Child views exist only for visible rows, so the tapped child index is position minus the
        // first visible position: first visible 4 and position 6 keep child 2 highlighted.
        fontListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // When User click on Item of ListVew
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int position, long id) {

                view.setSelected(true);
                TextView text = (TextView) view.findViewById(R.id.fontTextView);
                view.setBackgroundColor(fontListColor);
                View viewItem;
                int count = parent.getChildCount();
                for (int i = 0; i < count; i++) {
                    if (i != position - parent.getFirstVisiblePosition()) {
                        viewItem = parent.getChildAt(i);
                        viewItem.setBackgroundColor(Color.TRANSPARENT);
                        TextView textItem = (TextView) viewItem.findViewById(R.id.fontTextView);
                        textItem.setTextColor(Color.parseColor("#" + Constants.fontSelectionNotSelectedColor));
                    }
                }
                // The font is stored in the global and in the "Fontkey" preference, so
                // initStaticValues restores it on the next launch.
                MagicEffect.CURRENT_FONT_POSITION = position;
                final String fontName = String.valueOf(text.getTag());
                WorkingArea.Img img = workArea.getLastImageByType(WorkingArea.TYPE_TEXT);
                if (img != null) {
                    // Before the first character of a new text, the last text image belongs to an
                    // earlier text, so it is left unchanged.
                    if (!textNotAddedYet) {
                        TextOptions textOptions = (TextOptions) img.characteristic;
                        WorkingArea.isFirstText = false;
                        workArea.makeBitmapByText(textOptions.text, CURRENT_OPACITY, textOptions.textColor, fontName, CURRENT_OUTLINE_OPACITY, textOptions.outlineColor, textOptions.outlineWidth, true);

                    }
                }
                MagicEffect.CURRENT_FONT = fontName;
                PreferencesManager.getInstance(getApplicationContext()).setStringValue("Fontkey", fontName);

                fontAdapter.notifyDataSetChanged();
                fontAdapter.notifyDataSetInvalidated();
            }
        });

        // Font list order: three built-in styles (normal, bold, italic) at indices 0 to 2, then
        // the configured fonts from index 3. A font file that cannot be loaded is printed and left
        // out; any other failure while building it is only printed and leaves fontAdapter unset.
        try {
            FontItem[] data = new FontItem[Constants.getInstance(getApplicationContext()).getFonts().size() + 3];
            int i = 3;
            data[0] = new FontItem(-1, "normal", "normal", getApplicationContext());
            data[1] = new FontItem(-1, "bold", "bold", getApplicationContext());
            data[2] = new FontItem(-1, "italic", "italic", getApplicationContext());
            for (Font font : Constants.getInstance(getApplicationContext()).getFonts()) {
                try {
                    data[i] = new FontItem(i, font.getName(), font.getFile(), getApplicationContext());
                    i++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Trimmed to the filled count, so a font that failed to load leaves no null entry:
            // five configured fonts with one failure give an array of 8 trimmed to 7.
            fontAdapter = new FontAdapter(this, R.layout.item_font, Arrays.copyOf(data, i));
            ListView listView = new ListView(this);
            listView.setAdapter(fontAdapter);
            fontListView.setAdapter(fontAdapter);
        }catch (Exception e){
            e.printStackTrace();
        }

        gridContainer = (RelativeLayout) findViewById(R.id.gridContainer);
        gridTextColor = (RecyclerView) findViewById(R.id.gridTextColor);
        // Six color swatches per row.
        gridTextColor.setLayoutManager(new GridLayoutManager(getApplicationContext(), 6));
        // Receives the tapped color. In outline mode it recolors the outline of the last text and
        // stores it in MagicEffect.CURRENT_OUTLINE_COLOR; otherwise it recolors the text and
        // cursor and stores CURRENT_TEXT_COLOR. Before a text is added, neither happens. Returns
        // true unless an exception was printed.
        gridInterface = new TextColorAdapter.CustomDialogInterface() {
            @Override
            public boolean onClick(int ID) {
                try {
                    final WorkingArea.Img img = workArea.getLastImageByType(WorkingArea.TYPE_TEXT);
                    if (img != null) {
                        if (!textNotAddedYet) {
                            TextOptions textOptions = (TextOptions) img.characteristic;
                            String text = textOptions.text;
                            WorkingArea.isFirstText = false;

                            if (outlineSettings) {
                                workArea.makeBitmapByText(text, CURRENT_OPACITY, textOptions.textColor, textOptions.font, CURRENT_OUTLINE_OPACITY, ID, textOptions.outlineWidth, true);

                                MagicEffect.CURRENT_OUTLINE_COLOR = ID;
                                return true;
                            }
                            workArea.makeBitmapByText(text, CURRENT_OPACITY, ID, textOptions.font, CURRENT_OUTLINE_OPACITY, textOptions.outlineColor, textOptions.outlineWidth, true);
                            MagicEffect.CURRENT_TEXT_COLOR = ID;
                            changeCursorColor(ID);

                            return true;
                        }
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
        com.SytaRix.Help.Miscellaneous.Resources r = new com.SytaRix.Help.Miscellaneous.Resources();
        // The swatches come from Resources.getSourcePhotos with MagicEffect.COLOR; textOption3 and
        // textOption4 rebuild this adapter with the activity as context.
        gridAdapter = new TextColorAdapter(getApplicationContext(), r.getSourcePhotos(MagicEffect.COLOR, getApplicationContext(), true), gridInterface);
        gridTextColor.setAdapter(gridAdapter);
        opacitySeekBar = (SeekBar) findViewById(R.id.opacitySeekBar);
        // Range 0 to 255. The listener also fires on setProgress from code, such as in onNewText,
        // onTextSelected and the text edit action, and re-renders the last text unless
        // textNotAddedYet is true.
        opacitySeekBar.setMax(255);
        opacitySeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                        // The same slider edits text or outline opacity depending on
                        // outlineSettings, updating both the global and the last text image's
                        // options.
                        if (outlineSettings) {
                            CURRENT_OUTLINE_OPACITY = progress;
                        } else {
                            CURRENT_OPACITY = progress;
                        }
                        WorkingArea.Img img = workArea.getLastImageByType(WorkingArea.TYPE_TEXT);
                        if (img != null) {
                            if (!textNotAddedYet) {
                                TextOptions textOptions = (TextOptions) img.characteristic;
                                String text = textOptions.text;
                                if (outlineSettings) {
                                    textOptions.outlineOpacity = progress;
                                } else {
                                    textOptions.textOpacity = progress;
                                }
                                WorkingArea.isFirstText = false;
                                workArea.makeBitmapByText(text, CURRENT_OPACITY, textOptions.textColor, textOptions.font, textOptions.outlineOpacity, textOptions.outlineColor, MagicEffect.CURRENT_OUTLINE_WIDTH, true);

                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                }
        );

        outlineSeekBar = (SeekBar) findViewById(R.id.outlineSeekBar);
        // Outline width is progress/50 in integer steps: the default 100 gives 2, 49 gives 0 and
        // 1000 gives 20. The reverse mapping multiplies the width by 50, so a position of 75 is
        // stored as 1 and later shown as 50.
        outlineSeekBar.setMax(1000);
        outlineSeekBar.setProgress(100);
        outlineSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        MagicEffect.CURRENT_OUTLINE_WIDTH = progress / 50;
                        WorkingArea.Img img = workArea.getLastImageByType(WorkingArea.TYPE_TEXT);
                        if (img != null) {
                            if (!textNotAddedYet) {
                                TextOptions textOptions = (TextOptions) img.characteristic;
                                String text = textOptions.text;
                                WorkingArea.isFirstText = false;
                                workArea.makeBitmapByText(text, CURRENT_OPACITY, textOptions.textColor, textOptions.font, CURRENT_OUTLINE_OPACITY, textOptions.outlineColor, MagicEffect.CURRENT_OUTLINE_WIDTH, true);

                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                }
        );



        // These set background resources on the two icon views, in addition to the image resources
        // set near the start of initView.
        id = getResources().getIdentifier(
                "icon_opacity",
                "drawable", getPackageName());
        ((ImageView) findViewById(R.id.iconOpacityView)).setBackgroundResource(id);
        id = getResources().getIdentifier(
                "icon_text_outline_size",
                "drawable", getPackageName());
        ((ImageView) findViewById(R.id.iconOutlineView)).setBackgroundResource(id);
    }

    /**
     * Resets the static editor state and picks the aspect ratio and font for this launch. Any
     * exception in the second try block is swallowed, leaving earlier values in place.
     */
    public void initStaticValues() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

        } else {
            finish();
            return;
        }
        // firstIn set to true arms the one-time sizing in onWindowFocusChanged.
        isBackgroundChanged = false;
        firstIn = true;
        isKeyboardVisible = false;
        startFromEditText = false;
        CURRENT_OPACITY = 255;
        CURRENT_OUTLINE_OPACITY = 255;
        lastValueValid = false;
        isTextOptionsUp = false;
        outlineSettings = false;
        permissionToCloseTextOptions = false;
        // A missing or malformed configured color makes parseColor throw, and the background falls
        // back to transparent; the text and outline color parses below have no such fallback.
        try{
            MagicEffect.CURRENT_BACKGROUND = Color.parseColor("#" + Constants.defaultBackgroundColor);
        }catch (Exception e){
            MagicEffect.CURRENT_BACKGROUND = Color.TRANSPARENT;
        }
        if (Constants.defaultFontColor != null) {
            MagicEffect.CURRENT_TEXT_COLOR = Color.parseColor("#" + Constants.defaultFontColor);
        }
        if (Constants.defaultFontStrokeColor != null) {
            MagicEffect.CURRENT_OUTLINE_COLOR = Color.parseColor("#" + Constants.defaultFontStrokeColor);
        }
        if (Constants.defaultFontStrokeColor != null) {
            MagicEffect.DEFAULT_OUTLINE_COLOR = Color.parseColor("#" + Constants.defaultFontStrokeColor);
        }
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Brush and eraser widths are a fiftieth of the screen width: 1080 pixels gives 21.
        MagicEffect.CURRENT_BRUSH_STROKE = (int) (((float) displayMetrics.widthPixels) / 50);
        MagicEffect.CURRENT_ERASE_STROKE = (int) (((float) displayMetrics.widthPixels) / 50);
        try {
            fontListColor = Color.parseColor("#" + Constants.fontSelectionSelectedBackgroundColor);
            // A single photo chooses the configured aspect closest to its own ratio. Example: a
            // 4000 by 3000 photo gives 1.333; against "1:1", "4:3" and "16:9" the differences are
            // 0.333, 0 and 0.444, so "4:3" is chosen and saved.
            if (MagicEffect.allPaths.length == 1) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmapForSize = BitmapFactory.decodeFile(MagicEffect.allPaths[0], options);
                // The EXIF rotation is applied before measuring, so a photo stored sideways gives
                // its upright ratio.
                bitmapForSize = ExifUtil.rotateBitmap(getApplicationContext(),MagicEffect.allPaths[0],bitmapForSize);
                double div = 1;
                if (bitmapForSize != null)
                    div = (double) bitmapForSize.getWidth() / (double) bitmapForSize.getHeight();
                if (bitmapForSize != null) {
                    bitmapForSize.recycle();
                    bitmapForSize = null;
                }
                // An empty result falls back to the first configured aspect, and an exception from
                // that lookup to "1:1".
                String aspect = getBestAspect(div, Constants.getInstance(getApplicationContext()).getAspects());
                if (aspect.equals("")) {
                    try {
                        aspect = Constants.getInstance(getApplicationContext()).getAspects().get(0);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        aspect = "1:1";
                    }
                }
                PreferencesManager.getInstance(getApplicationContext()).setStringValue("AspectKey", aspect);
                MagicEffect.CURRENT_ASPECT = aspect;
            } else {
                // With several photos the saved aspect is reused; with none saved, the first
                // configured aspect, or "1:1" if that lookup throws, is saved and used.
                if (PreferencesManager.getInstance(getApplicationContext()).isContain("AspectKey"))
                    MagicEffect.CURRENT_ASPECT = PreferencesManager.getInstance(getApplicationContext()).getStringValue("AspectKey", "");
                else {
                    try {
                        PreferencesManager.getInstance(getApplicationContext()).setStringValue("AspectKey", Constants.getInstance(getApplicationContext()).getAspects().get(0));
                        MagicEffect.CURRENT_ASPECT = Constants.getInstance(getApplicationContext()).getAspects().get(0);
                    } catch (Exception e) {
                        PreferencesManager.getInstance(getApplicationContext()).setStringValue("AspectKey", "1:1");
                        MagicEffect.CURRENT_ASPECT = "1:1";
                        e.printStackTrace();
                    }
                }
            }
            // A saved font wins; otherwise the last configured font's file is saved and used. With
            // neither, the font globals keep their earlier values.
            if (PreferencesManager.getInstance(getApplicationContext()).isContain("Fontkey")) {
                MagicEffect.CURRENT_FONT = PreferencesManager.getInstance(getApplicationContext()).getStringValue("Fontkey", "");
                MagicEffect.DEFAULT_FONT = PreferencesManager.getInstance(getApplicationContext()).getStringValue("Fontkey", "");
            } else {
                if (Constants.getInstance(getApplicationContext()).getFonts().size() != 0) {
                    PreferencesManager.getInstance(getApplicationContext()).setStringValue("Fontkey", Constants.getInstance(getApplicationContext()).getFonts().get(Constants.getInstance(getApplicationContext()).getFonts().size() - 1).getFile());
                    MagicEffect.CURRENT_FONT = Constants.getInstance(getApplicationContext()).getFonts().get(Constants.getInstance(getApplicationContext()).getFonts().size() - 1).getFile();
                    MagicEffect.DEFAULT_FONT = Constants.getInstance(getApplicationContext()).getFonts().get(Constants.getInstance(getApplicationContext()).getFonts().size() - 1).getFile();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the aspect whose w:h value is closest to a; ties keep the earlier entry because the
     * test is strict. Starting from a distance of 100 means an empty list returns "". An entry
     * without a colon or with non-numeric parts throws to the caller.
     */
    public String getBestAspect(double a, ArrayList<String> arrayList) {
        double minDiv = 100;
        String retVal = "";
        for (String aspect : arrayList) {
            double diff = a - Double.parseDouble(aspect.split(":")[0]) / Double.parseDouble(aspect.split(":")[1]);
            if (Math.abs(diff) < minDiv) {
                retVal = aspect;
                minDiv = Math.abs(diff);
            }
        }
        return retVal;
    }

    /**
     * Returns ourInstance, creating it with the no-argument constructor on the first call.
     */
    public static EditorExteActivity getInstance() {
        if (ourInstance == null) {
            ourInstance = new EditorExteActivity();
        }
        return ourInstance;
    }

    /**
     * Renders v and its children into a new bitmap of the view's current size. Returns null while
     * the view has no size, which the Finish handler checks.
     */
    public Bitmap loadBitmapFromView(View v) {
        int w = v.getWidth();
        int h = v.getHeight();
        Bitmap bmp = null;
        if (w > 0 && h > 0) {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            // Lays the view out at the origin with its own size before drawing it.
            v.layout(0, 0, v.getWidth(), v.getHeight());
            v.draw(c);
        }
        return bmp;
    }

    /**
     * Shared by both yes/no dialogs; only the positive button acts, and yesNoChooseMeaning says
     * how.
     */
    public void setDialogClickListener() {
        dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        switch (yesNoChooseMeaning) {
                            // Leaving: resets effect state, removes every image, marks the back as
                            // confirmed, then calls onBackPressed again to reach the ad or finish
                            // branch.
                            case 0:
                                MagicEffect.isStartedFromEditor = false;
                                MagicEffect.backFromMain = true;
                                MagicEffect.resetToDefaults();
                                workArea.removeAllImages();
                                backClicked = true;
                                onBackPressed();
                                break;
                            // Clearing the drawing: wipes the canvas bitmap and empties the path,
                            // paint and undo stacks, then shows undo, redo and the trash in the
                            // last draw slot as disabled.
                            case 1:
                                MagicEffect.backFromMain = true;
                                workArea.mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                workArea.paths.clear();
                                workArea.paints.clear();
                                workArea.undonePaints.clear();
                                workArea.undonePaths.clear();
                                toolOption4.setImageResource(getResources().getIdentifier("icon_undo_button_disabled", "drawable", getPackageName()));
                                toolOption5.setImageResource(getResources().getIdentifier("icon_redo_button_disabled", "drawable", getPackageName()));
                                workArea.setDraw();
                                workArea.invalidate();
                                if (workArea.undonePaths.size() == 0 && workArea.paths.size() == 0) {
                                    getImageViewByNumber(Constants.drawResIDs.size(), false).setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));
                                }
                                workArea.setDraw();
                                // Tool slot 1 or slot 3 is highlighted to match workArea.eraser,
                                // and the other one is cleared.
                                if (!workArea.eraser) {
                                    getImageViewByNumber(3, false).setBackgroundColor(Color.TRANSPARENT);
                                    getImageViewByNumber(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                                } else {
                                    getImageViewByNumber(1, false).setBackgroundColor(Color.TRANSPARENT);
                                    getImageViewByNumber(3, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                                }
                                break;
                        }
                        break;
                }
            }
        };

    }

    /**
     * Lets another component follow the selected main type.
     */
    public interface EditorChanges {
        void onCurrentMainTypeChange(int currentMainType);
    }

    /**
     * Passes the type on to the listener set by setListener, if any.
     */
    public void changeMainType(int currentMainType) {
        if (editorChanges != null) {
            editorChanges.onCurrentMainTypeChange(currentMainType);
        }
    }

    public void setListener(EditorChanges editorChanges) {
        this.editorChanges = editorChanges;
    }

    /**
     * Empty here; called once in onCreate after initView.
     */
    public void initFooters() {

    }

    /**
     * Hides every tool button and highlights the main button tagged FORMAT. Returns true, which
     * callers read as the format footer being shown, so their other fallbacks are skipped.
     */
    public boolean populateFormat() {
        refreshAlloptions(MagicEffect.FORMAT);
        return true;
    }

    /**
     * Shows the sticker tools only when some main button is tagged STICKERS; otherwise every tool
     * button and both rows are hidden. Any text editing is closed first. Example: four entries in
     * Constants.stickersResIDs fill slots 1 to 4 and leave 5 and 6 hidden by refreshAlloptions.
     */
    public void populateStickerFooter() {
        previousMainType = currentMainType;
        closeEditText();
        toolMenuLayout.setVisibility(View.VISIBLE);
        recV.setVisibility(View.GONE);
        // selectMainOptionByType also moves the highlight to the STICKERS button.
        if (selectMainOptionByType(MagicEffect.STICKERS)) {
            currentMainType = MagicEffect.STICKERS;

            changeMainType(currentMainType);
            refreshAlloptions(currentMainType);
            toolMenuLayout.setWeightSum(6f);
            isSticker = true;
            for (int i = 1; i <= Constants.stickersResIDs.size(); i++) {
                getImageViewByNumber(i, false).setImageResource(Constants.stickersResIDs.get(i - 1).first);
                getImageViewByNumber(i, false).setTag(Constants.stickersResIDs.get(i - 1).second);
                getImageViewByNumber(i, false).setVisibility(View.VISIBLE);
                getImageViewByNumber(i, false).setBackgroundColor(Color.TRANSPARENT);
            }
            // With no sticker left, trash stays disabled, as populateDraw keeps clear disabled.
            if (MagicEffect.NUM_OF_STICKERS == 0 && getImageViewByTypeInTag(MagicEffect.TRASH, false) != null)
                getImageViewByTypeInTag(MagicEffect.TRASH, false).setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));
        } else {
            for (int i = 1; i <= 6; i++) {
                getImageViewByNumber(i, false).setVisibility(View.GONE);
            }
            toolMenuLayout.setVisibility(View.INVISIBLE);
            recV.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Switches to drawing: draw mode on, slot 1 highlighted, tool slots filled from
     * Constants.drawResIDs, trash, undo and redo icons set from the stack sizes, and slot 2 given
     * a swatch of the current draw color.
     */
    public void populateDraw() {
        toolMenuLayout.setVisibility(View.VISIBLE);
        recV.setVisibility(View.GONE);
        selectMainOptionByType(MagicEffect.DRAW);
        // Draw mode is turned on before setDraw so the canvas starts in it.
        WorkingArea.DRAW_MODE = true;
        workArea.setDraw();
        getImageViewByNumber(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
        for (int i = 1; i <= Constants.drawResIDs.size(); i++) {
            getImageViewByNumber(i, false).setImageResource(Constants.drawResIDs.get(i - 1).first);
            getImageViewByNumber(i, false).setTag(Constants.drawResIDs.get(i - 1).second);
            getImageViewByNumber(i, false).setVisibility(View.VISIBLE);
        }
        // The last draw slot counts as the trash only when its tag is CLEAR; it is disabled while
        // both stacks are empty.
        if ((int) getImageViewByNumber(Constants.drawResIDs.size(), false).getTag() == MagicEffect.CLEAR) {
            if (workArea.undonePaths.size() == 0 && workArea.paths.size() == 0) {
                getImageViewByNumber(Constants.drawResIDs.size(), false).setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));
            }
        }
        // Undo is enabled only with paths to undo, redo only with undone paths.
        toolOption4.setImageResource(workArea.paths.size() == 0 ? getResources().getIdentifier("icon_undo_button_disabled", "drawable", getPackageName()) : getResources().getIdentifier("icon_undo_button", "drawable", getPackageName()));
        toolOption5.setImageResource(workArea.undonePaths.size() == 0 ? getResources().getIdentifier("icon_redo_button_disabled", "drawable", getPackageName()) : getResources().getIdentifier("icon_redo_button", "drawable", getPackageName()));
        // Swatch: a 120 by 120 bitmap of the draw color is scaled onto the mask's size and drawn
        // with SRC_IN, so the color shows only where the mask is opaque; the pick-color icon then
        // goes underneath with DST_OVER. A 96 pixel wide mask gives a 0.8 horizontal scale.
        Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(MagicEffect.CURRENT_DRAW_COLOR);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("icon_pick_color_mask", "drawable", getPackageName()));
        Bitmap tmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(tmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(false);
        c.drawBitmap(bitmap, new Matrix(), paint);
        Matrix matrix = new Matrix();
        float scale = bitmap.getWidth() / (float) b.getWidth();
        float scaleY = bitmap.getHeight() / (float) b.getHeight();
        matrix.postScale(scale, scaleY);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(b, matrix, paint);
        Matrix matrix2 = new Matrix();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        Bitmap pickColor = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("icon_pick_color", "drawable", getPackageName()));
        c.drawBitmap(pickColor, matrix2, paint);
        // The swatch is copied into the button before the temporaries are recycled.
        getImageViewByNumber(2, false).setImageBitmap(tmp.copy(tmp.getConfig(), true));
        b.recycle();
        bitmap.recycle();
        tmp.recycle();
        pickColor.recycle();
    }

    /**
     * Rebuilds the tool row for the current main type after a tool action; populateFormat first
     * hides all tool buttons.
     */
    public void populateFooter() {
        populateFormat();
        if (currentMainType == MagicEffect.STICKERS) {
            populateStickerFooter();
        } else if (currentMainType == MagicEffect.DRAW) {
            populateDraw();
        } else if (currentMainType == MagicEffect.TEXT) {
            populateTextFooter();
        }
    }

    /**
     * Background color of the selected font row, parsed in initStaticValues.
     */
    int fontListColor;

    /**
     * Like populateStickerFooter, text mode fills the tool slots from Constants.stickersResIDs.
     * Unlike it, it does not close text editing, and when no main button is tagged TEXT it leaves
     * both rows as they are.
     */
    public void populateTextFooter() {
        previousMainType = currentMainType;
        toolMenuLayout.setVisibility(View.VISIBLE);
        recV.setVisibility(View.GONE);
        if (selectMainOptionByType(MagicEffect.TEXT)) {
            currentMainType = MagicEffect.TEXT;
            changeMainType(currentMainType);
            refreshAlloptions(currentMainType);
            toolMenuLayout.setWeightSum(6f);
            for (int i = 1; i <= Constants.stickersResIDs.size(); i++) {
                getImageViewByNumber(i, false).setImageResource(Constants.stickersResIDs.get(i - 1).first);
                getImageViewByNumber(i, false).setTag(Constants.stickersResIDs.get(i - 1).second);
                getImageViewByNumber(i, false).setVisibility(View.VISIBLE);
                getImageViewByNumber(i, false).setBackgroundColor(Color.TRANSPARENT);
            }

        }
    }

    @Override
    public void onSelectImage(int type) {
    }

    /**
     * Highlights each main button whose tag equals type and clears the other tagged ones; untagged
     * buttons are left alone. Returns whether any matched.
     */
    public boolean selectMainOptionByType(int type) {
        boolean returnVal = false;
        for (int i = 0; i <= 6; i++) {
            if (getImageViewByNumber(i, true).getTag() != null) {
                if (type == (int) getImageViewByNumber(i, true).getTag()) {
                    getImageViewByNumber(i, true).setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", getPackageName()));
                    returnVal = true;
                } else {
                    getImageViewByNumber(i, true).setBackgroundResource(android.R.color.transparent);
                }
            }
        }
        return returnVal;
    }

    /**
     * Resets both rows before a mode fills them: main highlights cleared, the button tagged
     * specificType highlighted, and every tool button hidden, fully opaque and wired to the shared
     * listener. Tool index 0 is toolOption1 again, so all six tool buttons are covered.
     */
    public void refreshAlloptions(int specificType) {
        for (int i = 0; i <= 6; i++) {
            getImageViewByNumber(i, true).setBackgroundColor(Color.TRANSPARENT);
            getImageViewByNumber(i, false).setVisibility(View.GONE);
            getImageViewByNumber(i, false).setAlpha(1f);
            if (getImageViewByNumber(i, true) != null && getImageViewByNumber(i, true).getTag() != null && specificType == (int) getImageViewByNumber(i, true).getTag()) {
                getImageViewByNumber(i, true).setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", getPackageName()));
            }
            getImageViewByNumber(i, false).setOnClickListener(mainButtonClickListener);
        }
    }

    /**
     * Empty here.
     */
    @Override
    public void onPictureSaved(final Uri uri) {

    }

    /**
     * Handles the Back and Finish buttons at the top of the screen.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.buttonBack) {
                // Same confirmation as a first system back press.
                yesNoChooseMeaning = 0;
                AlertDialog.Builder builder = new AlertDialog.Builder(EditorExteActivity.this);
                builder.setMessage(getString(R.string.GoBackFromEditorMessage)).setPositiveButton(getString(R.string.GoBackFromEditorYes), dialogClickListener)
                        .setNegativeButton(getString(R.string.GoBackFromEditorNo), dialogClickListener).show();
            } else if (view.getId() == R.id.buttonFinish) {
                if (Constants.getInstance(getApplicationContext()).isRunning()) {
                    if (!isBackgroundChanged)
                        if (ErasingController.CURRENT_BGD_SELECTED == 2 || ErasingController.CURRENT_BGD_SELECTED == 3) {
                            centerContainer.setBackgroundResource(0);
                        }
                }
                // SAVE is raised before the capture and lowered again in onResume.
                SAVE = true;
                // The capture is null while the canvas has no size, and then the previous finish
                // bitmap stays.
                Bitmap b = loadBitmapFromView(centerContainer);
                if(b!=null) {
                    if (MagicEffect.finishBitmap != null) {
                        MagicEffect.finishBitmap.recycle();
                        MagicEffect.finishBitmap = null;
                    }
                    // The old finish bitmap is recycled before being replaced; the capture itself
                    // is recycled after copying.
                    MagicEffect.finishBitmap = b.copy(b.getConfig(), true);
                    b.recycle();
                }
                Intent intent = new Intent(EditorExteActivity.this, FinishActivity.class);
                // FinishActivity receives this activity before it starts.
                FinishActivity.setEditor(EditorExteActivity.this);
                startActivity(intent);
            }

        }
    };
    /**
     * One listener for both rows. A tag from -2 to 8 is a main menu type that refreshes the rows
     * and selects that mode; any other tag is a tool action on the current mode.
     */
    View.OnClickListener mainButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            recV.setVisibility(View.GONE);
            toolMenuLayout.setVisibility(View.VISIBLE);
            // Every footer tap counts toward the rate dialog.
            checkCount();
            previousMainType = currentMainType;
            ImageView clickedView = (ImageView) findViewById(view.getId());
            int type = Integer.parseInt(clickedView.getTag().toString());
            // Each tap leaves draw mode and clears the slot 1 and slot 3 highlights; the draw,
            // brush, draw color and erase paths turn them back on.
            WorkingArea.DRAW_MODE = false;
            getImageViewByNumber(1, false).setBackgroundColor(Color.TRANSPARENT);
            getImageViewByNumber(3, false).setBackgroundColor(Color.TRANSPARENT);

            if (type >= -2 && type <= 8) {
                refreshAlloptions(type);
                toolMenuLayout.setWeightSum(6f);
                clickedView.setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", getPackageName()));
                currentMainType = type;
                changeMainType(currentMainType);
                // The format dialogs read their type from currentImage and show their choice on it.
                currentImage = clickedView;
                // Frame opens the frame strip; aspect and background open MyDialog, with the
                // background part shown only for BACKGROUND.
                if (type == MagicEffect.FORMAT) {
                    populateFormat();
                } else if (type == MagicEffect.FRAME) {
                    showRecView2();
                } else if (type == MagicEffect.ASPECT) {
                    openDialog(Integer.parseInt(currentImage.getTag().toString()), false);
                } else if (type == MagicEffect.BACKGROUND) {
                    openDialog(Integer.parseInt(currentImage.getTag().toString()), true);
                } else if (type == MagicEffect.STICKERS) {
                    toolMenuLayout.setVisibility(View.VISIBLE);
                    recV.setVisibility(View.GONE);
                    isSticker = true;
                    for (int i = 1; i <= Constants.stickersResIDs.size(); i++) {
                        getImageViewByNumber(i, false).setImageResource(Constants.stickersResIDs.get(i - 1).first);
                        getImageViewByNumber(i, false).setTag(Constants.stickersResIDs.get(i - 1).second);
                        getImageViewByNumber(i, false).setVisibility(View.VISIBLE);
                    }
                    // Opens the sticker strip when there are no stickers yet or the same button is
                    // tapped twice. With 2 up to MAX_PHOTOS - 1 stickers the tool row stays up; at
                    // MAX_PHOTOS or more a toast says there are too many; with exactly one and a
                    // first tap, neither branch acts.
                    if (MagicEffect.NUM_OF_STICKERS == 0 || (previousMainType == currentMainType)) {
                        isFromEdit = false;
                        showRecView();

                    } else {
                        if (MagicEffect.NUM_OF_STICKERS < MagicEffect.MAX_PHOTOS && MagicEffect.NUM_OF_STICKERS > 1) {
                            toolMenuLayout.setVisibility(View.VISIBLE);
                            recV.setVisibility(View.GONE);
                        } else {
                            if (MagicEffect.NUM_OF_STICKERS >= MagicEffect.MAX_PHOTOS) {
                                Toast.makeText(getApplicationContext(), getString(R.string.TooManyStickersMessage), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // The newest sticker is selected so tool actions apply to it.
                    workArea.selectLastImageByType(WorkingArea.TYPE_STICKER);
                } else if (type == MagicEffect.TEXT) {
                    for (int i = 1; i <= Constants.stickersResIDs.size(); i++) {
                        getImageViewByNumber(i, false).setImageResource(Constants.stickersResIDs.get(i - 1).first);
                        getImageViewByNumber(i, false).setTag(Constants.stickersResIDs.get(i - 1).second);
                        getImageViewByNumber(i, false).setVisibility(View.VISIBLE);
                    }
                    // A new text is started when there is none yet or on a second tap of the
                    // button, and only while the count is below MAX_PHOTOS.
                    if ((MagicEffect.NUM_OF_TEXT == 0 || previousMainType == currentMainType) && MagicEffect.NUM_OF_TEXT < MagicEffect.MAX_PHOTOS) {
                        openKeyboardAndAllTextOptions();
                    }
                    workArea.selectLastImageByType(WorkingArea.TYPE_TEXT);
                } else if (type == MagicEffect.DRAW) {
                    // Same draw setup as populateDraw, except that the main button highlight was
                    // already set above.
                    toolMenuLayout.setVisibility(View.VISIBLE);
                    recV.setVisibility(View.GONE);
                    WorkingArea.DRAW_MODE = true;
                    workArea.setDraw();
                    getImageViewByNumber(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                    for (int i = 1; i <= Constants.drawResIDs.size(); i++) {
                        getImageViewByNumber(i, false).setImageResource(Constants.drawResIDs.get(i - 1).first);
                        getImageViewByNumber(i, false).setTag(Constants.drawResIDs.get(i - 1).second);
                        getImageViewByNumber(i, false).setVisibility(View.VISIBLE);
                    }
                    if ((int) getImageViewByNumber(Constants.drawResIDs.size(), false).getTag() == MagicEffect.CLEAR) {
                        if (workArea.undonePaths.size() == 0 && workArea.paths.size() == 0) {
                            getImageViewByNumber(Constants.drawResIDs.size(), false).setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));
                        }
                    }

                    toolOption4.setImageResource(workArea.paths.size() == 0 ? getResources().getIdentifier("icon_undo_button_disabled", "drawable", getPackageName()) : getResources().getIdentifier("icon_undo_button", "drawable", getPackageName()));
                    toolOption5.setImageResource(workArea.undonePaths.size() == 0 ? getResources().getIdentifier("icon_redo_button_disabled", "drawable", getPackageName()) : getResources().getIdentifier("icon_redo_button", "drawable", getPackageName()));
                    Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
                    b.eraseColor(MagicEffect.CURRENT_DRAW_COLOR);
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("icon_pick_color_mask", "drawable", getPackageName()));
                    Bitmap tmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
                    Canvas c = new Canvas(tmp);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(false);
                    c.drawBitmap(bitmap, new Matrix(), paint);
                    Matrix matrix = new Matrix();
                    float scale = bitmap.getWidth() / (float) b.getWidth();
                    float scaleY = bitmap.getHeight() / (float) b.getHeight();
                    matrix.postScale(scale, scaleY);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    c.drawBitmap(b, matrix, paint);
                    Matrix matrix2 = new Matrix();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                    Bitmap pickColor = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("icon_pick_color", "drawable", getPackageName()));
                    c.drawBitmap(pickColor, matrix2, paint);
                    getImageViewByNumber(2, false).setImageBitmap(tmp.copy(tmp.getConfig(), true));
                    b.recycle();
                    bitmap.recycle();
                    tmp.recycle();
                    pickColor.recycle();
                }
            } else {
                // Tool actions. The clicked view becomes currentImage and its tag is read again as
                // the action.
                refreshAlloptions(type);
                currentImage = (ImageView) findViewById(view.getId());
                currentImage.setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", getPackageName()));
                type = Integer.parseInt(currentImage.getTag().toString());
                // Trash acts on the type of the top image. For a sticker or text: a zero count
                // shows a toast, a count of one removes it, disables the trash and lets
                // checkWhatToSelect switch footers, and a larger count removes it and selects the
                // next one of that type. Other top image types have no branch here.
                if (type == MagicEffect.TRASH) {
                    if (workArea.getLastImage() != null) {
                        int selectedType = workArea.getLastImage().resourceType;
                        if (selectedType == WorkingArea.TYPE_STICKER) {
                            if (MagicEffect.NUM_OF_STICKERS == 0) {
                                Toast.makeText(getApplicationContext(), getString(R.string.delete_sticker), Toast.LENGTH_SHORT).show();
                            } else {
                                if (MagicEffect.NUM_OF_STICKERS == 1) {
                                    workArea.removeSelected();
                                    workArea.selectLastImageByType(selectedType);
                                    currentImage.setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));
                                    checkWhatToSelect(WorkingArea.TYPE_STICKER);


                                } else {
                                    workArea.removeSelected();
                                    workArea.selectLastImageByType(selectedType);
                                }
                            }
                        } else if (selectedType == WorkingArea.TYPE_TEXT) {
                            if (MagicEffect.NUM_OF_TEXT == 0) {
                                Toast.makeText(getApplicationContext(), getString(R.string.delete_text), Toast.LENGTH_SHORT).show();
                            } else {
                                if (MagicEffect.NUM_OF_TEXT == 1) {
                                    workArea.removeSelected();
                                    workArea.selectLastImageByType(selectedType);
                                    currentImage.setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));
                                    checkWhatToSelect(WorkingArea.TYPE_TEXT);

                                } else {
                                    workArea.removeSelected();
                                    workArea.selectLastImageByType(selectedType);
                                }
                            }
                        }
                    } else {
                        // With an empty canvas the trash is disabled and another footer is chosen,
                        // with text as the type to skip.
                        currentImage.setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));
                        checkWhatToSelect(WorkingArea.TYPE_TEXT);
                    }
                } else if (type == MagicEffect.ADD) {
                    // Add opens the sticker strip in add mode, or a new text, while the count is
                    // below MAX_PHOTOS; at the limit stickers show a toast and text does nothing.
                    if (currentMainType == MagicEffect.STICKERS) {
                        if (MagicEffect.NUM_OF_STICKERS < MagicEffect.MAX_PHOTOS) {
                            toolMenuLayout.setVisibility(View.GONE);
                            isFromEdit = false;
                            showRecView();
                            recV.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.TooManyStickersMessage), Toast.LENGTH_SHORT).show();
                        }
                    } else if (currentMainType == MagicEffect.TEXT) {
                        if (MagicEffect.NUM_OF_TEXT < MagicEffect.MAX_PHOTOS) {
                            openKeyboardAndAllTextOptions();
                        }
                    }


                } else if (type == MagicEffect.EDIT) {
                    // Sticker edit needs a selected sticker and opens the strip in replace mode.
                    if (currentMainType == MagicEffect.STICKERS) {
                        if (workArea.isImageSelected() && workArea.getSelectedImage().resourceType == WorkingArea.TYPE_STICKER) {
                            toolMenuLayout.setVisibility(View.GONE);
                            isFromEdit = true;
                            showRecView();
                            recV.setVisibility(View.VISIBLE);
                        }
                    } else if (currentMainType == MagicEffect.TEXT) {
                        // Text edit loads the last text image's stored options into the globals
                        // and sliders, puts its text into the hidden field with the caret at the
                        // end, and opens the keyboard. A text image without options ends the
                        // action here.
                        workArea.selectLastImageByType(WorkingArea.TYPE_TEXT);
                        if (workArea.getSelectedImage() != null) {
                            if (workArea.getSelectedImage().resourceType == WorkingArea.TYPE_TEXT) {
                                if (workArea.getSelectedImage().characteristic == null) {
                                    return;
                                }
                                changeVisibilityToUpperButtons(false);

                                selectOnlyOneTextOption(textOption1);
                                TextOptions textOptions = (TextOptions) workArea.getSelectedImage().characteristic;
                                onTextSelected();

                                MagicEffect.CURRENT_TEXT = textOptions.text;
                                MagicEffect.CURRENT_FONT = textOptions.font;
                                MagicEffect.CURRENT_TEXT_COLOR = textOptions.textColor;
                                MagicEffect.CURRENT_OUTLINE_COLOR = textOptions.outlineColor;
                                MagicEffect.CURRENT_OUTLINE_WIDTH = textOptions.outlineWidth;
                                // Which opacity the shared slider shows depends on the last used
                                // text option mode.
                                if (outlineSettings) {
                                    opacitySeekBar.setProgress(textOptions.outlineOpacity);
                                } else {
                                    opacitySeekBar.setProgress(textOptions.textOpacity);
                                }
                                // The outline slider position is the width times 50, the reverse
                                // of its listener's division.
                                outlineSeekBar.setProgress((int) (textOptions.outlineWidth * 50));
                                String text = textOptions.text;
                                WorkingArea.isFirstText = false;
                                // setText fires the TextWatcher at once, before startFromEditText
                                // is raised below, so that render runs with the flag's earlier
                                // value.
                                hidenEdit.setText(text);
                                hidenEdit.setSelection(text.length());
                                WorkingArea.lookAtLastValues = true;
                                startFromEditText = true;
                                cursorLookAtLastPlace = true;

                                // Leaving fullscreen with adjustResize lets the keyboard shrink
                                // rootLayout, which is what the layout listener measures.
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                textManipulateLayout.setVisibility(View.VISIBLE);
                                mainMenuLayout.setVisibility(View.GONE);
                                toolMenuLayout.setVisibility(View.GONE);
                                recV.setVisibility(View.GONE);
                                hidenEdit.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.showSoftInput(hidenEdit, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    }
                } else if (type == MagicEffect.FLIPX || type == MagicEffect.FLIPY) {
                    // Flip mirrors the selected image and toggles its flag. The mirrored copy is
                    // added as a new image at the end and the old one is then removed, so the
                    // flipped image moves to the top of the stack.
                    try {
                        if (workArea.isImageSelected()) {
                            final WorkingArea.Img selectedImg = workArea.getSelectedImage();
                            String path = selectedImg.path;

                            Matrix matrix = new Matrix();
                            if (type == MagicEffect.FLIPX) {
                                matrix.preScale(-1.0f, 1.0f);
                                if (selectedImg.flipX) {
                                    selectedImg.flipX = false;
                                } else {
                                    selectedImg.flipX = true;
                                }
                            } else {
                                matrix.preScale(1.0f, -1.0f);
                                if (selectedImg.flipY) {
                                    selectedImg.flipY = false;
                                } else {
                                    selectedImg.flipY = true;
                                }
                            }
                            int selectedType = selectedImg.resourceType;
                            WorkingArea.lastAngle = -selectedImg.angle;
                            WorkingArea.lookAtLastValues = true;
                            // nativeBitmap is set only on the first flip, so it stays unflipped;
                            // filters start from it and reapply the flip flags.
                            if (selectedImg.nativeBitmap == null) {
                                selectedImg.nativeBitmap = selectedImg.b.copy(selectedImg.b.getConfig(), true);
                            }
                            selectedImg.b = Bitmap.createBitmap(selectedImg.b.copy(selectedImg.b.getConfig(), true), 0, 0, selectedImg.b.getWidth(), selectedImg.b.getHeight(), matrix, true);
                            // The type's counter is lowered before addImage; for text it is raised
                            // again after the old image is removed.
                            if (selectedImg.resourceType == WorkingArea.TYPE_PHOTO) {
                                MagicEffect.NUM_OF_SELECTED_IMAGES--;
                            } else if (selectedImg.resourceType == WorkingArea.TYPE_STICKER) {
                                MagicEffect.NUM_OF_STICKERS--;
                            } else if (selectedImg.resourceType == WorkingArea.TYPE_TEXT) {
                                MagicEffect.NUM_OF_TEXT--;
                            }
                            workArea.addImage(selectedImg.b.copy(selectedImg.b.getConfig(), true), selectedImg.resourceType, selectedImg.characteristic);
                            workArea.getImage(workArea.getNumOfImages() - 1).nativeBitmap = selectedImg.nativeBitmap.copy(selectedImg.nativeBitmap.getConfig(), true);
                            workArea.getImage(workArea.getNumOfImages() - 1).flipX = selectedImg.flipX;
                            workArea.getImage(workArea.getNumOfImages() - 1).flipY = selectedImg.flipY;
                            workArea.getImage(workArea.getNumOfImages() - 1).path = path;

                            workArea.removeImage(selectedImg);
                            workArea.invalidate();
                            workArea.selectLastImageByType(selectedType);
                            if (selectedImg.resourceType == WorkingArea.TYPE_TEXT) {
                                MagicEffect.NUM_OF_TEXT++;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (type == MagicEffect.BRUSH) {
                    // Brush turns draw mode on, moves the highlight from slot 3 to this button and
                    // opens the brush dialog.
                    WorkingArea.DRAW_MODE = true;
                    getImageViewByNumber(3, false).setBackgroundColor(Color.TRANSPARENT);
                    currentImage.setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                    openDialog(Integer.parseInt(currentImage.getTag().toString()), false);
                } else if (type == MagicEffect.DRAW_COLOR) {
                    // The draw color dialog's dismissal restores draw mode and the slot highlight
                    // through openDialog's callback.
                    openDialog(Integer.parseInt(currentImage.getTag().toString()), false);
                } else if (type == MagicEffect.ERASE) {
                    // Erase moves the highlight from slot 1 to this button and opens the eraser
                    // dialog.
                    getImageViewByNumber(1, false).setBackgroundColor(Color.TRANSPARENT);
                    currentImage.setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                    openDialog(Integer.parseInt(currentImage.getTag().toString()), false);
                } else if (type == MagicEffect.CLEAR) {
                    // With nothing drawn or undone there is nothing to clear, so only the
                    // highlight is restored; otherwise a confirmation with yesNoChooseMeaning 1
                    // does the clearing.
                    if (workArea.paths.size() == 0 && workArea.undonePaths.size() == 0) {
                        if (!workArea.eraser) {
                            getImageViewByNumber(3, false).setBackgroundColor(Color.TRANSPARENT);
                            getImageViewByNumber(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                        } else {
                            getImageViewByNumber(1, false).setBackgroundColor(Color.TRANSPARENT);
                            getImageViewByNumber(3, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                        }
                    } else {
                        yesNoChooseMeaning = 1;
                        AlertDialog.Builder builder = new AlertDialog.Builder(EditorExteActivity.this);
                        builder.setMessage(getString(R.string.EraseDrawingMessage)).setPositiveButton(getString(R.string.GoBackFromEditorYes), dialogClickListener)
                                .setNegativeButton(getString(R.string.GoBackFromEditorNo), dialogClickListener).show();
                    }

                } else if (type == MagicEffect.UNDO) {
                    // After undo or redo the slot highlight is set again from workArea.eraser.
                    workArea.onClickUndo();
                    if (!workArea.eraser) {
                        getImageViewByNumber(3, false).setBackgroundColor(Color.TRANSPARENT);
                        getImageViewByNumber(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                    } else {
                        getImageViewByNumber(1, false).setBackgroundColor(Color.TRANSPARENT);
                        getImageViewByNumber(3, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                    }

                } else if (type == MagicEffect.REDO) {
                    workArea.onClickRedo();
                    if (!workArea.eraser) {
                        getImageViewByNumber(3, false).setBackgroundColor(Color.TRANSPARENT);
                        getImageViewByNumber(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                    } else {
                        getImageViewByNumber(1, false).setBackgroundColor(Color.TRANSPARENT);
                        getImageViewByNumber(3, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                    }
                }
                // Rebuilds the tool row for the current mode after every tool action. For add and
                // edit the row is then made invisible and the picker strip shown, in text mode as
                // well.
                populateFooter();
                if (type == MagicEffect.ADD || type == MagicEffect.EDIT) {
                    toolMenuLayout.setVisibility(View.INVISIBLE);
                    recV.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Text panel options: option 1 returns to typing, 2 shows the font list, 3 the text color grid
     * and opacity, 4 the outline color, width and opacity, and the R.id.textOption6 view closes
     * text editing.
     */
    View.OnClickListener textOptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Text option taps count toward the rate dialog too.
            checkCount();
            switch (view.getId()) {
                case R.id.textOption1:
                    // When the text options were not marked up yet, closing is allowed again.
                    if (!isTextOptionsUp) {
                        permissionToCloseTextOptions = true;
                    }
                    // An empty field restarts the blinking cursor.
                    if (currentText.equals("")) {
                        isupdateTimerThreadRun = true;
                        customHandler.postDelayed(updateTimerThread, 0);
                    }
                    selectOnlyOneTextOption(textOption1);
                    startFromEditText = !textNotAddedYet;
                    cursorLookAtLastPlace = true;
                    // When the keyboard is hidden, the text option bar gets its inflated params
                    // back, the other panels hide, the container fills the screen and the keyboard
                    // is shown.
                    if (!isKeyboardVisible) {
                        textManipulateLayout.setLayoutParams(textManipulateLayoutParams);
                        textManipulateLayout.setVisibility(View.VISIBLE);
                        textLayout.setVisibility(View.GONE);
                        mainMenuLayout.setVisibility(View.GONE);
                        toolMenuLayout.setVisibility(View.GONE);
                        recV.setVisibility(View.GONE);
                        hidenEdit.requestFocus();
                        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        container.setLayoutParams(containerParams);
                        container.requestLayout();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(hidenEdit, InputMethodManager.SHOW_IMPLICIT);
                        isKeyboardVisible = true;
                        MagicEffect.dontDrawText = false;
                    }
                    startFromEditText = true;
                    break;
                case R.id.textOption2:
                    hidenEdit.setFocusable(true);
                    hidenEdit.setFocusableInTouchMode(true);
                    hidenEdit.requestFocus();
                    // Closing is disallowed before the keyboard is hidden, so this drop keeps the
                    // panel open; the cursor is stopped and removed first.
                    permissionToCloseTextOptions = false;
                    if (isupdateTimerThreadRun) {
                        isupdateTimerThreadRun = false;
                        customHandler.removeCallbacks(updateTimerThread);
                    }
                    workArea.removeLastImageByType(WorkingArea.TYPE_CURSOR);
                    startFromEditText = true;
                    cursorLookAtLastPlace = true;
                    closeKeyboard();
                    fontListView.setVisibility(View.VISIBLE);
                    gridContainer.setVisibility(View.GONE);
                    outlineSlider.setVisibility(View.GONE);
                    opacitySlider.setVisibility(View.GONE);
                    selectOnlyOneTextOption(textOption2);
                    break;
                case R.id.textOption3: {
                    permissionToCloseTextOptions = false;
                    if (isupdateTimerThreadRun) {
                        isupdateTimerThreadRun = false;
                        customHandler.removeCallbacks(updateTimerThread);
                    }
                    workArea.removeLastImageByType(WorkingArea.TYPE_CURSOR);
                    // outlineSettings false sends the color grid and the opacity slider to the
                    // text itself.
                    outlineSettings = false;
                    startFromEditText = true;
                    cursorLookAtLastPlace = true;
                    closeKeyboard();
                    gridContainer.setVisibility(View.VISIBLE);
                    fontListView.setVisibility(View.GONE);
                    outlineSlider.setVisibility(View.GONE);
                    opacitySeekBar.setVisibility(View.VISIBLE);
                    opacitySlider.setVisibility(View.VISIBLE);
                    opacitySlider.requestLayout();
                    selectOnlyOneTextOption(textOption3);
                    textLayout.requestLayout();
                    com.SytaRix.Help.Miscellaneous.Resources r = new com.SytaRix.Help.Miscellaneous.Resources();
                    gridAdapter = new TextColorAdapter(EditorExteActivity.this, r.getSourcePhotos(MagicEffect.COLOR, getApplicationContext(), true), gridInterface);
                    gridTextColor.setAdapter(gridAdapter);
                    // The grid's bottom padding is the main menu height here and twice that in
                    // outline mode, where the outline slider is also shown.
                    gridTextColor.setPadding(0, 0, 0, mainMenuLayout.getHeight());
                    // With no text image this throws; the exception is printed and the slider
                    // keeps its value.
                    try {
                        TextOptions textOptions = (TextOptions) workArea.getLastImageByType(WorkingArea.TYPE_TEXT).characteristic;
                        opacitySeekBar.setProgress(textOptions.textOpacity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case R.id.textOption4: {
                    permissionToCloseTextOptions = false;
                    if (isupdateTimerThreadRun) {
                        isupdateTimerThreadRun = false;
                        customHandler.removeCallbacks(updateTimerThread);
                    }
                    workArea.removeLastImageByType(WorkingArea.TYPE_CURSOR);
                    // Outline mode: the same grid and opacity slider now edit the outline, and the
                    // outline width slider is shown.
                    outlineSettings = true;
                    startFromEditText = true;
                    cursorLookAtLastPlace = true;
                    closeKeyboard();
                    outlineSlider.setVisibility(View.VISIBLE);
                    gridContainer.setVisibility(View.VISIBLE);
                    opacitySlider.setVisibility(View.VISIBLE);
                    fontListView.setVisibility(View.GONE);
                    outlineSeekBar.setVisibility(View.VISIBLE);
                    opacitySeekBar.setVisibility(View.VISIBLE);
                    selectOnlyOneTextOption(textOption4);
                    textLayout.requestLayout();
                    com.SytaRix.Help.Miscellaneous.Resources r = new com.SytaRix.Help.Miscellaneous.Resources();
                    gridAdapter = new TextColorAdapter(EditorExteActivity.this, r.getSourcePhotos(MagicEffect.COLOR, getApplicationContext(), true), gridInterface);
                    gridTextColor.setAdapter(gridAdapter);
                    gridTextColor.setPadding(0, 0, 0, mainMenuLayout.getHeight() * 2);
                    try {
                        TextOptions textOptions = (TextOptions) workArea.getLastImageByType(WorkingArea.TYPE_TEXT).characteristic;
                        opacitySeekBar.setProgress(textOptions.outlineOpacity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case R.id.textOption6:
                    // Done: stops the cursor, shows Back and Finish again, allows closing and
                    // closes text editing. If no text remains to select, another footer is chosen.
                    if (isupdateTimerThreadRun) {
                        isupdateTimerThreadRun = false;
                        customHandler.removeCallbacks(updateTimerThread);
                        workArea.removeLastImageByType(WorkingArea.TYPE_CURSOR);
                    }
                    changeVisibilityToUpperButtons(true);
                    permissionToCloseTextOptions = true;
                    closeEditText();
                    if (workArea.selectLastImageByType(WorkingArea.TYPE_TEXT) == null) {
                        checkWhatToSelect(WorkingArea.TYPE_TEXT);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Chooses which footer to show after a deletion or after text editing closes. It looks at the
     * type of the top image, skipping a frame on top. Any failure, including an empty
     * canvas where the index is -1, falls back to selectSpecificType.
     */
    public void checkWhatToSelect(int exceptType) {
        // Example: images photo, sticker, frame with exceptType TEXT: the frame on top is skipped,
        // the sticker is the type found, so the last sticker is selected and the sticker footer
        // shown. If the found type equals exceptType, nothing changes; in draw mode the draw
        // footer is rebuilt whatever the top type is.
        try {
            int lastResourceType = workArea.images.get(workArea.getNumOfImages() - 1).resourceType;
            if (lastResourceType == WorkingArea.TYPE_FRAME) {
                try {
                    lastResourceType = workArea.images.get(workArea.getNumOfImages() - 2).resourceType;
                } catch (Exception e) {
                    e.printStackTrace();
                    selectSpecificType();
                    return;
                }
            }
            // An override returning true takes over the choice and skips this logic.
            if (!checkIfSpecificTypeIsSelect()) {
                if (currentMainType == MagicEffect.DRAW) {
                    populateDraw();

                } else if (lastResourceType == WorkingArea.TYPE_TEXT && exceptType != WorkingArea.TYPE_TEXT) {
                    workArea.selectLastImageByType(WorkingArea.TYPE_TEXT);
                    populateTextFooter();
                } else if (lastResourceType == WorkingArea.TYPE_STICKER && exceptType != WorkingArea.TYPE_STICKER) {
                    workArea.selectLastImageByType(WorkingArea.TYPE_STICKER);
                    populateStickerFooter();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            selectSpecificType();
        }
    }

    /**
     * Always false here.
     */
    public boolean checkIfSpecificTypeIsSelect() {
        return false;
    }

    /**
     * Fallback footer chooser, delegating to solveMissingStickersTextOrPhotos.
     */
    public void selectSpecificType() {
        solveMissingStickersTextOrPhotos();
    }

    /**
     * Acts only with four main buttons: the format footer is shown, and the sticker, text or draw
     * footer is tried in that order only when populateFormat returns false.
     */
    public void solveMissingStickersTextOrPhotos() {
        if (Constants.getInstance(getApplicationContext()).mainCount == 4) {
            if (!populateFormat()) {
                if (Constants.getInstance(getApplicationContext()).isStickers()) {
                    populateStickerFooter();
                } else if (Constants.getInstance(getApplicationContext()).isText()) {
                    populateTextFooter();
                } else if (Constants.getInstance(getApplicationContext()).isDraw()) {
                    populateDraw();
                }
            }
        }
    }

    /**
     * Shows a horizontal strip of filter previews. The first photo is decoded at about 100 by 100
     * and rotated per EXIF before the previews use it; both decode branches do the same. A tap
     * applies that filter to the selected image and then selects the last photo.
     */
    public void showRecView3() {
        toolMenuLayout.setVisibility(View.GONE);
        recV.setVisibility(View.VISIBLE);
        if (ErasingController.CURRENT_SELECTED == 0 && ErasingController.CURRENT_BGD_SELECTED == 3) {
            scaledBitmap = ImageHelper.decodeSampledBitmapFromResource(MagicEffect.allPaths[0], 100, 100);
        } else {
            scaledBitmap = ImageHelper.decodeSampledBitmapFromResource(MagicEffect.allPaths[0], 100, 100);
        }
        scaledBitmap = ExifUtil.rotateBitmap(getApplicationContext(), MagicEffect.allPaths[0], scaledBitmap);
        gpuImage = new GPUImage(getApplicationContext());
        gpuImage.setImage(scaledBitmap);
        data = new com.SytaRix.Help.Miscellaneous.Resources().getSourcePhotos(MagicEffect.FILTER, getApplicationContext(), false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        recV.setLayoutManager(layoutManager);
        FilterAdapter adapter = new FilterAdapter(getApplicationContext(), gpuImage, data, new FilterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, MyGridInfo info) {
                GPUImageFilter filter = (GPUImageFilter) info.objectValue;
                setImageWithFilter(getApplicationContext(), filter, position);
                workArea.selectLastImageByType(WorkingArea.TYPE_PHOTO);
            }
        });
        recV.setAdapter(adapter);
    }

    /**
     * Shows the sticker strip. Stickers are counted through reflection as R.drawable fields whose
     * name contains "sticker_" anywhere; the adapter reports each pick by name, which is resolved
     * back with getIdentifier.
     */
    public void showRecView() {
        toolMenuLayout.setVisibility(View.GONE);
        recV.setVisibility(View.VISIBLE);
        // Count the sticker drawables available in the app
        Field[] fields = R.drawable.class.getFields();
        int stickerCount = 0;
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().contains("sticker_")) {
                stickerCount++;
            }
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        recV.setLayoutManager(layoutManager);
        StickersAdapter adapter = new StickersAdapter(getApplicationContext(), stickerCount, new StickersAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String stickerName) {
                recV.setVisibility(View.GONE);
                toolMenuLayout.setVisibility(View.VISIBLE);
                int stickerResource = getResources().getIdentifier(stickerName, "drawable", getPackageName());
                bmp = BitmapFactory.decodeResource(getResources(), stickerResource);
                // isFromEdit chooses between adding a sticker and replacing the selected one.
                if (!isFromEdit) {
                    addSticker(bmp.copy(bmp.getConfig(), true), stickerName);
                } else {
                    changeLastSticker(bmp.copy(bmp.getConfig(), true), stickerName);
                }
                MagicEffect.CURRENT_STICKER = stickerName;
                // The canvas receives a copy, so the decoded drawable can be recycled here.
                bmp.recycle();
                bmp = null;
            }
        });
        recV.setAdapter(adapter);
    }

    /**
     * Shows the frame strip, counting frames as drawable names containing "icon_frame_default_".
     */
    public void showRecView2() {
        toolMenuLayout.setVisibility(View.GONE);
        recV.setVisibility(View.VISIBLE);
        // Count the default frame icons available in the app
        Field[] fields = R.drawable.class.getFields();
        int frameCount = 0;
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().contains("icon_frame_default_")) {
                frameCount++;
            }
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        recV.setLayoutManager(layoutManager);
        FrameAdapter adapter = new FrameAdapter(getApplicationContext(), frameCount, new FrameAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String frameName, int type, int position) {
                int frameResource;
                if (frameName.contains("default")) {
                    // The thumbnail pick is mapped to "frame_default_1_1_" + position. Other names
                    // (no_frame) are looked up as they are.
                    frameResource = getResources().getIdentifier("frame_default_1_1_" + position, "drawable", getPackageName());
                } else {
                    frameResource = getResources().getIdentifier(frameName, "drawable", getPackageName());
                }
                // For a frame, "no_frame" clears the current frame and sets CURRENT_FRAME_RESOURCE
                // to -1. Otherwise the drawable for the current aspect is used: aspect "4:3" and
                // position 2 resolve "frame_default_4_3_2". getIdentifier returns 0 for a missing
                // name.
                if (type == MagicEffect.FRAME) {
                    MagicEffect.SELECTED_FRAME_RESOURCE = frameResource;
                    if (frameResource == getResources().getIdentifier("no_frame", "drawable", getPackageName())) {
                        MagicEffect.CURRENT_FRAME_RESOURCE = -1;
                        workArea.removeFrame();
                        return;
                    }
                    MagicEffect.CURRENT_FRAME_RESOURCE = frameResource;
                    WorkingArea.lookAtLastValues = false;
                    int aspectFrameResource = getResources().getIdentifier("frame_default_" + MagicEffect.CURRENT_ASPECT.split(":")[0] + "_" + MagicEffect.CURRENT_ASPECT.split(":")[1] + "_" + position, "drawable", getPackageName());
                    Frame frame = new Frame(aspectFrameResource, frameName, "frame_default_", MagicEffect.CURRENT_ASPECT, position, false, 0, 0);
                    workArea.addFrame(frame);
                }
            }
        });
        recV.setAdapter(adapter);
    }

    /**
     * Sets MagicEffect.backFromEditor whenever an interstitial shows.
     */
    @Override
    public void onInterstitialShow(String placement) {
        MagicEffect.backFromEditor = true;
    }

    /**
     * While MagicEffect.backFromFinish is false, closing the Back placement finishes the activity;
     * when it is true, it is only reset to false and the editor stays.
     */
    @Override
    public void onInterstitialClose(String placement) {
        if (!MagicEffect.backFromFinish) {
            if (placement.equalsIgnoreCase(getString(R.string.Back))) {
                finish();
            }
        } else {
            MagicEffect.backFromFinish = false;
        }
    }

    /**
     * Opens MyDialog for a footer type, one at a time: MagicEffect.isDialogUp blocks a second
     * dialog and is raised here. bgdVisible is true only for the background option.
     */
    public void openDialog(final int type, boolean bgdVisible) {
        if (!MagicEffect.isDialogUp) {
            MagicEffect.isDialogUp = true;
            dialog = new MyDialog(EditorExteActivity.this, this, type, bgdVisible, new MyDialog.DialogInterface() {

                @Override
                public boolean onDismiss() {
                    // On dismissal the refresh hook gets the clicked type. After the draw color
                    // dialog, with the app running, draw mode and the slot highlight come back.
                    if (currentImage != null && currentImage.getTag() != null) {
                        refreshPipIfExist((int) currentImage.getTag());
                    }
                    if (Constants.getInstance(getApplicationContext()).isRunning()) {
                        if (currentImage != null && currentImage.getTag() != null) {
                            if ((int) currentImage.getTag() == MagicEffect.DRAW_COLOR) {
                                WorkingArea.DRAW_MODE = true;
                                if (!workArea.eraser) {
                                    getImageViewByNumber(3, false).setBackgroundColor(Color.TRANSPARENT);
                                    getImageViewByNumber(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                                } else {
                                    getImageViewByNumber(1, false).setBackgroundColor(Color.TRANSPARENT);
                                    getImageViewByNumber(3, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
                                }
                            }
                        }
                    }
                    return false;
                }
            });
            dialog.show();
            // The dismiss listener is attached after show and reapplies low profile.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    darkSoftKey();
                }
            });
            // The dialog window is sized to the whole screen and made fullscreen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            darkSoftKey();
        }
    }

    /**
     * Empty here; an override can refresh its view after the dialog for the given type closes.
     */
    protected void refreshPipIfExist(int type) {

    }

    /**
     * GONE rather than INVISIBLE, so the hidden buttons give up their space.
     */
    public void changeVisibilityToUpperButtons(boolean visible) {
        int vis = (visible) ? View.VISIBLE : View.GONE;
        buttonBack.setVisibility(vis);
        buttonFinish.setVisibility(vis);
    }

    @Override
    public void onBannerLoaded() {

    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd tmp) {

    }

    @Override
    public void onNativeClicked() {

    }

    @Override
    public void onBannerFailedToLoad() {

    }

    /**
     * Replaces the banner after a click: the current one is destroyed and removed, and a new one
     * added when an ad manager exists. The first child is taken to be an AdView.
     */
    @Override
    public void onBannerClicked() {
        if (BannerHolder.getChildCount() > 0) {
            ((AdView) BannerHolder.getChildAt(0)).destroy();
            BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null) {
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }
        }
    }

    /**
     * Only request code 1, the image picker, is handled. The new paths are loaded onto the canvas,
     * the tool buttons hidden, a footer chosen and the last photo selected.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 1:
                // Cleared for every result, a cancel included.
                MagicEffect.WANT_TO_ADD_NEW_IMAGES = false;
                if (resultCode == Activity.RESULT_OK) {
                    final String[] allPath = data.getStringArrayExtra("all_path");
                    ArrayList pathList = new ArrayList<>();
                    // The photo count rises by one per return, whatever the number of paths.
                    MagicEffect.NUM_OF_SELECTED_IMAGES++;
                    startAnimationForProgress();
                    Collections.addAll(pathList, allPath);
                    // On RESULT_OK, data must carry "all_path".
                    workArea.init(pathList, null);
                    workArea.loadImages(null);
                    workArea.invalidate();
                    for (int i = 1; i <= 6; i++) {
                        getImageViewByNumber(i, false).setVisibility(View.GONE);
                    }

                    solveMissingStickersTextOrPhotos();
                    workArea.selectLastImageByType(WorkingArea.TYPE_PHOTO);
                }
                break;
        }
    }

    /**
     * Shows the spinner with an endlessly repeating rotation.
     */
    public void startAnimationForProgress() {
        progressBar.setVisibility(View.VISIBLE);
        rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_picture);
        rotate.setRepeatCount(Animation.INFINITE);
        progressBar.startAnimation(rotate);
    }

    /**
     * Sizes the canvas inside container for a "w:h" string and repositions existing images when
     * the aspect changes; null or empty strings do nothing. The result becomes
     * MagicEffect.CURRENT_ASPECT and is saved under "AspectKey".
     */
    public void setAspectRation(String aspectRation) {
        if (aspectRation == null)
            return;
        if (aspectRation.equals(""))
            return;
        String[] aspectParts = aspectRation.split(":");
        int visibleWidth = container.getWidth();
        int visibleHeight = container.getHeight();
        int partOne = Integer.parseInt(aspectParts[0]);
        int partTwo = Integer.parseInt(aspectParts[1]);
        float oldWidth = centerContainer.getWidth();
        float oldHeight = centerContainer.getHeight();
        // Wide: full width, height w2*width/w1 in integer steps; in a 1080 wide container "16:9"
        // gives 1080 by 607.
        if (partOne > partTwo) {
            centerContainer.getLayoutParams().width = visibleWidth;
            centerContainer.getLayoutParams().height = partTwo * visibleWidth / partOne;
        } else if (partOne < partTwo) {
            // Tall: height starts at the container height and shrinks in 5 percent steps until the
            // width fits. Example 1080 by 1700 with "3:4": 3*1700/4 = 1275, then 1211, 1147 and
            // 1083 are still too wide, and 0.8 fits, giving about 1020 by 1360. The integer
            // division happens before heightAdapt is applied.
            float heightAdapt = 1.0f;
            while (partOne * visibleHeight / partTwo * heightAdapt > visibleWidth) {
                heightAdapt = (float) (heightAdapt - 0.05);
            }
            centerContainer.getLayoutParams().height = (int) (visibleHeight * heightAdapt);
            centerContainer.getLayoutParams().width = (int) (partOne * visibleHeight / partTwo * heightAdapt);
        } else {
            // Square: both sides take the full width, whatever the height.
            centerContainer.getLayoutParams().width = visibleWidth;
            centerContainer.getLayoutParams().height = visibleWidth;
        }
        centerContainer.requestLayout();
        // Only a real change of aspect moves images; the call from onWindowFocusChanged passes the
        // current aspect and so leaves them alone.
        if (workArea.getNumOfImages() > 0) {
            if (!aspectRation.equals(MagicEffect.CURRENT_ASPECT)) {
                MagicEffect.changeAspect = true;
                for (int i = 0; i < workArea.getNumOfImages(); i++) {
                    final WorkingArea.Img img = workArea.getImage(i);
                    // Frames are rebuilt from their prefix, the new w_h and their number, sized to
                    // the new canvas, and CURRENT_FRAME_RESOURCE becomes the matching "icon_"
                    // drawable.
                    if (img.resourceType == WorkingArea.TYPE_FRAME) {
                        Frame frame = (Frame) img.characteristic;
                        String frameName = frame.getPrefix() + aspectRation.split(":")[0] + "_" + aspectRation.split(":")[1] + "_" + frame.getRedniBroj();
                        int frameResource = getResources().getIdentifier(frameName, "drawable", getPackageName());
                        Frame frameNew = new Frame(frameResource, frameName, frame.getPrefix(), aspectRation, frame.getRedniBroj(), frame.isPatern(), frame.getColor(), frame.getTextureResource());
                        frameNew.setFrameWidth(centerContainer.getLayoutParams().width);
                        frameNew.setFrameHeight(centerContainer.getLayoutParams().height);
                        workArea.addFrame(frameNew);
                        String frameResourceReal = frame.getPrefix() + frame.getRedniBroj();
                        MagicEffect.CURRENT_FRAME_RESOURCE = getResources().getIdentifier("icon_" + frameResourceReal, "drawable", getPackageName());
                    } else {
                        // Other images keep their offset from the canvas centre. Example: going
                        // from 1080 by 1080 to 1080 by 607 moves an image centered at 540, 300 to
                        // 540, 63, since 303 - (540 - 300) = 63.
                        img.setPos((centerContainer.getLayoutParams().width / 2) - (oldWidth / 2.0f - img.getCenterX()), (centerContainer.getLayoutParams().height / 2) - (oldHeight / 2.0f - img.getCenterY()), img.getScaleX(), img.getScaleY(), img.getAngle());
                        workArea.changeImageAt(i, img);
                    }
                }
                MagicEffect.changeAspect = false;
            }
        }
        workArea.invalidate();
        MagicEffect.CURRENT_ASPECT = aspectRation;
        if (!EditorExteActivity.firstIn) {
            centerContainer.requestLayout();
        }
        // Saved so a later multi-photo launch reuses it.
        PreferencesManager.getInstance(getApplicationContext()).setStringValue("AspectKey", aspectRation);
    }

    /**
     * Pauses the blink loop without clearing its flag, so onResume can restart it.
     */
    @Override
    public void onPause() {
        if (isupdateTimerThreadRun) {
            customHandler.removeCallbacks(updateTimerThread);
        }
        super.onPause();

        WebelinxAdManager.inApp = false;
    }

    /**
     * Also finishes at once if the storage permission is gone. Restarts blinking after 500 ms,
     * registers for ad events again and lowers SAVE.
     */
    @Override
    public void onResume() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

        } else {
            finish();
            return;
        }
        if (isupdateTimerThreadRun) {
            customHandler.postDelayed(updateTimerThread, 500);
        }
        if (centerContainer != null) {
            centerContainer.requestLayout();
        }
        WebelinxAdManager.inApp = true;
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }
        // The holder is looked up and refilled only when it was never found.
        if (this.BannerHolder == null) {
            BannerHolder = (RelativeLayout) findViewById(R.id.adView);
            this.BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null) {
                this.BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }
        }
        SAVE = false;
        super.onResume();
    }

    /**
     * DST_IN keeps the destination only where the source has alpha; used by makeFrame and
     * makeFrameBM.
     */
    private PorterDuffXfermode mPorterDuffXferMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    /**
     * Applies a filter to the selected image, always starting from its unfiltered nativeBitmap, so
     * filters replace each other instead of stacking: picking A and then B shows only B. The flips
     * are reapplied before filtering, the result is added as a new photo at the top with path,
     * flips, nativeBitmap and filter position copied, and the old image is removed.
     */
    public void setImageWithFilter(Context context, final GPUImageFilter filter, final int currentFilterPosition) {
        if (workArea.isImageSelected()) {
            if (workArea.getSelectedImage() != null) {
                final WorkingArea.Img img = workArea.getSelectedImage();
                Bitmap b = null;
                // The first filter stores the current bitmap as the unfiltered original.
                if (img.nativeBitmap == null) {
                    b = img.b.copy(img.b.getConfig(), true);
                    img.nativeBitmap = img.b.copy(img.b.getConfig(), true);
                } else {
                    b = img.nativeBitmap.copy(img.nativeBitmap.getConfig(), true);
                }
                Matrix matrix = new Matrix();
                boolean flipX = img.isFlipX();
                boolean flipY = img.isFlipY();
                // Flips are applied one after the other, so an image flipped both ways is turned
                // 180 degrees.
                if (flipX) {
                    matrix.preScale(-1.0f, 1.0f);
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                }
                if (flipY) {
                    Matrix matrix2 = new Matrix();
                    matrix2.preScale(1.0f, -1.0f);
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix2, true);
                }
                String path = img.path;
                Object characteristic = img.characteristic;
                WorkingArea.lookAtLastValues = true;
                GPUImage gpuImage = new GPUImage(context);
                gpuImage.setGLSurfaceView(new GPUImageGLSurfaceView(context));
                gpuImage.setImage(b);
                gpuImage.setFilter(filter);
                gpuImage.getBitmapWithFilterApplied();
                // The photo count is lowered before the add and raised after removeSelected.
                MagicEffect.NUM_OF_SELECTED_IMAGES--;
                workArea.addImage(gpuImage.getBitmapWithFilterApplied(), WorkingArea.TYPE_PHOTO, path);
                if (img.nativeBitmap != null) {
                    workArea.getImage(workArea.getNumOfImages() - 1).nativeBitmap = img.nativeBitmap.copy(img.nativeBitmap.getConfig(), true);
                }
                workArea.getImage(workArea.getNumOfImages() - 1).path = path;
                workArea.getImage(workArea.getNumOfImages() - 1).flipX = flipX;
                workArea.getImage(workArea.getNumOfImages() - 1).flipY = flipY;
                workArea.getImage(workArea.getNumOfImages() - 1).filterPosition = currentFilterPosition;
                workArea.removeSelected();
                MagicEffect.NUM_OF_SELECTED_IMAGES++;
                workArea.invalidate();
                b.recycle();
            }
        }
    }

    /**
     * Adds a sticker at default placement, selects it, and enables the trash.
     */
    public void addSticker(Bitmap bitmap, String res) {
        WorkingArea.lookAtLastValues = false;
        workArea.addImage(bitmap, WorkingArea.TYPE_STICKER, res);
        workArea.selectLastImageByType(WorkingArea.TYPE_STICKER);
        if (getImageViewByTypeInTag(MagicEffect.TRASH, false) != null) {
            getImageViewByTypeInTag(MagicEffect.TRASH, false).setImageResource(getResources().getIdentifier("icon_trash", "drawable", getPackageName()));
        }
    }

    /**
     * Replaces the selected sticker with a new drawable while keeping its flips. The new bitmap is
     * mirrored the same way, its nativeBitmap stays unflipped, and the flags are copied onto the
     * re-added image. Any failure, such as nothing selected, is only printed.
     */
    public static void changeLastSticker(Bitmap b, String res) {
        try {
            WorkingArea.Img image = workArea.getSelectedImage();
            Bitmap bitmap = b;
            Matrix matrix = new Matrix();
            if (image.flipX) {
                matrix.preScale(-1.0f, 1.0f);
                bitmap = Bitmap.createBitmap(b.copy(b.getConfig(), true), 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            }
            if (image.flipY) {
                Matrix matrix2 = new Matrix();
                matrix2.preScale(1.0f, -1.0f);
                bitmap = Bitmap.createBitmap(bitmap.copy(bitmap.getConfig(), true), 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix2, true);
            }
            // Only a selected sticker is replaced; any other selection leaves the canvas
            // unchanged.
            if (image.resourceType == WorkingArea.TYPE_STICKER) {
                boolean oldFlipX = image.flipX;
                boolean oldFlipY = image.flipY;
                WorkingArea.lookAtLastValues = true;
                workArea.removeSelected();
                workArea.addImage(bitmap, WorkingArea.TYPE_STICKER, res);
                // The new image keeps the unflipped bitmap as its nativeBitmap.
                workArea.getImage(workArea.getNumOfImages() - 1).nativeBitmap = b;
                workArea.getImage(workArea.getNumOfImages() - 1).flipX = oldFlipX;
                workArea.getImage(workArea.getNumOfImages() - 1).flipY = oldFlipY;
                workArea.selectLastImageByType(WorkingArea.TYPE_STICKER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a slot number to a main or tool button; tool slot 0 is toolOption1 again, and numbers
     * outside 0 to 6 give null.
     */
    public ImageView getImageViewByNumber(int number, boolean mainMenu) {
        switch (number) {
            case 0:
                if (mainMenu)
                    return mainOption0;
                else
                    return toolOption1;
            case 1:
                if (mainMenu)
                    return mainOption1;
                else
                    return toolOption1;
            case 2:
                if (mainMenu)
                    return mainOption2;
                else
                    return toolOption2;
            case 3:
                if (mainMenu)
                    return mainOption3;
                else
                    return toolOption3;
            case 4:
                if (mainMenu)
                    return mainOption4;
                else
                    return toolOption4;
            case 5:
                if (mainMenu)
                    return mainOption5;
                else
                    return toolOption5;
            case 6:
                if (mainMenu)
                    return mainOption6;
                else
                    return toolOption6;
            default:
                return null;
        }
    }

    /**
     * Highlights the text option whose id matches view and clears the other four.
     */
    public void selectOnlyOneTextOption(ImageView view) {
        if (textOption1.getId() != view.getId()) {
            textOption1.setBackgroundColor(Color.TRANSPARENT);
        } else {
            textOption1.setBackgroundResource(getResources().getIdentifier("text_btn_selected", "drawable", getPackageName()));
        }
        if (textOption2.getId() != view.getId()) {
            textOption2.setBackgroundColor(Color.TRANSPARENT);
        } else {
            textOption2.setBackgroundResource(getResources().getIdentifier("text_btn_selected", "drawable", getPackageName()));
        }
        if (textOption3.getId() != view.getId()) {
            textOption3.setBackgroundColor(Color.TRANSPARENT);
        } else {
            textOption3.setBackgroundResource(getResources().getIdentifier("text_btn_selected", "drawable", getPackageName()));
        }
        if (textOption4.getId() != view.getId()) {
            textOption4.setBackgroundColor(Color.TRANSPARENT);
        } else {
            textOption4.setBackgroundResource(getResources().getIdentifier("text_btn_selected", "drawable", getPackageName()));
        }
        if (textOption5.getId() != view.getId()) {
            textOption5.setBackgroundColor(Color.TRANSPARENT);
        } else {
            textOption5.setBackgroundResource(getResources().getIdentifier("text_btn_selected", "drawable", getPackageName()));
        }
    }

    /**
     * Returns the first button in the chosen row whose tag equals type, or null; false searches
     * the tool row, true the main row.
     */
    public ImageView getImageViewByTypeInTag(int type, boolean specific) {
        for (int i = 0; i <= 6; i++) {
            if (getImageViewByNumber(i, specific).getTag() != null)
                if ((int) getImageViewByNumber(i, specific).getTag() == type) {
                    return getImageViewByNumber(i, specific);
                }

        }
        return null;
    }

    /**
     * Hides the keyboard but keeps the text panel where the keyboard was: the option bar sits at
     * CURRENT_KEYBOARD_TOP, the panel below it with height KEYBOARD_MAX, and the container gets a
     * bottom margin of KEYBOARD_MAX. Example: top 1400 and a 120 high bar place the panel at 1520.
     * Does nothing while the keyboard is not marked visible.
     */
    public void closeKeyboard() {
        if (isKeyboardVisible) {
            if (isupdateTimerThreadRun) {
                isupdateTimerThreadRun = false;
                customHandler.removeCallbacks(updateTimerThread);
                workArea.removeLastImageByType(WorkingArea.TYPE_CURSOR);
            }
            int keyboardTop = MagicEffect.CURRENT_KEYBOARD_TOP;
            RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(textManipulateLayout.getWidth(), MagicEffect.KEYBOARD_MAX);
            textLayoutParams.setMargins(0, keyboardTop + textManipulateLayout.getHeight(), 0, 0);
            textLayout.setLayoutParams(textLayoutParams);
            RelativeLayout.LayoutParams manipulateLayoutParams = new RelativeLayout.LayoutParams(textManipulateLayout.getWidth(), textManipulateLayout.getHeight());
            manipulateLayoutParams.setMargins(0, keyboardTop, 0, 0);
            textManipulateLayout.setLayoutParams(manipulateLayoutParams);
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            containerParams.setMargins(0, 0, 0, MagicEffect.KEYBOARD_MAX);
            container.setLayoutParams(containerParams);
            container.requestLayout();
            textManipulateLayout.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.VISIBLE);
            mainMenuLayout.setVisibility(View.INVISIBLE);
            // A view must have focus here, since its window token is read to hide the keyboard.
            View currentFocus = this.getCurrentFocus();
            InputMethodManager imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            isKeyboardVisible = false;
        }
    }

    /**
     * Leaves text editing when its options are up: fullscreen back, keyboard hidden, container
     * placed above the tool row, text panels hidden and footers shown. A text image left empty is
     * removed and the text count lowered, and the blink loop is stopped.
     */
    public void closeEditText() {
        if (isTextOptionsUp) {
            changeVisibilityToUpperButtons(true);
            isTextOptionsUp = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View currentFocus = this.getCurrentFocus();
            InputMethodManager imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (currentFocus != null)
                imManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            isKeyboardVisible = false;
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            containerParams.addRule(RelativeLayout.ABOVE, R.id.toolMenuLayout);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            container.setLayoutParams(containerParams);
            container.requestLayout();
            textManipulateLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            mainMenuLayout.setVisibility(View.VISIBLE);
            toolMenuLayout.setVisibility(View.VISIBLE);
            recV.setVisibility(View.GONE);
            // The hidden field is cleared with dontDrawText raised, which is lowered again at the
            // end.
            MagicEffect.dontDrawText = true;
            hidenEdit.setText("");
            final WorkingArea.Img img = workArea.getLastImageByType(WorkingArea.TYPE_TEXT);
            if (img != null) {
                TextOptions textOptions = (TextOptions) img.characteristic;
                if (textOptions.text.equals("")) {
                    workArea.removeLastImageByType(WorkingArea.TYPE_TEXT);
                    MagicEffect.NUM_OF_TEXT--;
                }
            }
            if (isupdateTimerThreadRun) {
                isupdateTimerThreadRun = false;
                customHandler.removeCallbacks(updateTimerThread);
                workArea.removeLastImageByType(WorkingArea.TYPE_CURSOR);
            }
            MagicEffect.dontDrawText = false;
            // The next text starts as a first text again.
            WorkingArea.isFirstText = true;
        }
    }

    /**
     * True from onNewText until the first character or onTextSelected. While true, the font,
     * color, opacity and outline controls only set the globals and leave the last text image,
     * which belongs to an earlier text, unchanged.
     */
    boolean textNotAddedYet;

    public void onNewText() {
        // Set first, so the setProgress calls below fire the slider listeners without re-rendering
        // an older text.
        textNotAddedYet = true;
        changeVisibilityToUpperButtons(false);
        MagicEffect.CURRENT_OUTLINE_COLOR = MagicEffect.DEFAULT_OUTLINE_COLOR;
        MagicEffect.CURRENT_OUTLINE_WIDTH = MagicEffect.DEFAULT_OUTLINE_WIDTH;
        CURRENT_OPACITY = 255;
        CURRENT_OUTLINE_OPACITY = 255;
        // Both sliders go back to their defaults: opacity 255 and outline position 100.
        opacitySeekBar.setProgress(255);
        outlineSeekBar.setProgress(100);
        startFromEditText = false;
        cursorLookAtLastPlace = false;
        WorkingArea.isFirstText = true;
    }

    /**
     * Loads the last text image's options into the globals and sliders while the text options are
     * up, and clears textNotAddedYet so later style changes apply to that image. The slider
     * updates re-render it through their listeners.
     */
    public void onTextSelected() {
        if (isTextOptionsUp) {
            TextOptions textOptions = (TextOptions) workArea.getLastImageByType(WorkingArea.TYPE_TEXT).characteristic;

            MagicEffect.CURRENT_TEXT = textOptions.text;
            MagicEffect.CURRENT_FONT = textOptions.font;
            MagicEffect.CURRENT_TEXT_COLOR = textOptions.textColor;
            MagicEffect.CURRENT_OUTLINE_COLOR = textOptions.outlineColor;
            MagicEffect.CURRENT_OUTLINE_WIDTH = textOptions.outlineWidth;
            if (outlineSettings) {
                opacitySeekBar.setProgress(textOptions.outlineOpacity);
            } else {
                opacitySeekBar.setProgress(textOptions.textOpacity);
            }
            outlineSeekBar.setProgress((int) (textOptions.outlineWidth * 50));
            gridTextColor.setAdapter(gridAdapter);
            fontAdapter.notifyDataSetInvalidated();
            fontAdapter.notifyDataSetChanged();
            startFromEditText = true;
            cursorLookAtLastPlace = true;
            textNotAddedYet = false;
        }
    }

    /**
     * Starts a new text: styling reset by onNewText, text option 1 selected, fullscreen left with
     * adjustResize so the keyboard can be measured, keyboard shown, field cleared, container full
     * size without margins, and blinking started.
     */
    public void openKeyboardAndAllTextOptions() {
        changeVisibilityToUpperButtons(false);
        isKeyboardVisible = false;
        startFromEditText = false;
        cursorLookAtLastPlace = false;
        lastValueValid = false;
        onNewText();
        selectOnlyOneTextOption(textOption1);
        // Read before the tool row is hidden below.
        toolMenuHeight = toolMenuLayout.getHeight();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        textManipulateLayout.setLayoutParams(textManipulateLayoutParams);
        textManipulateLayout.setVisibility(View.VISIBLE);
        mainMenuLayout.setVisibility(View.GONE);
        toolMenuLayout.setVisibility(View.GONE);
        recV.setVisibility(View.GONE);
        hidenEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(hidenEdit, InputMethodManager.SHOW_IMPLICIT);
        // The field is cleared with dontDrawText raised.
        MagicEffect.dontDrawText = true;
        hidenEdit.setText("");
        MagicEffect.dontDrawText = false;
        WorkingArea.isFirstText = true;
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        containerParams.setMargins(0, 0, 0, 0);
        container.setLayoutParams(containerParams);
        container.requestLayout();
        // The flag is raised before posting so the runnable does not return at once.
        isupdateTimerThreadRun = true;
        customHandler.postDelayed(updateTimerThread, 0);
    }


    /**
     * Tints the cursor while keeping its shape: a 120 by 120 bitmap of the color is scaled onto
     * the cursor's size and drawn with SRC_IN, so only the cursor's opaque pixels take the color.
     * For the 30 by 120 cursor the scale is 0.25 by 1. Because alpha is kept, a later tint
     * replaces the color instead of mixing with it.
     */
    public void changeCursorColor(int colorToFill) {
        if (cursor != null) {
            Bitmap bitmapToFill = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
            bitmapToFill.eraseColor(colorToFill);
            Bitmap tmp = Bitmap.createBitmap(cursor.getWidth(), cursor.getHeight(), Bitmap.Config.ARGB_4444);
            Canvas c = new Canvas(tmp);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(false);
            Matrix matrix = new Matrix();
            c.drawBitmap(cursor, matrix, paint);
            Matrix matrix2 = new Matrix();
            float scaleX = cursor.getWidth() / (float) bitmapToFill.getWidth();
            float scaleY = cursor.getHeight() / (float) bitmapToFill.getHeight();
            matrix2.postScale(scaleX, scaleY);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            c.drawBitmap(bitmapToFill, matrix2, paint);
            // The tinted copy becomes the cursor the blink loop adds.
            cursor = tmp.copy(tmp.getConfig(), true);
            bitmapToFill.recycle();
            tmp.recycle();
        }
    }

    /**
     * Clears the canvas and effect state, recycles the cursor and destroys the banner. stopSelf
     * may already have freed some of this, which the null checks allow for.
     */
    @Override
    protected void onDestroy() {
        MagicEffect.isStartedFromEditor = false;
        if (workArea != null) {
            workArea.clearWorkArea();
        }
        MagicEffect.resetToDefaults();
        if (cursor != null) {
            cursor.recycle();
            cursor = null;
        }
        if (BannerHolder != null && BannerHolder.getChildCount() > 0) {
            ((AdView) BannerHolder.getChildAt(0)).destroy();
        }
        super.onDestroy();
    }

    /**
     * Back press, in order: open text options are closed and the container put back above the tool
     * row; with a dialog up, or once leaving is confirmed, the Back interstitial is requested and
     * the activity finishes if showAd returns false; otherwise the leave confirmation opens. With
     * no ad manager instance, neither of those branches finishes.
     */
    @Override
    public void onBackPressed() {
        MagicEffect.LOADING = false;
        if (isTextOptionsUp) {
            permissionToCloseTextOptions = true;
            closeEditText();
            if (workArea.selectLastImageByType(WorkingArea.TYPE_TEXT) == null) {
                checkWhatToSelect(WorkingArea.TYPE_TEXT);
            }
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            containerParams.setMargins(0, 0, 0, 0);
            toolMenuLayout.setVisibility(View.VISIBLE);
            containerParams.addRule(RelativeLayout.ABOVE, R.id.toolMenuLayout);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            container.setLayoutParams(containerParams);
            container.requestLayout();
            return;
        }
        if (MagicEffect.isDialogUp) {
            if (WebelinxAdManager.getInstance() != null && !WebelinxAdManager.getInstance().showAd(getString(R.string.Back))) {
                finish();
            }
            return;
        }
        if (!backClicked) {
            yesNoChooseMeaning = 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(EditorExteActivity.this);
            builder.setMessage(getString(R.string.GoBackFromEditorMessage)).setPositiveButton(getString(R.string.GoBackFromEditorYes), dialogClickListener)
                    .setNegativeButton(getString(R.string.GoBackFromEditorNo), dialogClickListener).show();
        } else {
            if (WebelinxAdManager.getInstance() != null && !WebelinxAdManager.getInstance().showAd(getString(R.string.Back))) {
                finish();
            }
        }
    }

    /**
     * Height in pixels of the system navigation bar, or 0 on devices with a hardware menu or back
     * key. In landscape, tablets read the landscape height dimen and phones the bar width. A
     * missing dimen gives 0.
     */
    public int getNavBarHeight(Context c) {
        int result = 0;
        boolean hasMenuKey = ViewConfiguration.get(c).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (!hasMenuKey && !hasBackKey) {
            //The device has a navigation bar
            Resources resources = getResources();
            int orientation = getResources().getConfiguration().orientation;
            int resourceId;
            if (isTablet(c)) {
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
            } else {
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
            }
            if (resourceId > 0) {
                return getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Large and xlarge screen size classes count as tablets.
     */
    private boolean isTablet(Context c) {
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Dims the system bars; called again whenever a dialog closes.
     */
    public void darkSoftKey() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Density-based scale set by setScale.
     */
    public float scale = 0.0f;

    /**
     * Sets scale from the screen density, doubled when the diagonal passes 9 inches and multiplied
     * by 1.5 past 6. Example: 1080 by 1920 at 420 dpi is 2.57 by 4.57 inches, about 5.2 diagonal,
     * so scale stays the density; 1600 by 2560 at 320 dpi is 5 by 8, about 9.4, so it is doubled.
     */
    public void setScale() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float screenWidth = dm.widthPixels;
        float screenHeight = dm.heightPixels;
        int densityDpi = dm.densityDpi;

        double wi = (double) screenWidth / (double) densityDpi;
        double hi = (double) screenHeight / (double) densityDpi;
        double x = Math.pow(wi, 2);
        double average = Math.sqrt(x + Math.pow(hi, 2));
        scale = getResources().getDisplayMetrics().density;
        if (average > 9.0) {
            scale *= 2;
        } else if (average > 6.0) {
            scale *= 1.5;
        }
        int w = dm.widthPixels;
        MARGIN = (w / 10) - 10;
    }

    /**
     * Memory is freed here only when the stop comes from finishing, not when the editor is merely
     * hidden.
     */
    @Override
    protected void onStop() {
        if (this.isFinishing()) {
            stopSelf();
        }
        super.onStop();
    }

    /**
     * Frees the canvas and the bitmaps held by the activity once, guarded by memoryClean.
     */
    protected void stopSelf() {
        if (!memoryClean) {
            if (workArea != null) {
                workArea.clearWorkArea();
            }
            if (cursor != null) {
                cursor.recycle();
                cursor = null;
            }
            if (image != null) {
                image.recycle();
                image = null;
            }
            if (bitmapForSize != null) {
                bitmapForSize.recycle();
                bitmapForSize = null;
            }
            memoryClean = true;
        }
    }

    /**
     * Extra bitmap recycled in stopSelf.
     */
    public Bitmap image;
}
