/*
 * Drives the phone album screen against real files on the emulated shared storage. setUp empties
 * the app's folders and writes 16x9 JPEG data under two photo names and one video name, with
 * modification times that put them on two consecutive days. Each test opens the album, clicks list
 * items, and builds the next screen from the intent the previous one recorded. The first test
 * checks day grouping, the pager's starting page, sharing and deleting. The second checks the zoom
 * view, both video players and downsampled decoding, which native graphics mode makes real.
 */
package com.app.funsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.app.funsnap.DownLoadServer.DownloadService;
import com.app.funsnap.activity.NewShowLocalOnePicActivity;
import com.app.funsnap.activity.OutLocalPhoneActivity;
import com.app.funsnap.activity.PlayPickActivity;
import com.app.funsnap.activity.ShowPicActivity;
import com.app.funsnap.activity.ShowVideoActivity;
import com.app.funsnap.bean.Constant;
import com.app.funsnap.view.FullScreenVideoView;
import com.app.funsnap.view.ZoomImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** The phone album (FwPhoto, FwVideo) and its viewers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneAlbumTest {
    /**
     * 86,400,000 ms; the long operand keeps the product in long arithmetic, and every day boundary
     * in setUp is counted in these units.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Written fresh by setUp before each test and compared with what the screens report;
     * mPicYesterday is the file the first test deletes.
     */
    private File mPicToday;
    private File mVideoToday;
    private File mPicYesterday;

    /**
     * The app's folders were fixed when Constant loaded: the shared storage is kept there, with the
     * phone's album and the download cache emptied.
     */
    static void emptyPhoneFolders() {
        // Points the emulated external storage at the folder two levels above the photo folder, so
        // that Constant's paths, already fixed, lie inside the storage the app sees.
        ShadowEnvironment.setExternalStorageDirectory(new File(Constant.mStoragePhotoPath).getParentFile().getParentFile().toPath());
        for (String dir : new String[]{Constant.mStoragePhotoPath, Constant.mStorageVideoPath, DownloadService.DOWNLOAD_PATH}) {
            // listFiles gives null for a folder that does not exist yet, and the loop guard skips
            // it, so a first run with no folders works; only direct children are deleted.
            File[] files = new File(dir).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    @Before
    public void setUp() throws IOException {
        emptyPhoneFolders();
        // Cuts the clock down to the start of the epoch day and adds half a day, giving noon.
        // Yesterday's photo then sits exactly one day earlier, and the video sits one minute
        // before today's photo, on the same day whatever time the test runs. For example, 09:30
        // becomes 12:00 today, 11:59 for the video and 12:00 yesterday.
        long now = System.currentTimeMillis() / DAY * DAY + DAY / 2;
        mPicToday = file(Constant.mStoragePhotoPath, "p1.jpg", now);
        mVideoToday = file(Constant.mStorageVideoPath, "v1.mp4", now - 60000);
        mPicYesterday = file(Constant.mStoragePhotoPath, "p2.jpg", now - DAY);
    }

    /**
     * Creates the folder if needed and writes a black 16x9 JPEG, also under the .mp4 name. It then
     * sets the file's modification time, which is what assigns the file to a day group.
     */
    private static File file(String dir, String name, long time) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "jpg", file);
        file.setLastModified(time);
        return file;
    }

    /**
     * Idles the main looper first so the RecyclerView has laid out and bound its holders; an
     * unbound position gives a null holder and this line would throw.
     */
    private static View item(RecyclerView recyclerView, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void phoneAlbumByDayOpensPagerSharesAndDeletes() {
        OutLocalPhoneActivity album = Robolectric.buildActivity(OutLocalPhoneActivity.class).setup().get();
        RecyclerView list = album.findViewById(R.id.act_out_local_recyclerview);
        // today: header, p1, v1; yesterday: header, p2
        assertEquals(5, list.getAdapter().getItemCount());
        // Position 2 is today's video, whose item shows the video marker.
        assertEquals(View.VISIBLE, item(list, 2).findViewById(R.id.item_album_file_tv_video).getVisibility());

        // Position 4 is yesterday's photo. The pager holds the three files without day headers, so
        // this photo opens on page 2.
        item(list, 4).performClick();
        Intent intent = shadowOf(album).getNextStartedActivity();
        assertEquals(NewShowLocalOnePicActivity.class.getName(), intent.getComponent().getClassName());
        // Started activities are only recorded, so the viewer is built by hand from the recorded
        // intent.
        NewShowLocalOnePicActivity viewer = Robolectric.buildActivity(NewShowLocalOnePicActivity.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.act_show_local_one_pic_new_viewpager);
        assertEquals(2, pager.getCurrentItem());

        viewer.findViewById(R.id.act_show_local_one_pic_new_iv_share).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent as its EXTRA_INTENT; that intent's stream
        // names the current page's file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("p2.jpg"));

        viewer.findViewById(R.id.act_show_local_one_pic_new_tv_delete).performClick();
        // Confirming removes the file and its page, leaving 2 pages. The album drops from 5 items
        // to 3, because yesterday's header goes with its only file.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.findViewById(R.id.btn_comfirm).performClick();
        assertFalse(mPicYesterday.exists());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void pagesOpenTheZoomViewAndPlayVideos() throws IOException {
        OutLocalPhoneActivity album = Robolectric.buildActivity(OutLocalPhoneActivity.class).setup().get();
        RecyclerView list = album.findViewById(R.id.act_out_local_recyclerview);
        // Position 1 is today's photo, so the viewer opens on page 0.
        item(list, 1).performClick();
        NewShowLocalOnePicActivity viewer = Robolectric.buildActivity(NewShowLocalOnePicActivity.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
        ViewPager pager = viewer.findViewById(R.id.act_show_local_one_pic_new_viewpager);

        // the picture page opens the zoom view on the same file
        pager.getChildAt(0).findViewById(R.id.item_album_page_iv).performClick();
        // The zoom screen receives the file's path in the "url" extra.
        Intent picture = shadowOf(viewer).getNextStartedActivity();
        assertEquals(mPicToday.getPath(), picture.getStringExtra("url"));
        ShowPicActivity zoom = Robolectric.buildActivity(ShowPicActivity.class, picture).setup().get();
        // the file's own 16x9 picture, decoded (native graphics)
        assertEquals(16, ((ZoomImageView) zoom.findViewById(R.id.act_show_pic_zv)).getDrawable().getIntrinsicWidth());

        // the video page plays in ShowVideoActivity
        pager.setCurrentItem(1);
        // Runs the queued work so the pager has its children in place before page 1 is read.
        shadowOf(Looper.getMainLooper()).idle();
        View page = pager.getChildAt(1);
        assertEquals(View.VISIBLE, page.findViewById(R.id.item_album_page_tv_play).getVisibility());
        page.findViewById(R.id.item_album_page_tv_play).performClick();
        Intent video = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ShowVideoActivity.class.getName(), video.getComponent().getClassName());
        ShowVideoActivity player = Robolectric.buildActivity(ShowVideoActivity.class, video).setup().get();
        ShadowVideoView videoView = shadowOf((FullScreenVideoView) player.findViewById(R.id.act_show_video_fullscreenvideoview));
        assertEquals(mVideoToday.getPath(), videoView.getVideoURIString());
        // The shadow VideoView does not prepare by itself, so the test fires onPrepared; the
        // player then starts, which shows as the START state.
        videoView.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());

        // from the album a video plays in PlayPickActivity, whose quality control lists both sources
        item(list, 2).performClick();
        Intent pick = shadowOf(album).getNextStartedActivity();
        assertEquals(PlayPickActivity.class.getName(), pick.getComponent().getClassName());
        ActivityController<PlayPickActivity> pickScreen = Robolectric.buildActivity(PlayPickActivity.class, pick).setup();
        PlayPickActivity pickPlayer = pickScreen.get();
        View smartPick = pickPlayer.findViewById(R.id.video_player);
        // The player's first child is the VideoView whose shadow records the path and the playback
        // state.
        ShadowVideoView pickVideo = shadowOf((android.widget.VideoView) ((ViewGroup) smartPick).getChildAt(0));
        assertEquals(mVideoToday.getPath(), pickVideo.getVideoPath());
        assertEquals(ShadowVideoView.START, pickVideo.getCurrentVideoState());
        // Finds the quality control by its label. Its dialog lists both sources, with "清晰" second.
        findText(smartPick, "普通").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView sources = dialog.findViewById(R.id.switch_dialog_list);
        assertEquals(2, sources.getAdapter().getCount());
        assertEquals("清晰", sources.getAdapter().getItem(1).toString());
        // closed otherwise than by back (the app quitting), the player lets its video go
        pickScreen.pause().stop().destroy();
        // Destroying without a back press leaves the video in STOP.
        assertEquals(ShadowVideoView.STOP, pickVideo.getCurrentVideoState());

        // a photo far larger than the 320 px wide screen is decoded at an eighth of its size
        File big = File.createTempFile("big", ".jpg");
        // The temp file lives outside the album folders, so emptyPhoneFolders never removes it; it
        // is deleted when the JVM ends.
        big.deleteOnExit();
        ImageIO.write(new BufferedImage(2560, 1440, BufferedImage.TYPE_INT_RGB), "jpg", big);
        zoom = Robolectric.buildActivity(ShowPicActivity.class, new Intent().putExtra("url", big.getPath())).setup().get();
        // 2560 / 8 = 320, which equals the 320 px default screen width, so the decoded drawable is
        // 320 px wide rather than 2560.
        assertEquals(320, ((ZoomImageView) zoom.findViewById(R.id.act_show_pic_zv)).getDrawable().getIntrinsicWidth());
    }

    /**
     * Depth-first search that checks a view before its children, and children in index order, for
     * the first TextView whose text equals text exactly. It returns null when nothing matches, so
     * a missing label makes the caller's performClick throw.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
