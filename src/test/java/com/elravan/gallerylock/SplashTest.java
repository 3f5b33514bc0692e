/*
 * Drives SplashActivity under Robolectric on the paused main looper, moving virtual time forward
 * in fixed steps. The tests check three things: the logo and subtitle animations, the delayed
 * start of MainActivity, and the immediate start through cancel. They also check that a destroyed
 * splash starts nothing later. Each test reads started activities from the activity's shadow, and
 * getNextStartedActivity consumes what it returns, so a null read after a launch shows no second
 * launch is queued. The helpers share no state, and each test builds its own controller.
 */
package com.elravan.gallerylock;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The splash: its animation runs, then it opens the main screen; cancel opens it at once.
 */
public class SplashTest extends RobolectricHost {

    /**
     * Moves only the main looper's virtual clock and runs whatever became due, so delayed posts
     * and animation frames fire as if that much time had passed.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the subtitle has risen and the cancel button is gone. */
    private static void animate(SplashActivity splash) {
        // Polls in 100 ms steps for at most 30 rounds, about 3 seconds of virtual time, and stops
        // early once the cancel layout is GONE. A splash that never hides it fails the later
        // assertions instead of looping forever.
        for (int i = 0; i < 30 && splash.findViewById(R.id.layoutCancel).getVisibility() != View.GONE; i++) {
            advance(100);
        }
    }

    @Test
    public void animatesThenOpensMain() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        SplashActivity splash = controller.get();
        // Only create() has run so far, so the logo's starting offset of 1000 is read before any
        // animation could move it.
        assertEquals("the logo starts below", 1000f, splash.findViewById(R.id.icon).getTranslationY(), 0f);
        controller.start().resume().visible();
        animate(splash);
        assertEquals(0f, splash.findViewById(R.id.icon).getTranslationY(), 0f);
        assertEquals(0f, splash.findViewById(R.id.subTitle).getTranslationY(), 0f);
        // The animations have ended but the main screen is not started yet; that start comes only
        // after a further delay.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // One more virtual second is enough for the pending start of MainActivity to run.
        advance(1000);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void cancelOpensMainAtOnce() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        click(splash, R.id.layoutCancel);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Three virtual seconds would cover the rest of the animation, so a null here shows that
        // cancel left no later start pending.
        advance(3000);
        assertNull("the subtitle's end opens no second main screen", shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aClosedSplashDoesNotOpenMainLater() {
        // closed (as on a rotation) while the subtitle still rises
        ActivityController<SplashActivity> early = Robolectric.buildActivity(SplashActivity.class).create().start().resume();
        // Destroyed right after resume, before the animation has finished.
        early.pause().stop().destroy();
        advance(3000);
        assertNull(shadowOf(early.get()).getNextStartedActivity());

        // Second case: destroyed after the animation has finished but before the delayed start,
        // which would fall within the 2000 ms advanced below.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        animate(controller.get());
        controller.pause().stop().destroy();
        advance(2000);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
