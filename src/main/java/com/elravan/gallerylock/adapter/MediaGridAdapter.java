/*
 * Shows FileItems in a grid where each cell can start a video, open a larger preview, or toggle
 * selection. The selection list is shared with the caller: the adapter only reads it to draw the
 * check icon, while thumbnail taps hand the list, the cell's icon and the wanted new state to the
 * listener, which makes the change. setSelectedItems and setItemsAndSelection replace the lists
 * and redraw every cell.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elravan.gallerylock.R;
import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.util.ImageUtils;
import com.elravan.gallerylock.tool.vault.ImageLoader;

import java.util.ArrayList;

public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.MediaGridViewHolder> {

    private Context context;

    private ArrayList<FileItem> items;

    /**
     * Membership is tested with contains, so it depends on FileItem's equals.
     */
    private ArrayList<FileItem> selectedItems = new ArrayList<>();

    private OnMediaGridListener listener;

    public MediaGridAdapter(Context context, ArrayList<FileItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setSelectedItems(ArrayList<FileItem> list) {
        // A null list is ignored here, unlike setItemsAndSelection, which stores null and leaves
        // every check icon hidden until a tap creates a fresh list.
        if (list == null) {
            return;
        }
        this.selectedItems = list;
        notifyDataSetChanged();
    }

    public void setItemsAndSelection(ArrayList<FileItem> items, ArrayList<FileItem> selectedItems) {
        this.items = items;
        this.selectedItems = selectedItems;
        notifyDataSetChanged();
    }

    @Override
    public MediaGridViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_media_grid_item, null);
        return new MediaGridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MediaGridViewHolder holder, final int position) {
        if (items == null || items.size() == 0) {
            return;
        }

        final FileItem item = items.get(position);

        if (item.isVideo) { //视频
            holder.playButton.setVisibility(View.VISIBLE);

            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageUtils.playVideo(context, item.path);
                }
            });
            // The placeholder goes into the background, beneath whatever image the loader sets.
            holder.thumbnail.setBackgroundResource(R.mipmap.placeholder_video);
            ImageLoader.loadVideoThumbnail(context,item.path,holder.thumbnail);

        } else { //图片
            // Hiding the play button also covers a recycled cell that last showed a video.
            holder.playButton.setVisibility(View.GONE);

            ImageLoader.loadImage(context,item.path,holder.thumbnail);
        }

        // Evaluated on every bind so recycled cells never keep another item's check mark.
        if (selectedItems != null && selectedItems.contains(item)) {
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectIcon.setVisibility(View.GONE);
        }

        // A tap on the large-preview view opens the item, whereas a tap on the thumbnail below
        // changes selection.
        holder.bigPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(item, position);
                }
            }
        });

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creating the list here means the listener always gets a non-null list it can add
                // to.
                if (selectedItems == null) {
                    selectedItems = new ArrayList<>();
                }
                // The fourth argument is the state the tap asks for, the opposite of current
                // membership: a selected item passes false and an unselected one true.
                if (selectedItems.contains(item)) {
                    if (listener != null) {
                        listener.onSelectToggle(item, position, selectedItems, false, holder.selectIcon);
                    }
                } else {
                    if (listener != null) {
                        listener.onSelectToggle(item, position, selectedItems, true, holder.selectIcon);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setOnMediaGridListener(OnMediaGridListener listener) {
        this.listener = listener;
    }


    class MediaGridViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView bigPreview;
        public ImageView selectIcon;

        public ImageView playButton;

        public MediaGridViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = itemView.findViewById(R.id.imageView);
            this.bigPreview = itemView.findViewById(R.id.bigPre);
            this.selectIcon = itemView.findViewById(R.id.select);

            this.playButton = itemView.findViewById(R.id.playBtn);
        }

    }


    public interface OnMediaGridListener {
        public void onItemClick(FileItem item ,int position);
        public void onSelectToggle(FileItem current,int position, ArrayList<FileItem> selectionItems, boolean isChecked, ImageView bindToSelectionView);
    }


}
