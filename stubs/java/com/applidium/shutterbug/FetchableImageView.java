/*
 * Small working replacement for Shutterbug's FetchableImageView (not served by a package
 * registry): an ImageView that shows a placeholder, fetches and decodes an image URL in the
 * background, then shows it and tells its listener.
 */
package com.applidium.shutterbug;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FetchableImageView extends ImageView {

    public interface FetchableImageViewListener {
        void onImageFetched(Bitmap bitmap, String url);

        void onImageFailure(String url);
    }

    private FetchableImageViewListener listener;
    private String currentUrl;

    public FetchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(FetchableImageViewListener listener) {
        this.listener = listener;
    }

    public void setImage(final String url, int placeholderRes) {
        setImageResource(placeholderRes);
        currentUrl = url;
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A recycled row may have asked for another image meanwhile.
                if (url != currentUrl) {
                    return;
                }
                if (bitmap == null) {
                    if (listener != null) {
                        listener.onImageFailure(url);
                    }
                    return;
                }
                setImageBitmap(bitmap);
                if (listener != null) {
                    listener.onImageFetched(bitmap, url);
                }
            }
        }.execute();
    }
}
