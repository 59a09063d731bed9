/*
 * Robolectric tests that open the guide, serial and web screens with the intents the app uses, and
 * check what each one shows. Guide and serial also check that their back arrow finishes the
 * screen. save() draws each screen's decor view into a bitmap and writes it as a PNG under
 * target/screens/. The tests share no state and need no drone.
 */
package com.app.funsnap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.funsnap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The guide, serial and web screens, opened with the intents the home and settings screens use.
 * Each test also saves a picture of its screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideSerialWebTest {

    @Test
    public void guideShowsSixImagesWithCaptionsAndBackCloses() throws Exception {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.act_guide_gridview);
        // Runs any work posted to the main looper during setup before the grid is counted and its
        // cells are built.
        shadowOf(Looper.getMainLooper()).idle();
        // The two arrays run in parallel: index i gives the image and caption expected in adapter
        // position i.
        int[] images = {R.drawable.startup_shutdown, R.drawable.connect_wifi, R.drawable.horizontal_alignment,
                R.drawable.geomagnetic_calibration, R.drawable.a_key_landing, R.drawable.rocker_arm_around};
        int[] captions = {R.string.startup_shutdown, R.string.connect_WiFi, R.string.horizontal_alignment,
                R.string.geomagnetic_calibration, R.string.a_key_landing, R.string.rocker_arm_around};
        assertEquals(6, grid.getCount());
        for (int i = 0; i < 6; i++) {
            // A null convertView makes the adapter build a new cell each time, so no cell holds
            // values left over from another position.
            View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(activity.getString(captions[i]), ((TextView) cell.findViewById(R.id.item_guide_tv)).getText().toString());
            BitmapDrawable shown = (BitmapDrawable) ((ImageView) cell.findViewById(R.id.item_guide_iv)).getDrawable();
            // sameAs compares size, config and pixels, so the check holds even though the shown
            // drawable and the resource drawable are different objects.
            assertTrue(shown.getBitmap().sameAs(((BitmapDrawable) activity.getDrawable(images[i])).getBitmap()));
        }
        save(activity, "guide");
        activity.findViewById(R.id.act_guide_iv_arrow_back).performClick();
        // The back arrow is expected to call finish, which isFinishing then reports.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serialShowsTheVersionsAndSerial() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SerialActivity.class);
        intent.putExtra("app", "1.0");
        intent.putExtra("firmware", "V0.5_190101_F_60");
        intent.putExtra("serial", "FS0001");
        SerialActivity activity = Robolectric.buildActivity(SerialActivity.class, intent).setup().get();
        assertEquals("1.0", text(activity, R.id.act_serial_tv_appVersion));
        assertEquals("FS0001", text(activity, R.id.act_serial_tv_serivalNum));
        assertEquals("V0.5_190101_F_60", text(activity, R.id.act_serial_tv_firmwareNum));
        save(activity, "serial");
        activity.findViewById(R.id.act_serial_iv_arrow_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webLoadsItsUrl() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("WEB_URL", "https://uas.caac.gov.cn/login");
        // Robolectric's WebView shadow does not load pages; it records the URL passed in, and the
        // next line reads that back.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.act_web_view);
        assertEquals("https://uas.caac.gov.cn/login", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        save(activity, "web");
    }

    private static String text(Activity activity, int id) {
        // Throws if the id is missing or names a view that is not a TextView, which fails the
        // calling test.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Idling lets pending layout run, so the decor view has a size when it is read. A width or
        // height of 0 would make createBitmap throw.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The path is relative to the working directory, and mkdirs creates target/screens on the
        // first save.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
