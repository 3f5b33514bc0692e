/*
 * Drives the Google account chooser under Robolectric from two places: the head of MainActivity's
 * side menu, and a long press on the calculator's percent key. Each test triggers the chooser,
 * then answerSignIn takes the started-for-result intent, checks its request code and target, and
 * feeds a result back as RESULT_OK. A result with no account name must toast loginFailed and leave
 * the label as it was. A named account updates the label, the stored "accountEmail" param and the
 * head image. On the calculator, only a name equal to the stored "accountEmail" starts
 * SplashActivity and finishes the screen, and no Google account is left signed in either way.
 */
package com.elravan.gallerylock;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravan.gallerylock.db.DatabaseHelper;
import com.elravan.gallerylock.util.ImageUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google sign-in: from the side menu's head (the account shown there), and the forgotten-password
 * way into the vault (a long press on the calculator's %).
 */
public class GoogleSignInTest extends RobolectricHost {

    /** A 3x2 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR42mP4z8AAQQxwFgBB0gX7b/EWxwAAAABJRU5ErkJggg==";

    /** Asserts the chooser was started for request 9001 and answers it. */
    private static void answerSignIn(Activity activity, Intent result) {
        // This pops the entry from the for-result queue only; the plain started-activity list
        // keeps its own copy of the same start.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, started.requestCode);
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", started.intent.getComponent().getClassName());
        // Drained so that a later getNextStartedActivity in a test, such as the null check after a
        // wrong account, does not return this chooser start.
        shadowOf(activity).getNextStartedActivity(); // the same start, in the plain list
        // The result code is RESULT_OK even when the intent carries no account, so the failure
        // case in the first test is chosen by the missing extra, not by the code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        // Flushes the main looper so that toasts and view updates posted by the result handler
        // happen before the caller asserts.
        idle();
    }

    @Test
    public void sideMenuHeadSignsInAndShowsTheAccount() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        idle();
        TextView account = (TextView) main.findViewById(R.id.account);
        // Kept so the failed sign-in can be shown to leave the label unchanged.
        String before = account.getText().toString();

        click(main, R.id.head);
        answerSignIn(main, new Intent());
        assertEquals(app.getString(R.string.loginFailed), ShadowToast.getTextOfLatestToast());
        assertEquals(before, account.getText().toString());

        File photo = new File(Environment.getExternalStorageDirectory(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(Base64.getDecoder().decode(PNG));
        }
        click(main, R.id.head);
        answerSignIn(main, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@gmail.com")
                .putExtra("photo_url", "file://" + photo.getPath()));
        assertEquals("me@gmail.com", account.getText().toString());
        assertEquals("me@gmail.com", ImageUtils.getParam(app, "accountEmail", null));
        final ImageView head = (ImageView) main.findViewById(R.id.head);
        // The head image is set asynchronously, so the test polls until it appears; a bitmap width
        // of 3 matches the PNG constant and rules out any default drawable.
        waitFor(() -> {
            Drawable drawable = head.getDrawable();
            return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 3;
        });
    }

    @Test
    public void longPressOnPercentOpensTheVaultOnlyForTheStoredAccount() {
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // A password table and password are stored before the calculator starts, so the calculator
        // runs with a password already set.
        db.createTable(db.getWritableDatabase(), "table_password");
        db.insertPassword(db.getWritableDatabase(), "table_password", "2580");
        // This is the account that the chooser's answer is compared against.
        ImageUtils.setParam(app, "accountEmail", "me@gmail.com");
        Calculator calculator = Robolectric.buildActivity(Calculator.class, new Intent()).setup().get();
        idle();

        calculator.findViewById(R.id.percent_btn).performLongClick();
        answerSignIn(calculator, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "other@gmail.com"));
        // A different account starts nothing and the calculator stays open.
        assertNull(shadowOf(calculator).getNextStartedActivity());
        assertFalse(calculator.isFinishing());
        assertNull("signed out", GoogleSignIn.getLastSignedInAccount(app));

        calculator.findViewById(R.id.percent_btn).performLongClick();
        answerSignIn(calculator, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@gmail.com"));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(calculator).getNextStartedActivity().getComponent().getClassName());
        assertTrue(calculator.isFinishing());
        // Sign-out happens on success too, not only after a refused account.
        assertNull("signed out", GoogleSignIn.getLastSignedInAccount(app));
    }
}
