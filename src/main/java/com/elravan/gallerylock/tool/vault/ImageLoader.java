package com.elravan.gallerylock.tool.vault;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

/**
 * Shows pictures through Picasso and video frames through ThumbnailUtils. A null context, path
 * or view does nothing.
 */
public class ImageLoader {

    public static void loadImage(Context context, String path, ImageView view) {
        if (context == null || path == null || view == null) {
            return;
        }
        Picasso.with(context).load(new File(path)).into(view);
    }

    public static void loadImage(Context context, String path, ImageView view, int placeholderRes) {
        if (context == null || path == null || view == null) {
            return;
        }
        Picasso.with(context).load(new File(path)).placeholder(placeholderRes).into(view);
    }

    /**
     * Sets the video's mini thumbnail on the view; leaves the view as it is when no frame can be
     * read.
     */
    public static void loadVideoThumbnail(Context context, String path, ImageView view) {
        if (context == null || path == null || view == null) {
            return;
        }
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumbnail != null) {
            view.setImageBitmap(thumbnail);
        }
    }

    public static void loadScaledImage(Context context, String path, ImageView view, int width, int height) {
        if (context == null || path == null || view == null) {
            return;
        }
        resize(Picasso.with(context).load(new File(path)), width, height).into(view);
    }

    public static void loadResizedImage(Context context, String path, int placeholderRes, ImageView view,
                                        int width, int height) {
        if (context == null || path == null || view == null) {
            return;
        }
        resize(Picasso.with(context).load(new File(path)).placeholder(placeholderRes), width, height).into(view);
    }

    /**
     * Picasso refuses a 0x0 target; an unknown size (0, as MediaScanner gives for pictures it
     * cannot measure) loads the picture at its own size. With both sizes known the picture keeps its
     * aspect ratio inside them (Picasso's centerInside needs both).
     */
    private static RequestCreator resize(RequestCreator request, int width, int height) {
        if (width > 0 || height > 0) {
            request.resize(Math.max(width, 0), Math.max(height, 0));
        }
        if (width > 0 && height > 0) {
            request.centerInside();
        }
        return request;
    }
}
