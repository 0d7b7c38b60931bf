/*
 * Fills a RecyclerView with frame thumbnails: one extra "no frame" cell at position 0, then
 * numbered frames. onBindViewHolder builds a drawable name from the position and resolves it to a
 * resource id. It loads that id with Glide into the cell's sticker_image view, then attaches a
 * click handler that sends a frame name, MagicEffect.FRAME and the position to the
 * OnItemClickListener. The thumbnail name and the name sent on tap follow different patterns.
 */
package com.SytaRix.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.SytaRix.Help.Miscellaneous.GlideApp;
import com.SytaRix.Help.Miscellaneous.MagicEffect;
import com.SytaRix.R;

public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.ViewHolder> {

    private Context cont;
    ImageView image;
    SharedPreferences sp_image;
    String name;
    SharedPreferences.Editor edit;
    private OnItemClickListener listener;
    int count ;
    int i ;

    public interface OnItemClickListener {
        /**
         * selectPos is the adapter position that was bound when the click handler was attached.
         */
        void onItemClick(String name, int frameID, int selectPos);
    }

    public FrameAdapter(Context cont,int count, OnItemClickListener listener) {
        this.cont = cont;
        // The count argument is stored in i, and getItemCount reads i.
        this.i = count;
        this.listener= listener;
        sp_image = this.cont.getSharedPreferences("Frame", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public FrameAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull FrameAdapter.ViewHolder holder, final int position) {

        image = holder.itemView.findViewById(R.id.sticker_image);

        // Position 0 is reserved for the entry with no frame, so numbered frames start at 1.
        if(position==0) {
            name = "no_frame";
            // getIdentifier returns 0 when the package has no drawable of that name.
            int imageID = cont.getResources().getIdentifier(name, "drawable", cont.getPackageName());

            try {
                GlideApp.with(cont)
                        .load(imageID)
                        .into(image);
            }
            catch (Exception | OutOfMemoryError e)
            {
                // Glide failures, out-of-memory errors included, are swallowed; a toast appears
                // only while MagicEffect.FIRST_ERASER is true.
                if (MagicEffect.FIRST_ERASER)
                    Toast.makeText(cont, "Glide error", Toast.LENGTH_SHORT).show();
            }

            edit = sp_image.edit();
            edit.apply();
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    name = "no_frame";
                    listener.onItemClick(name, MagicEffect.FRAME,position);
                }
            });
        }
        else
        {
            // For example, position 3 shows the thumbnail icon_frame_default_3.
            name = "icon_frame_default_" + String.valueOf(position);
            int imageID = cont.getResources().getIdentifier(name, "drawable", cont.getPackageName());

            try {
                GlideApp.with(cont)
                        .load(imageID)
                        .into(image);
            }
            catch (Exception | OutOfMemoryError e)
            {
                if (MagicEffect.FIRST_ERASER)
                    Toast.makeText(cont, "Glide error", Toast.LENGTH_SHORT).show();
            }
            edit = sp_image.edit();
            edit.apply();
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping position 3 reports frame_default_1_1_3, a different name from its
                    // thumbnail; position is the final parameter captured at bind time.
                    name = "frame_default_1_1_" + String.valueOf(position);
                    listener.onItemClick(name, MagicEffect.FRAME,position);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // One more than the frame count, to make room for the no-frame cell; a count of 5 gives 6
        // cells.
        return i + 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
