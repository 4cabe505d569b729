package com.daltara.hiviewplus2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a SurfaceView, which Robolectric leaves out: a surface to draw on (a bitmap
 * of the view's size) and the created/changed calls a device makes. Used by the start command and
 * the tests, set for all of them in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowLiveSurfaceView extends ShadowSurfaceView {

    public static class Holder extends FakeSurfaceHolder {
        public volatile Bitmap bitmap;
        public volatile int posted;

        @Override
        public Canvas lockCanvas() {
            return bitmap == null ? null : new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted++;
        }

        /** The surface is created with this size, as a device does once the view is laid out. */
        public void create(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (SurfaceHolder.Callback callback : getCallbacks()) {
                callback.surfaceCreated(this);
            }
            emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        }
    }

    private final Holder holder = new Holder();

    /** As the system does once the view has a size: the surface is made, or made anew. */
    @Implementation
    protected void updateSurface() {
        int width = realView.getWidth();
        int height = realView.getHeight();
        Bitmap bitmap = holder.bitmap;
        if (width > 0 && height > 0 && (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            holder.create(width, height);
        }
    }

    private boolean surfaceAsked;

    /**
     * A device lays a full-screen view out and makes its surface within a frame of its start,
     * before any network answer; this host lays out later. So the surface of the screen's size is
     * made on the main looper as soon as the view asks for its holder, and made anew at layout if
     * the view's size differs.
     */
    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        if (!surfaceAsked) {
            surfaceAsked = true;
            android.util.DisplayMetrics screen = realView.getResources().getDisplayMetrics();
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                if (holder.bitmap == null) {
                    holder.create(screen.widthPixels, screen.heightPixels);
                }
            });
        }
        return holder;
    }

    public static Holder holderOf(SurfaceView view) {
        return ((ShadowLiveSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).holder;
    }
}
