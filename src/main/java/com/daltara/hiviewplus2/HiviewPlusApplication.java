package com.daltara.hiviewplus2;

import android.app.Application;

import com.quamevan.HLAudio;
import com.quamevan.HLSharePre;

import org.litepal.LitePal;

import java.io.File;

/**
 * Sets up what every screen relies on before the first one opens: the preferences, the audio
 * helper, the device database, the display settings in Constant and the picture folders.
 */
public class HiviewPlusApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CJSharePre.getInstance().init(this);
        HLSharePre.getInstance().init(this);
        HLAudio.getInstance().setContext(this);
        LitePal.initialize(this);
        loadConstants();

        String appDirectory = getExternalFilesDir(null).getAbsolutePath();
        Constant.IMAGE_PATH = makeFolder(appDirectory + "/HiviewPlusImage/");
        Constant.VIDEO_PATH = makeFolder(appDirectory + "/HiviewPlusSavedPath/");
    }

    /**
     * Reloads the display settings and the device details the screens read from Constant.
     */
    public static void loadConstants() {
        CJSharePre pre = CJSharePre.getInstance();
        Constant.string_unit = pre.getStringUnit();
        Constant.int_decimal = pre.getIntDecimal();
        Constant.int_color = pre.getIntColor();
        Constant.int_line_size = pre.getIntWidth();
        Constant.int_font_size = pre.getIntFont();
        Constant.nMagSet = pre.getStringRate();
        Constant.float_actual_Length = pre.getFloatLength();
        Constant.ipcamera_did = pre.getStringDID();
        Constant.ipcamera_pwd = pre.getStringPWD();
    }

    private static String makeFolder(String path) {
        new File(path).mkdirs();
        return path;
    }
}
