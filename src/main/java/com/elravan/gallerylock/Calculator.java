/*
 * Presents a working four-function calculator that also serves as the app's PIN screen. Each
 * keypad tap edits the input string and writes it into contentText, whose TextWatcher callback
 * onTextChanged decides what the text means. In set-up or reset mode, four PIN boxes fill and an
 * enter-then-confirm sequence runs through the static PasswordHolder.password; otherwise a
 * four-character entry equal to the stored PIN opens SplashActivity. Arithmetic keeps one binary
 * operator at a time: a second operator first folds the pending expression through evaluate, and
 * updateOperatorFlags tells a leading minus sign apart from a subtraction. A long press on percent
 * starts Google sign-in, and a matching saved account email also unlocks.
 */
package com.elravan.gallerylock;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.client.SdkManager;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.db.DatabaseHelper;
import com.elravan.gallerylock.dialog.UpdateDialog;
import com.elravan.gallerylock.util.ImageUtils;
import com.elravan.gallerylock.tool.AppState;
import com.elravan.gallerylock.tool.PasswordHolder;
import com.elravan.gallerylock.tool.google.GoogleLoginManager;
import com.elravan.gallerylock.tool.camera.CameraManager;
import com.elravan.gallerylock.tool.config.ConfigHelper;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Implements TextWatcher for contentText and View.OnClickListener for the keypad, so every key
 * goes through onClick and then through onTextChanged.
 */
public class Calculator extends BaseActivity implements TextWatcher, View.OnClickListener {

    private TextView contentText;
    private EditText resultText;
    private LinearLayout passwordLayout;
    private TextView passOneText;
    private TextView passSecondText;
    private TextView passThirdText;
    private TextView passFourthText;
    private ImageView underFirstImage;
    private ImageView underSecondImage;
    private ImageView underThirdImage;
    private ImageView underFourthImage;
    private TextView guideText;
    private TextView resetText;
    private ImageView backButton;
    /**
     * PIN loaded by hasPassword; in unlock mode it is compared as a string against the
     * four-character contentText.
     */
    private String savedPassword;

    private SurfaceView surfaceView;
    private ImageView numZeroButton;
    private ImageView numOneButton;
    private ImageView numTwoButton;
    private ImageView numThreeButton;
    private ImageView numFourButton;
    private ImageView numFiveButton;
    private ImageView numSixButton;
    private ImageView numSevenButton;
    private ImageView numEightButton;
    private ImageView numNineButton;
    private ImageView plusButton;
    private ImageView subtractButton;
    private ImageView multiplyButton;
    private ImageView divideButton;
    private ImageView equalButton;
    private ImageView dotButton;
    private ImageView percentButton;
    private ImageView deleteButton;
    private ImageView acButton;
    /**
     * Current expression as shown in contentText: a number, at most one binary operator, an
     * optional leading '-' sign, parentheses from negation, a scientific result containing 'e', or
     * the literal "error".
     */
    private String input = "";
    /**
     * Set by the equals key; the next digit or dot starts a fresh entry instead of extending the
     * result, and while it is set onTextChanged only calls checkLockState.
     */
    private boolean justEvaluated = false;
    /**
     * Set by backspace so the following onTextChanged skips checkLockState; onTextChanged clears
     * it again in unlock mode.
     */
    private boolean justDeleted = false;
    /**
     * True when input starts with '-' and also holds '+', '×' or '÷', as in "-5×3"; recomputed
     * only by updateOperatorFlags.
     */
    private boolean leadingNegativeOperator = false;
    /**
     * True when input starts with '-' and has another '-' after position 0, as in "-5-3".
     */
    private boolean leadingNegativeMinus = false;
    /**
     * True when input does not start with '-' but holds any operator, as in "5-3" or "(-5)". Taken
     * together, the three flags are all false only for a bare number with at most a leading minus.
     */
    private boolean positiveWithOperator = false;
    /**
     * True when no PIN is stored yet; operator keys do nothing and text changes drive the
     * enter-and-confirm sequence.
     */
    private boolean settingPassword = false;
    /**
     * True when a PIN exists and the intent carries "reset"; behaves like set-up mode, but
     * savePassword updates the existing row and openSplashAndFinish only finishes.
     */
    private boolean resetMode = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CameraManager.getInstance().open(this, surfaceView.getHolder());
    }

    @Override
    protected void onDestroy() {
        Log.e("-----1","'Calculator_onDestory");
        userTyped = false;
        CameraManager.getInstance().release();
        App.getInstance().unregisterActivity(this);
        try {
            App.closeDatabases();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // PasswordHolder.password is a static field, so a half-finished first PIN entry is dropped
        // here rather than carried into the next launch of this screen.
        PasswordHolder.password = null;
        super.onBackPressed();
    }

    String[] validChars = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "(", ")", "E", "e", "."};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("-----1","'Calculator_onCreate");
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_caculator);
        App.getInstance().registerActivity(this);
        // Stores the "canPay" flag as true through ImageUtils each time the activity is created.
        ImageUtils.setParam(this, "canPay", true);
        initContent();
        bindClickListeners();
        // Records a page-view analytics event through SdkManager.
        SdkManager.trackEvent("计算器页面", "页面展示", "", 1);
        // A stored PIN means unlock mode unless the intent asks for a reset, in which case the
        // set-up flow is reused to replace the PIN; with no PIN the user must create one before
        // anything else.
        if (hasPassword()) {
            this.settingPassword = false;
            Intent intent = getIntent();
            // Only the presence of the "reset" extra is tested, not its value.
            if (intent != null && intent.hasExtra("reset")) {
                this.resetMode = true;
                this.guideText.setText(R.string.enterPwd);
                updateButtonIcons();
                this.passwordLayout.setVisibility(View.VISIBLE);
            }
        } else {
            this.settingPassword = true;
            this.guideText.setText(R.string.enterPwd);
            updateButtonIcons();
            this.passwordLayout.setVisibility(View.VISIBLE);
        }

        checkVersionUpdate();

        // The runnable is posted to the SurfaceView, so it runs on the main thread after onCreate
        // returns. On Marshmallow and later, all four runtime permissions must already be granted;
        // otherwise they are requested with code 1000 and onRequestPermissionsResult opens the
        // camera instead.
        surfaceView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(Calculator.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(Calculator.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(Calculator.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(Calculator.this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                        Log.e("=========", "got permission");
                        CameraManager.getInstance().open(Calculator.this, surfaceView.getHolder());
                    } else {
                        Log.e("=========", "no permission");
                        ActivityCompat.requestPermissions(Calculator.this, new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.GET_ACCOUNTS
                        }, 1000);
                    }
                } else {
                    // Below Marshmallow, permissions are granted at install time, so the preview
                    // opens directly.
                    CameraManager.getInstance().open(Calculator.this, surfaceView.getHolder());
                }
            }
        });
    }

    /**
     * Compares the integer "version" in the SDK's remote data with the installed version code;
     * only a strictly larger remote value shows the dialog, whose update callback opens the store
     * page for this package name.
     */
    private void checkVersionUpdate() {
        if (ConfigHelper.getInt(SdkManager.getRemoteData(), "version") > ImageUtils.getVersionCode(this)) {
            new UpdateDialog(this).show().setUpdateCallback(new UpdateDialog.UpdateCallback() {
                @Override
                public void onUpdate() {
                    ImageUtils.openStore(Calculator.this, getPackageName());
                }
            });
        }
    }

    /**
     * Loads the stored PIN into savedPassword as a side effect and reports whether it is
     * non-empty. A NullPointerException from the database helpers is logged and treated as no PIN,
     * which sends onCreate into set-up mode.
     */
    private boolean hasPassword() {
        try {
            this.savedPassword = App.getDbHelper(this).queryPassword(App.getDatabase(this), "table_password");
            return !TextUtils.isEmpty(this.savedPassword);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * In set-up or reset mode, swaps the operator key images for the shape_ variants, matching the
     * fact that those keys do nothing in these modes. The reset link stays hidden while no first
     * PIN entry is pending.
     */
    private void updateButtonIcons() {
        if (this.settingPassword || this.resetMode) {
            this.plusButton.setImageResource(R.mipmap.shape_plus);
            this.subtractButton.setImageResource(R.mipmap.shape_sub);
            this.multiplyButton.setImageResource(R.mipmap.shape_multi);
            this.divideButton.setImageResource(R.mipmap.shape_divide);
            this.equalButton.setImageResource(R.mipmap.shape_equal);
            this.dotButton.setImageResource(R.mipmap.shape_dot);
            this.percentButton.setImageResource(R.mipmap.shape_percent);
            this.deleteButton.setImageResource(R.mipmap.shape_delete);
        }
        if (PasswordHolder.password == null) {
            this.resetText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initContent() {
        this.surfaceView = findView(R.id.surface);
        this.numZeroButton = findView(R.id.num_zero);
        this.numOneButton = findView(R.id.num_one);
        this.numTwoButton = findView(R.id.num_two);
        this.numThreeButton = findView(R.id.num_three);
        this.numFourButton = findView(R.id.num_four);
        this.numFiveButton = findView(R.id.num_five);
        this.numSixButton = findView(R.id.num_six);
        this.numSevenButton = findView(R.id.num_seven);
        this.numEightButton = findView(R.id.num_eight);
        this.numNineButton = findView(R.id.num_nine);
        this.plusButton = findView(R.id.plus_btn);
        this.subtractButton = findView(R.id.subtract_btn);
        this.multiplyButton = findView(R.id.multiply_btn);
        this.divideButton = findView(R.id.divide_btn);
        this.equalButton = findView(R.id.equal_btn);
        this.dotButton = findView(R.id.dot_btn);
        this.percentButton = findView(R.id.percent_btn);
        this.deleteButton = findView(R.id.delete_btn);
        this.acButton = findView(R.id.ac_btn);
        this.contentText = findView(R.id.content_text);
        this.resultText = findView(R.id.result_text);
        this.input = this.resultText.getText().toString();
        this.contentText.addTextChangedListener(this);
        this.passwordLayout = findView(R.id.layoutPassword);
        this.passOneText = findView(R.id.passOne);
        this.passSecondText = findView(R.id.passSecond);
        this.passThirdText = findView(R.id.passThird);
        this.passFourthText = findView(R.id.passFourth);
        this.underFirstImage = findView(R.id.underFirst);
        this.underSecondImage = findView(R.id.underSecond);
        this.underThirdImage = findView(R.id.underThird);
        this.underFourthImage = findView(R.id.underFourth);
        this.resetText = findView(R.id.reset);
        this.guideText = findView(R.id.guide);
        this.backButton = findView(R.id.back);
        // The on-screen back arrow goes through onBackPressed, so it also discards any pending
        // first PIN entry.
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Every keypad key and the reset link share this activity's onClick.
     */
    private void bindClickListeners() {
        this.numZeroButton.setOnClickListener(this);
        this.numOneButton.setOnClickListener(this);
        this.numTwoButton.setOnClickListener(this);
        this.numThreeButton.setOnClickListener(this);
        this.numFourButton.setOnClickListener(this);
        this.numFiveButton.setOnClickListener(this);
        this.numSixButton.setOnClickListener(this);
        this.numSevenButton.setOnClickListener(this);
        this.numEightButton.setOnClickListener(this);
        this.numNineButton.setOnClickListener(this);
        this.plusButton.setOnClickListener(this);
        this.subtractButton.setOnClickListener(this);
        this.multiplyButton.setOnClickListener(this);
        this.divideButton.setOnClickListener(this);
        this.equalButton.setOnClickListener(this);
        this.dotButton.setOnClickListener(this);
        this.percentButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        this.acButton.setOnClickListener(this);
        this.resetText.setOnClickListener(this);
        // Long-pressing the percent key starts Google sign-in, and the outcome comes back through
        // onActivityResult. Returning false leaves the long press unconsumed, so Android may also
        // deliver the ordinary click to inputPercent.
        this.percentButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                GoogleLoginManager.getInstance().signIn(Calculator.this);
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("GoogleLoginUtil", "requestCode=" + requestCode);
        if (requestCode == GoogleLoginManager.RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            GoogleLoginManager.getInstance().handleSignInResult(result, new GoogleLoginManager.LoginCallback() {
                @Override
                public void onSuccess(String email, Uri photoUrl) {
                    Log.e("GoogleLoginUtil", "onSuccess=  email= " + email + " photoUrl " + photoUrl);
                    dismissProgress();
                    showToast(getString(R.string.loginSuccess));
                    String oldEmail = (String) ImageUtils.getParam(Calculator.this, "accountEmail", null);
                    if (TextUtils.isEmpty(email) || TextUtils.isEmpty(oldEmail)) {
                        Log.e("GoogleLoginUtil", "isEmpty  return");
                        return;
                    }
                    if (TextUtils.equals(email, oldEmail)) {
                        SdkManager.trackEvent("计算器页面","长按%解锁成功","",1);
                        openSplashAndFinish();
                    }else {
                        SdkManager.trackEvent("计算器页面","长按%解锁没有成功","",1);
                    }
                    GoogleLoginManager.getInstance().signOut(Calculator.this);
                }

                @Override
                public void onFailed() {
                    Log.e("GoogleLoginUtil", "onFailed");
                    dismissProgress();
                    showToast(getString(R.string.loginFailed));
                }
            });
        }
    }

    /**
     * Appends or swaps in '+' so input keeps a single binary operator; does nothing in set-up and
     * reset mode. A scientific value containing 'e' is reset to "0". If a complete expression is
     * already present, it is evaluated first and '+' is appended to the result, so "12+3" becomes
     * "15+"; an "error" result gets no operator.
     */
    private void inputPlus() {
        if (!(this.settingPassword || this.resetMode)) {
            if (this.input.contains("e")) {
                this.input = "0";
            } else if (hasOperandAfterOperator()) {
                this.input = evaluate();
                if (!this.input.equals("error")) {
                    this.input += "+";
                }
            } else {
                if (this.justEvaluated) {
                    this.justEvaluated = false;
                }
                // Empty input becomes "0", and no operator is added on this press.
                if (TextUtils.isEmpty(this.input)) {
                    this.input = "0";
                } else if (this.input.substring(this.input.length() - 1).equals("-")) {
                    this.input = this.input.substring(0, this.input.length() - 1) + "+";
                } else if (this.input.substring(this.input.length() - 1).equals("×")) {
                    this.input = this.input.replace("×", "+");
                } else if (this.input.substring(this.input.length() - 1).equals("÷")) {
                    this.input = this.input.replace("÷", "+");
                } else if (!this.input.substring(this.input.length() - 1).equals("+")) {
                    this.input += "+";
                }
            }
        }
    }

    /**
     * Same rules as inputPlus, for '-'.
     */
    private void inputMinus() {
        if (!(this.settingPassword || this.resetMode)) {
            if (this.input.contains("e")) {
                this.input = "0";
            } else if (hasOperandAfterOperator()) {
                this.input = evaluate();
                if (!this.input.equals("error")) {
                    this.input += "-";
                }
            } else {
                if (this.justEvaluated) {
                    this.justEvaluated = false;
                }
                if (TextUtils.isEmpty(this.input)) {
                    this.input = "0";
                } else if (this.input.substring(this.input.length() - 1).equals("+")) {
                    this.input = this.input.replace("+", "-");
                } else if (this.input.substring(this.input.length() - 1).equals("×")) {
                    this.input = this.input.replace("×", "-");
                } else if (this.input.substring(this.input.length() - 1).equals("÷")) {
                    this.input = this.input.replace("÷", "-");
                } else if (!this.input.substring(this.input.length() - 1).equals("-")) {
                    this.input += "-";
                }
            }
        }
    }

    /**
     * Same pattern for '×'; a trailing '-' is replaced through substring, so "-3-" becomes "-3×"
     * with its leading sign intact.
     */
    private void inputMultiply() {
        if (!(this.settingPassword || this.resetMode)) {
            if (this.input.contains("e")) {
                this.input = "0";
            } else if (hasOperandAfterOperator()) {
                this.input = evaluate();
                if (!this.input.equals("error")) {
                    this.input += "×";
                }
            } else {
                if (this.justEvaluated) {
                    this.justEvaluated = false;
                }
                if (TextUtils.isEmpty(this.input)) {
                    this.input = "0";
                } else if (this.input.substring(this.input.length() - 1).equals("+")) {
                    this.input = this.input.replace("+", "×");
                } else if (this.input.substring(this.input.length() - 1).equals("-")) {
                    this.input = this.input.substring(0, this.input.length() - 1) + "×";
                } else if (this.input.substring(this.input.length() - 1).equals("÷")) {
                    this.input = this.input.replace("÷", "×");
                } else if (!this.input.substring(this.input.length() - 1).equals("×")) {
                    this.input += "×";
                }
            }
        }
    }

    /**
     * Same pattern for '÷'; a right operand of exactly "0" is turned into "error" later, by
     * evaluate.
     */
    private void inputDivide() {
        if (!(this.settingPassword || this.resetMode)) {
            if (this.input.contains("e")) {
                this.input = "0";
            } else if (hasOperandAfterOperator()) {
                this.input = evaluate();
                if (!this.input.equals("error")) {
                    this.input += "÷";
                }
            } else {
                if (this.justEvaluated) {
                    this.justEvaluated = false;
                }
                if (TextUtils.isEmpty(this.input)) {
                    this.input = "0";
                } else if (this.input.substring(this.input.length() - 1).equals("+")) {
                    this.input = this.input.replace("+", "÷");
                } else if (this.input.substring(this.input.length() - 1).equals("-")) {
                    this.input = this.input.substring(0, this.input.length() - 1) + "÷";
                } else if (this.input.substring(this.input.length() - 1).equals("×")) {
                    this.input = this.input.replace("×", "÷");
                } else if (!this.input.substring(this.input.length() - 1).equals("÷")) {
                    this.input += "÷";
                }
            }
        }
    }

    /**
     * Adds a decimal point to the operand being typed; does nothing in set-up and reset mode.
     * Right after equals, the entry restarts as "0.". Otherwise input is split at the first '+',
     * then '-', '×' or '÷'. A point is added only if the right part has none and is shorter than 9
     * characters; an empty right part gets "0.", so "5+" becomes "5+0.".
     */
    private void inputDot() {
        boolean rightHasDot = false;
        if (!(this.settingPassword || this.resetMode)) {
            if (this.justEvaluated) {
                this.input = "0.";
                this.justEvaluated = false;
            } else {
                String secondOperand = null;
                if (this.input.contains("+") || this.input.contains("-") || this.input.contains("×") || this.input.contains("÷")) {
                    String leftOper = null;
                    // indexOf also finds a leading sign, so for "-5" the right part is "5" and the
                    // result is "-5.".
                    if (this.input.contains("+")) {
                        leftOper = this.input.substring(0, this.input.indexOf("+"));
                        secondOperand = this.input.substring(this.input.indexOf("+") + 1);
                    } else if (this.input.contains("-")) {
                        leftOper = this.input.substring(0, this.input.indexOf("-"));
                        secondOperand = this.input.substring(this.input.indexOf("-") + 1);
                    } else if (this.input.contains("×")) {
                        leftOper = this.input.substring(0, this.input.indexOf("×"));
                        secondOperand = this.input.substring(this.input.indexOf("×") + 1);
                    } else if (this.input.contains("÷")) {
                        leftOper = this.input.substring(0, this.input.indexOf("÷"));
                        secondOperand = this.input.substring(this.input.indexOf("÷") + 1);
                    }
                    rightHasDot = secondOperand.contains(".");
                    // at most 9 characters per operand and only one decimal point
                    if (secondOperand.length() < 9 && !rightHasDot) {
                        if (secondOperand.equals("")) {
                            this.input += "0.";
                        } else {
                            this.input += ".";
                        }
                    }
                } else {
                    // With no operator, the whole input is the operand and the same limits apply:
                    // "12345678" becomes "12345678.", while "123456789" stays as it is.
                    rightHasDot = this.input.contains(".");
                    if (this.input.length() < 9 && !rightHasDot) {
                        this.input += ".";
                    }
                }
                this.justEvaluated = false;
            }
        }
    }

    /**
     * Divides a lone number by 100; does nothing in set-up and reset mode. Nothing changes on
     * "error", on "0", on input the pattern check rejects, or while updateOperatorFlags sees a
     * binary operator. The quotient goes through Double.toString, so "50" becomes "0.5" and "5"
     * becomes "0.05"; a parse failure empties input.
     */
    private void inputPercent() {
        if (!(this.settingPassword || this.resetMode )) {
            if (this.input.equals("error")) {
                return;
            }
            updateOperatorFlags();
            if (!this.leadingNegativeOperator && !this.leadingNegativeMinus && !this.positiveWithOperator) {
                if (this.input.equals("0")) {
                    return;
                }
                if (!isValidExpression()) {
                    return;
                }
                try {
                    this.input = String.valueOf(Double.parseDouble(this.input) / 100.0);
                } catch (NumberFormatException e) {
                    this.input = "";
                }
            }
        }
    }

    /**
     * Backspace, wired to the key with id ac_btn. Unlike the other editors, it also runs in set-up
     * and reset mode. "error" and any single character fall back to "0", longer input loses its
     * last character ("123" becomes "12"), and empty input stays empty.
     */
    private void inputDelete() {
        this.justDeleted = true;
        if (this.input.equals("error")) {
            this.input = "0";
        } else if (this.input.length() > 0) {
            if (this.input.length() == 1) {
                this.input = "0";
            } else {
                this.input = this.input.substring(0, this.input.length() - 1);
            }
        }
    }

    /**
     * Negation, wired to the key with id delete_btn; does nothing in set-up and reset mode, and
     * input already holding parentheses is left alone. A leading sign is stripped first, and a
     * formerly negative value with no remaining '+' or '-' stays positive: "-5" becomes "5" and
     * "-5×3" becomes "5×3".
     */
    private void inputNegate() {
        if (!(this.settingPassword || this.resetMode)) {
            if (this.input.endsWith("error")) {
                this.input = "0";
            } else if (this.input.length() > 0) {
                if (this.input.contains("(") || this.input.contains(")")) {
                    return;
                }
                if (this.input.startsWith("-") || this.input.startsWith("+")) {
                    boolean negative = this.input.startsWith("-");
                    this.input = this.input.substring(1, this.input.length());
                    // a negative number (or product or quotient) turns positive
                    if (negative && !this.input.contains("+") && !this.input.contains("-")) {
                        return;
                    }
                } else if (this.input.contains("-")) {
                    this.input = this.input.replace("-", "+");
                } else if (this.input.contains("+")) {
                    this.input = this.input.replace("+", "-");
                }
                this.input = "(-" + this.input + ")";
            }
        }
    }

    /**
     * Handler for the reset link shown during confirmation. It drops the first PIN entry, clears
     * input and returns to the first prompt, so the next four digits begin a new entry.
     */
    private void resetPassword() {
        SdkManager.trackEvent("计算器页面", "重置按钮", "", 1);
        this.guideText.setText(R.string.enterPwd);
        PasswordHolder.password = null;
        clearInput();
        this.resetText.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.num_eight:
                this.input = appendDigit(this.input, "8");
                this.contentText.setText(this.input);
                return;
            case R.id.num_five:
                this.input = appendDigit(this.input, "5");
                this.contentText.setText(this.input);
                return;
            case R.id.num_four:
                this.input = appendDigit(this.input, "4");
                this.contentText.setText(this.input);
                return;
            case R.id.num_nine:
                this.input = appendDigit(this.input, "9");
                this.contentText.setText(this.input);
                return;
            case R.id.num_one:
                this.input = appendDigit(this.input, "1");
                this.contentText.setText(this.input);
                return;
            case R.id.num_seven:
                this.input = appendDigit(this.input, "7");
                this.contentText.setText(this.input);
                return;
            case R.id.num_six:
                this.input = appendDigit(this.input, "6");
                this.contentText.setText(this.input);
                return;
            case R.id.num_three:
                this.input = appendDigit(this.input, "3");
                this.contentText.setText(this.input);
                return;
            case R.id.num_two:
                this.input = appendDigit(this.input, "2");
                this.contentText.setText(this.input);
                return;
            case R.id.num_zero:
                this.input = appendDigit(this.input, "0");
                this.contentText.setText(this.input);
                return;
            case R.id.equal_btn:
                // Equals writes to resultText, which has no watcher, and sets justEvaluated so the
                // next digit replaces the result instead of extending it.
                userTyped = true;
                this.input = evaluate();
                justEvaluated = true;
                this.resultText.setText(this.input);
                return;
            case R.id.plus_btn:
                userTyped = true;
                inputPlus();
                this.contentText.setText(this.input);
                return;
            case R.id.subtract_btn:
                userTyped = true;
                inputMinus();
                this.contentText.setText(this.input);
                return;
            case R.id.multiply_btn:
                userTyped = true;
                inputMultiply();
                this.contentText.setText(this.input);
                return;
            case R.id.divide_btn:
                userTyped = true;
                inputDivide();
                this.contentText.setText(this.input);
                return;
            case R.id.dot_btn:
                userTyped = true;
                inputDot();
                this.contentText.setText(this.input);
                return;
            case R.id.percent_btn:
                userTyped = true;
                inputPercent();
                this.contentText.setText(this.input);
                return;
            case R.id.ac_btn:
                userTyped = true;
                inputDelete();
                this.contentText.setText(this.input);
                return;
            case R.id.delete_btn:
                inputNegate();
                this.contentText.setText(this.input);
                return;
            case R.id.reset:
                resetPassword();
                return;
            default:
                return;
        }
    }

    /**
     * Returns false for empty input; otherwise the whole string must match the pattern. evaluate
     * and inputPercent call it before parsing anything.
     */
    private boolean isValidExpression() {
        if (TextUtils.isEmpty(this.input)) {
            return false;
        }
        return Pattern.compile("^[0-9+-×÷()Ee]*$").matcher(this.input).matches();
    }

    /**
     * Turns one operand into a double after removing '+', '×', '÷' and every '-' except one at
     * position 0, so "-5" keeps its sign and "5-" parses as 5. Empty or unparsable text such as
     * "." gives 0.0 instead of an exception.
     */
    private double parseNumber(String input) {
        if (!TextUtils.isEmpty(input)) {
            String trimPlus = input.replace("+", "");
            String trimMinus = trimPlus.replaceAll("(?!^)-", "");
            String trimMultiply = trimMinus.replace("×", "");
            String trimDivide = trimMultiply.replace("÷", "");
            try {
                return Double.parseDouble(trimDivide);
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }
        return 0.0;
    }

    /**
     * Computes the single binary operation in input and returns the text to show; callers assign
     * it back to input. Input without a binary operator, or rejected by isValidExpression, is
     * returned unchanged. Operators are looked for in the order '+', '×', '÷', then the last '-',
     * so a leading sign stays with the left operand.
     */
    private String evaluate() {
        updateOperatorFlags();
        String result = null;
        try {
            if (leadingNegativeOperator || positiveWithOperator || leadingNegativeMinus) {
                if (!isValidExpression()) {
                    return this.input;
                } else if (this.input.contains("(") || this.input.contains(")")) {
                    this.input = this.input.replace("(", "").replace(")", "");
                    return evaluate();
                } else {
                    double left;
                    double right;
                    // Input holding 'E' or 'e' is not split into operands; it only passes through
                    // trimTrailingZeros.
                    if (this.input.contains("E") || this.input.contains("e")) {
                        result = trimTrailingZeros(this.input);
                    } else if (this.input.contains("+")) {
                        String leftOper = this.input.substring(0, this.input.indexOf("+"));
                        String secondOperand = this.input.substring(this.input.indexOf("+") + 1);
                        // A missing right operand leaves the text as typed, and the trailing
                        // operator is trimmed below, so "7+" evaluates to "7".
                        if (secondOperand.equals("")) {
                            result = this.input;
                        } else {
                            left = parseNumber(leftOper);
                            right = parseNumber(secondOperand);
                            // %f with Locale.US prints six decimals with a '.' separator, which
                            // trimTrailingZeros then removes: 12+3.5 prints "15.500000" and shows
                            // "15.5".
                            result = trimTrailingZeros(String.format(Locale.US, "%f", left + right));
                        }
                    } else if (this.input.contains("×")) {
                        String leftOper = this.input.substring(0, this.input.indexOf("×"));
                        String secondOperand = this.input.substring(this.input.indexOf("×") + 1);
                        if (secondOperand.equals("")) {
                            result = this.input;
                        } else {
                            left = parseNumber(leftOper);
                            right = parseNumber(secondOperand);
                            result = trimTrailingZeros(String.format(Locale.US, "%f", left * right));
                        }
                    } else if (this.input.contains("÷")) {
                        String leftOper = this.input.substring(0, this.input.indexOf("÷"));
                        String secondOperand = this.input.substring(this.input.indexOf("÷") + 1);
                        // Only a right operand spelled exactly "0" is mapped to "error".
                        if (secondOperand.equals("0")) {
                            result = "error";
                        } else if (secondOperand.equals("")) {
                            result = this.input;
                        } else {
                            left = parseNumber(leftOper);
                            right = parseNumber(secondOperand);
                            result = trimTrailingZeros(String.format(Locale.US, "%f", left / right));
                        }
                    } else if (this.input.contains("-")) {
                        // lastIndexOf keeps the leading sign with the left operand: "-5-3" splits
                        // into "-5" and "3" and gives "-8".
                        String leftOper = this.input.substring(0, this.input.lastIndexOf("-"));
                        String secondOperand = this.input.substring(this.input.lastIndexOf("-") + 1);
                        if (secondOperand.equals("")) {
                            result = this.input;
                        } else {
                            left = parseNumber(leftOper);
                            right = parseNumber(secondOperand);
                            result = trimTrailingZeros(String.format(Locale.US, "%f", left - right));
                        }
                    }
                    // A null or empty result comes back as an empty string.
                    if (TextUtils.isEmpty(result)) {
                        return "";
                    }
                    // Strips one trailing operator or point left by the unfinished-operand
                    // branches above.
                    if (result.endsWith("+") || result.endsWith("-") || result.endsWith("×") || result.endsWith("÷") || result.endsWith(".")) {
                        result = result.substring(0, result.length() - 1);
                    }
                    // switch to scientific notation for long results
                    if (result.length() >= 10) {
                        result = String.format(Locale.US, "%e", Double.parseDouble(result));
                    } else if (result.contains(".") && result.substring(0, result.indexOf(".")).length() >= 10) {
                        result = String.format(Locale.US, "%e", Double.parseDouble(result));
                    }
                }
            } else {
                return this.input;
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return result;
    }

    /**
     * Returns input with one digit added while keeping each operand short. Straight after equals,
     * the digit alone is returned and starts a new entry. A value containing 'e' is first reset to
     * "0", and a lone "0" is replaced rather than extended, so "0" then "5" gives "5".
     */
    private String appendDigit(String input, String digit) {
        if (this.justEvaluated) {
            this.justEvaluated = false;
        } else {
            if (input.contains("e")) {
                input = "0";
            }
            if (input.equals("0")) {
                input = "";
            }
            String secondOperand = null;
            // With an operator present, the right operand is taken after the first '+', '-', '×'
            // or '÷' found in that order. If input ends with the operator, the digit is appended
            // at once; otherwise the right operand may grow to 8 digits, or to 9 characters when
            // it holds a point.
            if (input.contains("+") || input.contains("-") || input.contains("×") || input.contains("÷")) {
                if (input.contains("+")) {
                    secondOperand = input.substring(input.indexOf("+") + 1);
                } else if (input.contains("-")) {
                    secondOperand = input.substring(input.indexOf("-") + 1);
                } else if (input.contains("×")) {
                    secondOperand = input.substring(input.indexOf("×") + 1);
                } else if (input.contains("÷")) {
                    secondOperand = input.substring(input.indexOf("÷") + 1);
                }
                if (!(input.substring(input.length() - 1).equals("+") || input.substring(input.length() - 1).equals("-") || input.substring(input.length() - 1).equals("×") || input.substring(input.length() - 1).equals("÷"))) {
                    if (secondOperand.contains(".")) {
                        if (secondOperand.length() < 9) {
                            input += digit;
                        }
                    } else if (secondOperand.length() < 8) {
                        input += digit;
                    }
                    return input;
                }
                input += digit;
                return input;
            } else if (input.contains(".")) {
                if (input.length() < 9) {
                    input += digit;
                }
                return input;
            } else {
                if (input.length() < 8) {
                    input += digit;
                }
                return input;
            }
        }
        return digit;
    }

    /**
     * Removes trailing zeros and then a dangling point, but only when a '.' appears after the
     * first character, so whole numbers keep their zeros. "8.000000" becomes "8", "15.500000"
     * becomes "15.5", and "100" is returned as it is.
     */
    public static String trimTrailingZeros(String number) {
        if (number.indexOf(".") > 0) {
            return number.replaceAll("0+?$", "").replaceAll("[.]$", "");
        }
        return number;
    }

    /**
     * Reports whether input holds a binary operator followed by at least one character; the
     * operator handlers evaluate first in that case. The search order matches evaluate, with '-'
     * found by lastIndexOf: "5+3" and "-5-3" give true, while "5+" and "-5" give false.
     */
    private boolean hasOperandAfterOperator() {
        updateOperatorFlags();
        if (this.leadingNegativeOperator || this.positiveWithOperator || this.leadingNegativeMinus) {
            if (this.input.contains("+")) {
                return !this.input.substring(this.input.indexOf("+") + 1).equals("");
            }
            if (this.input.contains("×")) {
                return !this.input.substring(this.input.indexOf("×") + 1).equals("");
            }
            if (this.input.contains("÷")) {
                return !this.input.substring(this.input.indexOf("÷") + 1).equals("");
            }
            if (this.input.contains("-")) {
                return !this.input.substring(this.input.lastIndexOf("-") + 1).equals("");
            }
        }
        return false;
    }

    /**
     * Recomputes the three flags from input. Editing input does not refresh them, so each reader
     * calls this first. A leading '-' counts as a sign, not as an operator.
     */
    private void updateOperatorFlags() {
        this.leadingNegativeOperator = this.input.startsWith("-") && (this.input.contains("+") || this.input.contains("×") || this.input.contains("÷"));
        this.leadingNegativeMinus = this.input.startsWith("-") && this.input.lastIndexOf("-") != 0;
        this.positiveWithOperator = !this.input.startsWith("-") && (this.input.contains("+") || this.input.contains("-") || this.input.contains("×") || this.input.contains("÷"));
    }

    /**
     * Set by the equals, operator, dot, percent and backspace keys; once set, every unlock-mode
     * text change also calls checkLockState.
     */
    private boolean userTyped = false;

    /**
     * Goes on only when the setting read through ImageUtils is not enabled or AppState reports a
     * purchase, and only in unlock mode when the change did not come from backspace; it then reads
     * AppState.active.
     */
    private void checkLockState() {
        if (!ImageUtils.isEnabled(ImageUtils.getSetting(this)) || AppState.isPurchased(this)) {
            if (!this.settingPassword && !this.resetMode) {
                if (this.justDeleted) {
                    return;
                }
                boolean active = AppState.active;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        String passWord = sequence.toString();
        if (this.justEvaluated) {
            checkLockState();
        } else if (this.settingPassword || this.resetMode) {
            updatePasswordDots(count, passWord);
            if (!this.settingPassword && !this.resetMode) {
                return;
            }
            if (TextUtils.isEmpty(PasswordHolder.password)) {
                if (count == 4) {
                    PasswordHolder.password = sequence.toString();
                    showToast(getString(R.string.enterPwdAgain));
                    guideText.setText(R.string.enterPwdAgain);
                    updatePasswordDots(0, "");
                    clearInput();
                }
            } else {
                // Once a first entry exists, the reset link appears so that entry can be discarded
                // before confirming.
                resetText.setVisibility(View.VISIBLE);
                if (count == 4) {
                    if (TextUtils.equals(PasswordHolder.password, sequence.toString())) {
                        showToast(getString(R.string.setPwdSuccess));
                        guideText.setText(R.string.setPwdSuccess);
                        // The parked value is saved before the static holder is cleared; reversing
                        // these steps would hand savePassword a null.
                        savePassword(PasswordHolder.password);
                        PasswordHolder.password = null;
                        openSplashAndFinish();
                    } else {
                        showToast(getString(R.string.wrongPwdTwoTimes));
                        guideText.setText(R.string.enterPwd);
                        PasswordHolder.password = null;
                        updatePasswordDots(0, "");
                        clearInput();
                    }
                }
            }
        } else {
            // Unlock mode: any four-character text equal to savedPassword opens SplashActivity,
            // whether digits or calculator edits produced it.
            if (count == 4) {
                if (TextUtils.equals(passWord, this.savedPassword)) {
                    SdkManager.trackEvent("计算器页面", "解锁成功", "", 1);
                    openSplashAndFinish();
                } else {
                    checkLockState();
                }
            }
            if (userTyped) {
                checkLockState();
            }
            // justDeleted suppresses checkLockState for the single change caused by backspace
            // only.
            justDeleted = false;
        }
    }

    /**
     * In reset mode the activity only finishes, returning to whatever started it; otherwise it
     * starts SplashActivity first. PIN confirmation, unlock and the account-email match all end
     * here.
     */
    private void openSplashAndFinish() {
        if (!this.resetMode) {
            startActivity(new Intent(this, SplashActivity.class));
        }
        finish();
    }

    /**
     * Empties input and resultText but leaves contentText as it is, so the next digit produces a
     * one-character text and a count of 1.
     */
    private void clearInput() {
        this.input = "";
        this.resultText.setText("");
    }

    /**
     * Shows the first length characters of passWord in the four boxes and marks that many
     * underlines as checked. A length of 0 blanks every box; any length outside 0 to 4 leaves the
     * boxes unchanged.
     */
    private void updatePasswordDots(int length, String passWord) {
        if (length == 0) {
            this.passOneText.setText("");
            this.passSecondText.setText("");
            this.passThirdText.setText("");
            this.passFourthText.setText("");
            this.underFirstImage.setImageResource(R.mipmap.under_normal);
            this.underSecondImage.setImageResource(R.mipmap.under_normal);
            this.underThirdImage.setImageResource(R.mipmap.under_normal);
            this.underFourthImage.setImageResource(R.mipmap.under_normal);
        } else if (length == 1) {
            this.passOneText.setText(passWord.substring(0, 1));
            this.passSecondText.setText("");
            this.passThirdText.setText("");
            this.passFourthText.setText("");
            this.underFirstImage.setImageResource(R.mipmap.under_check);
            this.underSecondImage.setImageResource(R.mipmap.under_normal);
            this.underThirdImage.setImageResource(R.mipmap.under_normal);
            this.underFourthImage.setImageResource(R.mipmap.under_normal);
        } else if (length == 2) {
            this.passOneText.setText(passWord.substring(0, 1));
            this.passSecondText.setText(passWord.substring(1, 2));
            this.passThirdText.setText("");
            this.passFourthText.setText("");
            this.underFirstImage.setImageResource(R.mipmap.under_check);
            this.underSecondImage.setImageResource(R.mipmap.under_check);
            this.underThirdImage.setImageResource(R.mipmap.under_normal);
            this.underFourthImage.setImageResource(R.mipmap.under_normal);
        } else if (length == 3) {
            this.passOneText.setText(passWord.substring(0, 1));
            this.passSecondText.setText(passWord.substring(1, 2));
            this.passThirdText.setText(passWord.substring(2, 3));
            this.passFourthText.setText("");
            this.underFirstImage.setImageResource(R.mipmap.under_check);
            this.underSecondImage.setImageResource(R.mipmap.under_check);
            this.underThirdImage.setImageResource(R.mipmap.under_check);
            this.underFourthImage.setImageResource(R.mipmap.under_normal);
        } else if (length == 4) {
            this.passOneText.setText(passWord.substring(0, 1));
            this.passSecondText.setText(passWord.substring(1, 2));
            this.passThirdText.setText(passWord.substring(2, 3));
            this.passFourthText.setText(passWord.substring(3, 4));
            this.underFirstImage.setImageResource(R.mipmap.under_check);
            this.underSecondImage.setImageResource(R.mipmap.under_check);
            this.underThirdImage.setImageResource(R.mipmap.under_check);
            this.underFourthImage.setImageResource(R.mipmap.under_check);
        }
    }

    /**
     * In reset mode, overwrites the stored PIN with updatePassword; in set-up mode, creates the
     * password table when it is absent and inserts the new PIN. A NullPointerException from the
     * helpers is only logged, and the caller goes on to openSplashAndFinish.
     */
    private void savePassword(String createPassword) {
        try {
            DatabaseHelper dbHelper = App.getDbHelper(getApplicationContext());
            SQLiteDatabase sqliteDb = App.getDatabase(getApplicationContext());
            if (this.resetMode) {
                dbHelper.updatePassword(sqliteDb, "table_password", createPassword);
            } else {
                if (!dbHelper.tableExists(sqliteDb, "table_password")) {
                    dbHelper.createTable(sqliteDb, "table_password");
                }
                dbHelper.insertPassword(sqliteDb, "table_password", createPassword);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
