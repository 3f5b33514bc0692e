/*
 * Decodes a file on each setGifPath into either a Movie or a downsampled Bitmap and draws
 * whichever is set, scaled to fit inside the padding. An animation drives itself: onDraw
 * invalidates again while visible, and the frame comes from elapsed uptime modulo the movie's
 * duration. setGifPath and onDraw share the fields without locking, so setGifPath belongs on the
 * UI thread.
 */
package com.elravan.gallerylock.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF file, scaled to fit and centred. A file that is not an animation (or that
 * Movie cannot decode) is shown as a still picture.
 */
public class GifView extends View {

    /**
     * Largest side of a still picture once decoded.
     */
    private static final int MAX_BITMAP_SIDE = 2048;

    /**
     * At most one of movie and bitmap is set at a time.
     */
    private Movie movie;
    private Bitmap bitmap;
    /**
     * Uptime of the first drawn frame; 0 means the animation has not started.
     */
    private long movieStart;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws through a software canvas only.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setGifPath(String path) {
        // Both are cleared first, so a null path or failed decode leaves nothing to draw.
        movie = null;
        bitmap = null;
        movieStart = 0;
        if (path != null) {
            Movie decoded = Movie.decodeFile(path);
            // Decodes with zero duration or no size go to the bitmap path, which also keeps the
            // modulo in onDraw from dividing by zero.
            if (decoded != null && decoded.duration() > 0 && decoded.width() > 0 && decoded.height() > 0) {
                movie = decoded;
            } else {
                bitmap = decodeBitmap(path);
            }
        }
        invalidate();
    }

    private static Bitmap decodeBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // First pass reads only the size and allocates no pixels; if no size is read, the loop
        // below stops at 1.
        decodeStream(path, options);
        int sampleSize = 1;
        // Doubles until the longer side fits 2048: a 5000-pixel side goes 5000, 2500, 1250, giving
        // a sample of 4.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_BITMAP_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return decodeStream(path, options);
    }

    private static Bitmap decodeStream(String path, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // A decode failure returns null, as does a missing file through the catch; finally
            // closes the stream in both cases.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie != null) {
            long now = SystemClock.uptimeMillis();
            // Set on the first draw so the animation starts from its first frame when it first
            // appears.
            if (movieStart == 0) {
                movieStart = now;
            }
            // Example: 2500 ms after the start of a 1000 ms movie selects time 500.
            movie.setTime((int) ((now - movieStart) % movie.duration()));
            drawScaled(canvas, movie.width(), movie.height());
            // Redrawing only while visible stops the frame loop when the view is hidden.
            if (getVisibility() == View.VISIBLE) {
                invalidate();
            }
        } else if (bitmap != null) {
            drawScaled(canvas, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    private void drawScaled(Canvas canvas, int contentWidth, int contentHeight) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn before layout gives the view a size, or when the content has none.
        if (width <= 0 || height <= 0 || contentWidth <= 0 || contentHeight <= 0) {
            return;
        }
        // Uniform fit: a 200x100 picture in a 400x400 area scales by 2 to 400x200, and a 100-pixel
        // vertical offset centres it.
        float scale = Math.min((float) width / contentWidth, (float) height / contentHeight);
        // save and restore keep the translate and scale from affecting later drawing on this
        // canvas.
        canvas.save();
        canvas.translate(getPaddingLeft() + (width - contentWidth * scale) / 2f,
                getPaddingTop() + (height - contentHeight * scale) / 2f);
        canvas.scale(scale, scale);
        if (movie != null) {
            movie.draw(canvas, 0, 0);
        } else {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        canvas.restore();
    }
}
