/*
 * Shows one RecyclerView row per album name, with a title, an item count, a cover thumbnail and a
 * delete button, and reports taps through AlbumListener. setAlbumNames supplies the names. Each
 * bind reads that album's items on the spot: from AlbumStorage for ordinary names, or from
 * RecycleBinManager for "recycleBin". bindAlbumHolder wires the click handlers, and bindAlbumInfo
 * picks the title, placeholder and delete-button visibility from the reserved names "main",
 * "video" and "important", falling back to the raw name. With no listener set, every handler does
 * nothing.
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

import com.android.photo.similar.PhotoRecord;
import com.android.photo.similar.RecycleBinManager;
import com.elravan.gallerylock.R;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.storage.AlbumStorage;
import com.elravan.gallerylock.tool.vault.ImageLoader;

import java.util.ArrayList;

/**
 * 相册集合
 */
public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Names in display order; null until setAlbumNames is called, and getItemCount then reports
     * zero rows.
     */
    private ArrayList<String> albumNames = null;
    /**
     * Read when a tap happens rather than at bind time, so a listener set after binding still
     * receives taps on rows already shown.
     */
    public AlbumListener listener = null;

    public AlbumAdapter(Context context) {
        this.context = context;
    }

    /**
     * 设置数据
     */
    public void setAlbumNames(ArrayList<String> names) {
        // Keeps the caller's list itself, so later changes to that list show up on the next
        // refresh.
        this.albumNames = names;
        notifyDataSetChanged();
    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_album_item, null);
        return new AlbumHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAlbumHolder((AlbumHolder) holder, position);
    }

    /**
     * Loads the album contents during binding, so the count and cover reflect storage at the
     * moment the row is bound. The click handlers capture that loaded list, so a tap passes the
     * snapshot taken at bind time rather than a fresh reload.
     */
    public void bindAlbumHolder(AlbumHolder holder, int position) {
        String albumName = albumNames.get(position);
        // The recycle bin row never shows a delete button, and its count comes from
        // RecycleBinManager.getInstance(context).getRecycledItems() instead of AlbumStorage.
        if (TextUtils.equals(albumName, "recycleBin")) {
            final ArrayList<PhotoRecord> recycleItems = RecycleBinManager.getInstance(context).getRecycledItems();
            holder.nameText.setText(R.string.recycleBin);
            holder.preview.setImageResource(R.mipmap.place_recycle);
            holder.deleteButton.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRecycleBinOpen(albumName, recycleItems);
                    }
                }
            });

            // An empty or missing bin shows "0" and returns early, keeping the place_recycle image
            // set above as the cover.
            if (recycleItems == null || recycleItems.size() == 0) {
                holder.sizeText.setText("0");
                return;
            }
            holder.sizeText.setText("" + recycleItems.size());
            // The first recycled record is the cover: a bin of 3 records reads "3" and shows the
            // image at recycleItems.get(0).binPath.
            PhotoRecord record = recycleItems.get(0);
            ImageLoader.loadImage(context, record.binPath, holder.preview, R.mipmap.place_recycle);
        } else {
            // The loaded result is cast to a MediaItem list; a null result is handled below and
            // shows a count of "0".
            final ArrayList<MediaItem> albums = (ArrayList<MediaItem>) AlbumStorage.getInstance(context).load(albumName);
            if (albums != null && albums.size() > 0) {
                holder.sizeText.setText("" + albums.size());
            } else {
                holder.sizeText.setText("0");
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAlbumOpen(albumName, albums);
                    }
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        // Passes the adapter's own albumNames list, the same object this adapter
                        // reads its rows from, so a listener that removes the name there changes
                        // this adapter's data.
                        listener.onAlbumDelete(albumName, albums, albumNames);
                    }
                }
            });

            bindAlbumInfo(holder.nameText, holder.preview, albumName, albums, holder.deleteButton);
        }
    }

    // 相册名称、封面和删除按钮
    private void bindAlbumInfo(TextView nameText, ImageView preview, String albumName, ArrayList<MediaItem> albums, ImageView deleteButton) {
        // "main" is the one ordinary album whose delete button is hidden; "video" and "important"
        // get their own titles and placeholders but stay deletable. Any other name is shown
        // verbatim with the picture placeholder. Where the album has items, its first item is the
        // cover.
        if (TextUtils.equals(albumName, "main")) {
            nameText.setText(R.string.nameMainAlbum);
            if (albums != null && albums.size() > 0) {
                loadThumbnail(albums.get(0), preview, R.mipmap.place_picture);
            } else {
                preview.setImageResource(R.mipmap.place_picture);
            }
            deleteButton.setVisibility(View.GONE);
        } else if (TextUtils.equals(albumName, "video")) {
            nameText.setText(R.string.nameVideoAlbum);
            if (albums != null && albums.size() > 0) {
                loadThumbnail(albums.get(0), preview, R.mipmap.place_video);
            } else {
                preview.setImageResource(R.mipmap.place_video);
            }
            deleteButton.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(albumName, "important")) {
            nameText.setText(R.string.nameImportantAlbum);
            if (albums != null && albums.size() > 0) {
                loadThumbnail(albums.get(0), preview, R.mipmap.place_emphasis);
            } else {
                preview.setImageResource(R.mipmap.place_emphasis);
            }
            deleteButton.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(albumName, "recycleBin")) {

        } else {
            nameText.setText(albumName);
            if (albums != null && albums.size() > 0) {
                loadThumbnail(albums.get(0), preview, R.mipmap.place_picture);
            } else {
                preview.setImageResource(R.mipmap.place_picture);
            }
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    // 展示缩略图
    private void loadThumbnail(MediaItem item, ImageView preview, int placeId) {
        // A null item falls back to the placeholder, but only when the view exists and the id is
        // not negative.
        if (item == null) {
            if (preview != null && placeId > -1) {
                preview.setImageResource(placeId);
            }
            return;
        }
        // Video items get a frame from loadVideoThumbnail, which takes no placeholder id; other
        // types load as images from the vault path encryptPath.
        if (TextUtils.equals(item.type, "video")) {
            ImageLoader.loadVideoThumbnail(context, item.encryptPath, preview);
        } else {
            ImageLoader.loadImage(context, item.encryptPath, preview, placeId);
        }
    }

    public int getItemCount() {
        return albumNames == null ? 0 : albumNames.size();
    }

    // album holder
    class AlbumHolder extends RecyclerView.ViewHolder {
        public ImageView preview;
        public TextView sizeText, nameText;
        public ImageView deleteButton;

        public AlbumHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.preImage);
            sizeText = itemView.findViewById(R.id.albumSize);
            nameText = itemView.findViewById(R.id.albumName);
            deleteButton = itemView.findViewById(R.id.albumDelete);
        }
    }

    public interface AlbumListener {
        /**
         * Both the open and delete callbacks receive the list loaded at bind time, which may be
         * null when storage returned nothing.
         */
        void onAlbumOpen(String name, ArrayList<MediaItem> items);

        void onAlbumDelete(String albumName, ArrayList<MediaItem> fileInAlbum, ArrayList<String> allNames);

        void onRecycleBinOpen(String name, ArrayList<PhotoRecord> recycleItems);
    }

    public void setListener(AlbumListener listener) {
        this.listener = listener;
    }
}
