/*
 * Tests the drone album screen and its single-picture viewer against a drone that serves a
 * temporary folder as its SD card. setUp writes 14 files, each dated one day apart, starts the
 * drone, connects SocketService and creates DownloadService. The helper waitFor pumps the main
 * looper and hands each service start to that service until a condition holds. The album and
 * viewer are opened with start or openViewer, which push them to the front of mScreens. tearDown
 * destroys the screens, then closes the socket and stops the drone.
 */
package com.app.funsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.funsnap.DownLoadServer.DownloadService;
import com.app.funsnap.activity.NewLocalActivity;
import com.app.funsnap.activity.NewShowOnePicActivity;
import com.app.funsnap.adapter.DownLoadFileListRecyclerAdapter;
import com.app.funsnap.adapter.ViewPagerAdapter;
import com.app.funsnap.bean.ConnectIP;
import com.app.funsnap.bean.Constant;
import com.app.funsnap.bean.DownLoadModel;
import com.app.funsnap.network.SocketService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import drone.Drone;

/** The drone's SD card album against the stand-in drone: one file a day, 12 pictures and 2 videos. */
@RunWith(RobolectricTestRunner.class)
public class DroneAlbumTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private File mSdCard;
    private Drone mDrone;
    private ServiceController<DownloadService> mService;
    /**
     * Newest screen first, so tearDown destroys them from front to back.
     */
    private ArrayList<ActivityController<? extends Activity>> mScreens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PhoneAlbumTest.emptyPhoneFolders();
        mSdCard = Files.createTempDirectory("sdcard").toFile();
        // Rounds the current time down to midnight UTC and adds half a day, so each file falls at
        // noon of a distinct day.
        long noon = System.currentTimeMillis() / DAY * DAY + DAY / 2;
        for (int i = 0; i < 14; i++) {
            // Files 3 and 12 are videos, giving 2 videos and 12 pictures.
            boolean video = i == 3 || i == 12;
            File file = new File(mSdCard, String.format(video ? "DCIM/VIDEO/VID%02d.mp4" : "DCIM/PHOTO/IMG%02d.jpg", i));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Each size is 30000 + i bytes, so IMG01.jpg is 30001 bytes, the size the download
                // test checks.
                out.write(new byte[30000 + i]);
            }
            // File i is i days older than file 0, so the album lists IMG00 first with one file
            // under each day header.
            file.setLastModified(noon - i * DAY);
        }
        mDrone = new Drone(mSdCard, 80, "V0.5_190101", 60, false);
        mDrone.start();
        ConnectIP.IP = "127.0.0.2";
        SocketService.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Wait until the socket service has finished reading before any screen is opened.
        waitFor(() -> SocketService.getInstance().mReadDone);
        mService = Robolectric.buildService(DownloadService.class).create();
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> screen : mScreens) {
            screen.pause().stop().destroy();
        }
        SocketService.getInstance().closeSocket();
        mDrone.stop();
        mService.destroy();
    }

    /** Pumps the main looper and runs the services the screens start, until cond holds (10 s at most). */
    private void waitFor(BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Robolectric only records started services, so each recorded intent is delivered here
            // to the one DownloadService.
            while (mService != null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                mService.withIntent(intent).startCommand(0, 0);
            }
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The drone's received commands go into the failure message to show how far the exchange
        // got.
        fail("timed out; drone got " + mDrone.commands);
    }

    private static ArrayList<DownLoadModel> rows(RecyclerView list) {
        return ((DownLoadFileListRecyclerAdapter) list.getAdapter()).mDataList;
    }

    private static int files(RecyclerView list, String type) {
        int n = 0;
        for (DownLoadModel model : rows(list)) {
            // Only rows of show type 1 are files; day headers use another type, such as 4 at row
            // 0. A null type counts files of every kind.
            if (model.getShowType() == 1 && (type == null || type.equals(model.getDownloadType()))) {
                n++;
            }
        }
        return n;
    }

    private static View item(RecyclerView list, int position) {
        // Scrolling and idling binds a view holder for the position; without it,
        // findViewHolderForAdapterPosition can return null for an off-screen row.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        mScreens.add(0, controller);
        return controller.get();
    }

    /**
     * The viewer in front of the stopped album, with its intent as it arrives: Robolectric hands it
     * on unparcelled, so the list that the album clears after startActivity is put back as the
     * parcel would carry it.
     */
    private NewShowOnePicActivity openViewer(NewLocalActivity album, RecyclerView list) {
        // The album is paused and stopped as the system does when the viewer covers it.
        mScreens.get(0).pause().stop();
        Intent intent = shadowOf(album).getNextStartedActivity();
        ((ArrayList<DownLoadModel>) intent.getSerializableExtra("data")).addAll(rows(list));
        // The parcel round trip rebuilds the intent from bytes, so the viewer gets its own
        // deserialized list, as it would across a real parcel.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return start(NewShowOnePicActivity.class, Intent.CREATOR.createFromParcel(parcel));
    }

    private NewLocalActivity openAlbum() {
        NewLocalActivity album = start(NewLocalActivity.class, null);
        RecyclerView list = album.findViewById(R.id.act_new_local_recyclerview);
        // The first page holds 10 files.
        waitFor(() -> files(list, null) == 10);
        return album;
    }

    /** A slow drag up over the list, which ends in the idle scroll state. */
    private static void dragUp(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The finger rises 40 px and stays still for the last 500 ms step, so the drag leaves no
        // fling velocity and the list settles in the idle state.
        int[] ys = {300, 280, 260, 260};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, actions[i], x, ys[i], 0));
        }
    }

    @Test
    public void listsByDayFiltersAndLoadsTheNextPageOnScroll() {
        NewLocalActivity album = openAlbum();
        RecyclerView list = album.findViewById(R.id.act_new_local_recyclerview);
        // 10 files plus one header per file's day gives 20 rows.
        assertEquals(20, rows(list).size());
        assertEquals(4, rows(list).get(0).getShowType());
        assertEquals("IMG00.jpg", rows(list).get(1).getFileName());
        assertEquals(rows(list).get(0).getDownloadDay(), rows(list).get(1).getDownloadDay());

        list.scrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idle();
        dragUp(list);
        // The drag at the bottom requests page 2, which brings the total to all 14 files.
        waitFor(() -> files(list, null) == 14);
        assertTrue(mDrone.commands.contains("CMD_GETFCAMFILETYPE:normalPAGE:2"));

        album.findViewById(R.id.act_new_local_cb_video).performClick();
        // Only VID03 and VID12 are videos.
        waitFor(() -> files(list, "video") == 2 && files(list, null) == 2);
        album.findViewById(R.id.act_new_local_cb_pic).performClick();
        // The picture filter reloads from page 1, so 10 of the 12 pictures are shown.
        waitFor(() -> files(list, "picture") == 10 && files(list, null) == 10);

        // paused and resumed without being stopped (a dialog over it), it still takes each reply once
        mScreens.get(0).pause().resume();
        album.findViewById(R.id.act_new_local_cb_video).performClick();
        waitFor(() -> files(list, null) > 0);
        // If the pause and resume had registered the receiver twice, the 2 videos would be added
        // twice and counted as 4.
        assertEquals(2, files(list, null));
    }

    @Test
    public void downloadsTheSelectedFilesIntoThePhoneFolders() {
        NewLocalActivity album = openAlbum();
        RecyclerView list = album.findViewById(R.id.act_new_local_recyclerview);
        album.findViewById(R.id.act_new_local_tv_select).performClick();
        // IMG00 by its check box, IMG01 by its cell, VID03 by its day's header
        item(list, 1).findViewById(R.id.layout_download_item_checkbox).performClick();
        item(list, 3).performClick();
        item(list, 6).findViewById(R.id.group_item_tv_select).performClick();

        album.findViewById(R.id.act_new_local_tv_download).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView num = popup.getContentView().findViewById(R.id.layout_newlocal_download_popwin_tv_num);
        // Three files are selected and the first is in progress, giving 1/3.
        assertEquals("1/3", num.getText().toString());
        // each text the counter takes, since a wait can miss one that is passed within one idle
        List<String> counts = new ArrayList<>();
        num.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                counts.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        waitFor(() -> !popup.isShowing());
        assertTrue(counts.toString(), counts.contains("2/3"));
        assertTrue(new File(Constant.mStoragePhotoPath, "IMG00.jpg").exists());
        // IMG01 arrives whole, at 30000 + 1 bytes.
        assertEquals(30001, new File(Constant.mStoragePhotoPath, "IMG01.jpg").length());
        assertTrue(new File(Constant.mStorageVideoPath, "VID03.mp4").exists());
        assertEquals(View.VISIBLE, item(list, 1).findViewById(R.id.item_album_file_tv_open).getVisibility());
        // Row 5 is IMG02, which was not selected, so it offers no open button.
        assertEquals(View.GONE, item(list, 5).findViewById(R.id.item_album_file_tv_open).getVisibility());
    }

    @Test
    public void deletesTheSelectedFilesAfterConfirming() {
        NewLocalActivity album = openAlbum();
        RecyclerView list = album.findViewById(R.id.act_new_local_recyclerview);
        album.findViewById(R.id.act_new_local_tv_select).performClick();
        item(list, 1).performClick();
        item(list, 3).performClick();
        album.findViewById(R.id.act_new_local_tv_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.btn_comfirm).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        waitFor(() -> !popup.isShowing());
        assertFalse(new File(mSdCard, "DCIM/PHOTO/IMG00.jpg").exists());
        // Two of the 10 listed files are deleted.
        assertEquals(8, files(list, null));

        // they do not come back with the next page, and the drone no longer lists them
        list.scrollToPosition(rows(list).size() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        dragUp(list);
        waitFor(() -> mDrone.commands.contains("CMD_GETFCAMFILETYPE:normalPAGE:2") && files(list, null) > 8);
        // Row 1 is still IMG02 after page 2, so the deleted files did not return with it.
        assertEquals("IMG02.jpg", rows(list).get(1).getFileName());
        album.findViewById(R.id.act_new_local_cb_pic).performClick();
        waitFor(() -> files(list, null) == 10);
        assertEquals("IMG02.jpg", rows(list).get(1).getFileName());
    }

    @Test
    public void cancellingADeleteKeepsListedTheFilesTheDroneStillHas() throws Exception {
        // a second picture on the first day, so that two selected files lie side by side
        File first = new File(mSdCard, "DCIM/PHOTO/IMG00.jpg");
        File second = new File(mSdCard, "DCIM/PHOTO/IMG00b.jpg");
        Files.copy(first.toPath(), second.toPath());
        // A minute older keeps IMG00b on the same day and just after IMG00, so rows 1 and 2 are
        // IMG00 and IMG00b, and row 4 is IMG01.
        second.setLastModified(first.lastModified() - 60000);
        NewLocalActivity album = openAlbum();
        RecyclerView list = album.findViewById(R.id.act_new_local_recyclerview);
        album.findViewById(R.id.act_new_local_tv_select).performClick();
        item(list, 1).performClick();
        item(list, 2).performClick();
        item(list, 4).performClick();
        album.findViewById(R.id.act_new_local_tv_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.btn_comfirm).performClick();
        // Polls up to 500 × 20 ms for the drone to delete IMG00 from the card.
        for (int i = 0; i < 500 && first.exists(); i++) {
            Thread.sleep(20);
        }
        // the drone has answered for IMG00 and holds its answer for IMG00b until the cancel is tapped
        synchronized (mDrone) {
            // Holding the drone's monitor keeps its next answer back while the list drops IMG00
            // (11 files become 10, and one removed leaves 9) and the cancel is tapped.
            waitFor(() -> files(list, null) == 9);
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            popup.getContentView().findViewById(R.id.layout_newlocal_delete_popwin_iv_cancelx).performClick();
            assertEquals("IMG00b.jpg", rows(list).get(1).getFileName());
            assertEquals(9, files(list, null));
        }
        // Once the monitor is released, the answer for IMG00b removes it too, giving 8. IMG01
        // stays listed and on the card because the cancel stopped the rest.
        waitFor(() -> files(list, null) == 8);
        assertFalse(second.exists());
        assertEquals("IMG01.jpg", rows(list).get(1).getFileName());
        assertTrue(new File(mSdCard, "DCIM/PHOTO/IMG01.jpg").exists());
    }

    @Test
    public void viewerSwipesSharesAfterDownloadAndDeletes() {
        NewLocalActivity album = openAlbum();
        RecyclerView list = album.findViewById(R.id.act_new_local_recyclerview);
        // Row 3 is IMG01, the second file, so the pager, which holds only files, opens at item 1.
        item(list, 3).performClick();
        NewShowOnePicActivity viewer = openViewer(album, list);
        ViewPager pager = viewer.findViewById(R.id.act_show_one_pic_new_viewpager);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);

        // share downloads the shown file first, then offers the copy on the phone
        viewer.findViewById(R.id.act_show_one_pic_new_iv_share).performClick();
        waitFor(() -> new File(Constant.mStoragePhotoPath, "IMG02.jpg").exists());
        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shown file is now on the phone, so the download button is hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.act_show_one_pic_new_tv_download).getVisibility());

        viewer.findViewById(R.id.act_show_one_pic_new_tv_delete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The pager now holds IMG00, IMG01, VID03, IMG04 and so on, so item 2 becomes VID03.
        waitFor(() -> pager.getAdapter().getCount() == 9);
        assertFalse(new File(mSdCard, "DCIM/PHOTO/IMG02.jpg").exists());
        assertEquals(View.GONE, viewer.findViewById(R.id.act_show_one_pic_new_pb).getVisibility());
        assertEquals(9, files(list, null));

        // a swipe before the drone answers: the file deleted leaves the pager, the one swiped to stays
        viewer.findViewById(R.id.act_show_one_pic_new_tv_delete).performClick();
        // The drone's reply is held while the pager moves to item 0, so the delete has to remove
        // VID03 and not the page now shown.
        synchronized (mDrone) {
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            pager.setCurrentItem(0);
        }
        waitFor(() -> pager.getAdapter().getCount() == 8);
        List<DownLoadModel> pages = ((ViewPagerAdapter<DownLoadModel>) pager.getAdapter()).mDatas;
        assertEquals("IMG00.jpg", pages.get(0).getFileName());
        // VID03 is gone from the pager, so IMG04 moves into item 2.
        assertEquals("IMG04.jpg", pages.get(2).getFileName());
    }

    @Test
    public void failedOrLateDeleteRepliesEndCleanly() {
        NewLocalActivity album = openAlbum();
        RecyclerView list = album.findViewById(R.id.act_new_local_recyclerview);
        // a reply for a delete made in a viewer that was left before it came
        for (String msg : new String[]{"CMD_DELSUCCESS", "CMD_DELFAULT"}) {
            // Replies that arrive with no delete pending must leave the 10 listed files unchanged.
            LocalBroadcastManager.getInstance(album).sendBroadcast(new Intent("ACTION_DOWNLOAD_FRAGMENT").putExtra("msg", msg));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(10, files(list, null));

        // the viewer's delete of a file the drone no longer has
        item(list, 1).performClick();
        NewShowOnePicActivity viewer = openViewer(album, list);
        // The file is removed from the card behind the app, so the drone's delete fails.
        assertTrue(new File(mSdCard, "DCIM/PHOTO/IMG00.jpg").delete());
        int toasts = ShadowToast.shownToastCount();
        viewer.findViewById(R.id.act_show_one_pic_new_tv_delete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(viewer.getString(R.string.delete_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, viewer.findViewById(R.id.act_show_one_pic_new_pb).getVisibility());
        // The failed delete keeps every page, and the progress bar is hidden.
        assertEquals(10, viewer.<ViewPager>findViewById(R.id.act_show_one_pic_new_viewpager).getAdapter().getCount());
    }
}
