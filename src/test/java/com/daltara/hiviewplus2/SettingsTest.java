/*
 * Drives the settings screen under Robolectric as the live view opens it. Each test starts a
 * MicroscopeStandIn on the loopback address, and the live view streams from it. Tapping the
 * settings button yields the intent that SettingActivity is built from, and back() hands that
 * screen's result to the live view. Tests then check the device's state, the values saved in
 * CJSharePre and the fields of the live view. openSettings needs live to be set, back needs both
 * controllers, and teardown destroys settings, then live, then stops the device.
 */
package com.daltara.hiviewplus2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import microscope.MicroscopeStandIn;

/** The settings screen as the microscope live view opens it, against the stand-in microscope. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A new device per test instance; it is started before any activity and stopped after both
     * controllers are gone.
     */
    private final MicroscopeStandIn device = new MicroscopeStandIn();
    /**
     * Null until a test builds the activity; teardown destroys only the controllers that are set.
     */
    private ActivityController<MjpegActivity> live;
    private ActivityController<SettingActivity> settings;

    @Before
    public void startDevice() throws Exception {
        // The device must already serve frames when the live view starts, or the frame wait in
        // startLiveView cannot succeed.
        device.start(Host.frames());
        CJSharePre.getInstance().saveStringIP("127.0.0.1");
    }

    @After
    public void stopDevice() {
        // The settings screen sits above the live view, so it is torn down first; back() sets it
        // to null once it has returned.
        if (settings != null) {
            settings.pause().stop().destroy();
        }
        if (live != null) {
            live.pause().stop().destroy();
        }
        device.stop();
    }

    private MjpegActivity startLiveView() {
        live = Robolectric.buildActivity(MjpegActivity.class).setup();
        MjpegActivity activity = live.get();
        // Waits up to 10000 ms until the view's surface holder has posted more than 2 frames, so
        // the stream is running before settings is opened.
        assertTrue(Host.idleUntil(() -> ShadowLiveSurfaceView.holderOf(activity.findViewById(R.id.MjpegV)).posted > 2, 10000));
        return activity;
    }

    /** The settings button, as a user taps it; the live view goes to the background. */
    private SettingActivity openSettings() {
        return openSettings(startLiveView());
    }

    private SettingActivity openSettings(MjpegActivity view) {
        view.findViewById(R.id.bt_mjpeg_setting).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Reads the started-for-result intent from the live controller, so the view passed in must
        // belong to live.
        Intent intent = shadowOf(live.get()).getNextStartedActivityForResult().intent;
        // The live view is paused and stopped as the system does when another screen covers it;
        // back() restarts it.
        live.pause().stop();
        // Built from the captured intent, the screen gets the extras the live view put in, such as
        // SettingContent.
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        return settings.get();
    }

    /** Back to the live view with the screen's result, as the system hands it on. */
    private void back() {
        // The result code and intent are read before the screen is destroyed.
        int code = shadowOf(settings.get()).getResultCode();
        Intent result = shadowOf(settings.get()).getResultIntent();
        settings.pause().stop().destroy();
        settings = null;
        // Restart, then the result, then resume: the live view gets the result before it resumes,
        // as on a device.
        live.restart();
        shadowOf(live.get()).receiveResult(new Intent(live.get(), SettingActivity.class), code, result);
        live.resume();
    }

    private static void press(Activity activity, int id) {
        RadioButton button = activity.findViewById(id);
        // The button is marked pressed before the click, as a user's finger leaves it.
        button.setPressed(true);
        button.performClick();
        // With a condition that is already true and no wait, this only gives the idle step one
        // turn.
        Host.idleUntil(() -> true, 0);
    }

    @Test
    public void previewShowsTheDevicesChoicesAndSendsResolutionAndRate() {
        SettingActivity screen = openSettings();
        RadioButton first = screen.findViewById(R.id.resolutionradio1);
        RadioButton third = screen.findViewById(R.id.resolutionradio3);
        // The labels come from the device's resolution choices; the first is checked and the third
        // is visible.
        assertEquals("640X480", first.getText().toString());
        assertTrue(first.isChecked());
        assertEquals("1280X720", third.getText().toString());
        assertTrue(third.isShown());
        assertTrue(((RadioButton) screen.findViewById(R.id.fpsradio1)).isChecked());

        press(screen, R.id.fpsradio2);
        // The second rate button gives 25 on the device.
        assertTrue(Host.idleUntil(() -> device.getFps() == 25, 5000));
        press(screen, R.id.resolutionradio3);
        assertTrue(Host.idleUntil(() -> device.getResolution()[0] == 1280, 5000));
        CustomToolBar bar = screen.findViewById(R.id.settingActivitybar);
        // Every ImageButton child of the toolbar is clicked, which is how this test leaves the
        // screen with its result.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        back();
        MjpegActivity view = live.get();
        // The width comes from the result the live view received in back().
        assertEquals(1280, view.int_image_width);
        assertTrue(Host.idleUntil(() -> view.webContent.contains("var cameraWidth=\"1280\"")
                && view.webContent.contains("var video_frame_save = \"25\""), 5000));
        // 16:9 frames fill the whole 1280x720 surface.
        ShadowLiveSurfaceView.Holder surface = ShadowLiveSurfaceView.holderOf(view.findViewById(R.id.MjpegV));
        // The sample at (40,40) lies near the corner of the surface.
        assertTrue(Host.idleUntil(() -> Color.blue(surface.bitmap.getPixel(40, 40)) > 200, 5000));
    }

    @Test
    public void choicesAreSavedAndTheNextMeasurementOnTheLiveViewUsesThem() {
        // A saved rate is set and the constants are reloaded, so the measurement below starts from
        // a known calibration.
        CJSharePre.getInstance().saveStringRate("ruler-50.0");
        HiviewPlusApplication.loadConstants();
        SettingActivity screen = openSettings();
        press(screen, R.id.unitradio1);
        press(screen, R.id.decimalradio2);
        press(screen, R.id.colorradio2);
        ((Spinner) screen.findViewById(R.id.line_size_spinner)).setSelection(4);
        ((Spinner) screen.findViewById(R.id.font_size_spinner)).setSelection(0);
        // Lets the spinner selections take effect before the screen is left.
        Host.idleUntil(() -> true, 0);
        // Leaving by the back key still produces a result that back() passes on.
        screen.onBackPressed();
        back();

        MjpegActivity activity = live.get();
        activity.findViewById(R.id.bt_mjpeg_measure).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ((android.widget.GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gridmeasureview)).performItemClick(null, 1, 1);
        // Three taps on the live view make a single shape, as the assertion below expects.
        for (int[] at : new int[][]{{400, 400}, {700, 400}, {550, 450}}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        }
        MjpegView view = activity.findViewById(R.id.MjpegV);
        assertTrue(Host.idleUntil(() -> view.arrayShapes.size() == 1, 5000));
        Shape line = view.arrayShapes.get(0);
        // Each value maps to a choice made above. unitradio1 gives "um", decimalradio2 gives 3 and
        // colorradio2 gives green. Line-size position 4 gives 5, and font-size position 0 gives
        // 13.
        assertEquals("um", line.currentunit);
        assertEquals(3, line.currentdecimal);
        assertEquals(Color.GREEN, line.currentcolor);
        assertEquals(5, line.currentlinesize);
        assertEquals(13, line.currentfontsize);
    }

    @Test
    public void defaultsResetTheChoicesAndSendThePagesBrightnessAndContrast() throws Exception {
        // Non-default unit and colour are saved first, so the reset shows as a change.
        CJSharePre.getInstance().saveStringUnit("inch");
        CJSharePre.getInstance().saveIntColor(Color.BLUE);
        SettingActivity screen = openSettings();
        // The controls are set straight on the device over HTTP to non-default values, so the
        // reset is visible as "0" and "32" below.
        command("9963776", "20");
        command("9963777", "1");
        shadowOf(screen).clickMenuItem(R.id.action_defualt);
        assertTrue(Host.idleUntil(() -> "0".equals(device.getControl("9963776")) && "32".equals(device.getControl("9963777")), 5000));
        CJSharePre pre = CJSharePre.getInstance();
        // The defaults are mm, 2 decimals, red, width 2 and font 24.
        assertEquals("mm", pre.getStringUnit());
        assertEquals(2, pre.getIntDecimal());
        assertEquals(Color.RED, pre.getIntColor());
        assertEquals(2, pre.getIntWidth());
        assertEquals(24, pre.getIntFont());
    }

    private static void command(String id, String value) throws Exception {
        // The id and value go into the query unencoded, which holds for the digits used here. The
        // whole body is read, so the request has completed before the method returns.
        try (InputStream in = new URL("http://127.0.0.1:8899/?action=command&id=" + id + "&value=" + value).openStream()) {
            in.readAllBytes();
        }
    }

    @Test
    public void commandsGoToTheAddressTheLiveViewIsOnNotTheSavedOne() throws Exception {
        // The saved address is one the device does not serve. The live view is therefore built
        // directly, not through startLiveView, whose frame wait would fail.
        CJSharePre.getInstance().saveStringIP("127.0.0.2");
        live = Robolectric.buildActivity(MjpegActivity.class).setup();
        MjpegActivity view = live.get();
        view.findViewById(R.id.bt_mjpeg_internet).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.ipaddress)).setText("127.0.0.1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> "127.0.0.1:8080".equals(view.str_lan_ip), 5000));
        SettingActivity screen = openSettings(view);
        press(screen, R.id.resolutionradio3);
        assertTrue(Host.idleUntil(() -> device.getResolution()[0] == 1280, 5000));
        command("9963776", "20");
        shadowOf(screen).clickMenuItem(R.id.action_defualt);
        assertTrue(Host.idleUntil(() -> "0".equals(device.getControl("9963776")), 5000));
    }

    @Test
    public void aPageWithoutTheSavedIndexStillOffersTheDevicesChoices() {
        MjpegActivity view = startLiveView();
        view.findViewById(R.id.bt_mjpeg_setting).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent intent = shadowOf(view).getNextStartedActivityForResult().intent;
        // Every "video_idx_save" in the page text becomes "other", so the page lacks the saved
        // index.
        intent.putExtra("SettingContent", intent.getStringExtra("SettingContent").replace("video_idx_save", "other"));
        live.pause().stop();
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        RadioButton third = settings.get().findViewById(R.id.resolutionradio3);
        assertEquals("1280X720", third.getText().toString());
        press(settings.get(), R.id.resolutionradio3);
        assertTrue(Host.idleUntil(() -> device.getResolution()[0] == 1280, 5000));
    }

    /** Screens of other versions, which nothing opens: text that is no number keeps them open. */
    @Test
    public void magnificationAndLengthScreensSaveANumberAndKeepOtherText() {
        MagsetActivity mag = Robolectric.buildActivity(MagsetActivity.class).setup().get();
        ((EditText) mag.findViewById(R.id.mag_edit_set)).setText(".");
        // "." is not a number, so the screen stays open.
        mag.findViewById(R.id.magsetok).performClick();
        assertFalse(mag.isFinishing());
        ((EditText) mag.findViewById(R.id.mag_edit_set)).setText("2.54");
        mag.findViewById(R.id.magsetok).performClick();
        assertTrue(mag.isFinishing());
        // "2.54" is saved as 2.5 under nMagSet in the activity's own preferences, with a delta of
        // 0, so the value is cut to one decimal.
        assertEquals(2.5f, mag.getPreferences(Activity.MODE_PRIVATE).getFloat("nMagSet", 0), 0);
        CalibrationActivity length = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
        ((EditText) length.findViewById(R.id.calibration_edit_set)).setText("");
        // Empty text keeps the length screen open too.
        length.findViewById(R.id.calibrationok).performClick();
        assertFalse(length.isFinishing());
    }

    @Test
    public void restoreCopiesTheSharedFoldersInPreviewModeOnly() throws Exception {
        SettingActivity screen = openSettings();
        shadowOf(screen).clickMenuItem(R.id.action_restore);
        // With neither folder present, restore only shows this toast.
        assertEquals("Recovery cannot be completed without data.", ShadowToast.getTextOfLatestToast());

        File shared = new File(screen.getExterStrageDirectory());
        byte[] picture = {1, 2, 3, 4};
        // Each of the two shared folders gets a 4-byte IMG_1.jpg.
        for (String folder : new String[]{"HiviewPlusImage", "HiviewPlusSavedPath"}) {
            new File(shared, folder).mkdirs();
            Files.write(new File(shared, folder + "/IMG_1.jpg").toPath(), picture);
        }
        shadowOf(screen).clickMenuItem(R.id.action_restore);
        assertTrue(Host.idleUntil(() -> "Recovery complete".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The same bytes arrive in both the image and the video folder.
        assertArrayEquals(picture, Files.readAllBytes(new File(Constant.IMAGE_PATH + "IMG_1.jpg").toPath()));
        assertArrayEquals(picture, Files.readAllBytes(new File(Constant.VIDEO_PATH + "IMG_1.jpg").toPath()));

        // Built without the live view's intent, the screen refuses to restore.
        ActivityController<SettingActivity> measureMode = Robolectric.buildActivity(SettingActivity.class).setup();
        shadowOf(measureMode.get()).clickMenuItem(R.id.action_restore);
        assertEquals("Please switch to preview mode and try again.", ShadowToast.getTextOfLatestToast());
        // This controller is not held in settings, so it is torn down here.
        measureMode.pause().stop().destroy();
    }

    @Test
    public void internetSavesTheAddressTheLiveViewConnectsToAtItsNextStart() {
        SettingActivity screen = openSettings();
        shadowOf(screen).clickMenuItem(R.id.action_internet);
        // InternetActivity is built from the intent the menu item started.
        ActivityController<InternetActivity> internet = Robolectric.buildActivity(InternetActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.ipaddress)).setText("127.0.0");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Three parts are rejected; the toast joins the message and the typed text with no space.
        assertEquals("Invalid IP address127.0.0", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.ipaddress)).setText("127.0.0.1:8080");
        // An address with a port is accepted and the screen finishes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> true, 0);
        assertTrue(internet.get().isFinishing());
        internet.pause().stop().destroy();

        live.pause().stop().destroy();
        // startLiveView replaces live, so teardown destroys the new view. Its wait for frames
        // shows that the saved address reaches the device.
        MjpegActivity next = startLiveView();
        assertTrue(Host.idleUntil(() -> "127.0.0.1:8080".equals(next.str_lan_ip), 5000));
    }
}
