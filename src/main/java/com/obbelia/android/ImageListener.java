/*
 * Callbacks for one image request, tagged with the caller's id.
 */
package com.obbelia.android;

import android.graphics.Bitmap;

public interface ImageListener {
    void onImageLoaded(int id, Bitmap bitmap);

    void onImageFailed(int id);
}
