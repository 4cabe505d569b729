package com.daltara.hiviewplus2;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a frame of the live views as a JPEG file.
 */
public class snapShotManager {

    /**
     * Writes the bitmap to folder/fileName, creating the folder if needed; false when it could not
     * be written.
     */
    public static boolean saveSnap(Bitmap bitmap, String folder, String fileName) {
        File dir = new File(folder);
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
