/*
 * Shows a grid picker dialog over the editor and applies the tapped item to the editor or to
 * shared MagicEffect state, depending on the dialog type. The constructor stores the type and
 * callback, onCreate builds the views and adapter, and the first window focus sizes the grid and
 * starts InitTask. InitTask builds the item list and thumbnail bitmaps on a worker thread, then
 * swaps them into the adapter on the UI thread. The palette and pattern tabs rerun InitTask with a
 * different mode. Every path that closes the dialog goes through dismiss(), which recycles the
 * adapter's bitmaps, clears the editor flags and then notifies the DialogInterface callback.
 */
package com.SytaRix.Comp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.SytaRix.Adapter.DalogAdapter;
import com.SytaRix.DialogActivity;
import com.SytaRix.EditorActivity;
import com.SytaRix.EditorExteActivity;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import com.SytaRix.Help.Erasing.ErasingController;
import com.SytaRix.Help.Miscellaneous.ExifUtil;
import com.SytaRix.Help.Miscellaneous.Frame;
import com.SytaRix.Help.Miscellaneous.ImageHelper;
import com.SytaRix.Help.Miscellaneous.MagicEffect;
import com.SytaRix.Help.Miscellaneous.Resources;
import com.SytaRix.Model.Constants;
import com.SytaRix.R;
import com.google.android.gms.ads.formats.NativeAd;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MyDialog extends Dialog {

    /**
     * True from InitTask.onPreExecute until onPostExecute finishes; the palette and pattern tabs
     * ignore clicks while it is set, so two loads never overlap through the tabs.
     */
    public boolean inNewThread = false;
    public DalogAdapter adapter;
    public ImageView progressBar;
    /**
     * Drawable IDs filled by listRaw, index-aligned with names; init reads only its size to decide
     * whether the bottom tab bar is shown.
     */
    public ArrayList<Integer> resources;
    public ArrayList<String> names;
    public ArrayList<NativeAd> mynativeAds;
    LinearLayout paletteLayout;
    LinearLayout patternLayout;
    LinearLayout bottomContainer;
    RelativeLayout head;
    ImageView paletteButton;
    ImageView patternButton;
    ImageView cancelButton;
    ImageView backButton;
    GridLayoutManager mGridLayoutManager;
    Frame selectedFrame;
    RecyclerView gridDialog;
    Bitmap frame;
    Bitmap framee;
    int type;
    Handler handler;
    Context mContext;
    EditorExteActivity editorExteActivity;
    /**
     * Lets onWindowFocusChanged size the grid and start the first load only once, even though
     * focus can change many times.
     */
    boolean isFirstLoad;
    boolean enableBottomButtons;
    MyDialog parentDialog;
    MyDialog thisDialog;
    private PorterDuffXfermode mPorterDuffXferMode;
    DialogInterface mDialogInterface;
    /**
     * Static, so the column count set by the dialog opened last is the value every reader sees.
     */
    public static int numOfColumns = 4;
    boolean isPalleteSelected;

    /**
     * Static, so the position of the last tapped item is kept after this dialog is dismissed and
     * is shared by every instance.
     */
    static int lastPosition = -1;

    public MyDialog(Context context, EditorExteActivity noviActivity, int type, boolean enableBottomButtons,
                    DialogInterface dialogInterface) {
        super(context, R.style.Dialog);
        // Cleared again in dismiss(), so the flag stays true for as long as this dialog exists.
        MagicEffect.isDialogUp = true;


        this.mContext = context;
        this.editorExteActivity = noviActivity;
        this.type = type;
        this.isFirstLoad = true;
        this.enableBottomButtons = enableBottomButtons;
        this.parentDialog = null;
        this.thisDialog = this;
        this.selectedFrame = null;
        mPorterDuffXferMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        // The tab that starts selected is the opposite of the global texture flag: palette when
        // textures are off, pattern when they are on.
        this.isPalleteSelected = !MagicEffect.IS_TEXTURE_SELECT;
        this.mDialogInterface = dialogInterface;

    }


    /**
     * Funkcija koja se poziva na inicijalizaciju dijaloga
     *
     * @param savedInstanceState
     */
    protected void onCreate(Bundle savedInstanceState) {

        // setContentView must come before init(), because init() and the progress bar lookup call
        // findViewById on this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);
        progressBar = (ImageView) findViewById(R.id.progressBar);

        init();
        darkSoftKey();
    }

    public void darkSoftKey() {
        // Low-profile mode dims the system bars while the dialog window is shown.
        this.getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Kada se prikaze dijalog ovde se gridu ubace marginu
     *
     * @param hasFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Layout heights are only known once the window has focus, so the margins and the first
        // load wait for this call rather than running in onCreate.
        if (isFirstLoad) {
            if (head != null) {
                // The top margin is 9.2% of the header height; for example, a 500 px header gives
                // (int) 46.0 = 46 px, and the bottom margin equals the palette tab height so the
                // last row stays clear of the tab bar.
                int headViewHeight = (int) (0.092f * head.getHeight());
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridDialog.getLayoutParams();
                params.setMargins(0, headViewHeight, 0, paletteLayout.getHeight());
            } else {
                // Without a header, only bottom padding is added, again as high as the palette
                // tab.
                gridDialog.setPadding(0, 0, 0, paletteLayout.getHeight());
            }
            // Runs on the thread pool executor, so this load does not wait behind other AsyncTasks
            // queued on the default serial executor.
            new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
            isFirstLoad = false;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Setujemo SpanList koji nam omogucava da podesavamo lookup za prikaz multiview celija.
     */
    private void setSpanSizeLookup() {
        if (mGridLayoutManager != null)
            mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Only when the adapter holds native ads does one position get a full-width
                    // row; with no ads, each cell takes a single span.
                    if (adapter != null && adapter.nativeAds != null && adapter.nativeAds.size() > 0) {
                        if (position == 0) {
                            return 1;
                        } else {
                            // With 4 columns spanFactor is 8, so checkIfElementIsNative matches
                            // positions 8, 17, 26 and so on; its result only feeds the log line
                            // below.
                            int spanFactor = mGridLayoutManager.getSpanCount() * 2;
                            if (checkIfElementIsNative(position, spanFactor))
                            {
                                Log.i("TAGG", "" + position);
                            }

                            // the cell at this position spans the whole row
                            if (mGridLayoutManager.getSpanCount() == 4) {
                                // In a 4-column grid the single full-row cell is position 8, right
                                // after two full rows of 4; in a 6-column grid it is position 12,
                                // also after two full rows.
                                if (position == 8)
                                    return mGridLayoutManager.getSpanCount();
                                else
                                    return 1;
                            } else if (mGridLayoutManager.getSpanCount() == 6) {
                                if (position == 12)
                                    return mGridLayoutManager.getSpanCount();
                                else
                                    return 1;
                            } else
                                return 1;
                        }
                    } else
                        return 1;
                }
            });
    }


    private boolean checkIfElementIsNative(int position, int fullSize) {
        // Matches each position whose 1-based index is a multiple of fullSize + 1; with fullSize
        // 12, positions 12, 25 and 38 match, because 13, 26 and 39 divide by 13.
        return ((position + 1) % (fullSize + 1)) == 0;
    }


    private void init() {

        handler = new Handler();
        gridDialog = (RecyclerView) findViewById(R.id.dialogGridView);
        // Color grids use 6 narrower columns; every other type uses 4. The static numOfColumns is
        // kept in step with the layout manager.
        if (type == MagicEffect.BACKGROUND || type == MagicEffect.COLOR || type == MagicEffect.DRAW_COLOR) {
            mGridLayoutManager = new GridLayoutManager(getContext(), 6);
            setSpanSizeLookup();
            gridDialog.setLayoutManager(mGridLayoutManager);
            numOfColumns = 6;
        } else {
            mGridLayoutManager = new GridLayoutManager(getContext(), 4);
            setSpanSizeLookup();
            gridDialog.setLayoutManager(mGridLayoutManager);
            numOfColumns = 4;
        }
        // mynativeAds is passed as it stands at this point, so ads must be assigned before the
        // dialog is shown for the adapter to get them.
        adapter = new DalogAdapter(mContext, type, false, mynativeAds, new DalogAdapter.CustomDialogInterface() {
            /**
             * Ovime simuliramo callback, odnosno dijalog se obavestava o izabranom elementu
             * @param myGridInfo
             */
            @Override
            public boolean onClick(MyGridInfo myGridInfo, int position) {
                // The callback handles the tapped item by type; apart from the "no frame" case,
                // which returns early, each path ends in the dismiss at the bottom.
                lastPosition = position;
                if (type == MagicEffect.ASPECT) {
                    editorExteActivity.setAspectRation(myGridInfo.value);

                    MagicEffect.CURRENT_ASPECT = myGridInfo.value;
                    // The value is expected as "width:height"; for example, "16:9" looks up
                    // icon_aspect_16_9_small first and falls back to icon_aspect_16_9, because
                    // getIdentifier returns 0 when no resource has the name.
                    String[] arr = myGridInfo.value.split(":");
                    int iconId = mContext.getResources().getIdentifier("icon_aspect_" + arr[0] + "_" + arr[1] + "_small", "drawable", mContext.getPackageName());
                    if (iconId == 0)
                        iconId = mContext.getResources().getIdentifier("icon_aspect_" + arr[0] + "_" + arr[1], "drawable", mContext.getPackageName());

                    EditorExteActivity.currentImage.setImageResource(iconId);
                } else if (type == MagicEffect.ADD) {

                    int stickerIdentifier = mContext.getResources().getIdentifier(myGridInfo.resourceName, "drawable", mContext.getPackageName());
                    // The sticker is decoded from the drawable named by the item, and a mutable
                    // copy is handed to the editor, so recycling the decoded original afterwards
                    // does not touch what the editor keeps.
                    Bitmap resultingImage = BitmapFactory.decodeResource(mContext.getResources(), stickerIdentifier);
                    editorExteActivity.addSticker(resultingImage.copy(resultingImage.getConfig(), true), myGridInfo.resourceName);
                    MagicEffect.CURRENT_STICKER = myGridInfo.resourceName;
                    resultingImage.recycle();
                } else if (type == MagicEffect.EDIT) {
                    int stickerIdentifier = mContext.getResources().getIdentifier(myGridInfo.resourceName, "drawable", mContext.getPackageName());
                    Bitmap resultingImage = BitmapFactory.decodeResource(mContext.getResources(), stickerIdentifier);
                    // Same decode-and-copy as ADD, but it replaces the last sticker rather than
                    // adding a new one.
                    EditorExteActivity.changeLastSticker(resultingImage.copy(resultingImage.getConfig(), true), myGridInfo.resourceName);
                    MagicEffect.CURRENT_STICKER = myGridInfo.resourceName;
                    resultingImage.recycle();
                } else if (type == MagicEffect.BRUSH) {
                    // The item value holds the stroke width as a decimal string; a value that is
                    // not a number makes parseInt throw.
                    MagicEffect.CURRENT_BRUSH_STROKE = Integer.parseInt(myGridInfo.value);
                    // Clears the highlight on tool button 3 and marks button 1 as selected, so the
                    // footer shows draw mode before workArea is switched to drawing.
                    editorExteActivity.getImageViewByNumber(3, false).setBackgroundColor(0x00000000);
                    editorExteActivity.getImageViewByNumber(1, false).setBackgroundResource(mContext.getResources().getIdentifier("sub_footer_btn_selected", "drawable", mContext.getPackageName()));
                    EditorExteActivity.workArea.setDraw();
                } else if (type == MagicEffect.ERASE) {
                    MagicEffect.CURRENT_ERASE_STROKE = Integer.parseInt(myGridInfo.value);
                    EditorExteActivity.workArea.setErase();
                } else if (type == MagicEffect.BACKGROUND) {
                    DialogActivity.setEditorBackground(editorExteActivity, myGridInfo.color);
                }
                // This starts a separate if chain, but the types differ, so each tap still runs at
                // most one branch.
                if (type == MagicEffect.DRAW_COLOR) {
                    MagicEffect.CURRENT_DRAW_COLOR = myGridInfo.color;
                    MagicEffect.SELECTED_DRAW_COLOR = myGridInfo.color;
                    editorExteActivity.getImageViewByNumber(3, false).setBackgroundColor(0x00000000);
                    editorExteActivity.getImageViewByNumber(1, false).setBackgroundResource(mContext.getResources().getIdentifier("sub_footer_btn_selected", "drawable", mContext.getPackageName()));
                    // The icon starts as a solid 120x120 square of the chosen color, which is then
                    // cut to the mask's shape.
                    Bitmap colorFill = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);

                    colorFill.eraseColor(myGridInfo.color);

                    Bitmap mask = BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier("icon_pick_color_mask", "drawable", mContext.getPackageName()));

                    Bitmap dest = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);

                    Canvas canvas = new Canvas(dest);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(false);

                    Matrix matrix = new Matrix();
                    // The mask is drawn first so its alpha sets where the SRC_IN fill below may
                    // appear; for example, a 60x60 mask scales the 120x120 fill by 0.5 on both
                    // axes.
                    canvas.drawBitmap(mask, matrix, paint);


                    // Scale the color fill to the size of the mask and keep it only inside the mask
                    matrix = new Matrix();
                    matrix.postScale((float) mask.getWidth() / colorFill.getWidth(), (float) mask.getHeight() / colorFill.getHeight());
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(colorFill, matrix, paint);

                    // Draw the pick color icon behind the colored mask
                    Matrix matrix2 = new Matrix();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                    canvas.drawBitmap(BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources()
                                    .getIdentifier("icon_pick_color", "drawable", mContext.getPackageName())),
                            matrix2, paint);
                    editorExteActivity.toolOption2.setImageBitmap(dest);
                    EditorExteActivity.workArea.setDraw();
                    // Both bitmaps were only needed to build dest and can be recycled once it is
                    // assigned to the tool button.
                    if (colorFill != null) {
                        colorFill.recycle();
                    }
                    if (mask != null) {
                        mask.recycle();
                    }
                } else if (type == MagicEffect.FRAME) {
                    MagicEffect.SELECTED_FRAME_RESOURCE = myGridInfo.resource;
                    // Picking the "no_frame" drawable clears the frame: the resource becomes -1,
                    // the frame is removed, and the dialog closes at once.
                    if (myGridInfo.resource == mContext.getResources().getIdentifier("no_frame", "drawable", mContext.getPackageName())) {
                        MagicEffect.CURRENT_FRAME_RESOURCE = -1;
                        EditorExteActivity.workArea.removeFrame();

                        thisDialog.dismiss();
                        return true;
                    } else {
                        MagicEffect.CURRENT_FRAME_RESOURCE = myGridInfo.resource;

                        // Cleared before addFrame, which tells WorkingArea not to reuse its last
                        // stored values for the new frame.
                        WorkingArea.lookAtLastValues = false;
                        int redniBroj = myGridInfo.redniBroj;
                        // The drawable name combines the current aspect and the item's number; for
                        // example, aspect "4:5" and number 2 give frame_default_4_5_2.
                        int frameResource = mContext.getResources().getIdentifier("frame_default_" + MagicEffect.CURRENT_ASPECT.split(":")[0] + "_" + MagicEffect.CURRENT_ASPECT.split(":")[1] + "_" + redniBroj, "drawable", mContext.getPackageName());

                        Frame f = new Frame(frameResource, myGridInfo.value, "frame_default_", MagicEffect.CURRENT_ASPECT, myGridInfo.redniBroj, false, 0, 0);

                        EditorExteActivity.workArea.addFrame(f);
                    }
                }

                thisDialog.dismiss();
                return true;
            }
        });


        adapter.getItemsTypes();

        gridDialog.setAdapter(adapter);


        head = (RelativeLayout) findViewById(R.id.head);

        bottomContainer = (LinearLayout) findViewById(R.id.bottomContainer);
        paletteLayout = (LinearLayout) findViewById(R.id.palleteLayout);
        paletteLayout.setBackgroundResource(mContext.getResources().getIdentifier("pop_up_btn_left", "drawable", mContext.getPackageName()));
        patternLayout = (LinearLayout) findViewById(R.id.patternLayout);
        patternLayout.setBackgroundResource(mContext.getResources().getIdentifier("pop_up_btn_right", "drawable", mContext.getPackageName()));
        paletteButton = (ImageView) findViewById(R.id.palleteButton);
        paletteButton.setBackgroundResource(mContext.getResources().getIdentifier("text_color_tab", "drawable", mContext.getPackageName()));
        paletteLayout.setOnClickListener(buttonClickListener);
        patternButton = (ImageView) findViewById(R.id.patternButton);
        patternButton.setBackgroundResource(mContext.getResources().getIdentifier("pattern_tab", "drawable", mContext.getPackageName()));
        patternLayout.setOnClickListener(buttonClickListener);

        backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(buttonClickListener);

        cancelButton = (ImageView) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(buttonClickListener);

        // The bottom tabs only appear when at least one drawable name starts with frame_texture_;
        // otherwise the whole container is hidden.
        if (enableBottomButtons) {
            listRaw("frame_texture_");

            if (resources.size() == 0) {
                bottomContainer.setVisibility(View.GONE);
            } else {
                // The active tab is shown by clearing its background, while the other tab keeps
                // its pop-up button drawable.
                if (isPalleteSelected) {
                    paletteLayout.setBackgroundColor(0x00000000);
                    patternLayout.setBackgroundResource(mContext.getResources().getIdentifier("pop_up_btn_right", "drawable", mContext.getPackageName()));
                } else {
                    patternLayout.setBackgroundColor(0x00000000);
                    paletteLayout.setBackgroundResource(mContext.getResources().getIdentifier("pop_up_btn_left", "drawable", mContext.getPackageName()));
                }
                bottomContainer.setVisibility(View.VISIBLE);
                paletteButton.setVisibility(View.VISIBLE);
                patternButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                enableBottomButtons = false;
            }
            // Cleared on both branches, so the tab setup runs only once for this dialog.
            enableBottomButtons = false;
        }


    }

    /**
     * Funkcija koja nam pomaze da dobavimo sve textura koje imamo u drawable folderu
     *
     * @param filter prefiks imena drawable resursa
     */
    public void listRaw(String filter) {
        // Reflection over the generated R.drawable class lists every drawable name; each name that
        // matches is then resolved back to its ID through getIdentifier.
        Field[] fields = R.drawable.class.getFields();
        // New lists replace the old ones on each call, and names and resources grow together, so
        // the same index refers to the same drawable in both.
        resources = new ArrayList<Integer>();
        names = new ArrayList<String>();
        for (Field field : fields) {
            if (field.getName().startsWith(filter)) {
                int imageResource = mContext.getResources().getIdentifier(field.getName(),
                        "drawable", mContext.getPackageName());


                names.add(field.getName());
                resources.add(imageResource);
            }
        }
    }

    public void setParentDialog(MyDialog md) {
        this.parentDialog = md;
    }

    public void setSelectedFrame(Frame frame) {
        // A null frame is replaced by a default Frame, so the name built below always has an
        // object to write into.
        if (frame == null)
            frame = new Frame();
        this.selectedFrame = frame;

        // The aspect falls back to "1:1" when none is set, and the name is built from the same
        // value, so it needs a colon. Prefix frame_default_, aspect 1:1 and number 3 give
        // frame_default_1_1_3.
        String aspect = MagicEffect.CURRENT_ASPECT == null ? "1:1" : MagicEffect.CURRENT_ASPECT;
        selectedFrame.setAspect(aspect);
        String newName = selectedFrame.getPrefix() + aspect.split(":")[0] + "_" +
                aspect.split(":")[1] + "_" +
                selectedFrame.getRedniBroj();
        selectedFrame.setName(newName);

    }

    /**
     * Funkcija koja se poziva kada zatvaramo dijalog
     */
    @Override
    public void dismiss() {
        // Both dialog flags are cleared before anything else, so the editor no longer sees the
        // dialog as open even while the cleanup below runs.
        MagicEffect.isDialogUp = false;
        MagicEffect.isDialogFrameUp = false;
        // In sticker mode with no stickers placed, the editor gets a chance to handle the empty
        // state.
        if (EditorExteActivity.currentMainType == MagicEffect.STICKERS) {
            if (MagicEffect.NUM_OF_STICKERS == 0)
                editorExteActivity.solveMissingStickersTextOrPhotos();
        }
        // The adapter is detached from the grid before its bitmaps are recycled, so no cell can
        // draw a bitmap after recycle().
        gridDialog.setAdapter(null);
        if (adapter.bitmapArray != null) {
            // Each bitmap is recycled and its slot set to null, so the loop skips slots that are
            // already empty, and a second pass over the same list recycles nothing twice.
            for (int i = 0; i < adapter.bitmapArray.size(); i++) {
                if (adapter.bitmapArray.get(i) != null) {
                    adapter.bitmapArray.get(i).recycle();
                    adapter.bitmapArray.set(i, null);
                }
            }
        }
        if (adapter.data != null) {
            for (int i = 0; i < adapter.data.size(); i++) {
                if (adapter.data.get(i) != null) {
                    // Item references are cut and the list is cleared so the data built by
                    // InitTask can be collected once the dialog is gone.
                    adapter.data.get(i).objectValue = null;
                    adapter.data.set(i, null);
                }
            }
            adapter.data.clear();
        }

        // After a brush or erase dialog closes, the work area and the two footer buttons are set
        // to match workArea.eraser: erase highlights button 3, draw highlights button 1.
        if (type == MagicEffect.ERASE || type == MagicEffect.BRUSH) {
            if (EditorExteActivity.workArea.eraser) {
                EditorExteActivity.workArea.setErase();
                editorExteActivity.getImageViewByNumber(1, false).setBackgroundColor(0x00000000);
                editorExteActivity.getImageViewByNumber(3, false).setBackgroundResource(getContext().getResources()
                        .getIdentifier("sub_footer_btn_selected", "drawable", getContext().getPackageName()));
            } else {
                EditorExteActivity.workArea.setDraw();
                editorExteActivity.getImageViewByNumber(1, false).setBackgroundResource(getContext().getResources()
                        .getIdentifier("sub_footer_btn_selected", "drawable", getContext().getPackageName()));
                editorExteActivity.getImageViewByNumber(3, false).setBackgroundColor(0x00000000);
            }
        }

        super.dismiss();
        // The callback runs after the window is dismissed, so the listener sees the dialog already
        // closed.
        mDialogInterface.onDismiss();
    }

    /**
     * Callback used by MyDialog.dismiss(); the boolean it returns is not read there.
     */
    public interface DialogInterface {
        public boolean onDismiss();
    }


    /**
     * Klasa InitTask u pozadini ucitava podatke i slike za grid dijaloga
     */
    public class InitTask extends AsyncTask<Boolean, Integer, Boolean> {
        /**
         * Small thumbnail of the selected or erased image used as the GPUImage source; it is
         * recycled in onPostExecute after the grid bitmaps are built from it.
         */
        Bitmap scaledBitmap;
        ArrayList<MyGridInfo> data;
        ArrayList<Bitmap> bitmaps;
        GPUImage gpuImage;

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the flag is set before any tab click
            // can start a second load.
            inNewThread = true;
            progressBar.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_picture);
            // A repeat count of 200 keeps the spinner turning through a long load; onPostExecute
            // clears it early.
            anim.setRepeatCount(200);
            progressBar.startAnimation(anim);
            try {
                // When the erasing mode is running, the adapter takes the filter position of the
                // image selected in the erasing area; any failure here, including the cast, is
                // only logged, and loading goes on.
                if (Constants.getInstance(mContext).isRunning()) {
                    adapter.filterPosition = ((EditorActivity) editorExteActivity).erasingArea.getSelectedImage().filterPosition;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only the background dialog switches grids per tab: 4 columns for patterns and 6 for
            // the palette.
            if (type == MagicEffect.BACKGROUND) {
                if (!isPalleteSelected) {
                    mGridLayoutManager = new GridLayoutManager(getContext(), 4);
                    setSpanSizeLookup();
                    gridDialog.setLayoutManager(mGridLayoutManager);
                    MyDialog.numOfColumns = 4;
                } else {
                    mGridLayoutManager = new GridLayoutManager(getContext(), 6);
                    setSpanSizeLookup();
                    gridDialog.setLayoutManager(mGridLayoutManager);
                    MyDialog.numOfColumns = 6;
                }
            }
            super.onPreExecute();
        }

        protected Boolean doInBackground(final Boolean... boolData) {


            Resources resources = new Resources();
            // Runs off the UI thread; the item list depends on type and on which tab is selected.
            this.data = resources.getSourcePhotos(type, mContext, isPalleteSelected);

            if (MagicEffect.selectedPath != null && !MagicEffect.selectedPath.equals("")) {
                // The photo at selectedPath is decoded at about 100x100 and then turned to match
                // its EXIF orientation for the previews.
                scaledBitmap = ImageHelper.decodeSampledBitmapFromResource(MagicEffect.selectedPath, 100, 100);
                scaledBitmap = ExifUtil.rotateBitmap(getContext(), MagicEffect.selectedPath, scaledBitmap);
            }
            if (Constants.getInstance(getContext()).isRunning()) {
                // With erasing running and CURRENT_SELECTED equal to 1, a copy of the erased image
                // replaces the photo thumbnail; the copy is needed because getResizedBitmap
                // recycles the bitmap it receives.
                if (ErasingController.CURRENT_SELECTED == 1) {
                    scaledBitmap = getResizedBitmap(ErasingController.getMyInstance().erasedImage.copy(
                            ErasingController
                                    .getMyInstance().erasedImage.getConfig(), true), 100, 100);
                }
            }
            gpuImage = new GPUImage(mContext);
            gpuImage.setImage(scaledBitmap);
            // GPUImage has the thumbnail as its source before this call, which builds one bitmap
            // per item in data for the adapter.
            this.bitmaps = resources.populateBitmapArrayByTypeForAdapter(data, type, gpuImage);
            adapter.myType = type;
            adapter.isPalleteSelected = isPalleteSelected;

            return true;
        }


        protected void onPostExecute(Boolean result) {

            if (!result) {
                dismiss();
                return;
            }
            progressBar.setVisibility(View.GONE);
            progressBar.clearAnimation();
            // The thumbnail is no longer needed once the per-item bitmaps exist, so it is recycled
            // and the reference cleared.
            if (scaledBitmap != null)
                scaledBitmap.recycle();
            scaledBitmap = null;
            gridDialog.setVisibility(View.VISIBLE);
            // The adapter's list and bitmaps change here, on the UI thread that binds the cells.
            try {
                // The old list and bitmaps are cleared before the new ones are installed; an
                // exception here is only logged, and the grid is still notified.
                adapter.data.clear();
                adapter.clearBitmapArray();
                adapter.bitmapArray = this.bitmaps;
                adapter.setData(data);
            } catch (Exception e) {
                e.printStackTrace();
            }

            adapter.notifyDataSetChanged();

            // Cleared last, so the tabs stay blocked until the new data is in the adapter.
            inNewThread = false;
        }

        @Override
        protected void onCancelled() {
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Scales bm to exactly newWidth by newHeight and recycles bm, so the caller must not use
         * bm afterwards; for example, 400x200 to 100x100 uses scale factors 0.25 and 0.5.
         */
        public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
            int width = bm.getWidth();
            int height = bm.getHeight();
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            Bitmap resizedBitmap = Bitmap.createBitmap(
                    bm, 0, 0, width, height, matrix, false);
            bm.recycle();
            return resizedBitmap;
        }
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Back and cancel both close the dialog through the overridden dismiss(), so the same
            // cleanup and callback run.
            if (view.getId() == R.id.backButton) {
                thisDialog.dismiss();

            } else if (view.getId() == R.id.cancelButton) {
                thisDialog.dismiss();
            } else if (view.getId() == R.id.palleteLayout) {
                // A tab switch hides the grid, moves the highlight, records the new mode and
                // starts a fresh load; clicks made during a load are ignored.
                if (!inNewThread) {
                    gridDialog.setVisibility(View.GONE);
                    paletteLayout.setBackgroundColor(0x00000000);
                    patternLayout.setBackgroundResource(mContext.getResources()
                            .getIdentifier("pop_up_btn_right", "drawable", mContext.getPackageName()));
                    isPalleteSelected = true;
                    new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
                }

            } else if (view.getId() == R.id.patternLayout) {
                if (!inNewThread) {
                    gridDialog.setVisibility(View.GONE);
                    patternLayout.setBackgroundColor(0x00000000);
                    paletteLayout.setBackgroundResource(mContext.getResources()
                            .getIdentifier("pop_up_btn_left", "drawable", mContext.getPackageName()));
                    // Pattern mode clears isPalleteSelected, so the next InitTask loads patterns
                    // and, for the background type, uses 4 columns.
                    isPalleteSelected = false;

                    new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
                }
            }
        }
    };
}
