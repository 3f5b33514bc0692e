package com.elravan.gallerylock.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.photo.similar.PhotoRecord;
import com.elravan.gallerylock.FolderActivity;
import com.elravan.gallerylock.R;
import com.elravan.gallerylock.RecycleActivity;
import com.elravan.gallerylock.adapter.AlbumAdapter;
import com.elravan.gallerylock.base.BaseFragment;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.storage.AlbumStorage;
import com.elravan.gallerylock.tool.vault.VaultService;

import java.util.ArrayList;

/**
 * The main screen's album list. Rows come from AlbumAdapter (counts and covers read from
 * AlbumStorage at bind time); this fragment is its listener, so albums open and are deleted here.
 */
public class AlbumListFragment extends BaseFragment implements AlbumAdapter.AlbumListener {

    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    /** Kept so keys given before the view exists are shown once it is created. */
    private ArrayList<String> albumKeys;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_list, container, false);
        recyclerView = findView(view, R.id.albumList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new AlbumAdapter(getActivity());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        if (albumKeys != null) {
            adapter.setAlbumNames(albumKeys);
        }
        return view;
    }

    /** Rows re-read their counts when the main screen shows again (items may have moved meanwhile). */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Always notifies, also for the same list object, since the counts may have changed.
     */
    public void setAlbumKeys(ArrayList<String> keys) {
        albumKeys = keys;
        if (adapter != null) {
            adapter.setAlbumNames(keys);
        }
    }

    /** Scrolls to the album at index. */
    public void showPage(int index) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(index);
        }
    }

    /** An album was inserted at index in the key list the adapter holds. */
    public void addPage(int index) {
        if (adapter != null) {
            adapter.notifyItemInserted(index);
        }
    }

    @Override
    public void onAlbumOpen(String name, ArrayList<MediaItem> items) {
        Intent intent = new Intent(getActivity(), FolderActivity.class);
        intent.putExtra("key", name);
        startActivity(intent);
    }

    @Override
    public void onRecycleBinOpen(String name, ArrayList<PhotoRecord> recycleItems) {
        startActivity(new Intent(getActivity(), RecycleActivity.class));
    }

    /**
     * After confirmation the album's items go to the recycle bin on a worker thread, then its key
     * leaves allNames (the adapter's list), "keys" is saved and the album entry removed.
     */
    @Override
    public void onAlbumDelete(final String albumName, final ArrayList<MediaItem> fileInAlbum, final ArrayList<String> allNames) {
        final Activity activity = getActivity();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.deleteTitle)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAlbum(activity, albumName, fileInAlbum, allNames);
                    }
                })
                .show();
    }

    private void deleteAlbum(final Activity activity, final String albumName, final ArrayList<MediaItem> items,
                             final ArrayList<String> allNames) {
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An album that never got items has no stored list.
                if (items != null) {
                    VaultService.recycleVaultItems(context, new ArrayList<>(items), new ArrayList<>(items));
                }
                AlbumStorage.getInstance(context).remove(albumName);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // allNames is also the list the adapter shows, so it is edited on the UI thread.
                        allNames.remove(albumName);
                        AlbumStorage.getInstance(context).save("keys", allNames);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }
}
