/*
 * Shows one preview per GPUImage filter in a RecyclerView. Each bind sets the item's filter on the
 * shared GPUImage, renders the filtered bitmap on the calling thread, clips it to the thumb_mask
 * shape and passes the result to Glide. Taps report the position and the item to
 * OnItemClickListener.
 */
package com.SytaRix.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.SytaRix.Comp.MyGridInfo;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import com.SytaRix.Help.Miscellaneous.GlideApp;
import com.SytaRix.Help.Miscellaneous.MagicEffect;
import com.SytaRix.R;

import java.util.ArrayList;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {
    SharedPreferences.Editor edit;
    private Context cont;
    /**
     * Holds the caller's list itself, so changes the caller makes to it show up here.
     */
    ArrayList<MyGridInfo> data;
    ImageView image;
    SharedPreferences sp_image;
    /**
     * Shared by all rows; every bind replaces its filter, so it keeps the filter of the last row
     * bound.
     */
    GPUImage gpuImage;
    private OnItemClickListener listener;
    public FilterAdapter(Context context, GPUImage gpuImage, ArrayList<MyGridInfo> filterList, OnItemClickListener listener) {
        this.cont = context;

        this.gpuImage = gpuImage;
        data = filterList;
        this.listener=listener;
        this.sp_image = cont.getSharedPreferences("Filter", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Overwritten on every bind, so it always points at the most recently bound row's view.
        image = (ImageView) holder.itemView.findViewById(R.id.sticker_image);

        // objectValue must hold a GPUImageFilter, or this cast throws.
        GPUImageFilter filter = (GPUImageFilter) data.get(position).objectValue;
        gpuImage.setFilter(filter);

        Bitmap filtered = gpuImage.getBitmapWithFilterApplied();
        Bitmap thumb = BitmapFactory.decodeResource(cont.getResources(), cont.getResources().getIdentifier("thumb_mask", "drawable", cont.getPackageName()));
        Bitmap pomBM = Bitmap.createBitmap(thumb.getWidth(), thumb.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas pomCanvas = new Canvas(pomBM);

        Paint pomPaint = new Paint();
        pomPaint.setAntiAlias(true);
        pomPaint.setFilterBitmap(true);
        pomPaint.setDither(false);

        Matrix pomMatrix = new Matrix();

        // The mask is drawn as the destination; the filtered bitmap drawn later with SRC_IN keeps
        // its pixels only where the mask is opaque.
        pomCanvas.drawBitmap(thumb, pomMatrix, pomPaint);


        Matrix matr = new Matrix();
        pomCanvas.drawBitmap(thumb, matr, new Paint(Paint.FILTER_BITMAP_FLAG));

        // Fits and centers on the larger side: a 1000x500 render into a 200x200 mask scales by
        // 0.2, leaves x at 0 and sets y to 100 - 250 * 0.2 = 50.
        float scaleX = (float) thumb.getWidth() / Math.max(filtered.getWidth(), filtered.getHeight());
        float scaleY = (float) thumb.getHeight() / Math.max(filtered.getWidth(), filtered.getHeight());
        matr.postScale(scaleX, scaleY);
        matr.postTranslate(filtered.getWidth() > filtered.getHeight() ? 0 : thumb.getWidth() / 2 - (filtered.getWidth() / 2) * scaleX, filtered.getWidth() >= filtered.getHeight() ? thumb.getHeight() / 2 - (filtered.getHeight() / 2) * scaleY : 0);
        pomPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        pomCanvas.drawBitmap(filtered, matr, pomPaint);


        try {
            GlideApp.with(cont).load(pomBM).into(this.image);
        }catch (Exception | OutOfMemoryError e){
            if (MagicEffect.FIRST_ERASER) {
                Toast.makeText(cont,"Glide error",Toast.LENGTH_SHORT).show();
            }
        }

        edit = sp_image.edit();


        edit.apply();
        this.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured when this row was bound.
                listener.onItemClick(position, data.get(position));

            }
        });

    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
    public interface OnItemClickListener {
        void onItemClick(int position, MyGridInfo clickedItem);
    }
}
