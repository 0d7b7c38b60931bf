/*
 * Backs the grid of a picker dialog that shows color swatches, filter and frame previews or
 * drawable-resource thumbnails, with native ad rows placed by the NativeAdapter parent. The
 * constructor sizes square cells from the screen width and MyDialog.numOfColumns and builds layout
 * params that every cell shares. setData copies the items and recomputes the counts the parent
 * uses to place the ad. Each ViewHolder bind picks a path by item type, clips the picture to the
 * thumb_mask shape, shows the check icon when the item matches the static selection kept in
 * MagicEffect, and reports clicks to CustomDialogInterface with the data index.
 */
package com.SytaRix.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.SytaRix.Comp.MyDialog;
import com.SytaRix.Comp.MyGridInfo;
import com.SytaRix.Help.Miscellaneous.ImageHelper;
import com.SytaRix.Help.Miscellaneous.MagicEffect;
import com.SytaRix.R;
import com.google.android.gms.ads.formats.NativeAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class DalogAdapter extends NativeAdapter {


    /**
     * Owned by the adapter; setData replaces its contents, never the reference.
     */
    public ArrayList<MyGridInfo> data = new ArrayList<MyGridInfo>();
    /**
     * Indexed like data and read only for FILTER and FRAME items, so it must hold an entry at
     * every such position before those rows bind.
     */
    public ArrayList<Bitmap> bitmapArray;
    /**
     * -1 marks no filter as selected, since data positions start at 0.
     */
    public int filterPosition = -1;
    public int myType;
    public boolean isPalleteSelected;
    /**
     * image, mask and pomBM are scratch bitmaps shared by all binds; each bind creates them and
     * recycles them before it ends.
     */
    Bitmap image;
    Bitmap mask;
    int widthPixels;
    Context mContext;
    Bitmap pomBM;
    CustomDialogInterface myInstance;
    /**
     * One instance is given to every cell root, and checkLayoutParams resizes it in place, so all
     * cells follow the same size.
     */
    FrameLayout.LayoutParams params;
    protected RelativeLayout.LayoutParams paramsRelative;

    public DalogAdapter(Context context, int type, boolean isPalleteSelected, ArrayList<NativeAd> nativeAds, CustomDialogInterface myInstance) {
        super(context, nativeAds);
        mContext = context;
        this.myInstance = myInstance;
        this.myType = type;
        this.isPalleteSelected = isPalleteSelected;

        bitmapArray = new ArrayList<Bitmap>();

        widthPixels = mContext.getResources().getDisplayMetrics().widthPixels;


        // Integer division comes first, then the 0.92 margin: a 1080 px screen with 4 columns
        // gives 1080 / 4 = 270, and 270 * 0.92 = 248.4, truncated to 248.
        width = (int) ((widthPixels / MyDialog.numOfColumns) * 0.92f);


        params = new FrameLayout.LayoutParams(width, width);
        paramsRelative = new RelativeLayout.LayoutParams(width, width);

        paramsRelative.addRule(RelativeLayout.CENTER_IN_PARENT);
        // data is still empty here, so the count stays 0 until setData runs.
        numOfElements = data.size();
        // With 4 columns this is 9, the number of items shown before the ad slot;
        // ViewHolder.setData uses it to skip that slot.
        elementsToNative = MyDialog.numOfColumns * 2 + 1;
        setImageNativeParams();
    }


    /**
     * Recycles every bitmap before emptying the list, so none of them may still be shown in a view
     * after this call.
     */
    public void clearBitmapArray() {

        if (bitmapArray != null) {
            for (int i = 0; i < bitmapArray.size(); i++) {
                if (bitmapArray.get(i) != null) {
                    bitmapArray.get(i).recycle();
                }
            }
            bitmapArray.clear();
        }
    }

    /**
     * Copies the items, so later changes to the caller's list do not reach the adapter until
     * setData is called again.
     */
    public void setData(ArrayList<MyGridInfo> data) {
        this.data.clear();
        this.data.addAll(data);

        numOfElements = this.data.size();
        elementsToNative = MyDialog.numOfColumns * 2 + 1;
        getItemsTypes();
    }

    @Override
    public UniversalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view; any other type is a native ad slot
        if (viewType == ELEMENT) {

            // Both layouts must contain imgQueue and imgCheckDialog, because ViewHolder looks up
            // both ids whichever layout it gets.
            if (myType == MagicEffect.COLOR || myType == MagicEffect.BACKGROUND || myType == MagicEffect.DRAW_COLOR) {
                View v = mInflater.inflate(R.layout.item_dialog_text_color, parent, false);
                return new ViewHolder(v);
            } else {
                View v = mInflater.inflate(R.layout.item_dialog, parent, false);
                return new ViewHolder(v);
            }

        } else {
            View v = mInflater.inflate(R.layout.native_item_dialog, parent, false);
            // The ad row asks for the width of a full row of cells.
            v.setMinimumWidth(width * MyDialog.numOfColumns);
            return new NativeHolder(v);
        }


    }

    /**
     * Resizes a cell and all its children when the computed width no longer matches. widthPixels
     * is fixed at construction, so a mismatch comes from MyDialog.numOfColumns changing or from a
     * width set elsewhere.
     */
    private void checkLayoutParams(ViewGroup layout) {

        int widthNew = (int) ((widthPixels / MyDialog.numOfColumns) * 0.92f);

        // Compares against the root's current width; if it matches, nothing is touched.
        if (widthNew != layout.getLayoutParams().width) {
            width = widthNew;
            params.width = width;
            params.height = width;

            paramsRelative.width = width;
            paramsRelative.height = width;

            layout.setLayoutParams(params);

            // Every child gets the same centered square params, not only imgQueue and
            // imgCheckDialog.
            for (int i = 0; i < layout.getChildCount(); i++) {
                layout.getChildAt(i).setLayoutParams(paramsRelative);
            }

        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(UniversalHolder holder, int position) {
        // Each holder type fills itself.
        holder.setData(position);
    }


    public interface CustomDialogInterface {
        /**
         * Gets the item and its index in data after the ad offset is removed; the adapter ignores
         * the returned boolean.
         */
        boolean onClick(MyGridInfo o, int position);
    }

    public class ViewHolder extends UniversalHolder {
        private RelativeLayout root;
        private ImageView imgQueue;
        private ImageView imgCheckDialog;

        public ViewHolder(View itemView) {
            super(itemView);

            // The item layout's root must be a RelativeLayout, or this cast fails.
            root = (RelativeLayout) itemView;
            imgQueue = (ImageView) itemView.findViewById(R.id.imgQueue);
            imgCheckDialog = (ImageView) itemView.findViewById(R.id.imgCheckDialog);

            root.setLayoutParams(params);
            imgQueue.setLayoutParams(paramsRelative);
            imgCheckDialog.setLayoutParams(paramsRelative);


        }

        @Override
        public void setData(int position) {
            // skip the slot taken by the native ad
            if (nativeAds != null && nativeAds.size() > 0 && position > elementsToNative - 1) {
                position--;
            }


            // Recycled views keep the last row's picture and check, so the placeholder and hidden
            // check are restored before the type decides what to show.
            checkLayoutParams(root);
            imgQueue.setImageResource(mContext.getResources().getIdentifier("no_picture", "drawable", mContext.getPackageName()));
            imgCheckDialog.setVisibility(View.INVISIBLE);


            if (data.get(position).type == MagicEffect.COLOR) {

                // The mask is decoded near cell size and a same-size bitmap is filled with the
                // item color. The mask is drawn first and the color is then drawn with SRC_IN, so
                // the color survives only where the mask is opaque and the swatch takes the mask's
                // shape.
                mask = ImageHelper.decodeSampledBitmapFromResource(mContext.getResources(), mContext.getResources().getIdentifier("thumb_mask", "drawable", mContext.getPackageName()), width, width);

                image = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);

                image.eraseColor(data.get(position).color);
                pomBM = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas pomCanvas = new Canvas(pomBM);
                Paint pomPaint = new Paint();
                pomPaint.setAntiAlias(true);
                pomPaint.setFilterBitmap(true);
                pomPaint.setDither(false);

                Matrix pomMatrix = new Matrix();
                pomCanvas.drawBitmap(mask, pomMatrix, pomPaint);
                pomPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                pomCanvas.drawBitmap(image.copy(image.getConfig(), true), pomMatrix, pomPaint);


                // A copy is shown because pomBM is recycled a few lines below.
                imgQueue.setImageBitmap(pomBM.copy(pomBM.getConfig(), true));

                if (myType == MagicEffect.BACKGROUND) {
                    // A stored value of 0 counts as no selection, so an item whose color is 0 is
                    // never checked.
                    if (MagicEffect.CURRENT_BACKGROUND != 0) {
                        if (MagicEffect.CURRENT_BACKGROUND == data.get(position).color) {
                            imgCheckDialog.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (myType == MagicEffect.DRAW_COLOR) {
                    if (MagicEffect.SELECTED_DRAW_COLOR != 0) {
                        if (MagicEffect.SELECTED_DRAW_COLOR == data.get(position).color) {
                            imgCheckDialog.setVisibility(View.VISIBLE);
                        }
                    }
                }

                if (mask != null) {
                    mask.recycle();
                    mask = null;
                }

                if (pomBM != null) {
                    pomBM.recycle();
                    pomBM = null;
                }

                image.recycle();
                image = null;


            } else if ((data.get(position).type == MagicEffect.FILTER || data.get(position).type == MagicEffect.FRAME)) {


                // FILTER and FRAME rows show the prepared bitmap at the same index and fall back
                // to the placeholder if it is missing or already recycled.
                if (bitmapArray.get(position) != null && !bitmapArray.get(position).isRecycled()) {
                    imgQueue.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imgQueue.setImageDrawable(null);
                    imgQueue.setImageBitmap(bitmapArray.get(position));
                    if (data.get(position).type == MagicEffect.FILTER && filterPosition == position) {
                        imgCheckDialog.setVisibility(View.VISIBLE);
                    } else if (data.get(position).type == MagicEffect.FRAME && MagicEffect.CURRENT_FRAME_RESOURCE == data.get(position).resource) {
                        imgCheckDialog.setVisibility(View.VISIBLE);
                    } else if (data.get(position).type == MagicEffect.FRAME && position == 0) {
                        if (MagicEffect.CURRENT_FRAME_RESOURCE == -1) {
                            imgCheckDialog.setVisibility(View.VISIBLE);
                        }
                    }
                } else {

                    imgQueue.setImageResource(mContext.getResources().getIdentifier("no_picture", "drawable", mContext.getPackageName()));
                }


            } else {
                // Any other type loads its drawable resource id through the loader's drawable
                // scheme, with the placeholder shown meanwhile.
                imgQueue.setImageResource(mContext.getResources().getIdentifier("no_picture", "drawable", mContext.getPackageName()));
                // Captured as final for the callback, which runs after this bind returns.
                final int index = position;
                ImageLoader.getInstance().displayImage(Uri.parse(ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(data.get(index).resource))).toString(), imgQueue, new ImageLoadingListener() {


                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        imgQueue.setImageResource(mContext.getResources().getIdentifier("no_picture", "drawable", mContext.getPackageName()));
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        // The callback writes the shared mask and pomBM fields, the same ones the
                        // color path uses.
                        mask = ImageHelper.decodeSampledBitmapFromResource(mContext.getResources(), mContext.getResources().getIdentifier("thumb_mask", "drawable", mContext.getPackageName()), width, width);

                        pomBM = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);
                        Canvas pomCanvas = new Canvas(pomBM);
                        pomCanvas.drawColor(Color.TRANSPARENT);
                        Paint pomPaint = new Paint();
                        pomPaint.setAntiAlias(true);
                        pomPaint.setFilterBitmap(true);
                        pomPaint.setDither(true);

                        Matrix pomMatrix = new Matrix();
                        // For the ADD and EDIT dialog types the mask is not drawn, so the later
                        // draw is not clipped to its shape.
                        if (!(myType == MagicEffect.ADD || myType == MagicEffect.EDIT)) {
                            pomCanvas.drawBitmap(mask, pomMatrix, new Paint(Paint.FILTER_BITMAP_FLAG));
                        }


                        Matrix pomMatrix2 = new Matrix();
                        Bitmap pomImage = null;
                        if (loadedImage != null) {
                            // Both axes are divided by the larger side, so the picture fits inside
                            // the mask and keeps its aspect ratio. With a 248x248 mask and a
                            // 400x200 image the scale is 0.62, giving 248x124; x stays 0 and y
                            // becomes 124 - 100 * 0.62 = 62, which centers it vertically. A
                            // portrait image is centered horizontally instead.
                            float scaleX = (float) mask.getWidth() / Math.max(loadedImage.getWidth(), loadedImage.getHeight());
                            float scaleY = (float) mask.getHeight() / Math.max(loadedImage.getWidth(), loadedImage.getHeight());
                            pomMatrix2.postScale(scaleX, scaleY);
                            pomMatrix2.postTranslate(loadedImage.getWidth() > loadedImage.getHeight() ? 0 : mask.getWidth() / 2 - (loadedImage.getWidth() / 2) * (scaleX), loadedImage.getWidth() >= loadedImage.getHeight() ? mask.getHeight() / 2 - (loadedImage.getHeight() / 2) * scaleY : 0);
                            pomPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                            int resource = data.get(index).resource;

                            if (myType == MagicEffect.ADD || myType == MagicEffect.EDIT) {
                                // The resource is decoded again and stretched to the loaded
                                // image's size, so the matrix computed from loadedImage also fits
                                // this bitmap.
                                pomImage = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), resource), loadedImage.getWidth(), loadedImage.getHeight(), false);
                                pomCanvas.drawBitmap(pomImage, pomMatrix2, new Paint(Paint.FILTER_BITMAP_FLAG));
                            } else {
                                pomImage = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), resource), loadedImage.getWidth(), loadedImage.getHeight(), false);
                                pomCanvas.drawBitmap(pomImage, pomMatrix2, pomPaint);
                            }

                            // Shows a copy, then recycles the drawn bitmap.
                            imgQueue.setImageBitmap(pomBM.copy(pomBM.getConfig(), true));

                            pomBM.recycle();
                            pomBM = null;
                        }


                        if (loadedImage != null) {
                            // The bitmap passed in by the loader is recycled as well once the
                            // thumbnail is drawn.
                            loadedImage.recycle();
                        }

                        if (pomImage != null) {
                            pomImage.recycle();
                        }


                        if (mask != null) {
                            mask.recycle();
                            mask = null;
                        }


                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }


            // The tag carries the data index, and the click handler reads it back at click time.
            imgQueue.setTag(position);
            imgQueue.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    myInstance.onClick(data.get((Integer) v.getTag()), (Integer) v.getTag());

                }
            });
            // EDIT and ASPECT items are checked against the stored sticker name or aspect value;
            // this runs after the type branches and can only show the check, never hide it.
            if (data.get(position).type == MagicEffect.EDIT) {
                if (MagicEffect.CURRENT_STICKER.equals(data.get(position).resourceName)) {
                    imgCheckDialog.setVisibility(View.VISIBLE);
                }

            } else if (data.get(position).type == MagicEffect.ASPECT) {
                if (MagicEffect.CURRENT_ASPECT.equals(data.get(position).value)) {
                    imgCheckDialog.setVisibility(View.VISIBLE);
                }

            }
        }

    }
}
