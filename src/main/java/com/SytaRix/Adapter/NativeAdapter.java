/*
 * Lays out a list in which at most one native ad row sits among ordinary elements. getItemsTypes
 * precomputes a list of view types from numOfElements, elementsToNative and whether any ads are
 * loaded. getItemCount and getItemViewType read only that cached list, so it has to be rebuilt
 * after those inputs change. NativeHolder binds ad rows by stepping a static counter through the
 * ad list, and ViewHolder maps list positions back to element indexes by skipping the ad slot. The
 * title colors are static and are reset on each construction, so every instance shares them.
 */
package com.SytaRix.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.SytaRix.R;
import com.SytaRix.StartApplication;
import com.google.android.gms.ads.formats.NativeAd;

import java.util.ArrayList;

public class NativeAdapter extends RecyclerView.Adapter<NativeAdapter.UniversalHolder> {
    public static final int ELEMENT = 0;
    public static final int NATIVE = 1;
    /**
     * Static, so the round-robin position in the ad list carries over between binds and between
     * adapter instances.
     */
    public static int currentNative =0;
    protected int width;
    public static int nativeAdTitleColor = Color.WHITE;
    public static int nativeAdBottomTitleColor = Color.WHITE;
    protected FrameLayout.LayoutParams nativeParams;
    protected RelativeLayout.LayoutParams imageNativeParams;
    public ArrayList<NativeAd> nativeAds;
    ViewGroup parent;
    int numOfElements = 0;
    /**
     * The ad goes at list index elementsToNative - 1, which is index 11 with the default of 12.
     */
    int elementsToNative = 12;
    Context mContext;
    LayoutInflater mInflater;
    private ArrayList<Integer> types;

    public NativeAdapter(Context mContext, ArrayList<NativeAd>list) {
        this.mContext = mContext;
        mInflater = LayoutInflater.from(mContext);
        // If the color lookup throws, the previous static colors stay in place; these are white by
        // default.
        try {
            nativeAdBottomTitleColor = StartApplication.getNativeColor(mContext);
            nativeAdTitleColor = StartApplication.getNativeColor(mContext);
        } catch (Exception e) {

        }
        types = new ArrayList<>();
        nativeAds = list;
        // types is built here so the count and view types are ready before RecyclerView asks for
        // them.
        getItemsTypes();
    }

    public void setImageNativeParams(){
        // With width still 0 both sizes are 0; a width of 100 gives params of 400 by 95 pixels.
        nativeParams = new FrameLayout.LayoutParams((int) (width*4f), (int) (width*0.95));
    }

    public void getItemsTypes() {
        // Cleared first so that repeated calls rebuild the list instead of appending to it.
        types.clear();
        if (nativeAds != null && nativeAds.size()>0){

            // With ads present, one extra entry is added for the ad. For example, 20 elements give
            // 21 entries with NATIVE at index 11. Fewer than 11 elements never reach index 11, so
            // they get no ad row and no extra entry.
            for (int i = 0; i < numOfElements + (numOfElements >= elementsToNative - 1 ? 1 : 0); i++) {

                if ((i + 1) == elementsToNative) {
                    types.add(NATIVE);
                }else {
                    types.add(ELEMENT);
                }
            }
        }else{
            // Without ads, every entry is a plain element and the count equals numOfElements.
            for (int i = 0; i < numOfElements; i++) {
                types.add(ELEMENT);
            }
        }
    }

    @Override
    public UniversalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.parent = parent;
        UniversalHolder holder = null;
        // Only the NATIVE type gets a holder here, a NativeHolder inflated from
        // native_item_dialog.
        switch (viewType) {
            case NATIVE:
                holder = new NativeHolder(mInflater.inflate(R.layout.native_item_dialog, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(UniversalHolder holder, int position) {
        holder.setData(position);
    }

    @Override
    public int getItemViewType(int position) {
        return types.get(position);
    }

    @Override
    public int getItemCount() {
        return types.size();
    }


    public class ViewHolder extends UniversalHolder {
        protected int myPosition;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setData(int position) {
            // If this position after the position of native, we should show element from one more positions before
            // nativeAds.size()>0 if the native not load yet
            myPosition = nativeAds != null && nativeAds.size() > 0 && position > (elementsToNative - 1) ? position - 1 : position;
        }
    }

    class NativeHolder extends UniversalHolder {
        ImageView imgNativeAd;
        TextView txtNativeAdButtonTitle, txtNativeAdTitle;
        View viewForRegistration;
        ProgressBar pbLoading;
        RelativeLayout chView,rlMustViewHolder;

        public NativeHolder(View itemView) {
            super(itemView);
            imgNativeAd = itemView.findViewById(R.id.native_ad_icon);
            txtNativeAdButtonTitle = itemView.findViewById(R.id.native_ad_button);
            txtNativeAdTitle = itemView.findViewById(R.id.native_ad_text);
            rlMustViewHolder = itemView.findViewById(R.id.rlMustViewHolder);
            pbLoading = (ProgressBar) itemView.findViewById(R.id.pgLoading);
            chView = itemView.findViewById(R.id.native_ad_choise_view);
        }

        private String formatTitleText(String titleText) {
            // Titles longer than 20 characters are cut to 20 and given an ellipsis, so a
            // 30-character title becomes 21 characters; null and empty titles pass through
            // unchanged.
            if (titleText != null && !titleText.equalsIgnoreCase("") && titleText.length() > 20) {
                titleText = titleText.subSequence(0, 20) + "…"; // 3 dots after the caption if she is large
            }
            return titleText;
        }

        private String formatCallToActionText(String titleText) {
            // Call-to-action text longer than 25 characters is cut to 25 with no ellipsis.
            if (titleText != null && !titleText.equalsIgnoreCase("") && titleText.length() > 25) {
                titleText = titleText.subSequence(0, 25).toString();
            }
            return titleText;
        }

        @Override
        public void setData(int position) {
            // With no ads loaded, the row is left as it was inflated.
            if (nativeAds == null || nativeAds.size() == 0) return;
            // The post-increment picks ads round-robin; with 3 ads, successive binds use indexes
            // 0, 1, 2, 0.
            int currentImage = currentNative++ % nativeAds.size();
            pbLoading.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.VISIBLE);
            ArrayList<View> views= new ArrayList<>();
            views.add(txtNativeAdButtonTitle);
            views.add(txtNativeAdTitle);
            views.add(imgNativeAd);
        }
    }

    /**
     * Base holder with an empty setData, so onBindViewHolder can call setData on any row type.
     */
    public class UniversalHolder extends RecyclerView.ViewHolder {
        public UniversalHolder(View itemView) {
            super(itemView);
        }

        public void setData(int position) {
        }
    }

}
