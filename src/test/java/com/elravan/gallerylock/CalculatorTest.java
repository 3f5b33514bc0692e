/*
 * Tests the calculator screen both as a working calculator and as the place where the vault
 * password is set and entered. type turns a string into clicks on the matching buttons, and result
 * reads the display, so each assertion follows one key sequence. savePassword and savedPassword
 * set up and read the stored password. Robolectric's queue of started activities shows whether the
 * vault was opened.
 */
package com.elravan.gallerylock;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The disguise: the calculator calculates, and the password typed on it opens the vault.
 */
public class CalculatorTest extends RobolectricHost {

    /**
     * Indexed by digit value, so DIGITS['7' - '0'] is the id of the seven key.
     */
    private static final int[] DIGITS = {R.id.num_zero, R.id.num_one, R.id.num_two, R.id.num_three,
            R.id.num_four, R.id.num_five, R.id.num_six, R.id.num_seven, R.id.num_eight, R.id.num_nine};

    private ActivityController<Calculator> start(Intent intent) {
        ActivityController<Calculator> controller = Robolectric.buildActivity(Calculator.class, intent).setup();
        // Runs the work posted during setup before any key is pressed.
        idle();
        return controller;
    }

    private void type(Calculator calculator, String keys) {
        for (char key : keys.toCharArray()) {
            int id;
            switch (key) {
                case '+': id = R.id.plus_btn; break;
                case '-': id = R.id.subtract_btn; break;
                case '*': id = R.id.multiply_btn; break;
                case '/': id = R.id.divide_btn; break;
                case '=': id = R.id.equal_btn; break;
                case '.': id = R.id.dot_btn; break;
                // '~' clicks the delete button. In the results asserted below, 8 followed by ~ and
                // = gives -8.
                case '~': id = R.id.delete_btn; break;
                // Any character not listed above is taken as a digit.
                default: id = DIGITS[key - '0'];
            }
            click(calculator, id);
        }
    }

    private String result(Calculator calculator) {
        return ((TextView) calculator.findViewById(R.id.result_text)).getText().toString();
    }



    @Test
    public void calculates() {
        savePassword("2580");
        Calculator calculator = start(new Intent()).get();
        type(calculator, "12+3=");
        assertEquals("15", result(calculator));
        type(calculator, "7/0=");
        // Division by zero shows "error", and the next sequence still computes normally
        // afterwards.
        assertEquals("error", result(calculator));
        type(calculator, "99999999*99=");
        // 99999999 × 99 = 9899999901, which is shown in exponent form with six decimals.
        assertEquals("9.900000e+09", result(calculator));
        // A negative result or a negated number stays negative as the next left operand.
        type(calculator, "8~=+3=");
        // -8 + 3 = -5.
        assertEquals("-5", result(calculator));
        type(calculator, "3-8=*2=");
        // 3 - 8 = -5, and that result times 2 gives -10.
        assertEquals("-10", result(calculator));
        type(calculator, "9-12.5=");
        assertEquals("-3.5", result(calculator));
        // Changing the operator after a negative number keeps its sign; negate turns it positive.
        type(calculator, "8~=-+3=");
        // Pressing + right after - replaces the operator and keeps -8, so -8 + 3 = -5. The next
        // two sequences likewise give -8 × 2 = -16 and -8 / 2 = -4.
        assertEquals("-5", result(calculator));
        type(calculator, "8~=-*2=");
        assertEquals("-16", result(calculator));
        type(calculator, "8~=-/2=");
        assertEquals("-4", result(calculator));
        type(calculator, "8~=~+1=");
        // Pressing ~ again on -8 gives 8, and 8 + 1 = 9.
        assertEquals("9", result(calculator));
    }

    @Test
    public void calculatesWithACommaLocale() {
        Locale locale = Locale.getDefault();
        // A German default locale writes decimals with a comma, yet the asserted results still use
        // a point. The finally block restores the locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            savePassword("2580");
            Calculator calculator = start(new Intent()).get();
            type(calculator, "1.5+1=");
            assertEquals("2.5", result(calculator));
            type(calculator, "99999999*99=");
            assertEquals("9.900000e+09", result(calculator));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void firstStartSetsThePasswordTypedTwice() {
        Calculator calculator = start(new Intent()).get();
        // With no saved password, the first four digits are taken as a new password and the next
        // four as its confirmation.
        type(calculator, "1234");
        type(calculator, "4321");
        assertNull("two different entries are not saved", savedPassword());
        assertFalse(calculator.isFinishing());

        type(calculator, "1234");
        type(calculator, "1234");
        assertEquals("1234", savedPassword());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(calculator).getNextStartedActivity().getComponent().getClassName());
        assertTrue(calculator.isFinishing());
    }

    @Test
    public void savedPasswordOpensTheVaultAndAWrongOneDoesNot() {
        savePassword("2580");
        Calculator calculator = start(new Intent()).get();
        type(calculator, "1111");
        assertNull(shadowOf(calculator).getNextStartedActivity());
        assertFalse(calculator.isFinishing());

        // The = press separates the wrong entry from the right one before 2580 is typed.
        type(calculator, "=");
        type(calculator, "2580");
        assertEquals(SplashActivity.class.getName(),
                shadowOf(calculator).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sideMenuResetReplacesThePassword() throws Exception {
        savePassword("2580");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View row = findByText(main.getWindow().getDecorView(), main.getString(R.string.la_side_password));
        ((View) row.getParent()).performClick();
        Intent reset = shadowOf(main).getNextStartedActivity();
        assertEquals(Calculator.class.getName(), reset.getComponent().getClassName());

        Calculator calculator = start(reset).get();
        type(calculator, "7777");
        type(calculator, "7777");
        assertEquals("7777", savedPassword());
        assertTrue(calculator.isFinishing());
        // Started from the reset intent, a matching pair of entries saves the password and
        // finishes the calculator without opening the splash screen.
        assertNull("a reset goes back where it came from", shadowOf(calculator).getNextStartedActivity());
    }

}
