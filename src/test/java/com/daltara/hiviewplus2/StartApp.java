package com.daltara.hiviewplus2;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import microscope.MicroscopeStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): starts the app as its users do, through the Application and the
 * launcher chosen by -Dlauncher (mjpeg or ipcamera), under Robolectric, and leaves a picture of
 * the screen in target/screen-LAUNCHER.png. The microscope launcher runs with the microscope
 * stand-in (stubs/microscope) streaming a picture on 127.0.0.1, and its settings screen is left
 * in target/screen-mjpeg-settings.png. Not one of the tests: surefire
 * runs it only by name.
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
        Host.idleUntil(() -> false, 5000);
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
