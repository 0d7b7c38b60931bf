// Stand-in for GPUImage's GL preview view; only its save-callback interface is used.
package com.SytaRix.GpuImage;

import android.net.Uri;

public class GPUImageView {
    public interface OnPictureSavedListener {
        void onPictureSaved(Uri uri);
    }
}
