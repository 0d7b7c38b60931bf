/*
 * Shows a grid of color swatches for text or outline color and tracks a single selected swatch.
 * The constructor marks the swatch whose color equals the current MagicEffect text or outline
 * color; EditorExteActivity.outlineSettings decides which one. Each bind paints a mask-shaped
 * swatch and shows a check mark on the selected item. A tap asks the CustomDialogInterface whether
 * to accept the color. On acceptance the old and new rows are redrawn and the matching static
 * current color is updated, which later constructors read back.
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
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.SytaRix.Comp.MyGridInfo;
import com.SytaRix.EditorExteActivity;
import com.SytaRix.Help.Miscellaneous.MagicEffect;
import com.SytaRix.R;

import java.util.ArrayList;

public class TextColorAdapter extends RecyclerView.Adapter<TextColorAdapter.ViewHolder> {

  Context context;
  ArrayList<MyGridInfo> data;
  CustomDialogInterface mInterface;
  LayoutInflater inflater;
  /**
   * Index of the selected swatch; it stays 0 when no color matches.
   */
  private int lastPosition;

  public TextColorAdapter(Context context, ArrayList<MyGridInfo> data,
      CustomDialogInterface mInterface) {
    this.context = context;
    // Only the list is copied; the MyGridInfo objects are shared with the caller, so isSeleted
    // changes also show in the caller's list.
    this.data = new ArrayList<>();
    this.data.addAll(data);
    inflater = LayoutInflater.from(this.context);
    this.mInterface = mInterface;

    for (int i = 0; i < this.data.size(); i++) {
      MyGridInfo info = this.data.get(i);
      if (EditorExteActivity.outlineSettings) {
        // A current color of 0 leaves every isSeleted flag as the caller set it. If several
        // entries share the color, the last one becomes lastPosition.
        if (MagicEffect.CURRENT_OUTLINE_COLOR != 0) {
          if (MagicEffect.CURRENT_OUTLINE_COLOR == info.color) {
            info.isSeleted = true;
            lastPosition = i;
          } else {
            info.isSeleted = false;
          }
        }
      } else {
        if (MagicEffect.CURRENT_TEXT_COLOR != 0) {
          if (MagicEffect.CURRENT_TEXT_COLOR == info.color) {
            info.isSeleted = true;
            lastPosition = i;
          } else {
            info.isSeleted = false;
          }
        }
      }
    }
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(
        inflater.inflate(R.layout.item_dialog_text_color, parent, false));
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    holder.position = position;
    holder.imgCheckDialog.setVisibility(View.INVISIBLE);
    // A fresh 120 by 120 bitmap filled with the entry's color is the source for the swatch; if
    // filling throws, black is used.
    Bitmap originalBitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);

    try {
      originalBitmap.eraseColor(data.get(position).color);
    } catch (Exception e) {
      originalBitmap.eraseColor(Color.BLACK);
    }

    Bitmap maskBitmap = BitmapFactory.decodeResource(context.getResources(),
        context.getResources().getIdentifier("thumb_mask", "drawable", context.getPackageName()));

    // The result is sized to the mask, not to the 120-pixel source.
    Bitmap result = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(),
        Bitmap.Config.ARGB_4444);
    Canvas mCanvas = new Canvas(result);
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setFilterBitmap(true);
    paint.setDither(false);
    Matrix matrix = new Matrix();
    // The mask is drawn first so that the SRC_IN pass below keeps color only where the mask has
    // alpha.
    mCanvas.drawBitmap(maskBitmap, matrix, paint);

    // Scales the source to the mask size; a 60 by 60 mask gives 0.5 on both axes.
    float scaleWidth = ((float) maskBitmap.getWidth()) / originalBitmap.getWidth();
    float scaleHeight = ((float) maskBitmap.getHeight()) / originalBitmap.getHeight();
    matrix.postScale(scaleWidth, scaleHeight);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    mCanvas.drawBitmap(originalBitmap.copy(originalBitmap.getConfig(), true), matrix, paint);

    holder.imgQueue.setImageBitmap(result);
    // The source can be recycled here because its pixels were already drawn into result through a
    // copy.
    originalBitmap.recycle();

    if (data.get(position).isSeleted) {
      holder.imgCheckDialog.setVisibility(View.VISIBLE);
    } else {
      holder.imgCheckDialog.setVisibility(View.INVISIBLE);
    }

    // The tag carries the bind-time position to the click listener.
    holder.imgQueue.setTag(position);
    holder.imgQueue.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          int tag = (int) v.getTag();
          // Selection moves only when the callback returns true; otherwise nothing changes.
          if (mInterface.onClick(data.get(tag).color)) {
            // The old row is cleared and redrawn before the new one is marked, so only one check
            // mark shows.
            data.get(lastPosition).isSeleted = false;
            notifyItemChanged(lastPosition);
            data.get(tag).isSeleted = true;
            notifyItemChanged(tag);

            if (EditorExteActivity.outlineSettings) {
              MagicEffect.CURRENT_OUTLINE_COLOR = data.get(tag).color;
            } else {
              MagicEffect.CURRENT_TEXT_COLOR = 0;
              MagicEffect.CURRENT_TEXT_COLOR = data.get(tag).color;
            }
            lastPosition = tag;
          }
        }
      });
  }

  @Override
  public int getItemCount() {
    return data.size();
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {

    private RelativeLayout rootView;
    private ImageView imgQueue;

    private ImageView imgCheckDialog;
    int position;

    public ViewHolder(View itemView) {
      super(itemView);
      imgQueue = itemView.findViewById(R.id.imgQueue);
      imgCheckDialog = itemView.findViewById(R.id.imgCheckDialog);
    }
  }

  public interface CustomDialogInterface {

    /**
     * @param value selected color
     * @return true to mark the color as selected
     */
    boolean onClick(int value);
  }
}
