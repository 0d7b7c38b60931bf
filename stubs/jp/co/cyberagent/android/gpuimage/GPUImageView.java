// Stand-in for GPUImage's GL preview view; only its save-callback interface is used.
package jp.co.cyberagent.android.gpuimage;

import android.net.Uri;

public class GPUImageView {
    public interface OnPictureSavedListener {
        void onPictureSaved(Uri uri);
    }
}
