/*
 * Lists albums for upload to Google Drive, one row per album id, showing a title, the first item's
 * thumbnail and an upload count, and forwards upload requests through DriveUploadListener. setData
 * supplies the row order and a map from album id to local items; filterNonEmptyAlbums can then cut
 * the rows down to albums that have items. In selection mode, each bind calls the listener itself,
 * so entering that mode passes every bound row to the upload callback without a tap.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravan.gallerylock.R;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.vault.ImageLoader;
import com.elravan.gallerylock.view.CircleProgress;
import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Map;

/**
 * google drive adapter
 */
public class DriveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<String> albumIds = null;
    private Map<String, ArrayList<MediaItem>> albumFiles = null;
    private Map<String, ArrayList<Metadata>> driveFiles = null;

    private boolean selecting = false;

    public DriveAdapter(Context context) {
        this.context = context;
    }

    public void setData(ArrayList<String> ids, Map<String, ArrayList<MediaItem>> albums, Map<String, ArrayList<Metadata>> files) {
        this.albumIds = ids;
        this.albumFiles = albums;
        this.driveFiles = files;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the rows from albumFiles' keys rather than from the current albumIds, so row order
     * follows the map's iteration order. With no map set, the row list becomes empty and no rows
     * show.
     */
    public void filterNonEmptyAlbums() {
        ArrayList<String> nonEmptyIds = new ArrayList<String>();
        if (albumFiles == null) {
            this.albumIds = nonEmptyIds;
            notifyDataSetChanged();
            return;
        }
        for (String key : albumFiles.keySet()) {
            ArrayList<MediaItem> items = albumFiles.get(key);
            // An album with 0 items is dropped; one with 2 items stays.
            if (items.size() != 0) {
                nonEmptyIds.add(key);
            }
        }
        this.albumIds = nonEmptyIds;
        notifyDataSetChanged();
    }

    @Override
    public DriveHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_drive_list_item, parent, false);
        return new DriveHolder(view);
    }

    public void exitSelectMode() {
        // Only clears the flag without a refresh, so rows already bound keep their state until
        // they are bound again.
        this.selecting = false;
    }

    public void enterSelectMode() {
        // The refresh below rebinds every visible row, and each bind in this mode calls
        // onUploadClick.
        this.selecting = true;
        notifyDataSetChanged();
    }

    public void bindDriveHolder(final DriveHolder holder, final int position) {
        // Reserved ids "main", "important" and "video" map to localized titles; other ids are
        // shown as they are.
        final String albumId = albumIds.get(position);
        if (TextUtils.equals(albumId, "main")) {
            holder.nameText.setText(context.getString(R.string.nameMainAlbum));
        } else if (TextUtils.equals(albumId, "important")) {
            holder.nameText.setText(context.getString(R.string.nameImportantAlbum));
        } else if (TextUtils.equals(albumId, "video")) {
            holder.nameText.setText(context.getString(R.string.nameVideoAlbum));
        } else {
            holder.nameText.setText(albumId);
        }

        if (albumFiles != null) {
            final ArrayList<MediaItem> files = albumFiles.get(albumId);
            if (files == null || files.size() == 0) {
                holder.iconImage.setImageResource(R.mipmap.place_picture);
                // The count is filled into the uploadSize string format; an album of 12 items
                // passes 12 as its argument.
                holder.sizeText.setText(String.format(context.getString(R.string.uploadSize), 0));
            } else {
                ImageLoader.loadImage(context, files.get(0).encryptPath, holder.iconImage, R.mipmap.place_picture);
                holder.sizeText.setText(String.format(context.getString(R.string.uploadSize), files.size()));
            }
            // The handler captures this row's files, id and position together with its progress
            // view, button and count text, so the listener can change this row's own views.
            holder.uploadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onUploadClick(files, albumId, position, holder.progressView, holder.uploadButton, holder.sizeText);
                    }
                }
            });
        } else {
            holder.iconImage.setImageResource(R.mipmap.place_picture);
            holder.sizeText.setText(String.format(context.getString(R.string.uploadSize), 0));
        }
        // Resets a recycled holder to idle, with the button shown and progress hidden, before any
        // selection-mode call below.
        holder.uploadButton.setVisibility(View.VISIBLE);
        holder.progressView.setVisibility(View.GONE);
        if (this.selecting) {
            // Looks up the album's items again from albumFiles and passes them with this row's
            // views, as a tap on the upload button would.
            ArrayList<MediaItem> selectFiles = albumFiles.get(albumId);
            if (listener != null) {
                listener.onUploadClick(selectFiles, albumId, position, holder.progressView, holder.uploadButton, holder.sizeText);
            }
        }
    }

    public int getItemCount() {
        return albumIds == null ? 0 : albumIds.size();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDriveHolder((DriveHolder) holder, position);
    }

    class DriveHolder extends RecyclerView.ViewHolder {
        private ImageView iconImage;
        private TextView nameText;
        private ImageView uploadButton;
        private TextView sizeText;
        private CircleProgress progressView;

        public DriveHolder(View itemView) {
            super(itemView);
            iconImage = itemView.findViewById(R.id.icon);
            nameText = itemView.findViewById(R.id.name);
            uploadButton = itemView.findViewById(R.id.upload);
            sizeText = itemView.findViewById(R.id.upSize);
            progressView = itemView.findViewById(R.id.circleProgress);
        }
    }

    private DriveUploadListener listener = null;

    /**
     * 上传回调
     */
    public interface DriveUploadListener {
        /**
         * The row's views are passed in so the receiver can drive that row's progress, button and
         * count text directly.
         */
        void onUploadClick(ArrayList<MediaItem> files, String albumId, int position, CircleProgress progressView, ImageView uploadButton, TextView sizeText);
    }

    public void setListener(DriveUploadListener listener) {
        this.listener = listener;
    }
}
