/*
 * Displays groups of similar photos as a flat list mixing header rows and photo rows, with the row
 * type read from each PhotoRecord. Photo rows show the image, a best-pick marker and a select icon
 * drawn from the record's own selected flag; taps only notify the listener with the position,
 * record and icon, and the adapter itself never changes the flag.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.photo.similar.PhotoRecord;
import com.elravan.gallerylock.R;
import com.elravan.gallerylock.tool.vault.ImageLoader;

import java.util.ArrayList;

public class SimilarAdapter extends RecyclerView.Adapter<SimilarAdapter.SimilarViewHolder> {

    private Context context;

    private ArrayList<PhotoRecord> items;

    private OnSimilarClickListener listener = null;

    public SimilarAdapter(Context context, ArrayList<PhotoRecord> items) {
        this.context = context;
        this.items = items;
    }


    @Override
    public SimilarViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Only the header and item types produce a holder; the holder remembers its type so
        // binding can branch without asking the list again.
        SimilarAdapter.SimilarViewHolder holder = null;

        if(viewType == PhotoRecord.TYPE_HEADER){  //标题占位
            View view = LayoutInflater.from(context).inflate(R.layout.layout_placeholder_title,null);
            holder = new SimilarViewHolder(view,viewType);
        }else if(viewType == PhotoRecord.TYPE_ITEM){
            View view  =LayoutInflater.from(context).inflate(R.layout.layout_similar_item,null);
            holder = new SimilarViewHolder(view,viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final SimilarViewHolder holder, final int position) {
       if(items == null || items.size() == 0){
           return;
       }

        final PhotoRecord item = items.get(position);

        // Header rows bind nothing: the title layout stays as inflated.
        if(holder.viewType == PhotoRecord.TYPE_HEADER){
            //标题栏

        }else if( holder.viewType == PhotoRecord.TYPE_ITEM ){
            //相似照片
            ImageLoader.loadImage(context,item.path,holder.photoImage);

            // The default selection is set once when the item is added; a rebind keeps the
            // user's choice.
            if(item.isBest){
                holder.bestIcon.setVisibility(View.VISIBLE);
            }else{
                holder.bestIcon.setVisibility(View.GONE);
            }

            // The icon comes from the record's selected flag, so the state survives scrolling and
            // rebinding.
            if(item.selected) {
               holder.selectIcon.setImageResource(R.mipmap.select_on);
            }else{
               holder.selectIcon.setImageResource(R.mipmap.select_off);
            }

            // The record and this holder's select icon go to the listener so it can update both
            // directly.
            holder.photoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null){
                        listener.onSelectClick(position,item,holder.selectIcon);
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the list directly, so every record must carry one of the two type constants
        // handled in onCreateViewHolder.
        return items.get(position).type;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0:items.size();
    }

    class SimilarViewHolder extends RecyclerView.ViewHolder{

        private ImageView photoImage;
        private ImageView bestIcon;
        private ImageView selectIcon;

        public int viewType;

        public SimilarViewHolder(View itemView,int viewType) {
            super(itemView);
            this.viewType = viewType;

            if(viewType == PhotoRecord.TYPE_HEADER){ //标题
            }else if(viewType == PhotoRecord.TYPE_ITEM){
                this.photoImage = itemView.findViewById(R.id.invader);
                this.selectIcon = itemView.findViewById(R.id.selectState);
                // Photo rows always show the select icon; only its image changes on bind.
                this.selectIcon.setVisibility(View.VISIBLE);

                this.bestIcon = itemView.findViewById(R.id.normal);
            }
        }
    }

    //删除某个视图并刷新 管理
    public void removeItem(PhotoRecord item){
        // The index is found before removal, because afterwards the item is gone and its former
        // position cannot be looked up; only that row is then animated out.
        int delIndex = items.indexOf(item);
        items.remove(item);
        notifyItemRemoved(delIndex);
    }

    //新增视图后刷新: the list has already grown to the given size, so every row is rebound
    public void insertItem(int size){
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so a caller that changes it must follow with removeItem,
     * insertItem or another refresh.
     */
    public ArrayList<PhotoRecord> getItems(){
        return this.items;
    }

    public void setOnSimilarClickListener(OnSimilarClickListener listener){
        this.listener = listener;
    }

    public interface OnSimilarClickListener{
        void onSelectClick(int position,PhotoRecord item,ImageView select);
    }
}
