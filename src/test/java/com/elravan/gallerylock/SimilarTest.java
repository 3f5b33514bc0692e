/*
 * Writes real PNG files to external storage and tests the similar-photo scan and screen end to
 * end. picture() paints an 8x8 grid from a 64-bit mask with optional seeded noise, so pictures of
 * one mask are near-identical, while masks that differ in many cells are not. Modification times
 * order the pictures, and the tests expect the newest of a group first. Tests either drive
 * SimilarActivity, whose results arrive on the main thread and are polled with waitFor, or call
 * ImageScanner directly through scan(). Delete moves copies to the recycle bin, which
 * RecycleActivity then lists.
 */
package com.elravan.gallerylock;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.photo.similar.ImageScanner;
import com.android.photo.similar.PhotoRecord;
import com.android.photo.similar.RecycleBinManager;
import com.elravan.gallerylock.adapter.SimilarAdapter;
import com.elravan.gallerylock.util.ImageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Similar photos: real PNGs on the storage, hashed from their real pixels (native graphics: the
 * legacy shadows decode with inSampleSize by cropping, not by scaling).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimilarTest extends RobolectricHost {

    /**
     * One day in milliseconds, for the trial-time tests.
     */
    private static final long DAY = 86400000L;
    /** 8x8 grid: bit r*8+c set = cell light. */
    private static final long CHECKER = 0xAA55AA55AA55AA55L;

    /**
     * A 400x400 PNG of the 8x8 light/dark grid in mask, with noise of the given seed (so two
     * pictures of one mask are near-identical, and big enough to show in MB); seed 0: no noise.
     */
    private static File picture(String name, long mask, long seed, long modified) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        Random random = new Random(seed);
        int[] pixels = new int[400 * 400];
        for (int i = 0; i < pixels.length; i++) {
            // Maps pixel i to its 50x50 cell. Row i/400 divided by 50 gives the cell row, and
            // column i%400 divided by 50 gives the cell column. E.g. i = 400*120 + 75 is in row 2,
            // column 1, so cell 17.
            int cell = (i / 400 / 50) * 8 + (i % 400) / 50;
            // A set bit gives light grey 190 and a clear bit dark grey 60; the gap of 130 is far
            // wider than the noise.
            int grey = ((mask >>> cell) & 1) != 0 ? 190 : 60;
            // Noise of up to 12 either way keeps channels within 48 to 202, so no value clips.
            int noise = seed == 0 ? 0 : 12;
            // nextInt(25) minus 12 spans -12 to 12, and the seeded Random makes each picture
            // reproducible.
            pixels[i] = Color.rgb(grey + random.nextInt(2 * noise + 1) - noise,
                    grey + random.nextInt(2 * noise + 1) - noise, grey + random.nextInt(2 * noise + 1) - noise);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888);
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the noise survives and makes the file big enough to show in MB.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Set after the file is written, since writing would change the time; the tests rely on
        // these times to decide which picture is newest.
        file.setLastModified(modified);
        return file;
    }

    private static String mb(long bytes) {
        // One decimal place in megabytes, e.g. 1572864 bytes gives 1.5.
        return new DecimalFormat("0.0").format(bytes / 1024.0f / 1024.0f);
    }

    /** MainActivity's side menu starts the screen with a plain intent. */
    private SimilarActivity start() {
        return Robolectric.buildActivity(SimilarActivity.class, new Intent(app, SimilarActivity.class)).setup().get();
    }

    /** Scans the storage as the screen does; returns the groups found and the last total. */
    private static ArrayList<Object> scan() {
        final ArrayList<Object> found = new ArrayList<>();
        new ImageScanner().scan(RuntimeEnvironment.getApplication(), new ImageScanner.ScanListener() {
            public void onLoaded(ArrayList<PhotoRecord> items, ArrayList<ArrayList<PhotoRecord>> sequence,
                                 long totalSize, long duplicateSize) {
            }

            public void onResult(int progress, ArrayList<PhotoRecord> appendList,
                                 ArrayList<ArrayList<PhotoRecord>> sequence, long totalSize) {
                // Each onResult carries the whole grouping so far, so only the latest call is
                // kept; the list ends with totalSize, a Long, after the groups.
                found.clear();
                found.addAll(sequence);
                found.add(totalSize);
            }

            public void onComplete() {
            }

            public void onItemScanned(int taskIndex, ArrayList<PhotoRecord> items) {
            }

            public void onGroupScanned(int indexOfGroup, ArrayList<PhotoRecord> items) {
            }
        });
        // Callers read this as soon as scan returns, so they rely on the callbacks having run by
        // then.
        return found;
    }

    @Test
    public void groupsTheNearIdenticalAndBinsAllButTheBest() throws Exception {
        long now = System.currentTimeMillis();
        final File best = picture("a.png", CHECKER, 1, now - 1000);
        final File copy = picture("b.png", CHECKER, 2, now - 2000);
        File other = picture("c.png", 0x00000000FFFFFFFFL, 3, now - 3000);

        final SimilarActivity activity = start();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycleView);
        final SimilarAdapter adapter = (SimilarAdapter) list.getAdapter();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Three rows are one header and the two near-identical pictures; c.png forms no
                // group and is not listed. The child count also waits for layout.
                return adapter.getItemCount() == 3 && list.getChildCount() == 3;
            }
        });
        ArrayList<PhotoRecord> shown = adapter.getItems();
        assertEquals(PhotoRecord.TYPE_HEADER, shown.get(0).type);
        // Within a group the newest file comes first, and it is the one kept.
        assertEquals(best.getPath(), shown.get(1).path);
        assertEquals(copy.getPath(), shown.get(2).path);
        final TextView total = (TextView) activity.findViewById(R.id.totalSize);
        // The total counts only what delete would remove, here the one copy.
        assertEquals(mb(copy.length()), total.getText().toString());
        assertFalse("0.0".equals(total.getText().toString()));

        // Delete bins every picture except each group's best; the total then drops to 0.0, leaving
        // the header and the best picture.
        click(activity, R.id.deleteBtn);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getItemCount() == 2 && "0.0".equals(total.getText().toString());
            }
        });
        assertTrue(best.exists());
        assertTrue(other.exists());
        assertFalse(copy.exists());

        click(activity, R.id.ashbin);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The ashbin button starts RecycleActivity, whose recorded intent is replayed into a new
        // controller.
        assertEquals(RecycleActivity.class.getName(), next.getComponent().getClassName());
        RecycleActivity bin = Robolectric.buildActivity(RecycleActivity.class, next).setup().get();
        idle();
        RecyclerView binList = (RecyclerView) bin.findViewById(R.id.recycleView);
        assertEquals(1, binList.getAdapter().getItemCount());
        assertEquals(1, binList.getChildCount());
        PhotoRecord binned = RecycleBinManager.getInstance(app).getRecycledItems().get(0);
        assertEquals(copy.getPath(), binned.path);
        // The bin record keeps the original path, and its bin copy exists while the original is
        // gone.
        assertTrue(new File(binned.binPath).exists());
    }

    @Test
    public void aPhotoUntickedByTheUserStaysUntickedWhenTheRowsAreRedrawn() throws Exception {
        long now = System.currentTimeMillis();
        File best = picture("a.png", CHECKER, 1, now - 1000);
        File kept = picture("b.png", CHECKER, 2, now - 2000);
        final File binned = picture("c.png", CHECKER, 3, now - 3000);
        SimilarActivity activity = start();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycleView);
        final SimilarAdapter adapter = (SimilarAdapter) list.getAdapter();
        // Four rows: one header plus the three pictures of one mask.
        waitFor(() -> adapter.getItemCount() == 4 && list.getChildCount() == 4);
        assertEquals(kept.getPath(), adapter.getItems().get(2).path);

        // Tapping row 2's invader view unticks the picture kept.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.invader).performClick();
        adapter.notifyDataSetChanged(); // as each newly found group does
        idle();
        // The tick is read from the holder after the rebind; select_off shows that the user's
        // choice survived it.
        ImageView tick = (ImageView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.selectState);
        assertEquals(R.mipmap.select_off, shadowOf(tick.getDrawable()).getCreatedFromResId());

        click(activity, R.id.deleteBtn);
        // Only c.png goes to the bin; the unticked picture stays even though it is not the best.
        waitFor(() -> !binned.exists() && adapter.getItemCount() == 3);
        assertTrue(best.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void deleteRightAfterTheScanKeepsTheBestOfEveryGroup() throws Exception {
        // Six masks far apart give six groups of two: 6 headers plus 12 pictures make 18 rows.
        long[] masks = {CHECKER, ~CHECKER, 0x00000000FFFFFFFFL, 0xFFFFFFFF00000000L,
                0x0F0F0F0F0F0F0F0FL, 0xF0F0F0F0F0F0F0F0L};
        long now = System.currentTimeMillis();
        final ArrayList<File> kept = new ArrayList<>();
        final ArrayList<File> copies = new ArrayList<>();
        for (int i = 0; i < masks.length; i++) {
            // Each k file is one second newer than its c file, so k is the best of its pair.
            kept.add(picture("k" + i + ".png", masks[i], 2 * i + 1, now - 1000 * (2 * i + 1)));
            copies.add(picture("c" + i + ".png", masks[i], 2 * i + 2, now - 1000 * (2 * i + 2)));
        }
        SimilarActivity activity = start();
        final SimilarAdapter adapter = (SimilarAdapter) ((RecyclerView) activity.findViewById(R.id.recycleView)).getAdapter();
        waitFor(() -> adapter.getItemCount() == 18);

        click(activity, R.id.deleteBtn);
        waitFor(() -> copies.stream().noneMatch(File::exists));
        assertTrue("the starred picture of each group stays", kept.stream().allMatch(File::exists));
        // One copy per group reaches the bin, six in all.
        assertEquals(6, RecycleBinManager.getInstance(app).getRecycledItems().size());
        assertEquals("0.0", ((TextView) activity.findViewById(R.id.totalSize)).getText().toString());
    }

    @Test
    public void pastTheTrialDeleteAsksToGoPremium() throws Exception {
        // The trial started eight days and one minute ago, past the trial as the test name says;
        // the extra minute keeps the test clear of the boundary.
        ImageUtils.setParam(app, "similarTryTime", System.currentTimeMillis() - 8 * DAY - 60000);
        SimilarActivity activity = start();

        click(activity, R.id.deleteBtn);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        ((AlertDialog) tip).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the premium prompt opens AdvancedActivity.
        assertEquals(AdvancedActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lastDayOfTheTrialStillDeletes() throws Exception {
        // One minute short of eight days: the tip shows 0 days left, and delete still goes ahead
        // without a dialog.
        ImageUtils.setParam(app, "similarTryTime", System.currentTimeMillis() - 8 * DAY + 60000);
        SimilarActivity activity = start();
        assertEquals(activity.getString(R.string.tryTip, 0),
                ((TextView) activity.findViewById(R.id.tryTipText)).getText().toString());

        click(activity, R.id.deleteBtn);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void groupsWithinFiveBitsOnlyAndSkipsWhatDoesNotDecode() throws Exception {
        long now = System.currentTimeMillis();
        File base = picture("base.png", CHECKER, 1, now - 1000);
        // XOR with 0x1F flips bits 0 to 4, five cells of the top row; 0x3F shifted left by 32
        // flips six cells, bits 32 to 37.
        File fiveOff = picture("five.png", CHECKER ^ 0x1FL, 2, now - 2000);
        picture("six.png", CHECKER ^ (0x3FL << 32), 3, now - 3000);
        // Three bytes make no image; the scan must skip this file rather than fail.
        FileOutputStream broken = new FileOutputStream(new File(base.getParent(), "broken.jpg"));
        broken.write(new byte[]{1, 2, 3});
        broken.close();

        ArrayList<Object> found = scan();
        // One group plus the trailing total; six.png, six bits off, joins no group.
        assertEquals(2, found.size());
        ArrayList<?> group = (ArrayList<?>) found.get(0);
        assertEquals(2, group.size());
        assertEquals(base.getPath(), ((PhotoRecord) group.get(0)).path);
        assertTrue("the newest is kept", ((PhotoRecord) group.get(0)).isBest);
        assertEquals(fiveOff.getPath(), ((PhotoRecord) group.get(1)).path);
        assertFalse(((PhotoRecord) group.get(1)).isBest);
        // The total is the size of the non-best member only.
        assertEquals(fiveOff.length(), found.get(1));
    }

    @Test
    public void plainPicturesOfDifferentColoursAreNotSimilar() throws Exception {
        long now = System.currentTimeMillis();
        // Two flat pictures, one all light and one all dark, with no noise, must not be grouped.
        picture("light.png", -1L, 0, now - 1000);
        picture("dark.png", 0L, 0, now - 2000);
        assertTrue(scan().isEmpty());
    }
}
