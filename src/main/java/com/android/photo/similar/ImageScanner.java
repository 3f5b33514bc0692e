package com.android.photo.similar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.tool.vault.MediaScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Finds groups of similar pictures on the device. Each picture is decoded small and reduced to an
 * 8x8 grey average hash (64 bits); pictures whose hashes differ in at most MAX_DISTANCE bits and
 * whose mean greys differ by at most MAX_MEAN_DIFFERENCE form a group (the hash alone cannot tell a
 * plain light picture from a plain dark one). Runs on the calling thread.
 */
public class ImageScanner {

    /** Hashes at most this many bits apart count as similar. */
    private static final int MAX_DISTANCE = 5;
    /** Mean greys (0..255) at most this far apart count as similar. */
    private static final int MAX_MEAN_DIFFERENCE = 32;
    /** Pictures are decoded with a power-of-two sample size down to about this side. */
    private static final int DECODE_SIDE = 64;
    private static final int HASH_SIDE = 8;

    public interface ScanListener {
        /** The device's pictures were listed; totalSize is their size, duplicateSize still 0. */
        void onLoaded(ArrayList<PhotoRecord> items, ArrayList<ArrayList<PhotoRecord>> sequence, long totalSize,
                      long duplicateSize);

        /**
         * One more group (appendList, its first record isBest). progress is 0..100; duplicateSize
         * is the size of every non-best record found so far.
         */
        void onResult(int progress, ArrayList<PhotoRecord> appendList, ArrayList<ArrayList<PhotoRecord>> sequence,
                      long duplicateSize);

        void onComplete();

        /** Picture taskIndex of items has been hashed (or skipped when it could not be decoded). */
        void onItemScanned(int taskIndex, ArrayList<PhotoRecord> items);

        /** Group indexOfGroup of the sequence has been found. */
        void onGroupScanned(int indexOfGroup, ArrayList<PhotoRecord> items);
    }

    public void scan(Context context, ScanListener listener) {
        ArrayList<PhotoRecord> items = new ArrayList<>();
        long allSize = 0;
        Map<String, ArrayList<FileItem>> folders = MediaScanner.loadAllImages(context);
        for (ArrayList<FileItem> folder : folders.values()) {
            for (FileItem file : folder) {
                long size = new File(file.path).length();
                items.add(new PhotoRecord(file.path, size, file.name, 0, "picture"));
                allSize += size;
            }
        }
        ArrayList<ArrayList<PhotoRecord>> sequence = new ArrayList<>();
        listener.onLoaded(items, sequence, allSize, 0);

        // Hash every picture; those that fail to decode are left out.
        ArrayList<PhotoRecord> hashed = new ArrayList<>();
        ArrayList<long[]> hashes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            long[] hash = averageHash(items.get(i).path);
            if (hash != null) {
                hashed.add(items.get(i));
                hashes.add(hash);
            }
            listener.onItemScanned(i, items);
        }

        // Greedy grouping: each picture not yet grouped gathers the later ungrouped ones near it.
        boolean[] grouped = new boolean[hashed.size()];
        long duplicateSize = 0;
        for (int i = 0; i < hashed.size(); i++) {
            if (grouped[i]) {
                continue;
            }
            ArrayList<PhotoRecord> group = new ArrayList<>();
            group.add(hashed.get(i));
            for (int j = i + 1; j < hashed.size(); j++) {
                if (!grouped[j] && Long.bitCount(hashes.get(i)[0] ^ hashes.get(j)[0]) <= MAX_DISTANCE
                        && Math.abs(hashes.get(i)[1] - hashes.get(j)[1]) <= MAX_MEAN_DIFFERENCE) {
                    grouped[j] = true;
                    group.add(hashed.get(j));
                }
            }
            if (group.size() < 2) {
                continue;
            }
            grouped[i] = true;
            group.get(0).isBest = true;
            for (int k = 1; k < group.size(); k++) {
                duplicateSize += group.get(k).size;
            }
            sequence.add(group);
            listener.onGroupScanned(sequence.size() - 1, group);
            listener.onResult((i + 1) * 100 / hashed.size(), group, sequence, duplicateSize);
        }
        listener.onComplete();
    }

    /**
     * 64-bit average hash of the picture at path and its mean grey: bit i is set when pixel i of
     * the 8x8 grey reduction is at least the mean grey. Null when the picture cannot be decoded.
     */
    private static long[] averageHash(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= DECODE_SIDE && options.outHeight / (sampleSize * 2) >= DECODE_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return null;
        }
        Bitmap small = Bitmap.createScaledBitmap(decoded, HASH_SIDE, HASH_SIDE, true);
        int[] pixels = new int[HASH_SIDE * HASH_SIDE];
        small.getPixels(pixels, 0, HASH_SIDE, 0, 0, HASH_SIDE, HASH_SIDE);
        if (small != decoded) {
            small.recycle();
        }
        decoded.recycle();

        int[] grey = new int[pixels.length];
        long sum = 0;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            grey[i] = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            sum += grey[i];
        }
        long mean = sum / pixels.length;
        long hash = 0;
        for (int i = 0; i < grey.length; i++) {
            if (grey[i] >= mean) {
                hash |= 1L << i;
            }
        }
        return new long[]{hash, mean};
    }
}
