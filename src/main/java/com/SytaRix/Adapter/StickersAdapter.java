/*
 * Shows count sticker thumbnails in a RecyclerView and reports the tapped sticker's drawable name
 * to an OnItemClickListener. Each bind builds the name from the position, resolves it to a
 * drawable id, loads it with Glide and sets a click handler on the cell's image. The name is kept
 * in a shared field that every bind and every click overwrites.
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

public class StickersAdapter extends RecyclerView.Adapter<StickersAdapter.ViewHolder> {

    private Context cont;
    ImageView image;
    SharedPreferences sp_image;
    String name;
    SharedPreferences.Editor edit;
    private OnItemClickListener listener;
    int count;

    public interface OnItemClickListener {
        void onItemClick(String item);
    }

    /**
     * count is the number of cells shown, and stickers are numbered 1 to count.
     */
    public StickersAdapter(Context cont, int count, OnItemClickListener listener) {
        this.cont = cont;
        this.count = count;
        this.listener= listener;
        sp_image = this.cont.getSharedPreferences("Sticker", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public StickersAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull StickersAdapter.ViewHolder holder, final int position) {

        image = holder.itemView.findViewById(R.id.sticker_image);
        // Names are one-based: position 0 maps to sticker_1 and position 4 to sticker_5.
        name = "sticker_" + String.valueOf(position+1);
        // getIdentifier yields 0 if no drawable of that name exists.
        int imageID = cont.getResources().getIdentifier(name, "drawable", cont.getPackageName());

        try {
            GlideApp.with(cont)
                    .load(imageID)
                    .into(image);
        }
        catch (Exception | OutOfMemoryError e)
        {
            // Load errors, including out-of-memory, are swallowed; a toast shows only while
            // MagicEffect.FIRST_ERASER is set.
            if (MagicEffect.FIRST_ERASER)
                Toast.makeText(cont, "Glide error", Toast.LENGTH_SHORT).show();
        }

        edit = sp_image.edit();
        edit.apply();
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is rebuilt from the captured final position, because the shared name
                // field will hold whatever the latest bind wrote.
                name = "sticker_" + String.valueOf(position+1);
                listener.onItemClick(name);
            }
        });
    }
    @Override
    public int getItemCount() {
        return count;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
