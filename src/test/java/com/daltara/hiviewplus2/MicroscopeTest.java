/*
 * Runs MjpegActivity from its start against a MicroscopeStandIn serving on 127.0.0.1. Before each
 * test the device is started with Host.frames() and the IP is saved; after it the activity, if one
 * was built, is destroyed and the device stopped. start() returns once the view's surface has
 * posted more than two frames, so later steps work on a live stream. Buttons get a single
 * ACTION_UP, the view gets ACTION_DOWN touches, and the measure grid and calibration dialog are
 * driven through ShadowAlertDialog. Pictures are written by the draw thread, so picture() polls
 * until a complete JPEG decodes.
 */
package com.daltara.hiviewplus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import microscope.MicroscopeStandIn;

/** The microscope live view from its launcher's start, against the stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MicroscopeTest {
    private final MicroscopeStandIn device = new MicroscopeStandIn();
    private ActivityController<MjpegActivity> controller;
    private MjpegActivity activity;
    /**
     * Records the bitmap last posted to the live surface and how many posts there have been.
     */
    private ShadowLiveSurfaceView.Holder surface;

    /** The device streams Host's 320x240 blue frame with a yellow middle at 640x480. */
    @Before
    public void startDevice() throws Exception {
        // The device serves before any activity exists, so start() can connect at once.
        device.start(Host.frames());
        CJSharePre.getInstance().saveStringIP("127.0.0.1");
    }

    @After
    public void stopDevice() {
        // The controller stays null in a test that never builds the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        device.stop();
    }

    private void start() {
        controller = Robolectric.buildActivity(MjpegActivity.class).setup();
        activity = controller.get();
        surface = ShadowLiveSurfaceView.holderOf(activity.findViewById(R.id.MjpegV));
        // More than two posts means frames are flowing, not just that a first one arrived.
        assertTrue(Host.idleUntil(() -> surface.posted > 2, 10000));
    }

    private MjpegView view() {
        return activity.findViewById(R.id.MjpegV);
    }

    private void tap(int id) {
        // These buttons act on ACTION_UP alone, so one event is one press.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private void touch(int x, int y) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private void menu(int position) {
        tap(R.id.bt_mjpeg_measure);
        // The measure menu is an AlertDialog holding a grid; position p picks shape style p + 1,
        // as the loop near the end asserts.
        GridView grid = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gridmeasureview);
        grid.performItemClick(null, position, position);
    }

    private static void answer(String name, String length) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(name);
        ((EditText) dialog.findViewById(R.id.password)).setText(length);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With a true condition and 0 ms, this idles the main looper once and returns.
        Host.idleUntil(() -> true, 0);
    }

    private static boolean near(int color, int expected) {
        return Host.near(color, expected, 60);
    }

    private static File[] pictures() {
        File[] files = new File(Constant.IMAGE_PATH).listFiles();
        // listFiles returns null when the folder can't be listed; an empty array keeps the length
        // checks working.
        return files == null ? new File[0] : files;
    }

    /** The one picture saved, once it is whole: the draw thread writes it, so it may still end short. */
    private static Bitmap picture() {
        Bitmap[] saved = new Bitmap[1];
        // All three must hold in one poll; the assignment keeps the decoded bitmap so it is not
        // decoded again.
        assertTrue(Host.idleUntil(() -> pictures().length == 1 && ended(pictures()[0])
                && (saved[0] = BitmapFactory.decodeFile(pictures()[0].getPath())) != null, 5000));
        return saved[0];
    }

    /** Whether the JPEG has its end-of-image marker, FF D9, as its last two bytes. */
    private static boolean ended(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // Fewer than two bytes cannot hold the marker.
            if (in.length() < 2) {
                return false;
            }
            in.seek(in.length() - 2);
            // read() returns -1 past the end, which matches neither byte.
            return in.read() == 0xFF && in.read() == 0xD9;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void connectsAtStartDrawsFramesInTheDisplayRectangleAndBackFinishes() {
        start();
        // A 640x480 image fits a 1280x720 surface as 960x720 from x = 160.
        assertEquals(640, activity.int_image_width);
        // Scale 720 / 480 = 1.5 gives 960 wide from x 160, so x 80 is outside the image and stays
        // 0.
        assertEquals(0, surface.bitmap.getPixel(80, 360));
        assertTrue(near(surface.bitmap.getPixel(640, 360), Color.YELLOW));
        // In the 640x480 image the yellow middle spans x 160..480 and y 120..360; view (180, 20)
        // is image (13, 13), inside the blue border.
        assertTrue(near(surface.bitmap.getPixel(180, 20), Color.BLUE));
        assertEquals("none", ((TextView) activity.findViewById(R.id.MjpegText)).getText().toString());
        // The back key finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void typedAddressIsCheckedAndSwitchesToThatDevicesPageAndStream() {
        start();
        tap(R.id.bt_mjpeg_internet);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ipaddress)).setText("300.1.1.1");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> true, 0);
        assertEquals("Invalid IP address300.1.1.1", ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1", activity.str_lan_ip);

        tap(R.id.bt_mjpeg_internet);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ipaddress)).setText("127.0.0.1:81");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> true, 0);
        assertTrue(Host.idleUntil(() -> "127.0.0.1:8080".equals(activity.str_lan_ip), 5000));
        int posted = surface.posted;
        // More than five new posts show frames arriving again after the switch.
        assertTrue(Host.idleUntil(() -> surface.posted > posted + 5, 10000));
    }

    @Test
    public void anUnreachableDeviceIsToastedAndTheButtonsStillAnswer() {
        CJSharePre.getInstance().saveStringIP("127.0.0.2");
        controller = Robolectric.buildActivity(MjpegActivity.class).setup();
        activity = controller.get();
        assertTrue(Host.idleUntil(() -> "Invalid IP address".equals(ShadowToast.getTextOfLatestToast()), 5000));
        tap(R.id.bt_mjpeg_delete);
        tap(R.id.bt_mjpeg_take_picture);
        tap(R.id.bt_mjpeg_crosshair);
        // Delete, picture and crosshair run without a stream and leave int_measure_mode at 11.
        assertEquals(11, (int) ReflectionHelpers.getField(view(), "int_measure_mode"));
    }

    @Test
    public void aPageWithoutTheSizeKeepsItAndAnEndedStreamStopsTheDrawing() {
        start();
        // A page lacking cameraWidth leaves the width from the earlier page in place.
        activity.onParseWebPages(activity.webContent.replace("var cameraWidth", "var other"));
        assertEquals(640, activity.int_image_width);
        // The view's draw thread is read by reflection; ending the stream must end it.
        Thread drawing = ReflectionHelpers.getField(view(), "thread");
        device.stop();
        assertTrue(Host.idleUntil(() -> !drawing.isAlive(), 5000));
        // Back from the background, the stream is asked for again and the device is still gone.
        controller.pause().stop().restart().start().resume();
        // Gives the request after resuming 1.5 s to fail.
        Host.idleUntil(() -> false, 1500);
        assertFalse(view().isStreaming());
    }

    @Test
    public void takePictureSavesTheNextFrameAndPlaysTheShutter() throws Exception {
        start();
        tap(R.id.bt_mjpeg_take_picture);
        Bitmap saved = picture();
        // The picture keeps the frame's 640 width; its centre (320, 240) is in the yellow middle.
        assertEquals(640, saved.getWidth());
        assertTrue(near(saved.getPixel(320, 240), Color.YELLOW));
        java.lang.reflect.Field pool = SoundUtil.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        SoundPool sounds = (SoundPool) pool.get(SoundUtil.getInstance(activity, R.raw.shutter));
        // The shutter counts as played only once the pool reports it loaded, so that load is
        // signalled here.
        shadowOf(sounds).notifyResourceLoaded(R.raw.shutter, true);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.shutter));
    }

    @Test
    public void hardwareTriggerSavesOnePictureAPressWhilePollingIsOn() {
        start();
        ImageView snap = activity.findViewById(R.id.bt_mjpeg_snap);
        tap(R.id.bt_mjpeg_snap);
        // The icon shows whether trigger polling is on.
        assertEquals(R.drawable.snap_on, shadowOf(snap.getDrawable()).getCreatedFromResId());
        // Waits 700 ms so polling has started before the trigger is pressed.
        Host.idleUntil(() -> false, 700);
        device.pressTrigger();
        assertTrue(Host.idleUntil(() -> pictures().length == 1, 5000));
        tap(R.id.bt_mjpeg_snap);
        assertEquals(R.drawable.snap_off, shadowOf(snap.getDrawable()).getCreatedFromResId());
        device.pressTrigger();
        Host.idleUntil(() -> false, 1500);
        // With polling off, a trigger press saves nothing more.
        assertEquals(1, pictures().length);

        tap(R.id.bt_mjpeg_snap);
        device.stop();
        // With polling on, a stopped device turns the icon back to off without a press.
        assertTrue(Host.idleUntil(() -> shadowOf(snap.getDrawable()).getCreatedFromResId() == R.drawable.snap_off, 5000));
    }

    @Test
    public void calibrationIsRequiredThenSavedAndKeptWhenTheViewOpensAgain() {
        start();
        menu(1);
        // Before calibration, the line tool is refused.
        assertEquals(activity.getString(R.string.string_Invalide), ShadowToast.getTextOfLatestToast());
        menu(0);
        touch(400, 300);
        touch(700, 300);
        touch(500, 500);
        // An empty name is refused.
        answer("", "2");
        assertEquals(activity.getString(R.string.string_require_null), ShadowToast.getTextOfLatestToast());
        // A length that is no number, or 0, is refused too.
        for (String length : new String[]{".", "0"}) {
            menu(0);
            touch(400, 300);
            touch(700, 300);
            touch(500, 500);
            answer("low-power", length);
            assertEquals(activity.getString(R.string.string_require_null), ShadowToast.getTextOfLatestToast());
        }
        // After three refused attempts nothing has been saved.
        assertEquals("0-0", CJSharePre.getInstance().getStringRate());
        menu(0);
        touch(400, 300);
        touch(700, 300);
        touch(500, 500);
        answer("low-power", "2");
        // 300 pixels of 0.379187 mm over an actual 2 mm.
        assertEquals("low-power-" + (float) (0.379187 * 300 / 60 / 2 * 60), CJSharePre.getInstance().getStringRate());
        assertEquals("low-power", ((TextView) activity.findViewById(R.id.MjpegText)).getText().toString());
        controller.pause().stop().destroy();
        start();
        // After restarting, the label still shows the saved name.
        assertEquals("low-power", ((TextView) activity.findViewById(R.id.MjpegText)).getText().toString());
    }

    @Test
    public void shapesCrosshairNudgesAndDeleteOnTheLiveViewAndInAPicture() {
        CJSharePre.getInstance().saveStringRate("ruler-50.0");
        // Loads the saved rate into Constant before start, so the line tool is accepted.
        HiviewPlusApplication.loadConstants();
        start();
        assertEquals("ruler", ((TextView) activity.findViewById(R.id.MjpegText)).getText().toString());
        menu(1);
        touch(400, 400);
        tap(R.id.bt_mjpeg_move_right);
        tap(R.id.bt_mjpeg_move_down);
        assertEquals(402, view().point_1st_point.x);
        // Each nudge moves the point 2 pixels: 400 + 2 = 402 on both axes.
        assertEquals(402, view().point_1st_point.y);
        tap(R.id.bt_mjpeg_move_left);
        // Nudges the point back to (400, 400) before the second point.
        tap(R.id.bt_mjpeg_move_up);
        touch(700, 400);
        touch(550, 450);
        assertTrue(Host.idleUntil(() -> view().arrayShapes.size() == 1, 5000));
        // (550, 400) is the middle of the line from x 400 to x 700 on the live surface.
        assertTrue(Host.idleUntil(() -> near(surface.bitmap.getPixel(550, 400), Color.RED), 5000));
        tap(R.id.bt_mjpeg_take_picture);
        // The line drawn at frame resolution: view x 400..700 is frame x 160..360, y 400 is 266.
        Bitmap saved = picture();
        // Scale 1.5 and offset 160 give (400 - 160) / 1.5 = 160 and (700 - 160) / 1.5 = 360, so x
        // 260 is the middle; y 400 / 1.5 = 266.
        assertTrue(near(saved.getPixel(260, 266), Color.RED));

        int[][] taps = {{2, 4}, {3, 4}, {4, 3}};
        for (int[] shape : taps) {
            menu(shape[0]);
            for (int i = 0; i < shape[1]; i++) {
                // Points zigzag: y alternates between 200 and 280.
                touch(300 + 100 * i, 200 + 80 * (i % 2));
            }
            // Position p brings the count to p: the line plus one shape per earlier row.
            assertTrue(Host.idleUntil(() -> view().arrayShapes.size() == shape[0], 5000));
        }
        menu(5);
        touch(600, 600);
        AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(text).getView()).setText("note");
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> true, 0);
        touch(600, 600);
        assertTrue(Host.idleUntil(() -> view().arrayShapes.size() == 5, 5000));
        for (int i = 0; i < 5; i++) {
            // Grid positions 1 to 5 produced styles 2 to 6, in order.
            assertEquals(i + 2, view().arrayShapes.get(i).currentshapstyle);
        }
        tap(R.id.bt_mjpeg_delete);
        assertEquals(4, view().arrayShapes.size());

        tap(R.id.bt_mjpeg_crosshair);
        // The first press draws red at y 360, the second at y 240, and the third clears y 240.
        assertTrue(Host.idleUntil(() -> near(surface.bitmap.getPixel(200, 360), Color.RED), 5000));
        tap(R.id.bt_mjpeg_crosshair);
        assertTrue(Host.idleUntil(() -> near(surface.bitmap.getPixel(200, 240), Color.RED), 5000));
        tap(R.id.bt_mjpeg_crosshair);
        assertTrue(Host.idleUntil(() -> !near(surface.bitmap.getPixel(200, 240), Color.RED), 5000));
    }
}
