/*
 * Gives fragments the same toast and progress-dialog helpers as the activity base, taking a
 * Context explicitly because a fragment is not one. onDestroyView dismisses any dialog still
 * tracked, so it does not outlive the fragment's view.
 */
package com.elravan.gallerylock.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

public abstract class BaseFragment extends Fragment {
    protected ProgressDialog progressDialog;

    protected <T extends View> T findView(View view, int id) {
        return view.findViewById(id);
    }

    protected void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    protected void showProgress(Context context, String title, String content) {
        progressDialog = ProgressDialog.show(context, title, content);
    }

    protected void dismissProgress() {
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissProgress();
    }
}
