/*
 * Drives the album screen under Robolectric. Three hidden files fill the "main" album, a tap on a
 * grid cell opens the full-screen pager, and the test checks its pages, its play button, its back
 * button and system back. A second test builds the video player directly and fires its prepared
 * and completion callbacks by hand. Both helpers search the live view tree and return null when
 * nothing matches, which the first test uses to assert that the pager has closed.
 */
package com.elravan.gallerylock;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.storage.AlbumStorage;
import com.elravan.gallerylock.videoplay.VideoActivity;
import com.elravan.gallerylock.view.EncryptDetail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The album screen's full-screen view and the video player.
 */
public class AlbumViewTest extends RobolectricHost {

    /**
     * The full-screen view is added straight to the window's decor view, so only the decor view's
     * direct children are searched. A null result means the view is closed.
     */
    private static EncryptDetail detail(FolderActivity folder) {
        ViewGroup decor = (ViewGroup) folder.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof EncryptDetail) {
                return (EncryptDetail) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** The shown page whose view with the given id is visible. */
    private static View page(ViewPager pager, int id) {
        // ViewPager keeps the current page and its neighbours as children, in no fixed order, so
        // the page is picked by whether it shows the given view.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(id).getVisibility() == View.VISIBLE) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void fullScreenViewPagesPlaysVideosAndShowsGifs() throws Exception {
        MainScreenTest.hide(app, "main", "a.jpg", "v.mp4", "g.gif");
        // Loaded items keep the order in which the files were hidden: index 1 is the video and
        // index 2 the gif.
        ArrayList<MediaItem> items = (ArrayList<MediaItem>) AlbumStorage.getInstance(app).load("main");
        // the player learns the video's length from the device's decoder
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(items.get(1).encryptPath),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        FolderActivity folder = Robolectric.buildActivity(FolderActivity.class,
                new Intent(app, FolderActivity.class).putExtra("key", "main")).setup().get();
        idle();
        RecyclerView grid = (RecyclerView) folder.findViewById(R.id.recycleView);
        // Tapping the second grid cell opens the pager on item 1, the video.
        grid.getChildAt(1).performClick();
        idle();

        ViewPager pager = (ViewPager) detail(folder).findViewById(R.id.detailPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        page(pager, R.id.playBtn).findViewById(R.id.playBtn).performClick();
        Intent play = shadowOf(folder).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(items.get(1).encryptPath, play.getStringExtra("video_path"));
        // The gif page at index 2 is already built, because it neighbours the current page.
        assertNotNull("the gif page animates in a GifView", page(pager, R.id.gifView));

        pager.setCurrentItem(2);
        idle();
        assertEquals(2, pager.getCurrentItem());
        detail(folder).findViewById(R.id.detailBack).performClick();
        idle();
        // The detail back button removes the view from the decor view.
        assertNull(detail(folder));

        grid.getChildAt(0).performClick();
        idle();
        // With the pager open, system back closes only the pager and leaves the activity running.
        folder.onBackPressed();
        assertNull(detail(folder));
        assertTrue(!folder.isFinishing());
    }

    @Test
    public void videoActivityPlaysTheGivenFile() {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("video_path", "/sdcard/v.mp4")).setup().get();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoView));
        assertEquals("/sdcard/v.mp4", player.getVideoPath());
        // Playback starts as soon as the activity is set up.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        MediaPlayer prepared = new MediaPlayer();
        // A fresh MediaPlayer is passed to the prepared callback, so its shadow records the volume
        // the activity sets.
        player.getOnPreparedListener().onPrepared(prepared);
        assertEquals("muted while the setting is on", 0f, shadowOf(prepared).getLeftVolume(), 0f);
        // The completion callback is fired with null, and finishing the activity is the only
        // effect checked.
        player.getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
    }
}
