/*
 * Binds one folder's vault media items into a RecyclerView laid out as grid, linear or staggered,
 * with optional selection marks and a header slot. setViewMode must run before holders are
 * created, because onCreateViewHolder inflates the layout for the current mode and each
 * FolderHolder keeps that mode for later binds. Binding loads thumbnails from each item's
 * encrypted path, and shows name, size and date in linear mode or video duration in grid mode.
 * Taps and long presses go to ItemListener with the row's check mark, and the caller hands the
 * selection back through setSelectedItems and setSelecting.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravan.gallerylock.FolderActivity;
import com.elravan.gallerylock.R;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.util.ImageUtils;
import com.elravan.gallerylock.tool.AppState;
import com.elravan.gallerylock.tool.vault.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<MediaItem> items;
    public FolderActivity.LayoutMode viewMode;
    private ItemListener clickListener;

    private SimpleDateFormat dateFormat;
    /**
     * Overwritten on each picture bind from the item's shorter side.
     */
    private int thumbSampleSize = 8;

    /**
     * Checked with contains, so membership rests on MediaItem's equals; setSelectedItems replaces
     * this list with the caller's list.
     */
    private ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();
    private boolean selecting = false;

    public FolderAdapter(Context context) {
        this.context = context;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    }

    public void setItems(ArrayList<MediaItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * 设置布局模式
     */
    public void setViewMode(FolderActivity.LayoutMode mode) {
        // Only stores the mode; holders already created keep the layout and mode they were built
        // with, so a switch needs new holders.
        this.viewMode = mode;
    }

    public void setSelecting(boolean selectMode) {
        this.selecting = selectMode;
        notifyDataSetChanged();
    }

    public void setItemsWithSelecting(ArrayList<MediaItem> items, boolean selectMode) {
        this.selecting = selectMode;
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelectedItems(ArrayList<MediaItem> selectItems) {
        // Stores the list without a refresh; the marks change on the next setSelecting call or
        // data change.
        this.selectedItems = selectItems;
    }

    /**
     * A single view placed inside the header row; release clears it.
     */
    View headerView = null;

    public void release() {
        // Clears both references held by the adapter; binding after this call passes a null
        // context to the loaders.
        this.headerView = null;
        this.context = null;
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        public LinearLayout headerRoot;
        public HeaderHolder(View itemView) {
            super(itemView);
            headerRoot = itemView.findViewById(R.id.rootView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1000 builds the header row from layout_header_native; any other type inflates the
        // item layout for the current viewMode.
        if (viewType == 1000) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_header_native, parent, false);
            return new HeaderHolder(view);
        }

        if (FolderActivity.LayoutMode.GRID == viewMode) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_grid_item, null);
            return new FolderHolder(view, viewMode);
        } else if (FolderActivity.LayoutMode.LINEAR == viewMode) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_linear_item, null);
            return new FolderHolder(view, viewMode);
        } else if (FolderActivity.LayoutMode.STAGGERED == viewMode) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_staggered_item, null);
            return new FolderHolder(view, viewMode);
        }

        // Reached when viewMode matches none of the three modes.
        return new FolderHolder(null, viewMode);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // With no items there is nothing to bind, so the holder is left untouched.
        if (this.items == null || this.items.size() == 0) {
            return;
        }
        final MediaItem item = items.get(position);
        if (holder instanceof HeaderHolder) {
            HeaderHolder headerHolder = (HeaderHolder) holder;
            if (headerView != null) {
                // A view can have only one parent, so the header's current parent is emptied
                // before the header is added here.
                if (headerView.getParent() != null) {
                    ((ViewGroup) headerView.getParent()).removeAllViews();
                }
                // Purchased users get an emptied header row; others get the header view added.
                if (AppState.isPurchased(context)) {
                    headerHolder.headerRoot.removeAllViews();
                } else {
                    headerHolder.headerRoot.addView(headerView);
                }
            }
            return;
        }
        final FolderHolder folderHolder = (FolderHolder) holder;

        folderHolder.rootView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(position, item, folderHolder.checkBox);
                }

            }
        });
        folderHolder.rootView.setLongClickable(true);
        folderHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (v != null) {
                    if (clickListener != null) {
                        clickListener.onItemLongClick(position, item, folderHolder.checkBox);
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }

                return false;
            }
        });

        // Outside selection the mark is hidden. In selection mode, grid rows show the select image
        // only for selected items and hide the mark otherwise, while linear rows always show it as
        // select_on or select_off.
        if (selecting) {
            folderHolder.checkBox.setVisibility(View.VISIBLE);
            if (selectedItems == null) {
                folderHolder.checkBox.setImageResource(R.mipmap.select_off);
            } else {
                if (selectedItems.contains(item)) {
                    folderHolder.checkBox.setImageResource(R.mipmap.select_on);
                    if (folderHolder.viewMode == FolderActivity.LayoutMode.GRID) {
                        folderHolder.checkBox.setVisibility(View.VISIBLE);
                        folderHolder.checkBox.setImageResource(R.mipmap.select);
                    }
                    if (folderHolder.viewMode == FolderActivity.LayoutMode.LINEAR) {
                        folderHolder.checkBox.setVisibility(View.VISIBLE);
                        folderHolder.checkBox.setImageResource(R.mipmap.select_on);
                    }
                } else {
                    // A recycled row may still show a selected mark.
                    folderHolder.checkBox.setImageResource(R.mipmap.select_off);
                    if (folderHolder.viewMode == FolderActivity.LayoutMode.GRID) {
                        folderHolder.checkBox.setVisibility(View.GONE);
                    }
                    if (folderHolder.viewMode == FolderActivity.LayoutMode.LINEAR) {
                        folderHolder.checkBox.setVisibility(View.VISIBLE);
                        folderHolder.checkBox.setImageResource(R.mipmap.select_off);
                    }
                }
            }
        } else {
            folderHolder.checkBox.setVisibility(View.GONE);
        }

        if (folderHolder.viewMode == FolderActivity.LayoutMode.LINEAR) {
            File file = new File(item.encryptPath);
            // The name comes from originalPath with the "!!!Calculator_file!!!_" prefix removed.
            // Size and date come from the vault file at encryptPath.
            folderHolder.nameText.setText(new File(item.originalPath).getName().replace("!!!Calculator_file!!!_", ""));
            try {
                folderHolder.sizeText.setText(ImageUtils.formatFileSize(file));
            } catch (Exception e) {
                // Any failure reading the size shows "0B" instead.
                folderHolder.sizeText.setText("0B");
            }
            try {
                folderHolder.dateText.setText(formatDate(file.lastModified()));
            } catch (Exception e) {
                // If the file's time cannot be read, the current date is shown.
                try {
                    folderHolder.dateText.setText(formatDate(System.currentTimeMillis()));
                } catch (Exception o) {}
            }
        }

        if (TextUtils.equals(item.type, "video")) {
            // Only grid holders have the duration strip; other modes just get the video thumbnail.
            if (folderHolder.viewMode == FolderActivity.LayoutMode.GRID) {
                folderHolder.videoLinear.setVisibility(View.VISIBLE);
                showVideoDuration(item.encryptPath, folderHolder.timesText);
            }
            ImageLoader.loadVideoThumbnail(context, item.encryptPath, folderHolder.imageView);
        } else if (TextUtils.equals(item.type, "picture") || TextUtils.equals(item.type, "gif")) {
            if (folderHolder.viewMode == FolderActivity.LayoutMode.GRID) {
                folderHolder.videoLinear.setVisibility(View.GONE);
            }
            // Example: a 3000 by 2000 picture gives minSide 2000, which calculateSampleSize turns
            // into thumbSampleSize.
            int minSide = item.width <= item.height? item.width : item.height;
            this.thumbSampleSize = ImageUtils.calculateSampleSize(minSide);
            ImageLoader.loadImage(context, item.encryptPath, folderHolder.imageView, R.mipmap.placeholder);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * item点击事件回调接口
     */
    public interface ItemListener {
        void onItemClick(int position, MediaItem fileInfo, ImageView checkBox);
        void onItemLongClick(int position, MediaItem fileInfo, ImageView checkBox);
    }

    public void setClickListener(ItemListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * RecyclerView item
     */
    class FolderHolder extends RecyclerView.ViewHolder {
        /**
         * Fields for the other layout stay null: nameText, sizeText and dateText are looked up
         * only for LINEAR, and timesText and videoLinear only for GRID.
         */
        public TextView timesText, nameText, sizeText, dateText;
        public ImageView imageView, videoIcon, checkBox;
        public LinearLayout videoLinear;
        public View rootView;
        public FolderActivity.LayoutMode viewMode;

        public FolderHolder(View itemView, FolderActivity.LayoutMode viewMode) {
            super(itemView);
            if (itemView == null) {
                return;
            }
            this.rootView = itemView;
            this.viewMode = viewMode;
            if (viewMode == FolderActivity.LayoutMode.GRID) {
                this.timesText = itemView.findViewById(R.id.times);
                this.videoLinear = itemView.findViewById(R.id.video_linear);
            } else if (viewMode == FolderActivity.LayoutMode.LINEAR){
                this.nameText = itemView.findViewById(R.id.name);
                this.sizeText = itemView.findViewById(R.id.size);
                this.dateText = itemView.findViewById(R.id.date);
            }
            this.imageView = itemView.findViewById(R.id.image);
            this.videoIcon = itemView.findViewById(R.id.video);
            this.checkBox = itemView.findViewById(R.id.checkBox);
        }
    }

    // 格式转换
    private String formatDate(long currentTimeMillis) {
        // Recreated if the field is null; the pattern gives a four-digit year, then a two-digit
        // month and day.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        return dateFormat.format(currentTimeMillis);
    }

    /**
     * Reads the duration by preparing a MediaPlayer on the file, which happens synchronously
     * during the bind, then formats it as minutes and seconds.
     */
    private void showVideoDuration(String videoPath, TextView timesText) {
        String temp = "";
        MediaPlayer player = new MediaPlayer();
        int seconds = 0, minute = 0;
        try {
            player.setDataSource(videoPath);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable video shows no time.
            player.release();
            timesText.setText("");
            return;
        }
        int duration = player.getDuration();
        // Example: 125000 ms gives minute 2 and seconds 125 % 60 = 5, shown as "02:05"; 75 minutes
        // shows as "75:00", since only values under 10 get a leading zero.
        minute = duration / (60 * 1000);
        if (-1 < minute && minute < 10) {
            temp += "0" + minute;
        } else {
            temp += minute;
        }
        seconds = (duration / 1000) % 60;
        temp += ":";
        if (-1 < seconds && seconds < 10) {
            temp += "0" + seconds;
        } else {
            temp += seconds;
        }
        // Frees the player's resources once the duration has been read.
        player.release();
        timesText.setText(temp);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports 1001, so onCreateViewHolder builds a FolderHolder for every row.
        return 1001;
    }
}
