package com.elravan.gallerylock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravan.gallerylock.R;

/**
 * The import / export / move / delete progress dialog of the main and folder screens.
 * setup() builds and shows it. Button codes sent to the ProgressListener: 1 = run in background,
 * 2 = cancel (both in the action row shown while in progress), 3 = OK or the close X. The share,
 * open and home buttons of the finished state have no code: they only close the dialog.
 */
public class ProgressDialog2 extends Dialog implements View.OnClickListener {

    private WindowManager windowManager;
    private ProgressListener listener;
    private String tag;

    private View headerView;
    private View closeView;
    private TextView messageView;
    private ProgressBar progressBar;
    private TextView percentView;
    private View actionRow;
    private View okButton;
    private View shareButton;
    private View openButton;
    private View homeButton;

    public ProgressDialog2(Context context, WindowManager windowManager) {
        super(context);
        this.windowManager = windowManager;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * inProgress shows the bar, the percent and the action row (and makes the dialog not
     * cancelable); otherwise the OK button and the close X are shown. full shows the header strip.
     */
    public void setup(boolean inProgress, boolean full, String tag, ProgressListener listener) {
        this.tag = tag;
        this.listener = listener;
        setContentView(R.layout.layout_progress_dialog2);
        headerView = findViewById(R.id.pd2Header);
        closeView = findViewById(R.id.pd2Close);
        messageView = findViewById(R.id.pd2Message);
        progressBar = findViewById(R.id.pd2Progress);
        percentView = findViewById(R.id.pd2Percent);
        actionRow = findViewById(R.id.pd2ActionRow);
        okButton = findViewById(R.id.pd2Ok);
        shareButton = findViewById(R.id.pd2Share);
        openButton = findViewById(R.id.pd2Open);
        homeButton = findViewById(R.id.pd2Home);
        findViewById(R.id.pd2Background).setOnClickListener(this);
        findViewById(R.id.pd2Cancel).setOnClickListener(this);
        okButton.setOnClickListener(this);
        closeView.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);

        if (inProgress) {
            messageView.setText(R.string.progressWorking);
        }
        setShowProgressBar(inProgress);
        setShowPercent(inProgress);
        setShowAction(inProgress);
        setShowOk(!inProgress);
        setCloseVisible(!inProgress);
        setShowHeader(full);
        setCancelable(!inProgress);
        show();

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        getWindow().setLayout((int) (metrics.widthPixels * 0.85f), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pd2Background) {
            listener.onButtonClick(1);
        } else if (id == R.id.pd2Cancel) {
            listener.onButtonClick(2);
        } else if (id == R.id.pd2Ok || id == R.id.pd2Close) {
            listener.onButtonClick(3);
        } else {
            dismiss();
        }
    }

    /** 0..100 */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setProgressText(String text) {
        percentView.setText(text);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setShowProgressBar(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowPercent(boolean show) {
        percentView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    /** The run-in-background and cancel buttons. */
    public void setShowAction(boolean show) {
        actionRow.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowOk(boolean show) {
        okButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setCloseVisible(boolean visible) {
        closeView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** A plain header strip; no ad is shown in it. */
    public void setShowHeader(boolean show) {
        headerView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowShare(boolean show) {
        shareButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowOpen(boolean show) {
        openButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowHome(boolean show) {
        homeButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /** Progress back to 0 and indeterminate off. */
    public void reset() {
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
    }

    /**
     * Finished: progress 100, the action row replaced by the OK button (MainActivity's export
     * finish sets only the message after this, and OK is the way to close the dialog).
     */
    public void markDone() {
        progressBar.setProgress(100);
        setShowAction(false);
        setShowOk(true);
    }

    public interface ProgressListener {
        void onButtonClick(int btnCode);
    }
}
