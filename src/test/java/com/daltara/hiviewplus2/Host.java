package com.daltara.hiviewplus2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** What the start command and the tests do as the host: run the main looper, take a picture. */
public final class Host {
    private Host() {
    }

    /** Runs the main looper until the condition holds; false if it did not within the time. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * The screen as a person sees it: the window, each surface's content where its view is (a
     * device shows it through the window there), and the views that stand over that surface.
     */
    public static Bitmap screenshot(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        drawSurfaces(decor, canvas);
        return bitmap;
    }

    private static void drawSurfaces(View view, Canvas canvas) {
        if (view instanceof SurfaceView) {
            Bitmap surface = ShadowLiveSurfaceView.holderOf((SurfaceView) view).bitmap;
            android.view.ViewGroup parent = (android.view.ViewGroup) view.getParent();
            if (surface != null) {
                int[] at = locationOf(view);
                canvas.drawBitmap(surface, at[0], at[1], null);
                for (int i = parent.indexOfChild(view) + 1; i < parent.getChildCount(); i++) {
                    View above = parent.getChildAt(i);
                    if (above.getVisibility() != View.VISIBLE) {
                        continue;
                    }
                    canvas.save();
                    canvas.translate(locationOf(above)[0], locationOf(above)[1]);
                    above.draw(canvas);
                    canvas.restore();
                }
            }
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                drawSurfaces(group.getChildAt(i), canvas);
            }
        }
    }

    private static int[] locationOf(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at;
    }

    /** A folder with one picture for the microscope stand-in: 320x240, blue with a yellow middle. */
    public static File frames() throws IOException {
        File frames = java.nio.file.Files.createTempDirectory("frames").toFile();
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        Paint yellow = new Paint();
        yellow.setColor(Color.YELLOW);
        new Canvas(frame).drawRect(80, 60, 240, 180, yellow);
        try (FileOutputStream out = new FileOutputStream(new File(frames, "a.jpg"))) {
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return frames;
    }

    /** Whether each of red, green and blue is less than tolerance away from the expected one. */
    public static boolean near(int color, int expected, int tolerance) {
        return Math.abs(Color.red(color) - Color.red(expected)) < tolerance
                && Math.abs(Color.green(color) - Color.green(expected)) < tolerance
                && Math.abs(Color.blue(color) - Color.blue(expected)) < tolerance;
    }

    public static void savePng(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
