/*
 * Drives IPCameraActivity through touches and dialogs, from connecting with a DID and password to
 * measuring on live frames. The DRABETO library leaves each device offline, so online() calls
 * devStatusCallback with the online status, and frame() passes a JPEG straight to DevBean's video
 * delegate to make the view draw. Each test saves an IP, clears the DevMgt singleton and builds a
 * new activity, then destroys it. Later steps depend on earlier ones: online() needs connect() and
 * the offline wait, and the measuring tools need a saved calibration first.
 */
package com.daltara.hiviewplus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.db.DeviceDB;
import com.drabeto.DRABETO;
import com.quamevan.DevBean;
import com.quamevan.DevMgt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** The IP camera launcher: connect up to the licence gate, then the view behind it. */
@RunWith(RobolectricTestRunner.class)
public class IPCameraTest {
    /**
     * A DID in the accepted form; tests use it both for connecting and for DevMgt lookups.
     */
    private static final String DID = "ABCD-123456-EFGHI";
    private ActivityController<IPCameraActivity> controller;
    private IPCameraActivity activity;
    private IPCameraView view;

    @Before
    public void start() {
        CJSharePre.getInstance().saveStringIP("127.0.0.1");
        // Clearing the singleton makes the next getInstance build a new DevMgt, so beans and
        // statuses from an earlier test don't carry over.
        ReflectionHelpers.setStaticField(DevMgt.class, "instance", null); // a new process
        controller = Robolectric.buildActivity(IPCameraActivity.class).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.IPCameraV);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    private void press(int id) {
        View button = activity.findViewById(id);
        // Sends a full press, DOWN then UP, so a handler on either event runs, then idles the main
        // looper so posted dialogs and toasts exist before the test asserts.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int x, int y) {
        // Only ACTION_DOWN, in activity coordinates; the tests count one call as one point for the
        // current tool.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private void pick(int item) {
        press(R.id.bt_open_measure);
        // Grid positions as used below: 0 starts calibration, 1 to 5 pick the shape tools, whose
        // styles come out as position plus one.
        activity.menuMeasureGrid.performItemClick(null, item, item);
    }

    /** Fills the dialog's fields and clicks OK; the click runs, nothing after it. */
    private void answer(AlertDialog dialog, int first, String a, int second, String b) {
        ((EditText) dialog.findViewById(first)).setText(a);
        ((EditText) dialog.findViewById(second)).setText(b);
        // Runs pending main-looper work before the OK click.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running one task instead of idling leaves later work queued, so callers such as
        // offline() can watch the status change with their own polling.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private void connect(String did, String pwd) {
        press(R.id.bt_connect_ipcamera);
        // The latest dialog is the one the connect button just opened.
        answer(ShadowAlertDialog.getLatestAlertDialog(), R.id.did, did, R.id.password, pwd);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.connect_statis)).getText().toString();
    }

    private void offline() {
        String offline = activity.getString(R.string.string_device_offline);
        // Polls for up to 5 s because the connection attempt ends asynchronously.
        assertTrue(Host.idleUntil(() -> offline.equals(status()), 5000));
    }

    /** Connects, then plays the library's report of the device online. */
    private DevBean online() {
        connect(DID, "secret");
        offline();
        // With init refused the library never reports online, so the online status is passed to
        // the callback directly.
        activity.devStatusCallback(DID, DRABETO.HL_CONNECT_STATUS_ONLINE_P2P);
        return DevMgt.getInstance().getDevBean(DID);
    }

    /** A green 320x240 JPEG after the flag byte, handed on as DevBean's VideoThread does. */
    private static void frame(DevBean bean) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The flag byte comes first; the callback gets offset 1 and length data.length - 1, so
        // only the JPEG bytes are read as the image.
        out.write(1);
        Bitmap green = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        green.compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] data = out.toByteArray();
        // The delegate is a private DevBean field, reached by reflection so a frame arrives
        // without any stream.
        DevBean.VideoDelegate delegate = ReflectionHelpers.getField(bean, "videoDelegate");
        delegate.videoStreamCallback(DID, 1, true, data, 1, data.length - 1, 0, 0);
    }

    private static boolean is(int pixel, int color) {
        // A tolerance of 40 per channel absorbs JPEG colour error.
        return Host.near(pixel, color, 40);
    }

    private int pixel(int x, int y) {
        // Reads what the view last posted to its surface, as recorded by the ShadowLiveSurfaceView
        // holder.
        return ShadowLiveSurfaceView.holderOf(view).bitmap.getPixel(x, y);
    }

    @Test
    public void connectSavesTheDidAndEndsOfflineAtTheLicenceGate() {
        connect("ABC", "secret");
        // A malformed DID and, next, an empty password are both refused; the toast text ends with
        // the DID.
        assertEquals("Invalid DID or passwordABC", ShadowToast.getTextOfLatestToast());
        connect(DID, "");
        assertEquals("Invalid DID or password" + DID, ShadowToast.getTextOfLatestToast());
        connect(DID, "secret");
        // Only the valid pair is saved.
        assertEquals(DID, CJSharePre.getInstance().getStringDID());
        assertEquals("secret", CJSharePre.getInstance().getStringPWD());
        View busy = activity.findViewById(R.id.avi);
        assertEquals(View.VISIBLE, busy.getVisibility());
        offline();
        assertEquals(View.GONE, busy.getVisibility());
        assertEquals(activity.getString(R.string.string_offline_nopermission), ShadowToast.getTextOfLatestToast());
        // The bean keeps the library's not-initialised code as its status.
        assertEquals(DRABETO.HL_ERROR_NO_INITIALIZED, DevMgt.getInstance().getDevBean(DID).getStatus());
        press(R.id.bt_connect_ipcamera);
        // Opening the dialog again shows the saved DID already filled in.
        assertEquals(DID, ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.did)).getText().toString());
    }

    @Test
    public void onlineFramesAreDrawnInTheDisplayRectangle() {
        DevBean bean = online();
        assertEquals(activity.getString(R.string.string_device_online), status());
        frame(bean);
        // 320x240 fitted into 1280x720: 960x720 from x 160.
        assertTrue(is(pixel(150, 360), Color.BLACK));
        // Scale 3 gives 960x720 across x 160..1119, so x 150 and x 1130 fall in the black bars and
        // x 170 and x 1110 inside; y 700 is within the 720 height.
        assertTrue(is(pixel(170, 360), Color.GREEN));
        assertTrue(is(pixel(1110, 700), Color.GREEN));
        assertTrue(is(pixel(1130, 360), Color.BLACK));
    }

    @Test
    public void takePicturePlaysTheShutterAndSavesTheNextFrame() {
        DevBean bean = online();
        press(R.id.bt_take_picture);
        SoundPool pool = ReflectionHelpers.getField(activity, "soundPool");
        // The shutter plays on the press, before any frame; the picture itself is taken from the
        // next frame.
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.shutter));
        frame(bean);
        File[] saved = new File(Constant.IMAGE_PATH).listFiles();
        assertEquals(1, saved.length);
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(320, picture.getWidth());
        // The picture is saved at the frame's 320x240, not the 960x720 display size.
        assertTrue(is(picture.getPixel(160, 120), Color.GREEN));
    }

    @Test
    public void measuringCalibratesDrawsShapesCyclesTheCrosshairAndDeletes() {
        DevBean bean = online();
        pick(0);
        tap(300, 200);
        tap(600, 200);
        tap(400, 300);
        // In this dialog the username field holds the calibration name and the password field the
        // real length.
        answer(ShadowAlertDialog.getLatestAlertDialog(), R.id.username, "cal", R.id.password, "2");
        String[] rate = CJSharePre.getInstance().getStringRate().split("-");
        assertEquals("cal", rate[0]);
        // The taps at x 300 and x 600 are 300 pixels apart: 300 * 0.379187 / 2 = 56.878, saved as
        // "name-value".
        assertEquals(300 * 0.379187 / 2, Float.parseFloat(rate[1]), 0.001);
        assertEquals("cal", ((TextView) activity.findViewById(R.id.IPCameraText)).getText().toString());
        frame(bean);
        pick(1);
        tap(300, 400);
        // Each nudge moves the first point 2 pixels, so (300, 400) becomes (302, 398), as asserted
        // below.
        press(R.id.bt_move_up);
        press(R.id.bt_move_right);
        tap(500, 400);
        tap(400, 450);
        frame(bean);
        // Each row is {menu position, number of taps}.
        int[][] taps = {{2, 4}, {3, 4}, {4, 3}};
        for (int[] shape : taps) {
            pick(shape[0]);
            for (int i = 0; i < shape[1]; i++) {
                // Points zigzag: y alternates between 300 and 350.
                tap(300 + 100 * i, 300 + 50 * (i % 2));
            }
            frame(bean);
        }
        pick(5);
        tap(300, 300);
        AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(text).getView()).setText("note");
        text.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(350, 350);
        frame(bean);
        // Five shapes: the line, three from the loop and the text.
        assertEquals(5, view.arrayShapes.size());
        Shape line = view.arrayShapes.get(0);
        assertEquals(2, line.currentshapstyle);
        assertEquals(302, line.arrayPoint.get(0).x);
        assertEquals(398, line.arrayPoint.get(0).y);
        assertEquals("note", view.arrayShapes.get(4).sText);
        press(R.id.bt_delete);
        assertEquals(4, view.arrayShapes.size());
        press(R.id.bt_take_picture);
        frame(bean);
        // The saved picture has the line drawn in, at image pixels: ((302 - 160) / 3, 398 / 3) on.
        Bitmap picture = BitmapFactory.decodeFile(new File(Constant.IMAGE_PATH).listFiles()[0].getPath());
        // With scale 3 and offset 160, the line runs from image x 47 to 113 at about y 133, so x
        // 80 is on it and darker in green; y 20 is clear of every shape.
        assertTrue(Color.green(picture.getPixel(80, 133)) < 180);
        assertTrue(is(picture.getPixel(80, 20), Color.GREEN));
        press(R.id.bt_crosshair);
        frame(bean);
        // The first press draws red at x 640; the second moves it to x 480 and clears x 640; the
        // third leaves x 480 green.
        assertTrue(is(pixel(640, 100), Color.RED));
        press(R.id.bt_crosshair);
        frame(bean);
        assertTrue(is(pixel(480, 100), Color.RED));
        assertTrue(is(pixel(640, 100), Color.GREEN));
        press(R.id.bt_crosshair);
        frame(bean);
        assertTrue(is(pixel(480, 100), Color.GREEN));
    }

    @Test
    public void albumAndSettingsButtonsOpenTheirScreens() {
        press(R.id.bt_open_album);
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), album.getComponent().getClassName());
        // The album intent opens a screen whose window is shown.
        assertTrue(Robolectric.buildActivity(GalleryActivity.class, album).setup().get().getWindow().getDecorView().isShown());
        press(R.id.bt_measure_setting);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class, settings.intent).setup().get();
        // Settings open for a result, with the resolution row hidden on this screen.
        assertEquals(View.GONE, screen.findViewById(R.id.layout_resolution).getVisibility());
    }

    @Test
    public void deviceListPersistsThroughLitePal() {
        for (String did : new String[]{"XYZ-111111-ABCD", DID}) {
            DevBean bean = new DevBean();
            bean.setDid(did);
            bean.setSvr(DRABETO.SVR);
            DevMgt.getInstance().addDev(bean, false);
        }
        // Two DIDs are added but one bean is kept, and LitePal holds the matching single row.
        assertEquals(1, DevMgt.getInstance().getDevSize());
        assertEquals(1, LitePal.findAll(DeviceDB.class).size());
        // Dropping the singleton makes DevMgt rebuild from LitePal, so the checks below show the
        // DID and server were stored.
        ReflectionHelpers.setStaticField(DevMgt.class, "instance", null);
        DevMgt restarted = DevMgt.getInstance();
        assertEquals(DID, restarted.getDevBean(0).getDid());
        assertEquals(DRABETO.SVR, restarted.getDevBean(0).getSvr());
        // A DID written without its dashes is still found.
        assertTrue(restarted.isDevExist("ABCD123456EFGHI"));
        restarted.delDev(restarted.getDevBean(DID));
        assertFalse(restarted.isDevExist(DID));
        // Deleting the device also removes its database row.
        assertTrue(LitePal.findAll(DeviceDB.class).isEmpty());
    }

    @Test
    public void toolsWaitForCalibrationAndPicturesForOnline() {
        pick(1);
        // Before any calibration is saved, a shape tool is refused with string_Invalide.
        assertEquals(activity.getString(R.string.string_Invalide), ShadowToast.getTextOfLatestToast());
        press(R.id.bt_take_picture);
        SoundPool pool = ReflectionHelpers.getField(activity, "soundPool");
        // Offline, the picture button does not play the shutter.
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.shutter));
        // No name, a length that is no number, a length of 0: each is refused and nothing is saved.
        String[][] refused = {{"", "2"}, {"cal", "."}, {"cal", "0"}};
        for (String[] input : refused) {
            pick(0);
            tap(300, 200);
            tap(600, 200);
            tap(400, 300);
            answer(ShadowAlertDialog.getLatestAlertDialog(), R.id.username, input[0], R.id.password, input[1]);
            assertEquals(activity.getString(R.string.string_require_null), ShadowToast.getTextOfLatestToast());
            // The rate stays "0-0", the value held when nothing has been saved.
            assertEquals("0-0", CJSharePre.getInstance().getStringRate());
        }
    }

    @Test
    public void savedCalibrationIsReadAtTheNextStart() {
        // The name contains a hyphen, yet the label shows it whole, so the value is split off at
        // the last hyphen.
        CJSharePre.getInstance().saveStringRate("low-power scope-12.5");
        IPCameraActivity next = Robolectric.buildActivity(IPCameraActivity.class).setup().get();
        assertEquals("low-power scope", ((TextView) next.findViewById(R.id.IPCameraText)).getText().toString());
        next.menuMeasureGrid.performItemClick(null, 1, 1);
        // With a saved calibration, the line tool is accepted and announced.
        assertEquals(next.getString(R.string.line), ShadowToast.getTextOfLatestToast());
    }
}
