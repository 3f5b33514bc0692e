/*
 * Shows the password screen and handles three flows for a single password stored in
 * "table_password" through DatabaseHelper. With no stored password, the user enters a new one
 * twice; the first entry is held in the static PasswordHolder.password until the second entry
 * matches and is saved. With a stored password, a matching entry closes the screen. With a "reset"
 * extra, entering the current password deletes it and switches to the set-up flow. Back exits the
 * whole app through App.exitApp.
 */
package com.elravan.gallerylock;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.db.DatabaseHelper;
import com.elravan.gallerylock.tool.PasswordHolder;
import com.elravan.gallerylock.view.lock.PasswordInputCallbacks;
import com.elravan.gallerylock.view.lock.PasswordView;

public class LockActivity extends BaseActivity {

    private SQLiteDatabase database;
    private FrameLayout lockContainer;
    private PasswordView passwordView;
    private String savedPassword;
    /**
     * Set from the launching intent and cleared after a successful reset, so the next entry
     * follows the set-up flow.
     */
    private boolean isResetMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        App.getInstance().registerActivity(this);
        initContent();
    }

    @Override
    protected void initContent() {
        lockContainer = findView(R.id.lockContainer);

        Intent intent = getIntent();
        // Only the presence of the "reset" extra is checked; its value is ignored.
        if (intent.hasExtra("reset")) {
            isResetMode = true;
        } else {
            isResetMode = false;
        }

        setupPasswordView();
    }

    @Override
    public void onBackPressed() {
        // Back calls exitApp, which finishes every registered activity, so the app closes instead
        // of showing the screen behind this one.
        App.getInstance().exitApp();
        super.onBackPressed();
    }

    public void closeActivity() {
        finish();
    }

    /**
     * 设置密码显示界面
     */
    private void setupPasswordView() {

        // Both objects come from the shared cache in App, so this screen uses the same connection
        // as the rest of the app.
        final DatabaseHelper dbHelper = App.getDbHelper(this);
        database = App.getDatabase(this);

        // 读取已保存的密码
        savedPassword = dbHelper.queryPassword(database, "table_password");
        if (TextUtils.isEmpty(savedPassword)) {
            showToast(getString(R.string.setPwd));
        }
        if (isResetMode) {
            showToast(getString(R.string.enterWrightPwd));
        }

        this.passwordView = new PasswordView(this,
                new PasswordInputCallbacks.OnPasswordInputListener() {
                    @Override
                    public void onPasswordInput(String newPassword) {

                        // 重置密码
                        if (isResetMode) {
                            // A reset needs a stored, non-empty password that equals the entry.
                            // After the row is deleted, savedPassword is null, so the next entry
                            // starts the two-step set-up.
                            if (!TextUtils.isEmpty(savedPassword) &&
                                    TextUtils.equals(savedPassword, newPassword)) {
                                if (TextUtils.equals(savedPassword, newPassword)) {
                                    showToast(getString(R.string.resetPwdSuccess));
                                    dbHelper.deletePassword(database, "table_password", savedPassword);
                                    savedPassword = null;
                                    isResetMode = false;
                                }
                            } else {
                                showToast(getString(R.string.wrongPwd));
                            }

                        // 密码初始化设置, 或密码验证
                        } else {

                            // PasswordHolder.password为临时存放
                            if (TextUtils.isEmpty(savedPassword)) {
                                // The first entry is held in the static field and the user is
                                // asked again; on a match the table is created if needed and the
                                // password is inserted before the screen closes.
                                if (TextUtils.isEmpty(PasswordHolder.password)) {
                                    PasswordHolder.password = newPassword;
                                    showToast(getString(R.string.enterPwdAgain));
                                } else if (TextUtils.equals(PasswordHolder.password,
                                        newPassword)) {
                                    showToast(getString(R.string.setPwdSuccess));
                                    if (!dbHelper.tableExists(database, "table_password")) {
                                        dbHelper.createTable(database, "table_password");
                                    }
                                    dbHelper.insertPassword(database, "table_password", newPassword);
                                    closeActivity();
                                } else {
                                    // On a mismatch, the held first entry is cleared, so the user
                                    // starts over from the first entry rather than retrying only
                                    // the second.
                                    PasswordHolder.password = null;
                                    showToast(getString(R.string.wrongPwdTwoTimes));
                                }

                            } else if (TextUtils.equals(savedPassword, newPassword)) {
                                closeActivity();

                            } else {
                                showToast(getString(R.string.wrongPwd));
                            }
                        }
                    }
                });

        passwordView.setParentView(lockContainer);
    }

    @Override
    protected void onDestroy() {
        try {
            App.getInstance().unregisterActivity(this);
            // The held first entry is static, so it is cleared here to keep an unfinished set-up
            // from carrying over to the next time this screen opens.
            PasswordHolder.password = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
