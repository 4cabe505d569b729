/*
 * Robolectric tests that drive the album and the measuring screen together. A white 640x480 JPEG
 * is written into a picture folder, GalleryActivity is built and its grid tapped, and the Intent
 * it starts is used to build MeasureActivity. Taps are given in picture pixels and mapped to
 * screen coordinates, and tools are picked from the measure menu dialog. Results are checked
 * through the shapes list, toasts, preferences and the pixel colours of the shown or saved bitmap.
 * calibrated writes the magnification preference directly, so most tests skip the calibration
 * dialog.
 */
package com.daltara.hiviewplus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The album and measuring on a saved picture (640x480, shown 1.5x with 160 px side margins). */
@RunWith(RobolectricTestRunner.class)
public class AlbumMeasureTest {

    private static File picture(String folder, String name) throws Exception {
        // Pure white, so any drawn line or label differs from the background.
        Bitmap white = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            white.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Writes a picture, opens the album, taps it and opens the screen it starts. */
    private static MeasureActivity open() throws Exception {
        // With nothing newer in either folder, a.jpg is grid position 0, which the click below
        // opens.
        picture(Constant.IMAGE_PATH, "a.jpg");
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        GridView grid = gallery.findViewById(R.id.gallery_grid);
        // Clicking with a null view at position 0 runs the gallery's listener, which reads the
        // file and starts MeasureActivity with its bytes.
        grid.performItemClick(null, 0, 0);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        return Robolectric.buildActivity(MeasureActivity.class, intent).setup().get();
    }

    private static void calibrated(String magSet) {
        // Stored under nMagSet in the same name-dash-factor form the calibration test reads back.
        // The trailing number is the factor that the expected lengths below divide by, for example
        // 10 in x10-10.
        RuntimeEnvironment.getApplication().getSharedPreferences("HiviewPlus3Preferences", Context.MODE_PRIVATE)
                .edit().putString("nMagSet", magSet).commit();
    }

    /** A tap at picture pixel (x, y) on the picture view. */
    private static void tap(Activity a, int x, int y) {
        // Screen x is 160 + 1.5x and screen y is 1.5y, so picture (100, 100) lands at (310, 150).
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160 + x * 1.5f, y * 1.5f, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160 + x * 1.5f, y * 1.5f, 0));
        Host.idleUntil(() -> true, 0);
    }

    private static void press(Activity a, int id) {
        View button = a.findViewById(id);
        // (1, 1) lies inside the button, so the down and up events make a click on it.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idleUntil(() -> true, 0);
    }

    /** Picks a tool from the measure menu (0 calibration, 1 line, 2 circle, 3 angle, 4 rectangle, 5 text). */
    private static void tool(Activity a, int position) {
        press(a, R.id.bt_image_measure);
        // The menu opens as a dialog, and its grid positions are the tool numbers listed above.
        GridView menu = ShadowDialog.getLatestDialog().findViewById(R.id.gridmeasureview);
        menu.performItemClick(null, position, position);
        Host.idleUntil(() -> true, 0);
    }

    /**
     * The tool is picked first, then each point is tapped in order. For line, circle, angle and
     * rectangle, the tests below expect the value label at the last tap.
     */
    private static void shape(Activity a, int tool, int[]... points) {
        tool(a, tool);
        for (int[] p : points) {
            tap(a, p[0], p[1]);
        }
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> true, 0);
    }

    private static Bitmap shown(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.measure_view)).getDrawable()).getBitmap();
    }

    /** Channels within 100: a thin red line comes back from JPEG as about a3 25 26. */
    private static boolean near(int c, int want) {
        return Host.near(c, want, 100);
    }

    /** Whether the text is drawn at (x, y) as the screen's Paint would draw it on the white picture. */
    private static boolean labelled(Bitmap b, String text, int x, int y, int color, int size) {
        // Draws the expected text on a separate white picture with a matching antialiased Paint.
        // Only the text's bounding box is then compared, so shape lines elsewhere do not matter.
        Bitmap want = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        want.eraseColor(Color.WHITE);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTextSize(size);
        new android.graphics.Canvas(want).drawText(text, x, y, paint);
        android.graphics.Rect r = new android.graphics.Rect();
        // Measuring the text plus a W widens the box past the end of the text, so an extra
        // character drawn after it would fail the check.
        paint.getTextBounds(text + "W", 0, text.length() + 1, r);
        r.offset(x, y);
        // x is clamped to the 640 px width.
        for (int i = Math.max(r.left, 0); i < Math.min(r.right, 640); i++) {
            for (int j = r.top; j < r.bottom; j++) {
                if (!near(b.getPixel(i, j), want.getPixel(i, j))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static File saved(String folder) {
        // Only names starting with IMG_ count, so the a.jpg written by open is ignored. The result
        // is null unless exactly one such file exists.
        File[] files = new File(folder).listFiles((dir, name) -> name.startsWith("IMG_"));
        return files.length == 1 ? files[0] : null;
    }

    @Test
    public void albumListsBothFoldersAndOpensTheTappedPicture() throws Exception {
        // An album with no pictures yet has an empty grid.
        GalleryActivity empty = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals(0, ((GridView) empty.findViewById(R.id.gallery_grid)).getAdapter().getCount());
        // lastModified 1000 ms makes b.jpg older than the a.jpg that open writes, so it sorts to
        // position 1. notes.txt fails the extension filter, leaving 2 items.
        picture(Constant.VIDEO_PATH, "b.jpg").setLastModified(1000);
        new File(Constant.IMAGE_PATH, "notes.txt").createNewFile();
        MeasureActivity measure = open();
        GridView grid = Robolectric.buildActivity(GalleryActivity.class).setup().get().findViewById(R.id.gallery_grid);
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(((ImageView) grid.getChildAt(1).findViewById(R.id.gallery_image)).getDrawable() instanceof BitmapDrawable);
        // The measure screen received the full 480 px high file, not the grid's subsampled image.
        assertEquals(480, shown(measure).getHeight());
        assertEquals("none", ((TextView) measure.findViewById(R.id.MagText)).getText().toString());
    }

    @Test
    public void calibrationSavesNameAndFactorAndUnlocksTheTools() throws Exception {
        MeasureActivity a = open();
        // Tools 1 to 4 are refused until a calibration exists.
        for (int tool = 1; tool <= 4; tool++) {
            ShadowToast.reset();
            tool(a, tool);
            assertEquals("Please calibrate first.", ShadowToast.getTextOfLatestToast());
        }
        // A length that is empty, no number or 0 is refused.
        for (String length : new String[]{"", ".", "0"}) {
            // Two ends 100 picture pixels apart, then a third tap, open the name and length
            // dialog.
            shape(a, 0, new int[]{100, 100}, new int[]{200, 100}, new int[]{150, 150});
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.username)).setText("x-10");
            ((EditText) dialog.findViewById(R.id.password)).setText(length);
            ok(dialog);
            assertEquals("Name and length must not be empty.", ShadowToast.getTextOfLatestToast());
        }
        shape(a, 0, new int[]{100, 100}, new int[]{200, 100}, new int[]{150, 150});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("x-10");
        ((EditText) dialog.findViewById(R.id.password)).setText("2");
        ok(dialog);
        assertEquals("Calibration finished.", ShadowToast.getTextOfLatestToast());
        assertEquals("x-10", ((TextView) a.findViewById(R.id.MagText)).getText().toString());
        String magSet = a.getSharedPreferences("HiviewPlus3Preferences", Context.MODE_PRIVATE).getString("nMagSet", "");
        // 100 picture pixels at screen-fit scale 1.5 (960/640) under mm, over a real 2 mm.
        assertEquals("x-10-", magSet.substring(0, 5));
        // 100 x 1.5 x 0.379187 / 2 = 28.439, with a tolerance of 0.001.
        assertEquals(100 * 1.5 * 0.379187 / 2, Double.parseDouble(magSet.substring(5)), 1e-3);
        tool(a, 1);
        // The line tool now gives its instructions instead of the calibrate prompt.
        assertEquals("Line: tap the start point and the end point.", ShadowToast.getTextOfLatestToast());
        // The next picture opens calibrated under the same name.
        assertEquals("x-10", ((TextView) open().findViewById(R.id.MagText)).getText().toString());
    }

    @Test
    public void everyToolDrawsItsShapeAndValueOnThePicture() throws Exception {
        calibrated("x10-10");
        MeasureActivity a = open();
        // With factor 10: the line spans 200 px, so 300 x 0.379187 / 10 = 11.38. The circle's
        // three points lie 100 px from (400, 200), so 150 x 0.379187 / 10 = 5.69. The angle's legs
        // leave (50, 400) straight up and to the right, giving 90.0. The rectangle is 300 px wide,
        // so 450 x 0.379187 / 10 = 17.06.
        shape(a, 1, new int[]{50, 50}, new int[]{250, 50}, new int[]{50, 80});
        shape(a, 2, new int[]{400, 100}, new int[]{500, 200}, new int[]{400, 300}, new int[]{520, 60});
        shape(a, 3, new int[]{50, 300}, new int[]{50, 400}, new int[]{250, 400}, new int[]{100, 350});
        shape(a, 4, new int[]{300, 300}, new int[]{600, 450}, new int[]{320, 340});
        shape(a, 5, new int[]{20, 200});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("cell");
        ok(dialog);
        tap(a, 20, 200);
        // One shape per tool, counted after a further tap at the text's point.
        assertEquals(5, a.arrayShapes.size());
        Bitmap b = shown(a);
        // Each point lies on an outline: the line, the circle's leftmost point, both angle legs,
        // and the rectangle's left and bottom edges.
        for (int[] p : new int[][]{{150, 50}, {300, 200}, {50, 350}, {150, 400}, {300, 370}, {450, 450}}) {
            assertTrue(p[0] + "," + p[1], near(b.getPixel(p[0], p[1]), Color.RED));
        }
        // 200 picture pixels = 300 screen-fit pixels x 0.379187 mm / factor 10, 2 decimals.
        assertTrue(labelled(b, "L:11.38mm", 50, 80, Color.RED, 24));
        assertTrue(labelled(b, "90.0\u00B0", 100, 350, Color.RED, 24));
        assertTrue(labelled(b, "R:5.69mm", 520, 60, Color.RED, 24));
        assertTrue(labelled(b, "W:17.06mm", 320, 340, Color.RED, 24));
        assertTrue(labelled(b, "cell", 20, 200, Color.RED, 24));
    }

    @Test
    public void undoRedoAndArrowsMoveThePointThreePixels() throws Exception {
        calibrated("x10-10");
        MeasureActivity a = open();
        tool(a, 1);
        // The first point moves down then right by 3 each time, giving (103, 103); the second
        // moves up, giving (300, 97).
        tap(a, 100, 100);
        press(a, R.id.bt_arrow_down);
        press(a, R.id.bt_arrow_right);
        tap(a, 300, 100);
        press(a, R.id.bt_arrow_up);
        tap(a, 200, 300);
        assertEquals(new android.graphics.Point(103, 103), a.arrayShapes.get(0).arrayPoint.get(0));
        assertEquals(new android.graphics.Point(300, 97), a.arrayShapes.get(0).arrayPoint.get(1));
        // (201, 100) lies on the line from (103, 103) to (300, 97), where y = 103 - 6 x 98 / 197 ≈
        // 100.
        assertTrue(near(shown(a).getPixel(201, 100), Color.RED));
        // Undo removes the line, leaving white, and redo brings it back.
        press(a, R.id.bt_measure_undo);
        assertTrue(near(shown(a).getPixel(201, 100), Color.WHITE));
        press(a, R.id.bt_measure_redo);
        assertTrue(near(shown(a).getPixel(201, 100), Color.RED));
    }

    @Test
    public void settingsOpenInMeasureModeAndTheScreenReloadsThemOnBack() throws Exception {
        CJSharePre.getInstance().saveStringIP("127.0.0.1");
        calibrated("x10-10");
        MeasureActivity a = open();
        press(a, R.id.bt_image_setting);
        var started = shadowOf(a).getNextStartedActivityForResult();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, started.intent).setup().get();
        // Opened from the measure screen, the settings screen hides the resolution row.
        assertEquals(View.GONE, s.findViewById(R.id.layout_resolution).getVisibility());
        for (int id : new int[]{R.id.colorradio2, R.id.unitradio4, R.id.decimalradio2}) {
            s.findViewById(id).setPressed(true);
            s.findViewById(id).performClick();
        }
        ((android.widget.Spinner) s.findViewById(R.id.font_size_spinner)).setSelection(4);
        Host.idleUntil(() -> true, 0);
        var bar = (android.view.ViewGroup) s.findViewById(R.id.settingActivitybar);
        // Clicking each ImageButton in the bar ends the settings screen, which isFinishing then
        // confirms.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(s.isFinishing());
        // Hands the settings result back to the measure screen, so the next shape uses the new
        // colour, unit, decimals and font size.
        shadowOf(a).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        shape(a, 1, new int[]{50, 50}, new int[]{250, 50}, new int[]{50, 120});
        assertTrue(near(shown(a).getPixel(150, 50), Color.GREEN));
        // 11.3756 mm / 25.4 = 0.448 inch at three decimals, drawn in green at size 36.
        assertTrue(labelled(shown(a), "L:0.448inch", 50, 120, Color.GREEN, 36));
    }

    @Test
    public void saveWritesTheAnnotatedJpegAndLeaves() throws Exception {
        calibrated("x10-10");
        MeasureActivity a = open();
        shape(a, 1, new int[]{50, 50}, new int[]{250, 50}, new int[]{50, 80});
        press(a, R.id.bt_image_save);
        // A picture with shapes is saved to VIDEO_PATH as the only IMG_ file there.
        File file = saved(Constant.VIDEO_PATH);
        assertEquals(file.getName() + " is saved", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        Bitmap jpeg = BitmapFactory.decodeFile(file.getPath());
        // Saved at the picture's own 640 px width, not at screen scale.
        assertEquals(640, jpeg.getWidth());
        assertTrue(near(jpeg.getPixel(150, 50), Color.RED));
        // (150, 150) is away from the line, so it stays white.
        assertTrue(near(jpeg.getPixel(150, 150), Color.WHITE));

        // With no shapes, save writes to IMAGE_PATH instead.
        MeasureActivity plain = open();
        press(plain, R.id.bt_image_save);
        assertTrue(saved(Constant.IMAGE_PATH).exists());
        assertTrue(plain.isFinishing());
    }

    @Test
    public void homeSavesWhenShapesStandAndBackAsksOnlyThen() throws Exception {
        calibrated("x10-10");
        MeasureActivity none = open();
        // With no shapes, back leaves at once.
        none.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(none.isFinishing());
        MeasureActivity a = open();
        shape(a, 1, new int[]{50, 50}, new int[]{250, 50}, new int[]{50, 80});
        // With a shape standing, back asks first and the screen stays open.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The home button saves the annotated picture and leaves.
        press(a, R.id.bt_back_home);
        assertTrue(a.isFinishing());
        assertTrue(near(BitmapFactory.decodeFile(saved(Constant.VIDEO_PATH).getPath()).getPixel(150, 50), Color.RED));
    }

    @Test
    public void aPictureGoneBeforeItsTapIsToastedAndOpensNothing() throws Exception {
        File file = picture(Constant.IMAGE_PATH, "gone.jpg");
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Deleted after the grid was built, so the tap reads a missing file.
        file.delete();
        ((GridView) gallery.findViewById(R.id.gallery_grid)).performItemClick(null, 0, 0);
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("gone.jpg"));
    }

    @Test
    public void aFailedWriteIsToastedAndTheScreenStillLeaves() throws Exception {
        MeasureActivity a = open();
        // A folder that cannot be created makes the plain save fail.
        Constant.IMAGE_PATH = "/nonexistent/";
        press(a, R.id.bt_image_save);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" saved error"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void cancelledTextStoresNothing() throws Exception {
        MeasureActivity a = open();
        shape(a, 5, new int[]{20, 200});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("cell");
        // Cancel on the text dialog, then a tap at the same point, must leave no shape stored.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idleUntil(() -> true, 0);
        tap(a, 20, 200);
        assertTrue(a.arrayShapes.isEmpty());
    }
}
