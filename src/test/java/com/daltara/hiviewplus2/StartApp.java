package com.daltara.hiviewplus2;

import android.app.Activity;

import microscope.MicroscopeStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): starts the app as its users do, through the Application and the
 * launcher chosen by -Dlauncher (mjpeg or ipcamera), under Robolectric, and leaves a picture of
 * the screen in target/screen-LAUNCHER.png. The microscope launcher runs with the microscope
 * stand-in (stubs/microscope) streaming a picture on 127.0.0.1. Not one of the tests: surefire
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
        controller.pause().stop().destroy();
        if (screen == MjpegActivity.class) {
            device.stop();
        }
    }
}
