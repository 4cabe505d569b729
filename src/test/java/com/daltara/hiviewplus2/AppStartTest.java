/*
 * Checks under Robolectric that the app starts as a whole. The launcher MjpegActivity sets
 * Constant's two folder paths, creates both folders, and shows the unit and the saved calibration.
 * Every activity in the manifest builds with its window shown. The DRABETO calls return error
 * codes once init is refused, and a Canvas draw reaches a Bitmap's pixels.
 */
package com.daltara.hiviewplus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

import com.drabeto.DRABETO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherScreenSeesTheApplicationsSetUp() {
        // MjpegActivity connects to the saved IP when it starts, so an address is saved before
        // setup builds it.
        CJSharePre.getInstance().saveStringIP("127.0.0.1");
        ActivityController<MjpegActivity> controller = Robolectric.buildActivity(MjpegActivity.class).setup();
        MjpegActivity activity = controller.get();
        File images = activity.getExternalFilesDir(null);
        assertEquals(images.getAbsolutePath() + "/HiviewPlusImage/", Constant.IMAGE_PATH);
        assertEquals(images.getAbsolutePath() + "/HiviewPlusSavedPath/", Constant.VIDEO_PATH);
        assertTrue(new File(Constant.IMAGE_PATH).isDirectory());
        assertTrue(new File(Constant.VIDEO_PATH).isDirectory());
        assertEquals("mm", Constant.string_unit);
        // The saved calibration "0-0" is loaded into Constant and read by the screen's start.
        TextView label = activity.findViewById(R.id.MjpegText);
        // The label is set after setup returns, so the main looper runs for up to 5 s until the
        // label reads "none"; contentEquals accepts the CharSequence that getText returns.
        assertTrue(Host.idleUntil(() -> "none".contentEquals(label.getText()), 5000));
        controller.pause().stop().destroy();
    }

    @Test
    public void everyDeclaredScreenOpensWithItsResources() throws Exception {
        CJSharePre.getInstance().saveStringIP("127.0.0.1");
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.pm.ActivityInfo[] declared = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_ACTIVITIES).activities;
        // Ties the test to the manifest: adding or removing an activity fails here until the count
        // is changed.
        assertEquals(11, declared.length);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // A blank 64x48 JPEG and two empty lists are passed as the extras "bitmap", "arrayRes" and
        // "arrayFps", so a screen that reads them at start finds values.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        for (android.content.pm.ActivityInfo info : declared) {
            android.content.Intent intent = new android.content.Intent(context, Class.forName(info.name));
            intent.putExtra("bitmap", jpeg.toByteArray());
            intent.putStringArrayListExtra("arrayRes", new java.util.ArrayList<>());
            intent.putStringArrayListExtra("arrayFps", new java.util.ArrayList<>());
            // asSubclass lets the class named in the manifest be built as an Activity; setup takes
            // it through create, start and resume.
            ActivityController<?> controller = Robolectric.buildActivity(Class.forName(info.name).asSubclass(android.app.Activity.class), intent).setup();
            assertTrue(info.name, controller.get().getWindow().getDecorView().isShown());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void nativeStandInRefusesTheLicenceAndInitialisesNothing() {
        // Because init is refused, the library stays uninitialised, so the connect and read calls
        // return that state rather than a connection result.
        assertEquals(DRABETO.HL_ERROR_INVALID_LICENSE, DRABETO.hl_p2p_init("YOUR_P2P_INIT_STRING", 128, 8, 10, 0));
        assertEquals(DRABETO.HL_ERROR_NO_INITIALIZED, DRABETO.hl_p2p_connect_by_server("ABCD-123456-EFGHI", 0, 5000, DRABETO.SVR, new byte[0]));
        assertEquals(DRABETO.HL_ERROR_NO_INITIALIZED, DRABETO.hl_p2p_read(0, 0, new byte[16], new int[1], 100));
    }

    @Test
    public void canvasDrawingIsRasterised() {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        new Canvas(bitmap).drawRect(5, 5, 15, 15, paint);
        // (10, 10) lies inside the 5..15 square, so an exact RED shows the rectangle was filled.
        assertEquals(Color.RED, bitmap.getPixel(10, 10));
    }
}
