/*
 * Collects a name for a new album. Overriding setContentView wires the OK and cancel buttons of
 * the layout that is set, and OK hands the trimmed text to the listener before closing. Any check
 * of the name, including an empty one, is left to the listener.
 */
package com.elravan.gallerylock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.elravan.gallerylock.R;

/**
 * Asks for a new album name. OK passes the trimmed text (possibly empty) and closes; cancel only
 * closes. The caller sets R.layout.layout_create_album.
 */
public class CreateAlbumDialog extends Dialog {

    private AlbumCreateListener listener;

    public CreateAlbumDialog(Context context, AlbumCreateListener listener) {
        super(context);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Final so the OK handler reads the field's text when clicked, not when the layout is set.
        final EditText nameEdit = findViewById(R.id.createAlbumName);
        findViewById(R.id.createAlbumOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, input "  Trip " arrives as "Trip", and whitespace-only input
                // arrives as an empty string.
                listener.onAlbumNamed(nameEdit.getText().toString().trim());
                dismiss();
            }
        });
        findViewById(R.id.createAlbumCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public interface AlbumCreateListener {
        void onAlbumNamed(String key);
    }
}
