/*
 * Lists PhotoRecord entries held in a recycle bin, each cell showing a thumbnail, a play marker
 * for videos and the days left out of a seven-day window, computed from the name of the file's
 * parent folder. In selection mode each cell also shows an on or off check icon based on the
 * shared selectedItems list, which the adapter only reads; taps and long presses pass the
 * position, record, icon and that list to the listener so it can change the selection and icon.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.photo.similar.PhotoRecord;
import com.elravan.gallerylock.R;
import com.elravan.gallerylock.tool.vault.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecycleBinAdapter extends RecyclerView.Adapter<RecycleBinAdapter.RecycleBinViewHolder> {

    private Context context;

    private ArrayList<PhotoRecord> items;

    private OnRecycleBinActionListener listener;

    private boolean selectionMode = false;

    /**
     * Owned here and handed out by reference in every callback, so changes the listener makes are
     * what the next bind draws.
     */
    private ArrayList<PhotoRecord> selectedItems = new ArrayList<>();

    public RecycleBinAdapter(Context context, ArrayList<PhotoRecord> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(ArrayList<PhotoRecord> list){
        this.items = list;
        notifyDataSetChanged();
    }

    /**
     * Sets both fields before the single refresh, so rows are never drawn with the new list under
     * the old mode.
     */
    public void setItemsAndSelectionMode(boolean selectionMode,ArrayList<PhotoRecord> list){
        this.items = list;
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean select){
       this.selectionMode = select;
       notifyDataSetChanged();
    }


    @Override
    public RecycleBinViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_recycle_bin_item,null);
        return new RecycleBinViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecycleBinViewHolder holder, final int position) {

        final PhotoRecord item = items.get(position);

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onItemClick(position,item,holder.selectIcon,selectedItems);
                }
            }
        });

        holder.thumbnail.setLongClickable(true);
        // Returning true consumes the long press, so the plain click listener does not also fire
        // for the same gesture.
        holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(view != null) {
                    if(listener != null){
                        listener.onItemLongClick(position,item,holder.selectIcon,selectedItems);
                    }
                    return true;
                }
                return false;
            }
        });

        // Outside selection mode the icon is hidden whatever the selection list holds.
        if(selectionMode ) {
           holder.selectIcon.setVisibility(View.VISIBLE);
            if(selectedItems != null) {
                if(selectedItems.contains(item)){
                    holder.selectIcon.setImageResource(R.mipmap.select_on);
                }else{
                    holder.selectIcon.setImageResource(R.mipmap.select_off);
                }
            }
        }else{
            holder.selectIcon.setVisibility(View.GONE);
        }

        // Only the exact strings video, picture and gif load a thumbnail; pictures and GIFs share
        // the still-image loader with a placeholder.
        if(TextUtils.equals(item.mediaType,"video")){ //视频
            holder.playIcon.setVisibility(View.VISIBLE);

            ImageLoader.loadVideoThumbnail(context,item.binPath,holder.thumbnail);

        }else if(TextUtils.equals(item.mediaType,"picture") || TextUtils.equals(item.mediaType,"gif")){
            holder.playIcon.setVisibility(View.GONE);

            ImageLoader.loadImage(context,item.binPath,holder.thumbnail,R.mipmap.place_picture);
        }

        // the parent folder name is a yyyy-MM-dd date
        File file = new File(item.binPath);
        // Gets an empty string when the folder name does not parse, leaving the row's time text
        // blank.
        String daysLeft = formatDaysLeft(file.getParentFile().getName());
        holder.timeText.setText(daysLeft);
    }



    @Override
    public int getItemCount() {
        return items == null ?0:items.size();
    }

    public void setOnRecycleBinActionListener(OnRecycleBinActionListener listener){
        this.listener  = listener;
    }

    class RecycleBinViewHolder extends RecyclerView.ViewHolder{
        private ImageView thumbnail;
        private ImageView selectIcon;
        private TextView timeText;

        private ImageView playIcon;

        public RecycleBinViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = itemView.findViewById(R.id.invader);
            this.selectIcon = itemView.findViewById(R.id.selectState);
            this.timeText = itemView.findViewById(R.id.recycleTime);

            this.playIcon = itemView.findViewById(R.id.videoPlayBtn);
        }
    }

    public interface OnRecycleBinActionListener{
        void onItemClick(int position,PhotoRecord item,ImageView select,ArrayList<PhotoRecord> selectionItems);
        void onItemLongClick(int position,PhotoRecord item,ImageView select,ArrayList<PhotoRecord> selectionItems);
    }

    private String formatDaysLeft(String time){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String daysLeftText = "";
        try {
            Date date = dateFormat.parse(time);
            // Formatting and reparsing today drops the time of day, so both dates sit at midnight
            // and the difference is whole days.
            Date currentDate = dateFormat.parse(dateFormat.format(System.currentTimeMillis()));

            // whole days remaining out of seven since the folder date
            long dayLong = currentDate.getTime() - date.getTime();
            long left = DateUtils.WEEK_IN_MILLIS - dayLong;
            // Integer division truncates toward zero; a folder dated three days ago gives 4, and
            // one dated eight days ago gives -1.
            long days = left / DateUtils.DAY_IN_MILLIS;

            // Counts of one or less, including zero and negatives, use the singular day string.
            if(days <=1 ){
                daysLeftText = days + context.getString(R.string.day);
            }else{
                daysLeftText = days + context.getString(R.string.days);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return daysLeftText;
    }

}
