/*
 * An older GridView color picker that draws the same swatches as the RecyclerView version. It
 * tracks selection by toggling flags and check marks directly on row views. The last selected
 * index and its view are static, so every instance shares them and they persist after an instance
 * is gone. getView rebuilds each swatch and marks any row whose color equals the current
 * MagicEffect text or outline color. It also attaches a click handler: once the
 * CustomDialogInterface accepts a color, the handler stores it in MagicEffect, unchecks the
 * previous row and checks the tapped one. changeSelection and changeSelectionTo both read a Holder
 * from the view's tag, so they work only on views that getView built.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.SytaRix.Comp.MyGridInfo;
import com.SytaRix.EditorExteActivity;
import com.SytaRix.Help.Miscellaneous.MagicEffect;
import com.SytaRix.R;

import java.util.ArrayList;

@Deprecated
public class TextColorGridAdapter extends BaseAdapter {
  Context context;
  ArrayList<MyGridInfo> data;
  /**
   * Static, and reassigned by each constructor.
   */
  static LayoutInflater inflater = null;
  boolean firstIn;
  CustomDialogInterface mInterface;
  /**
   * -1 until a row is selected.
   */
  static int lastPosition = -1;
  static View lastPositionView;

  public TextColorGridAdapter(EditorExteActivity context, ArrayList<MyGridInfo> data,
      CustomDialogInterface mInterface) {
    this.context = context;
    this.mInterface = mInterface;
    // The caller's list is used directly, so flag and timestamp changes are visible to the caller.
    this.data = data;
    inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    firstIn = true;
  }

  @Override
  public int getCount() {
    return data.size();
  }

  @Override
  public MyGridInfo getItem(int position) {
    return data.get(position);
  }

  public boolean changeSelection(View v, int position) {
    // Toggles the entry. A selected entry is cleared with timestamp 0, and an unselected one is
    // marked with the current time; the return value is the new state.
    if (data.get(position).isSeleted) {
      data.get(position).isSeleted = false;
      data.get(position).timestamp = 0;
      ((Holder) v.getTag()).imgCheckDialog.setVisibility(View.INVISIBLE);
      return false;
    } else {
      data.get(position).isSeleted = true;
      data.get(position).timestamp = System.currentTimeMillis();
      ((Holder) v.getTag()).imgCheckDialog.setVisibility(View.VISIBLE);
      return true;
    }
  }

  public boolean changeSelectionTo(View v, int position, boolean status) {
    // Sets the state explicitly instead of toggling, with the same flag, timestamp and check-mark
    // updates as changeSelection.
    if (status == false) {
      data.get(position).isSeleted = false;
      data.get(position).timestamp = 0;
      ((Holder) v.getTag()).imgCheckDialog.setVisibility(View.INVISIBLE);
      return false;
    } else {
      data.get(position).isSeleted = true;
      data.get(position).timestamp = System.currentTimeMillis();
      ((Holder) v.getTag()).imgCheckDialog.setVisibility(View.VISIBLE);
      return true;
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Holder holder = null;
    View rowView = null;
    if (convertView == null) {
      rowView = inflater.inflate(R.layout.item_dialog_text_color, null);
      holder = new Holder();

      holder.position = position;
      holder.img = (ImageView) rowView.findViewById(R.id.imgQueue);
      holder.imgCheckDialog = (ImageView) rowView.findViewById(R.id.imgCheckDialog);
      rowView.setTag(holder);
    } else {
      // A recycled view is reused only if it was built for this same position; otherwise a new row
      // is inflated, so each row keeps the position its click handler reads.
      if (((Holder) convertView.getTag()).position != position) {
        rowView = inflater.inflate(R.layout.item_dialog_text_color, null);
        holder = new Holder();
        holder.position = position;
        holder.img = (ImageView) rowView.findViewById(R.id.imgQueue);
        holder.imgCheckDialog = (ImageView) rowView.findViewById(R.id.imgCheckDialog);
        rowView.setTag(holder);
      } else {
        rowView = convertView;
        holder = (Holder) convertView.getTag();
      }
    }

    // The check mark is hidden first; the color match below shows it again.
    holder.imgCheckDialog.setVisibility(View.INVISIBLE);
    Bitmap originalBitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);

    try {
      originalBitmap.eraseColor(data.get(position).color);
    } catch (Exception e) {
      originalBitmap.eraseColor(Color.BLACK);
    }

    Bitmap maskBitmap = BitmapFactory.decodeResource(context.getResources(),
        context.getResources().getIdentifier("thumb_mask", "drawable", context.getPackageName()));

    Bitmap result = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(),
        Bitmap.Config.ARGB_4444);
    Canvas mCanvas = new Canvas(result);
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setFilterBitmap(true);
    paint.setDither(false);
    Matrix matrix = new Matrix();
    mCanvas.drawBitmap(maskBitmap, matrix, paint);

    float scaleWidth = ((float) maskBitmap.getWidth()) / originalBitmap.getWidth();
    float scaleHeight = ((float) maskBitmap.getHeight()) / originalBitmap.getHeight();
    matrix.postScale(scaleWidth, scaleHeight);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    mCanvas.drawBitmap(originalBitmap.copy(originalBitmap.getConfig(), true), matrix, paint);

    holder.img.setImageBitmap(result);

    // A row whose color equals the current outline or text color is selected and recorded as the
    // last one; a current color of 0 means no color is current.
    if (EditorExteActivity.outlineSettings) {
      if (MagicEffect.CURRENT_OUTLINE_COLOR != 0) {
        if (MagicEffect.CURRENT_OUTLINE_COLOR == (data.get(position).color)) {
          changeSelectionTo(rowView, position, true);
          lastPosition = position;
          TextColorGridAdapter.lastPositionView = rowView;
        }
      }
    } else {
      if (MagicEffect.CURRENT_TEXT_COLOR != 0) {
        if (MagicEffect.CURRENT_TEXT_COLOR == (data.get(position).color)) {
          changeSelectionTo(rowView, position, true);
          lastPosition = position;
          TextColorGridAdapter.lastPositionView = rowView;
        }
      }
    }

    originalBitmap.recycle();
    rowView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position comes from the row's Holder tag, not from the getView argument.
        int position = ((Holder) v.getTag()).position;

        if (mInterface.onClick(data.get(position).color)) {
          if (EditorExteActivity.outlineSettings) {
            MagicEffect.CURRENT_OUTLINE_COLOR = data.get(position).color;
          } else {
            MagicEffect.CURRENT_TEXT_COLOR = 0;
            MagicEffect.CURRENT_TEXT_COLOR = data.get(position).color;
          }
          // changeSelection flips the previous row, which is normally selected and so becomes
          // unselected.
          if (TextColorGridAdapter.lastPositionView != null) {
            changeSelection(TextColorGridAdapter.lastPositionView, lastPosition);
            // For index 0 the state is then forced to unselected, whatever the toggle produced.
            if (lastPosition == 0) {
              changeSelectionTo(TextColorGridAdapter.lastPositionView, lastPosition, false);
            }
          }

          // Tapping the row that is already selected flips it off above and back on here, so it
          // stays selected.
          changeSelection(v, position);
          lastPosition = position;
          TextColorGridAdapter.lastPositionView = v;
        }
      }
    });
    return rowView;
  }

  /**
   * Row state is kept in the view tag, and position is the one the row was inflated for.
   */
  public class Holder {
    String colorValue;
    int position;
    ImageView img;
    ImageView imgCheckDialog;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  public interface CustomDialogInterface {

    /**
     * @param value selected color
     * @return true to mark the color as selected
     */
    boolean onClick(int value);
  }
}
