package com.tortelix.ttr.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tortelix.coresocial.networking.RemoteImageCache;
import com.tortelix.taptaprevenge4.R;

import java.net.URI;

public class TTRImageView extends ImageView implements RemoteImageCache.RemoteImageCacheDelegate {
    private float cornerRadius = 0;

    private String lastURL;
    
    public TTRImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TTRImageView);
        if (a != null) {
            // The radius is read as an integer; zero or a missing value turns off clipping.
            cornerRadius = a.getInt(R.styleable.TTRImageView_cornerRadius, 0);
        }
    }
    
    public TTRImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Does not redraw; the new radius applies at the next onDraw.
     */
    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }
    
    protected void onDraw(Canvas canvas) {
        if (cornerRadius > 0) {
            // Clipping to a path may be unsupported on some canvases; the
            // try/catch then falls back to drawing without rounded corners.
            try {
                Path path = new Path();
                path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), 
                        cornerRadius, cornerRadius, Path.Direction.CW);
                // The clip must be set before super.onDraw so the image is drawn inside the
                // rounded rectangle.
                canvas.clipPath(path);
            } catch (UnsupportedOperationException e) {
            }
        }
        super.onDraw(canvas);
    }
 
    /**
     * Downloads and caches the image and sets it when it's done, (asynchronous)
     * the default image, if given, is shown in the meantime.
     */
    public void setImageWithURL(URI uri, Drawable defaultImage) {
        setImageWithURL(uri != null ? uri.toString() : null, defaultImage);
    }

    /**
     * Downloads and caches the image and sets it when it's done, (asynchronous)
     * the default image, if given, is shown in the meantime.
     */
    public void setImageWithURL(String uri, Drawable defaultImage) {
        // A repeat of the last URL is skipped, but a null URL never matches, so it is always
        // passed to the cache.
        if (uri != null && uri.equals(lastURL)) {
            // Already requested this URL, don't bother to re-download!
            return;
        }
        // Recorded before loading, so a failed load is not retried with the same URL.
        lastURL = uri;

        if (defaultImage != null) setImageDrawable(defaultImage);   // Set placeholder
        RemoteImageCache.sharedCache().loadImageURLReturnTo(uri, this);
    }

    @Override
    public void remoteImageLoaded(final Bitmap bitmap) {
        // The cache may call back off the main thread; view updates must run on it, so they are
        // posted there.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            refreshBitmap(bitmap);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() { refreshBitmap(bitmap); }
            });
        }
    }

    private void refreshBitmap(Bitmap bitmap) {
        // A null bitmap keeps the placeholder or the previous image.
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }
    }
    
    /**
     * @return  The last requested image URL.
     */
    public String getLastURL() {
        return lastURL;
    }
}
