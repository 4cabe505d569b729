package com.daltara.hiviewplus2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import microscope.MicroscopeStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): starts the app as its users do, through the Application and the
 * launcher chosen by -Dlauncher (mjpeg or ipcamera), under Robolectric, and leaves a picture of
 * the screen in target/screen-LAUNCHER.png. The microscope launcher runs with the microscope
 * stand-in (stubs/microscope) streaming a picture on 127.0.0.1, and its settings screen is left
 * in target/screen-mjpeg-settings.png. The IP camera launcher connects with a typed DID and ends
 * offline at the licence gate. Not one of the tests: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String launcher = System.getProperty("launcher", "mjpeg");
        CJSharePre.getInstance().saveStringIP("127.0.0.1");
        Class<? extends Activity> screen = launcher.equals("ipcamera") ? IPCameraActivity.class : MjpegActivity.class;
        MicroscopeStandIn device = new MicroscopeStandIn();
        if (screen == MjpegActivity.class) {
            device.start(Host.frames());
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Activity activity = controller.get();
        Host.idleUntil(() -> false, 2000);
        if (launcher.equals("ipcamera")) {
            // A user types a DID and password; the connection ends at the licence gate, offline.
            View connect = activity.findViewById(R.id.bt_connect_ipcamera);
            connect.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            connect.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            Host.idleUntil(() -> false, 500);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.did)).setText("ABCD-123456-EFGHI");
            ((EditText) dialog.findViewById(R.id.password)).setText("admin");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TextView status = activity.findViewById(R.id.connect_statis);
            String offline = activity.getString(R.string.string_device_offline);
            Host.idleUntil(() -> offline.contentEquals(status.getText()), 5000);
            System.out.println("IP camera: " + status.getText() + " / " + ShadowToast.getTextOfLatestToast());
        }
        Host.idleUntil(() -> false, 3000);
        Host.savePng(Host.screenshot(activity), "target/screen-" + launcher + ".png");
        if (screen == MjpegActivity.class) {
            // The settings button, as a user taps it: the preview groups filled from the page.
            activity.findViewById(R.id.bt_mjpeg_setting).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            Intent intent = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
            ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
            Host.savePng(Host.screenshot(settings.get()), "target/screen-mjpeg-settings.png");
            settings.pause().stop().destroy();
        }
        controller.pause().stop().destroy();
        if (screen == MjpegActivity.class) {
            device.stop();
        }
    }
}
