/*
 * Looks up its three child views after inflation, shows the selected count, and forwards back and
 * select-all clicks to one listener. setSelectNum works only after onFinishInflate has found the
 * count text view; the owning screen calls it again as the selection changes.
 */
package com.elravan.gallerylock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravan.gallerylock.R;

/**
 * The select-mode bar of FolderActivity (layout_edit_view): back, "N selected" and select all.
 */
public class EditView extends LinearLayout implements View.OnClickListener {

    private View backButton;
    private View selectAllButton;
    private TextView selectNumText;
    private EditViewListener listener = null;

    public EditView(Context context) {
        super(context);
    }

    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backButton = findViewById(R.id.editBack);
        selectAllButton = findViewById(R.id.editSelectAll);
        selectNumText = findViewById(R.id.editSelectNum);
        backButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        // Starts at zero so the label shows a count before anything is selected.
        setSelectNum(0);
    }

    public void setOnMenuEventListener(EditViewListener listener) {
        this.listener = listener;
    }

    public void setSelectNum(int num) {
        // The number is formatted into a string resource with one argument, so the label's wording
        // comes from resources.
        selectNumText.setText(getResources().getString(R.string.view_selected_count, num));
    }

    @Override
    public void onClick(View v) {
        // Clicks before a listener is set are ignored.
        if (listener == null) {
            return;
        }
        if (v == backButton) {
            listener.onBack();
        } else if (v == selectAllButton) {
            listener.onSelectAll();
        }
    }

    public interface EditViewListener {
        void onBack();

        void onSelectAll();
    }
}
