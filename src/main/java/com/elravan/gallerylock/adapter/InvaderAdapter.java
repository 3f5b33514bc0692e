/*
 * Lists GalleryItem entries in a RecyclerView, each row showing the item's image, its capture time
 * as text and a delete button. Data arrives through the constructor or setItems, which swaps the
 * list reference and refreshes all rows; row and delete taps are forwarded to the registered
 * listener with the bound position and item.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravan.gallerylock.R;
import com.elravan.gallerylock.model.GalleryItem;
import com.elravan.gallerylock.tool.vault.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class InvaderAdapter extends RecyclerView.Adapter<InvaderAdapter.InvaderViewHolder> {

	private Context context;

	private ArrayList<GalleryItem> items;

	private OnInvaderActionListener listener;

	private boolean reloadPending = false;

	private SimpleDateFormat dateFormat = null;

	public InvaderAdapter(Context context, ArrayList<GalleryItem> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Only this constructor creates the formatter up front; the other leaves it null for
	 * onBindViewHolder to create on first use.
	 */
	public InvaderAdapter(Context context) {
		this.context = context;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Takes the caller's list by reference, so later changes to it show only after another refresh
	 * call.
	 */
	public void setItems(ArrayList<GalleryItem> list){
		this.items = list;
		reloadPending = false;
		notifyDataSetChanged();
	}

	@Override
	public InvaderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_invader_item, viewGroup, false);
		return new InvaderViewHolder(view);
	}

	@Override
	public void onBindViewHolder(InvaderViewHolder holder, final int position) {
		final GalleryItem item = items.get(position);

		ImageLoader.loadImage(context,item.path,holder.icon);

		// A non-positive time gives empty text, which also clears any time left over from a
		// recycled row; a positive one is formatted as epoch milliseconds.
		if(item.time > 0) {
			if(dateFormat == null){
				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			}
			holder.time.setText(dateFormat.format(item.time));
		} else {
			holder.time.setText("");
		}

        // Both listeners capture the position and item as of this bind and check for a listener at
        // tap time, so taps before setOnInvaderActionListener are ignored.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!= null){
                    listener.onInvaderClick(position,item);
                }
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!= null){
                    listener.onDeleteClick(position,item);
                }
            }
        });

	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	public void setOnInvaderActionListener(OnInvaderActionListener listener){
		this.listener =listener;
	}

	public interface OnInvaderActionListener{
		void onInvaderClick(int position,GalleryItem item);
		void onDeleteClick(int position,GalleryItem item);
	}

	class InvaderViewHolder extends RecyclerView.ViewHolder{

        private LinearLayout root;
		private ImageView icon;
		private ImageView delete;
		private TextView time;

		public InvaderViewHolder(View itemView) {
			super(itemView);
            this.root = itemView.findViewById(R.id.rootView);
			this.icon = itemView.findViewById(R.id.icon);
			this.delete =itemView.findViewById(R.id.delete);
			this.time = itemView.findViewById(R.id.time);
		}

	}

}
