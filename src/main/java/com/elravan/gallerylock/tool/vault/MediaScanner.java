/*
 * Walks recursively from the external storage root, turning each matching file into a FileItem and
 * bucketing it by parent folder in a LinkedHashMap; each bucket is then sorted with NEWEST_FIRST.
 * Children are sorted by path and folders are entered as soon as they are met, so map keys come
 * out in the order each folder's first media file appears in that depth-first walk.
 */
package com.elravan.gallerylock.tool.vault;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the device's pictures and videos by walking external storage. Folders whose name starts
 * with "." and the app's own root folder are skipped. Results are grouped by folder: the key is
 * the folder path as path.substring(0, path.lastIndexOf(File.separator)); each folder's list is
 * newest first.
 */
public class MediaScanner {

    /**
     * Matched against the lowercased text after the last dot, so "IMG.JPG" matches "jpg", while a
     * name with no dot gets "" and matches nothing.
     */
    private static final List<String> PICTURE_EXTENSIONS =
            Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEO_EXTENSIONS =
            Arrays.asList("mp4", "3gp", "mkv", "avi", "mov", "wmv", "flv", "rmvb");

    /**
     * Pictures and videos, by folder.
     */
    public static Map<String, ArrayList<FileItem>> scanFolders(Context context) {
        return scan(true);
    }

    /**
     * Pictures only, by folder.
     */
    public static Map<String, ArrayList<FileItem>> loadAllImages(Context context) {
        return scan(false);
    }

    private static Map<String, ArrayList<FileItem>> scan(boolean withVideos) {
        Map<String, ArrayList<FileItem>> folders = new LinkedHashMap<>();
        String root = ImageUtils.getSdCardPath();
        // When getSdCardPath returns null, appRoot is null; equals(null) is false, so no folder is
        // skipped as the app root.
        File appRoot = root == null ? null : new File(root).getAbsoluteFile();
        walk(Environment.getExternalStorageDirectory(), appRoot, withVideos, folders);
        for (ArrayList<FileItem> items : folders.values()) {
            Collections.sort(items, NEWEST_FIRST);
        }
        return folders;
    }

    private static void walk(File dir, File appRoot, boolean withVideos, Map<String, ArrayList<FileItem>> folders) {
        // Both sides are absolute, so a relative root path still matches; returning here skips the
        // app root's whole subtree.
        if (dir == null || dir.getAbsoluteFile().equals(appRoot)) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                if (!child.getName().startsWith(".")) {
                    walk(child, appRoot, withVideos, folders);
                }
                continue;
            }
            String extension = extensionOf(child.getName());
            boolean isPicture = PICTURE_EXTENSIONS.contains(extension);
            // isVideo is forced false when videos are not wanted, so during loadAllImages an .mp4
            // sets neither flag and is skipped.
            boolean isVideo = withVideos && VIDEO_EXTENSIONS.contains(extension);
            if (!isPicture && !isVideo) {
                continue;
            }
            FileItem item = toFileItem(child, isVideo, "gif".equals(extension));
            // The path is absolute and so contains a separator; for
            // "/storage/emulated/0/DCIM/a.jpg" the key is "/storage/emulated/0/DCIM".
            String folder = item.path.substring(0, item.path.lastIndexOf(File.separator));
            ArrayList<FileItem> items = folders.get(folder);
            if (items == null) {
                items = new ArrayList<>();
                folders.put(folder, items);
            }
            items.add(item);
        }
    }

    /**
     * The item for one picture or video file, its type taken from the extension.
     */
    public static FileItem toFileItem(File file) {
        String extension = extensionOf(file.getName());
        return toFileItem(file, VIDEO_EXTENSIONS.contains(extension), "gif".equals(extension));
    }

    private static FileItem toFileItem(File file, boolean isVideo, boolean isGif) {
        String path = file.getAbsolutePath();
        int width = 0;
        int height = 0;
        if (!isVideo) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // With inJustDecodeBounds only the header is read; a file that cannot be decoded
            // reports -1, clamped to 0, which ImageLoader.resize treats as unknown. Videos are
            // never decoded and keep 0.
            width = Math.max(options.outWidth, 0);
            height = Math.max(options.outHeight, 0);
        }
        FileItem item = new FileItem(0, path, file.getName(), width, height, isVideo, isGif);
        item.modifiedTime = file.lastModified();
        item.date = item.modifiedTime;
        return item;
    }

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        // Locale.US keeps case folding independent of the device locale, so "GIF" always lowers to
        // "gif".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static final Comparator<FileItem> NEWEST_FIRST = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem a, FileItem b) {
            if (a.modifiedTime != b.modifiedTime) {
                // The larger modifiedTime sorts first: times 2000 and 1000 give -1, putting the
                // 2000 item ahead; equal times fall back to ascending path, so ties order the same
                // on every scan.
                return a.modifiedTime > b.modifiedTime ? -1 : 1;
            }
            return a.path.compareTo(b.path);
        }
    };
}
