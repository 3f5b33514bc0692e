package com.elravan.gallerylock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.elravan.gallerylock.R;

/**
 * Asks for a redeem code. The exchange button passes the text and closes. The caller sets
 * R.layout.layout_redemption_dialog after show(), so the views are found in setContentView.
 */
public class RedemptionDialog extends Dialog {

    private RedemptionListener listener;

    public RedemptionDialog(Context context, RedemptionListener listener) {
        super(context);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        final EditText codeEdit = findViewById(R.id.redemptionCode);
        findViewById(R.id.redemptionExchange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onExchange(codeEdit.getText().toString());
            }
        });
    }

    public interface RedemptionListener {
        void onExchange(String code);
    }
}
