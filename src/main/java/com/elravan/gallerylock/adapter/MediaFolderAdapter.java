/*
 * Shows one row per media folder, using the first file of each folder's list as its cover.
 * setFolders stores the folder map and derives the cover list from it; each bind then recovers the
 * folder path from the cover's file path, looks that path up in the map to show the count, and
 * hands cover, path and folder list to the click listener.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravan.gallerylock.R;
import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.tool.vault.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class MediaFolderAdapter extends RecyclerView.Adapter<MediaFolderAdapter.MediaFolderViewHolder> {

    private Context context;

    /**
     * Keys are folder paths; onBindViewHolder only finds a folder's list when its key equals the
     * cover path cut at its last separator.
     */
    private Map<String, ArrayList<FileItem>> folderMap;

    /**
     * Row order follows this list, which is rebuilt in the map's key iteration order on each
     * setFolders call.
     */
    private ArrayList<FileItem> coverItems = new ArrayList<>();

    private OnFolderClickListener listener;

    public MediaFolderAdapter(Context context){
        this.context = context;
    }

    public void setFolders(Map<String, ArrayList<FileItem>> folders){
        // A null map leaves the previous folders and covers in place.
        if(folders == null){
            return;
        }
        this.folderMap = folders;
        coverItems.clear();
        if(folders == null){
            notifyDataSetChanged();
            return ;
        }

        for(String folderPath : folders.keySet()){
            ArrayList<FileItem> values = folders.get(folderPath);
            // Folders with a null or empty list get no row at all.
            if(values != null && values.size() > 0){
                coverItems.add(values.get(0));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public MediaFolderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_media_list_item,viewGroup,false);
        return new MediaFolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MediaFolderViewHolder holder, int position) {

        final FileItem item = coverItems.get(position);
        if (item.isVideo) {
            ImageLoader.loadVideoThumbnail(context,item.path,holder.preview);
        } else {
            ImageLoader.loadImage(context,item.path,holder.preview);
        }

        // For a cover at /x/Camera/a.jpg this yields /x/Camera, and the row shows Camera.
        final String folderPath = item.path.substring(0, item.path.lastIndexOf(File.separator));
        File folderFile = new File(folderPath);
        holder.pathText.setText(folderFile.getName());

        final ArrayList<FileItem> folderItems = folderMap.get(folderPath);
        // When the derived path is not a key, the count text is left as it was.
        if(folderItems != null) {
            holder.countText.setText(folderItems.size() + "");
        }

        // The listener receives the looked-up list, which is null when the path was not found in
        // the map.
        holder.itemRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null ){
                    listener.onFolderClick(item,folderPath,folderItems);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return coverItems == null ? 0 : coverItems.size();
    }

    public void setOnFolderClickListener(OnFolderClickListener listener){
        this.listener = listener;
    }

    class MediaFolderViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout itemRoot;
        public ImageView preview;
        public TextView pathText;
        public TextView countText;

        public MediaFolderViewHolder(View itemView) {
            super(itemView);
            this.itemRoot = itemView.findViewById(R.id.itemRootView);
            this.preview = itemView.findViewById(R.id.mediaItemPreView);
            this.pathText=itemView.findViewById(R.id.mediaItemPath);
            this.countText =itemView.findViewById(R.id.mediaItemNum);
        }
    }


    public interface OnFolderClickListener{
        public void onFolderClick(FileItem currentCoverItem, String clickFolderPath, ArrayList<FileItem> items);
    }
}
