/*
 * Lists fonts, each row previewing the first line of the current text in that typeface. The row
 * whose font equals MagicEffect.CURRENT_FONT gets the selected background and text colors from
 * Constants. The preview text is read only in setTextForAdapter, so rows show new text only after
 * that call and a rebind.
 */
package com.SytaRix.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.SytaRix.Help.Miscellaneous.FontItem;
import com.SytaRix.Help.Miscellaneous.MagicEffect;
import com.SytaRix.Model.Constants;
import com.SytaRix.R;

public class FontAdapter extends ArrayAdapter<FontItem> {

    FontItem[] data;
    int layoutResourceId;
    String text ;
    Context mContext;


    public FontAdapter(Context context, int textViewResourceId, FontItem[] data) {
        super(context, textViewResourceId, data);

        layoutResourceId = textViewResourceId;
        mContext = context;
        this.data = data;

        setTextForAdapter();

    }

    public void setTextForAdapter(){
        // Keeps the text before the first line break; an empty CURRENT_TEXT gives an empty
        // preview.
        text = MagicEffect.CURRENT_TEXT.split("\n")[0];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if(convertView == null)
        {
            // The context must be an Activity, or this cast fails.
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.textViewItem = (TextView)convertView.findViewById(R.id.fontTextView);

            convertView.setTag(holder);
        }
        else
        {
            // A recycled row reuses the holder stored in its tag.
            holder = (ViewHolder)convertView.getTag();
        }

        holder.textViewItem.setTypeface(data[position].typeface);
        // The font name is stored as the TextView's tag.
        holder.textViewItem.setTag(data[position].font);

        holder.textViewItem.setText(text);
        // Colors are hex strings without '#'. The normal color and transparent background are
        // reset on every bind because recycled rows may still carry the highlight.
        holder.textViewItem.setTextColor(Color.parseColor("#" + Constants.fontSelectionNotSelectedColor));
        convertView.setBackgroundColor(Color.TRANSPARENT);

        if(data[position].font.equals(MagicEffect.CURRENT_FONT))
        {
            convertView.setBackgroundColor(Color.parseColor("#" + Constants.fontSelectionSelectedBackgroundColor));
            holder.textViewItem.setTextColor(Color.parseColor("#" + Constants.fontSelectionSelectedColor));

        }

        return convertView;

    }

    class ViewHolder
    {
        TextView textViewItem;
    }

}
