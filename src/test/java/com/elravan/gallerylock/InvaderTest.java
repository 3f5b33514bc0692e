/*
 * Tests InvaderActivity against files in root()+"invaders" and the "invader" and "invaderTryTime"
 * params. start() builds the screen with a plain intent, and photo() writes a small file with a
 * chosen modified time so that row order and time labels can be predicted. The first test turns
 * the switch on and checks that the list is newest first. It then deletes through the pager,
 * through a row and through delete-all, with the pager and delete-all confirmed in the latest
 * alert dialog, and finally turns the switch off. The other two tests put the trial start just
 * past and just inside eight days, and check whether the switch turns on or a premium dialog
 * leading to AdvancedActivity appears.
 */
package com.elravan.gallerylock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elravan.gallerylock.util.ImageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Intruders: the switch (stored "invader"), the list of photos in <root>invaders/, the pager and
 * the deletes; and the 7-day trial in front of the switch.
 */
public class InvaderTest extends RobolectricHost {

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    /** MainActivity's side menu starts the screen with a plain intent. */
    private InvaderActivity start() {
        InvaderActivity activity = Robolectric.buildActivity(InvaderActivity.class,
                new Intent(app, InvaderActivity.class)).setup().get();
        idle();
        return activity;
    }

    private static File photo(String name, long modified) throws Exception {
        // The name is joined directly to root(), so the path relies on root() ending with a
        // separator.
        File dir = new File(root() + "invaders");
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // The bytes do not matter; the tests only check the name, the modified time and whether
        // the file exists.
        out.write(new byte[]{1, 2, 3});
        out.close();
        // This is set after close because the write would update the modified time.
        file.setLastModified(modified);
        return file;
    }

    private static String text(InvaderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, so
        // callers only ask for rows currently on screen.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Presses the positive button of the latest framework AlertDialog, then idles so the delete
     * runs before the asserts.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        idle();
    }

    @Test
    public void switchListsTheIntrudersAndTheDeletesRemoveThem() throws Exception {
        // Rounds down to a whole minute, so the files' times are exact minutes. For example,
        // 1,000,059,999 / 60000 = 16667, and 16667 * 60000 = 1,000,020,000.
        long now = (System.currentTimeMillis() / 60000) * 60000;
        // The three files are one, two and three minutes old, so their order in the list is fixed.
        File oldest = photo("a.jpg", now - 3 * 60000);
        File middle = photo("b.jpg", now - 2 * 60000);
        File newest = photo("c.jpg", now - 60000);

        InvaderActivity activity = start();
        assertEquals(activity.getString(R.string.closed), text(activity, R.id.invaderSwitchState));
        click(activity, R.id.invaderSwitchKey);
        assertTrue((Boolean) ImageUtils.getParam(app, "invader", false));
        assertEquals(activity.getString(R.string.opened), text(activity, R.id.invaderSwitchState));
        assertEquals("3 intruders", text(activity, R.id.numOfInvader));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycleView);
        assertEquals(3, list.getChildCount());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Row 0 holds the newest file and row 2 the oldest, so the list is sorted by modified
        // time, descending.
        assertEquals(format.format(newest.lastModified()), ((TextView) row(list, 0, R.id.time)).getText());
        assertEquals(format.format(oldest.lastModified()), ((TextView) row(list, 2, R.id.time)).getText());

        // tap the middle one: the pager shows it; delete it there
        row(list, 1, R.id.rootView).performClick();
        idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // The pager opens on the page whose index equals the tapped list position.
        assertEquals(1, pager.getCurrentItem());
        click(activity, R.id.deleteItem);
        confirm();
        assertFalse(middle.exists());
        assertEquals("2 intruders", text(activity, R.id.numOfInvader));
        // The pager's adapter shrinks together with the list count after the confirmed delete.
        assertEquals(2, pager.getAdapter().getCount());

        // back to the list; delete the newest from its row
        activity.onBackPressed();
        idle();
        // Back closes the pager first and does not leave the screen.
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(2, list.getChildCount());
        // A delete from a row needs no confirmation dialog, unlike the pager delete and
        // delete-all.
        row(list, 0, R.id.delete).performClick();
        idle();
        assertFalse(newest.exists());
        assertEquals("1 intruders", text(activity, R.id.numOfInvader));
        assertEquals(1, list.getChildCount());

        click(activity, R.id.layoutDeleteAll);
        confirm();
        assertFalse(oldest.exists());
        assertEquals("0 intruders", text(activity, R.id.numOfInvader));
        assertEquals(0, list.getChildCount());

        click(activity, R.id.invaderSwitchKey);
        // The default is true here, so a false reading proves the switch actually stored false.
        assertFalse((Boolean) ImageUtils.getParam(app, "invader", true));
        assertEquals(activity.getString(R.string.closed), text(activity, R.id.invaderSwitchState));
    }

    @Test
    public void pastTheTrialTheSwitchAsksToGoPremium() throws Exception {
        // Eight days and one minute after the trial start, so the trial is over: elapsed time is
        // 691,260,000 ms against an eight-day limit of 691,200,000.
        ImageUtils.setParam(app, "invaderTryTime", System.currentTimeMillis() - 8 * DAY - 60000);
        InvaderActivity activity = start();

        click(activity, R.id.invaderSwitchKey);
        // The switch is refused: the param stays false and the state label stays closed.
        assertFalse((Boolean) ImageUtils.getParam(app, "invader", false));
        assertEquals(activity.getString(R.string.closed), text(activity, R.id.invaderSwitchState));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        ((android.support.v7.app.AlertDialog) tip).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(AdvancedActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lastDayOfTheTrialStillTurnsTheSwitchOn() throws Exception {
        // One minute short of eight days, which is 691,140,000 ms elapsed, so the switch is still
        // allowed.
        ImageUtils.setParam(app, "invaderTryTime", System.currentTimeMillis() - 8 * DAY + 60000);
        InvaderActivity activity = start();
        // On this last day the tip shows 0 days left, yet the switch still turns on below.
        assertEquals(activity.getString(R.string.tryTip, 0), text(activity, R.id.tryTipText));

        click(activity, R.id.invaderSwitchKey);
        assertTrue((Boolean) ImageUtils.getParam(app, "invader", false));
        assertEquals(activity.getString(R.string.opened), text(activity, R.id.invaderSwitchState));
    }
}
