/*
 * Downloads an image, decodes it into a Bitmap and reports it to an ImageListener. loadImage
 * stores the listener and id and clears the bitmap before polling, onResponse fills the bitmap,
 * and onResult reads it, so each call replaces the previous request's state.
 */
package com.obbelia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public class ImagePoller extends BasePoller {
    private ImageListener listener;
    private Bitmap bitmap;
    private int requestId;

    public ImagePoller(Context context) {
        super(context);
    }

    public void loadImage(ImageListener listener, int id, String url) {
        this.listener = listener;
        this.bitmap = null;
        this.requestId = id;
        poll(new HttpRequest(url));
    }

    @Override
    protected void onResponse(HttpResult httpResponse) throws IOException {
        if (httpResponse.error == null) {
            // decodeStream returns null when the data is not a decodable image; onResult then
            // reports failure.
            bitmap = BitmapFactory.decodeStream(httpResponse.stream);
            if (bitmap == null) {
                DebugLog.logDebug("Bitmap could not be decoded.");
            } else {
                DebugLog.logDebug("Bitmap successfully decoded.");
                DebugLog.logDebug("Width:" + bitmap.getWidth() + " Height: " + bitmap.getHeight());
            }
        }
        // Closed whether or not decoding ran.
        if (httpResponse.stream != null) {
            httpResponse.stream.close();
        }
    }

    @Override
    protected void onResult(HttpResult httpResponse) {
        if (listener == null) {
            return;
        }

        try {
            if (bitmap != null && httpResponse.error == null) {
                listener.onImageLoaded(requestId, bitmap);
            } else {
                listener.onImageFailed(requestId);
            }
        } catch (Exception e) {
            ObbeliaLog.reportUnhandled(e);
        }
    }
}
