/*
 * Tests LockActivity's keypad by tapping the digit views found by their text inside lockContainer,
 * then checking toasts, whether the screen is finishing, and the password read through the host's
 * savedPassword and savePassword. With no saved password, the screen asks for the code twice and
 * saves it only when both entries match. With a saved password, only the right code finishes the
 * screen. With the "reset" extra, it first requires the old code, then takes a new one entered
 * twice.
 */
package com.elravan.gallerylock;

import android.content.Intent;
import android.view.View;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * LockActivity (declared, started by intent) sets, checks and resets the password on its keypad.
 */
public class LockActivityTest extends RobolectricHost {

    private LockActivity start(Intent intent) {
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        idle();
        return lock;
    }

    /**
     * Each character is clicked as its own key, and idle runs once after the last digit, so the
     * activity has handled the whole entry before the caller asserts.
     */
    private void type(LockActivity lock, String digits) {
        View keypad = lock.findViewById(R.id.lockContainer);
        for (char digit : digits.toCharArray()) {
            findByText(keypad, String.valueOf(digit)).performClick();
        }
        idle();
    }



    @Test
    public void setsThePasswordTypedTwice() {
        LockActivity lock = start(new Intent());
        type(lock, "1111");
        assertEquals(lock.getString(R.string.enterPwdAgain), ShadowToast.getTextOfLatestToast());
        type(lock, "2222");
        // A mismatched second entry saves nothing, and the next two entries start the setup over
        // from the first entry.
        assertEquals(lock.getString(R.string.wrongPwdTwoTimes), ShadowToast.getTextOfLatestToast());
        assertNull(savedPassword());

        type(lock, "1111");
        type(lock, "1111");
        assertEquals("1111", savedPassword());
        // Saving the matching pair also closes the screen.
        assertTrue(lock.isFinishing());
    }

    @Test
    public void checksTheSavedPassword() {
        savePassword("1111");

        LockActivity lock = start(new Intent());
        type(lock, "2222");
        assertEquals(lock.getString(R.string.wrongPwd), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        type(lock, "1111");
        assertTrue(lock.isFinishing());
    }

    @Test
    public void resetNeedsTheOldPasswordThenTakesANewOne() {
        savePassword("1111");

        LockActivity lock = start(new Intent().putExtra("reset", true));
        type(lock, "9999");
        assertEquals(lock.getString(R.string.wrongPwd), ShadowToast.getTextOfLatestToast());
        // A wrong old code keeps the saved password unchanged.
        assertEquals("1111", savedPassword());
        type(lock, "1111");
        // The right old code moves the reset on to the new-password step, which then needs two
        // matching entries.
        assertEquals(lock.getString(R.string.resetPwdSuccess), ShadowToast.getTextOfLatestToast());
        type(lock, "3333");
        type(lock, "3333");
        assertEquals("3333", savedPassword());
        assertTrue(lock.isFinishing());
    }
}
