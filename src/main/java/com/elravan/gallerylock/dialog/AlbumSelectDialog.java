/*
 * Offers the stored album keys as targets for a move, and rebuilds the list each time a layout is
 * set because setContentView is overridden. The keys are read from AlbumStorage, recycleBin is
 * filtered out, and each remaining key gets a display title. The filtered key list is final so the
 * click handler can map the tapped row back to its key.
 */
package com.elravan.gallerylock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elravan.gallerylock.R;
import com.elravan.gallerylock.tool.storage.AlbumStorage;

import java.util.ArrayList;

/**
 * Lists the album keys saved under "keys" (the recycle bin left out) to move items into. A tap
 * reports the key and closes the dialog. The caller sets R.layout.layout_album_select.
 */
public class AlbumSelectDialog extends Dialog {

    private SelectListener listener;

    public AlbumSelectDialog(Context context, SelectListener listener) {
        super(context);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        final ArrayList<String> keys = new ArrayList<>();
        // The stored value is cast without a check; a null result leaves the list empty rather
        // than failing.
        ArrayList<String> stored = (ArrayList<String>) AlbumStorage.getInstance(getContext()).load("keys");
        if (stored != null) {
            for (String key : stored) {
                if (!TextUtils.equals(key, "recycleBin")) {
                    keys.add(key);
                }
            }
        }
        // titles and keys share indices, e.g. keys [main, trip] give titles [the localized main
        // name, trip], and tapping row 1 reports trip.
        ArrayList<String> titles = new ArrayList<>();
        for (String key : keys) {
            titles.add(getTitle(key));
        }
        ListView listView = findViewById(R.id.albumSelectList);
        listView.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.layout_dialog_list_item, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // There is no null check here, so the constructor must receive a non-null
                // listener.
                listener.onAlbumSelected(keys.get(position));
                dismiss();
            }
        });
    }

    /** The built-in albums show their localized names, like AlbumAdapter. */
    private String getTitle(String key) {
        if (TextUtils.equals(key, "main")) {
            return getContext().getString(R.string.nameMainAlbum);
        } else if (TextUtils.equals(key, "video")) {
            return getContext().getString(R.string.nameVideoAlbum);
        } else if (TextUtils.equals(key, "important")) {
            return getContext().getString(R.string.nameImportantAlbum);
        }
        // Any other key is shown exactly as stored.
        return key;
    }

    public interface SelectListener {
        void onAlbumSelected(String album);
    }
}
