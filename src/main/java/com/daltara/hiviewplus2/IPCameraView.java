/*
 * Shows a device's video stream on a SurfaceView and draws measurement overlays on top of each
 * frame. startDrawing registers this view as the device's video delegate, and each frame arriving
 * through videoStreamCallback is decoded, fitted into the view with letterbox bars, and passed to
 * DrawMeasure. UI code feeds tap points step by step through setPointAction; DrawMeasure draws
 * markers for the pending points and, once a mode's set of points is complete, turns them into a
 * Shape in arrayShapes and clears them. Every stored shape is then redrawn with lengths, areas or
 * angles converted through onePixelLength and float_mag. takePicture arms a flag so the next
 * decoded frame is saved by savebitmap, which can redraw the shapes in image pixels through
 * DrawMeasureFile.
 */
package com.daltara.hiviewplus2;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.quamevan.DevBean;
import com.quamevan.DevMgt;

import java.util.ArrayList;

/**
 * Drawing is driven by incoming frames, not by the surface lifecycle: the SurfaceHolder.Callback
 * methods are empty, and with no frames nothing is drawn and no pending shape is ever committed.
 */
public class IPCameraView extends SurfaceView implements SurfaceHolder.Callback, DevBean.VideoDelegate {

    //自定义画笔
    private Paint paint;
    //画布
    Canvas canvas = null;

    /**
     * View size in pixels; the constructor's getWidth/getHeight run before layout and give 0, so
     * onMeasure supplies the real values that setDrawRect fits the image into.
     */
    private int int_screen_width = 640;
    private int int_screen_height = 480;

    /**
     * Size of the last decoded frame, refreshed on every frame; setDrawRect uses it for the aspect
     * ratio and savebitmap for the size of the snapshot bitmap.
     */
    public int int_image_width = 640;
    public int int_image_height = 480;


    /**
     * Letterboxed image rectangle in view coordinates, written by setDrawRect; DrawMeasureFile
     * subtracts int_disp_x/int_disp_y to map stored shape points back into the image.
     */
    private int int_disp_x = 0;
    private int int_disp_y = 0;
    private int int_disp_width = 640;
    private int int_disp_height = 480;

    /*是否保存下一帧画面的标识*/
    private boolean bool_picture_marker = false;

    private boolean bool_video_marker = false;

    /**
     * Guide line positions in view coordinates, offset by the image rectangle's origin; mode 11
     * uses the halves and mode 12 the thirds.
     */
    private int int_half_width = 0;
    private int int_one_third_width = 0;
    private int int_two_third_width = 0;

    private  int int_half_height = 0;
    private  int int_one_third_height = 0;
    private  int int_two_third_height = 0;

    /**
     * Selects what DrawMeasure builds: 1 to 6 and 8 collect tap points into shapes, 11 and 12 draw
     * guide grids, and 0 draws neither. savebitmap saves the bare frame only when this is 0.
     */
    private  int int_measure_mode=0;

    /**
     * Committed shapes with points in view coordinates. DrawMeasure appends to it and draws it
     * while holding the mSurfaceHolder lock; setDeleteAction and DrawMeasureFile take the same
     * lock.
     */
    ArrayList<Shape> arrayShapes = new ArrayList<Shape>();

    /**
     * Label text for mode 6; a null or empty value makes DrawMeasure drop that placement.
     */
    private String string_input_value="";

    /**
     * Divisor applied after onePixelLength in every length, radius and side; a larger value gives
     * smaller printed measurements.
     */
    private float float_mag = 60.0f;

    /**
     * Pending tap points for the shape being built. A point counts as unset when its x or y is 0,
     * so a tap exactly on row 0 or column 0 is ignored. After setPointAction these fields refer to
     * the caller's Point objects, so zeroing them also zeroes those objects.
     */
    Point point_1st_point =new Point(0,0);
    Point point_2nd_point =new Point(0,0);
    Point point_3rd_point=new Point(0,0);
    Point point_4th_point=new Point(0,0);

    /**
     * Source of the canvas and also the lock object shared by the frame drawing, setDeleteAction
     * and savebitmap.
     */
    SurfaceHolder mSurfaceHolder = null;

    /**
     * Kept for the ContentResolver that savebitmap uses to register snapshots in the gallery.
     */
    Context saved_context;

    /**
     * Both constructors go through init, so a view created in code and one inflated from layout
     * are set up alike.
     */
    public IPCameraView(Context context) {
        super(context);
        init(context);
    }

    public IPCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Registers this view as its own SurfaceHolder.Callback and makes it focusable; the sizes read
     * here are 0 until the view is measured.
     */
    private void init(Context context) {
        //实例化自定义画笔
        paint = new Paint();
        //获得句柄
        mSurfaceHolder = this.getHolder();
        //添加回调
        mSurfaceHolder.addCallback(this);
        // Stored for later use in savebitmap, which has no other route to a ContentResolver.
        saved_context = context;
        //设置焦点
        this.setFocusable(true);

        //设置画布宽高
        int_screen_width = getWidth();
        // Overwritten by onMeasure before any real frame layout, since a view not yet laid out
        // reports 0.
        int_screen_height  = getHeight();
    }

    /*需要添加DevBean的videoDelegate，否则无法显示画面*/
    public void  startDrawing() {
        // No frames reach videoStreamCallback until this delegate is set on the device bean for
        // Constant.ipcamera_did.
        DevMgt.getInstance().getDevBean(Constant.ipcamera_did).setVideoDelegate(this);
    }

    /*断开与设备的连接*/
    public void stopDrawing() {

        // Disconnects first, then drops the delegate, then shuts down P2P for the whole DevMgt
        // instance, so another view using the same manager also loses its connection layer.
        // startDrawing alone does not reconnect.
        DevBean bean = DevMgt.getInstance().getDevBean(Constant.ipcamera_did);
        bean.disconnect();
        bean.setVideoDelegate(null);
        /*Deinit P2P*/
        DevMgt.getInstance().deinitP2P();
    }

    /**
     * Only records the sizes; MeasureSpec.getSize ignores the spec mode, so the value is whatever
     * size the parent offered.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec ){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Read again by setDrawRect on every frame, so a resize takes effect on the next frame
        // without other work.
        int_screen_width = View.MeasureSpec.getSize(widthMeasureSpec);
        int_screen_height  = View.MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * Fits the image into the view with its aspect ratio kept and centres it. Example: a 1920x1080
     * view and a 640x480 image give ratio 1.333; a full-width fit needs height 1440, which is over
     * 1080, so height becomes 1080 and width 1440, x = (1920-1440)/2 = 240, y = 0, giving
     * Rect(240, 0, 1680, 1080). The same call refreshes the stored rectangle and the guide
     * positions.
     */
    public Rect setDrawRect(){

        int disp_x=0;
        int disp_y=0;
        int disp_width=0;
        int disp_height=0;

        // Image sizes come from a decoded bitmap or the 640x480 defaults, so the height here is
        // not 0.
        float float_show_ratio= (float)int_image_width / (float)int_image_height;
        disp_width=int_screen_width;
        // Casts truncate, so the fitted size can be up to one pixel smaller than the exact ratio
        // gives, and odd leftovers put the extra pixel on the right or bottom bar.
        disp_height=(int)(disp_width/float_show_ratio);
        if (disp_height > int_screen_height){
            disp_height =int_screen_height;
            disp_width =(int)(disp_height*float_show_ratio);
        }
        disp_x=(int_screen_width-disp_width)/2;
        disp_y=(int_screen_height-disp_height)/2;

        int_disp_x = disp_x;
        int_disp_y = disp_y;
        int_disp_width = disp_width;
        int_disp_height = disp_height;

        // With the example rectangle, the half-width guide is 240 + 1440/2 = 960 and the thirds
        // are 240 + 480 = 720 and 240 + 960 = 1200.
        int_half_width =  int_disp_x + int_disp_width/2;
        int_one_third_width = int_disp_x + int_disp_width/3;
        int_two_third_width =  int_disp_x + 2*int_disp_width/3;

        int_half_height = int_disp_y + int_disp_height/2;
        int_one_third_height = int_disp_y + int_disp_height/3;
        int_two_third_height = int_disp_y + 2*int_disp_height/3;

        // Rect right and bottom are one past the last pixel, so this covers exactly disp_width by
        // disp_height pixels.
        return new Rect(disp_x, disp_y, disp_x + disp_width, disp_y + disp_height);
    }

    /**
     * Per-frame pipeline: lock the canvas, decode the frame, refit the draw rectangle, optionally
     * save a snapshot, then draw frame and overlays and post. The width and height arguments are
     * not consulted; sizes come from the decoded bitmap.
     */
    @Override
    public void videoStreamCallback(String did, int type, boolean isCameraEvt, byte[] data, int offset, int dataLen, int width, int height) {
        try{
            // lockCanvas gives null when no surface is ready; the early return then leaves nothing
            // for the finally block to post.
            canvas = mSurfaceHolder.lockCanvas();
            if (canvas == null) {
                return;
            }

            // Decodes dataLen bytes beginning at index 1 of data; a frame that does not decode
            // leaves the canvas untouched but it is still posted in finally.
            Bitmap bit = BitmapFactory.decodeByteArray(data, 1, dataLen);
            if (bit!=null) {
                // Updated before setDrawRect so a change in stream resolution is picked up on the
                // same frame.
                int_image_width =  bit.getWidth();
                int_image_height = bit.getHeight();

                // Recomputed on every frame, so view resizes and resolution changes both take
                // effect without extra calls.
                Rect mDestRect = setDrawRect();
                // The flag is cleared before saving so one takePicture request yields one file.
                // The save runs before this frame's DrawMeasure, so a shape committed on this very
                // frame is not in the snapshot.
                if(bool_picture_marker==true) {
                    bool_picture_marker=false;
                    savebitmap(bit);
                }
                // Held while drawing so that setDeleteAction cannot remove a shape while the loop
                // in DrawMeasure is indexing arrayShapes.
                synchronized(mSurfaceHolder) {
                    // Clears the whole canvas first so the letterbox bars are black and no earlier
                    // frame shows through.
                    canvas.drawColor(Color.BLACK);
                    // A null source rectangle scales the whole bitmap into the destination
                    // rectangle.
                    canvas.drawBitmap(bit,null, mDestRect,paint);
                    // Display-to-image scale; with a 640-wide image shown 1440 wide it is 2.25,
                    // and DrawMeasure multiplies stroke widths and text sizes by it.
                    float float_zoom_x = (float)(int_disp_width) / (float)int_image_width;
                    float float_zoom_y = (float)(int_disp_height) / (float)int_image_height;
                    DrawMeasure(paint, mDestRect, canvas, float_zoom_x, float_zoom_y);

                }
            }


        }finally {
            // Posts only a canvas that was actually locked; every successful lockCanvas must be
            // matched by this call or the surface stays locked.
            if(canvas!= null) {
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            }

        }

    }

    /**
     * Connection results are ignored; drawing depends only on videoStreamCallback.
     */
    @Override
    public void videoCallback(String did, int result, int type) {
    }


    /**
     * Only arms a flag; the file is written when the next frame decodes in videoStreamCallback, so
     * with no incoming frames nothing is saved, and passing false cancels a pending request.
     */
    public void takePicture(boolean bool_picture_marker) {

        this.bool_picture_marker = bool_picture_marker;
    }

    public void takeVideos(boolean bool_video_marker) {

        this.bool_video_marker = bool_video_marker;
    }

    /**
     * Saves one frame under a millisecond-timestamp name. With mode 0 the raw frame is saved even
     * if arrayShapes still holds shapes; otherwise the frame is copied into a new bitmap and the
     * stored shapes are drawn on it in image pixels. Pending markers and the mode 11/12 guides are
     * never part of the file.
     */
    private void savebitmap(Bitmap frame) {

        String strfilename = "IMG_"+ System.currentTimeMillis() + ".jpg";
        Bitmap snapBitmap = null;

        // resetAction sets mode 0 without clearing arrayShapes, so after a reset the screen still
        // shows shapes that the snapshot leaves out.
        if(int_measure_mode==0) {
            snapBitmap = frame;
            snapShotManager.saveSnap(snapBitmap, Constant.IMAGE_PATH, strfilename);
        } else {
            //根据传入的背景创建Canvas对象
            Rect dest = new Rect(0, 0, frame.getWidth(), frame.getHeight());
            // int_image_width/height were set from this same frame just before the call, so the
            // new bitmap matches the frame size.
            snapBitmap = Bitmap.createBitmap(int_image_width, int_image_height, Bitmap.Config.ARGB_8888);
            Canvas canvas2= new Canvas(snapBitmap);
            Paint mpaint =new Paint();
            Matrix mm = new Matrix();
            // Identity scale, so the frame is copied pixel for pixel at the origin.
            mm.setScale(1.0f, 1.0f);
            canvas2.drawBitmap(frame, mm, mpaint);

            // Same display-to-image ratio as the live view; DrawMeasureFile divides by it.
            // Example: disp_x 240, zoom 2.25, a stored point at view (960, 540) maps to
            // ((960-240)/2.25, 540/2.25) = (320, 240), the centre of a 640x480 frame.
            float float_zoom_x = (float)(int_disp_width*1.0 / frame.getWidth());
            float float_zoom_y = (float)(int_disp_height*1.0 / frame.getHeight());
            // Guards arrayShapes against setDeleteAction while shapes are drawn into the file.
            synchronized(mSurfaceHolder) {
                DrawMeasureFile(mpaint, dest, canvas2, float_zoom_x, float_zoom_y);
            }

            canvas2.save();
            canvas2.restore();

            // Handed to snapShotManager.saveSnap with Constant.IMAGE_PATH and the generated file
            // name.
            snapShotManager.saveSnap(snapBitmap, Constant.IMAGE_PATH, strfilename);

        }

        // 保存到系统图库
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q) {
            // Only on API levels up to Q the file is also registered with MediaStore through the
            // DATA path column. The path is formed by plain concatenation with no separator added.
            String child_filepath = Constant.IMAGE_PATH + strfilename;

            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATA, child_filepath);

            saved_context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
        }
    }

    /**
     * Ends the current measurement: mode 0 stops guide lines and shape building, and all four
     * pending points are zeroed. Committed shapes stay in arrayShapes and keep being drawn every
     * frame.
     */
    public void resetAction() {

        int_measure_mode=0;

        point_1st_point.x=0;
        point_1st_point.y=0;

        point_2nd_point.x=0;
        point_2nd_point.y=0;

        point_3rd_point.x=0;
        point_3rd_point.y=0;

        point_4th_point.x=0;
        point_4th_point.y=0;

    }
    /**
     * Undo: removes only the most recently finished shape. Nothing happens when the list is empty.
     * It takes the holder lock the stream thread draws the shapes under.
     */
    public void setDeleteAction() {

        synchronized(mSurfaceHolder) {
            int int_size = arrayShapes.size();
            if(int_size>0) {
                arrayShapes.remove(int_size-1);
            }
        }
    }

    /**
     * Records tap number int_step (1 to 4) of a measurement. Each step stores its point and zeroes
     * the later ones, so restarting at step 1 discards a half-finished shape. Mode and text are
     * updated on every call, even for a step outside 1 to 4, and the shape itself is committed by
     * DrawMeasure on the next frame. Example: in mode 2, steps 1, 2 and 3 give start, end and
     * label position, and the following frame stores the line.
     */
    public void setPointAction(Point pt,int int_step,int int_mode,String input_value) {

        // Changing the mode mid-sequence keeps points already placed, so they count toward the new
        // mode.
        int_measure_mode=int_mode;
        string_input_value=input_value;

        if(int_step==1) {
            // Stores the caller's object, not a copy.
            point_1st_point = pt;

            point_2nd_point.x=0;
            point_2nd_point.y=0;

            point_3rd_point.x=0;
            point_3rd_point.y=0;

            point_4th_point.x=0;
            point_4th_point.y=0;

        } else if(int_step==2) {
            point_2nd_point = pt;

            point_3rd_point.x=0;
            point_3rd_point.y=0;

        } else if(int_step==3) {
            point_3rd_point = pt;

            point_4th_point.x=0;
            point_4th_point.y=0;

        } else if(int_step==4) {
            point_4th_point = pt;
        }
    }

    /**
     * Takes effect on the next frame for every stored shape, since measurements are recomputed on
     * each draw rather than stored.
     */
    public void setMagAction(float mag) {

        float_mag=mag;
    }

    /**
     * Runs for each frame under the holder lock. The first part handles the current mode: it draws
     * a 20-pixel crosshair on each pending point and, once enough points are set, appends a Shape
     * and zeroes the points. The second part redraws every stored shape with its measurement text.
     * Shape creation therefore happens only while frames arrive.
     */
    public final void DrawMeasure(Paint paint, Rect mDestRect, Canvas canvas, float float_zoom_x, float float_zoom_y) {

        int i;

        if(int_measure_mode==1) {
            //直线1
            paint.setColor(Constant.int_color);
            // Stroke width follows the display scale; line size 2 at zoom 2.25 draws 4.5 pixels
            // wide.
            paint.setStrokeWidth(Constant.int_line_size*float_zoom_x);

            // Crosshair arms are a fixed 10 pixels each way in view pixels; only the stroke width
            // is scaled.
            if(point_1st_point.x!=0 && point_1st_point.y!=0 ) {
                canvas.drawLine(point_1st_point.x - 10, point_1st_point.y,point_1st_point.x+10, point_1st_point.y, paint);
                canvas.drawLine(point_1st_point.x, point_1st_point.y -10,point_1st_point.x, point_1st_point.y+10, paint);
            }
            if(point_2nd_point.x!=0 && point_2nd_point.y!=0 ) {
                canvas.drawLine(point_2nd_point.x - 10, point_2nd_point.y,point_2nd_point.x+10, point_2nd_point.y, paint);
                canvas.drawLine(point_2nd_point.x, point_2nd_point.y -10,point_2nd_point.x, point_2nd_point.y+10, paint);
            }

           if(point_1st_point.x!=0 && point_1st_point.y!=0 && point_2nd_point.x!=0 && point_2nd_point.y!=0 && point_3rd_point.x!=0 && point_3rd_point.y!=0) {
                point_1st_point.x=0;
                point_1st_point.y=0;

                point_2nd_point.x=0;
                point_2nd_point.y=0;

                point_3rd_point.x=0;
                point_3rd_point.y=0;
            }

        } else if(int_measure_mode==2) {
            //直线2
            paint.setColor(Constant.int_color);
            paint.setStrokeWidth(Constant.int_line_size*float_zoom_x);

            if(point_1st_point.x!=0 && point_1st_point.y!=0 ) {
                canvas.drawLine(point_1st_point.x - 10, point_1st_point.y,point_1st_point.x+10, point_1st_point.y, paint);
                canvas.drawLine(point_1st_point.x, point_1st_point.y -10,point_1st_point.x, point_1st_point.y+10, paint);
            }
            if(point_2nd_point.x!=0 && point_2nd_point.y!=0 ) {
                canvas.drawLine(point_2nd_point.x - 10, point_2nd_point.y,point_2nd_point.x+10, point_2nd_point.y, paint);
                canvas.drawLine(point_2nd_point.x, point_2nd_point.y -10,point_2nd_point.x, point_2nd_point.y+10, paint);
            }

            // Mode 2 needs three points: start, end, and where the length label goes.
            if(point_1st_point.x!=0 && point_1st_point.y!=0 && point_2nd_point.x!=0 && point_2nd_point.y!=0 && point_3rd_point.x!=0 && point_3rd_point.y!=0) {

                // Values are copied into new Points because the pending fields are zeroed just
                // below; sharing the objects would zero the stored shape too.
                int int_start_x = point_1st_point.x;
                int int_start_y = point_1st_point.y;

                int int_end_x = point_2nd_point.x;
                int int_end_y = point_2nd_point.y;

                int int_text_x = point_3rd_point.x;
                int int_text_y = point_3rd_point.y;

                // Each shape is created with the Constant unit, decimals, line size, colour and
                // font size current at commit time.
                Shape shape = new Shape(2, Constant.string_unit, Constant.int_decimal, Constant.int_line_size, Constant.int_color, Constant.int_font_size);
                shape.arrayPoint.add(new Point(int_start_x, int_start_y));
                shape.arrayPoint.add(new Point(int_end_x, int_end_y));
                shape.arrayPoint.add(new Point(int_text_x, int_text_y));

                arrayShapes.add(shape);

                // Zeroing after the commit is what stops the next frame from appending the same
                // shape again.
                point_1st_point.x=0;
                point_1st_point.y=0;

                point_2nd_point.x=0;
                point_2nd_point.y=0;

                point_3rd_point.x=0;
                point_3rd_point.y=0;
            }
        } else if(int_measure_mode==3) {
            //圆
            paint.setColor(Constant.int_color);
            paint.setStrokeWidth(Constant.int_line_size*float_zoom_x);

            if(point_1st_point.x!=0 && point_1st_point.y!=0 ) {
                canvas.drawLine(point_1st_point.x - 10, point_1st_point.y,point_1st_point.x+10, point_1st_point.y, paint);
                canvas.drawLine(point_1st_point.x, point_1st_point.y -10,point_1st_point.x, point_1st_point.y+10, paint);
            }
            if(point_2nd_point.x!=0 && point_2nd_point.y!=0 ) {
                canvas.drawLine(point_2nd_point.x - 10, point_2nd_point.y,point_2nd_point.x+10, point_2nd_point.y, paint);
                canvas.drawLine(point_2nd_point.x, point_2nd_point.y -10,point_2nd_point.x, point_2nd_point.y+10, paint);
            }
            if(point_3rd_point.x!=0 && point_3rd_point.y!=0 ) {
                canvas.drawLine(point_3rd_point.x - 10, point_3rd_point.y,point_3rd_point.x+10, point_3rd_point.y, paint);
                canvas.drawLine(point_3rd_point.x, point_3rd_point.y -10,point_3rd_point.x, point_3rd_point.y+10, paint);
            }

            // Mode 3 takes three points on the circle's edge plus a fourth for the label;
            // crosshairs are drawn only for the first three.
            if(point_1st_point.x!=0 && point_1st_point.y!=0 && point_2nd_point.x!=0 && point_2nd_point.y!=0 && point_3rd_point.x!=0 && point_3rd_point.y!=0 && point_4th_point.x!=0 && point_4th_point.y!=0) {

                int int_start_x = point_1st_point.x;
                int int_start_y = point_1st_point.y;

                int int_end_x = point_2nd_point.x;
                int int_end_y = point_2nd_point.y;

                int int_text_x = point_3rd_point.x;
                int int_text_y = point_3rd_point.y;

                int int_text2_x = point_4th_point.x;
                int int_text2_y = point_4th_point.y;

                Shape shape = new Shape(3, Constant.string_unit, Constant.int_decimal, Constant.int_line_size, Constant.int_color, Constant.int_font_size);
                shape.arrayPoint.add(new Point(int_start_x, int_start_y));
                shape.arrayPoint.add(new Point(int_end_x, int_end_y));
                shape.arrayPoint.add(new Point(int_text_x, int_text_y));
                shape.arrayPoint.add(new Point(int_text2_x, int_text2_y));

                arrayShapes.add(shape);

                point_1st_point.x=0;
                point_1st_point.y=0;

                point_2nd_point.x=0;
                point_2nd_point.y=0;

                point_3rd_point.x=0;
                point_3rd_point.y=0;

                point_4th_point.x=0;
                point_4th_point.y=0;

            }
        } else if(int_measure_mode==4) {
            //角度
            paint.setColor(Constant.int_color);
            paint.setStrokeWidth(Constant.int_line_size*float_zoom_x);

            if(point_1st_point.x!=0 && point_1st_point.y!=0 ) {
                canvas.drawLine(point_1st_point.x - 10, point_1st_point.y,point_1st_point.x+10, point_1st_point.y, paint);
                canvas.drawLine(point_1st_point.x, point_1st_point.y -10,point_1st_point.x, point_1st_point.y+10, paint);
            }
            if(point_2nd_point.x!=0 && point_2nd_point.y!=0 ) {
                canvas.drawLine(point_2nd_point.x - 10, point_2nd_point.y,point_2nd_point.x+10, point_2nd_point.y, paint);
                canvas.drawLine(point_2nd_point.x, point_2nd_point.y -10,point_2nd_point.x, point_2nd_point.y+10, paint);
            }
            if(point_3rd_point.x!=0 && point_3rd_point.y!=0 ) {
                canvas.drawLine(point_3rd_point.x - 10, point_3rd_point.y,point_3rd_point.x+10, point_3rd_point.y, paint);
                canvas.drawLine(point_3rd_point.x, point_3rd_point.y -10,point_3rd_point.x, point_3rd_point.y+10, paint);
            }

            // Mode 4 measures the angle at the second point between the first and third, with the
            // fourth placing the text.
            if(point_1st_point.x!=0 && point_1st_point.y!=0 && point_2nd_point.x!=0 && point_2nd_point.y!=0 && point_3rd_point.x!=0 && point_3rd_point.y!=0 && point_4th_point.x!=0 && point_4th_point.y!=0) {

                int int_start_x = point_1st_point.x;
                int int_start_y = point_1st_point.y;

                int int_end_x = point_2nd_point.x;
                int int_end_y = point_2nd_point.y;

                int int_text_x = point_3rd_point.x;
                int int_text_y = point_3rd_point.y;

                int int_text2_x = point_4th_point.x;
                int int_text2_y = point_4th_point.y;

                Shape shape = new Shape(4, Constant.string_unit, Constant.int_decimal, Constant.int_line_size, Constant.int_color, Constant.int_font_size);
                shape.arrayPoint.add(new Point(int_start_x,int_start_y));
                shape.arrayPoint.add(new Point(int_end_x, int_end_y));
                shape.arrayPoint.add(new Point(int_text_x,int_text_y));
                shape.arrayPoint.add(new Point(int_text2_x,int_text2_y));

                arrayShapes.add(shape);

                point_1st_point.x=0;
                point_1st_point.y=0;

                point_2nd_point.x=0;
                point_2nd_point.y=0;

                point_3rd_point.x=0;
                point_3rd_point.y=0;

                point_4th_point.x=0;
                point_4th_point.y=0;

            }
        } else if(int_measure_mode==5) {

            paint.setColor(Constant.int_color);
            paint.setStrokeWidth(Constant.int_line_size*float_zoom_x);

            if(point_1st_point.x!=0 && point_1st_point.y!=0 ) {
                canvas.drawLine(point_1st_point.x - 10, point_1st_point.y,point_1st_point.x+10, point_1st_point.y, paint);
                canvas.drawLine(point_1st_point.x, point_1st_point.y -10,point_1st_point.x, point_1st_point.y+10, paint);
            }
            if(point_2nd_point.x!=0 && point_2nd_point.y!=0 ) {
                canvas.drawLine(point_2nd_point.x - 10, point_2nd_point.y,point_2nd_point.x+10, point_2nd_point.y, paint);
                canvas.drawLine(point_2nd_point.x, point_2nd_point.y -10,point_2nd_point.x, point_2nd_point.y+10, paint);
            }
            // Mode 5 takes two opposite rectangle corners and a label point; crosshairs are drawn
            // only for the corners.
            if(point_1st_point.x!=0 && point_1st_point.y!=0 && point_2nd_point.x!=0 && point_2nd_point.y!=0 && point_3rd_point.x!=0 && point_3rd_point.y!=0) {

                int int_start_x = point_1st_point.x;
                int int_start_y = point_1st_point.y;

                int int_end_x = point_2nd_point.x;
                int int_end_y = point_2nd_point.y;

                int int_text_x = point_3rd_point.x;
                int int_text_y = point_3rd_point.y;

                Shape shape = new Shape(5, Constant.string_unit, Constant.int_decimal, Constant.int_line_size, Constant.int_color, Constant.int_font_size);
                shape.arrayPoint.add(new Point(int_start_x, int_start_y));
                shape.arrayPoint.add(new Point(int_end_x, int_end_y));
                shape.arrayPoint.add(new Point(int_text_x, int_text_y));

                arrayShapes.add(shape);

                point_1st_point.x=0;
                point_1st_point.y=0;

                point_2nd_point.x=0;
                point_2nd_point.y=0;

                point_3rd_point.x=0;
                point_3rd_point.y=0;

            }
        } else if(int_measure_mode==8) {
            paint.setColor(Constant.int_color);
            paint.setStrokeWidth(Constant.int_line_size*float_zoom_x);

            if(point_1st_point.x!=0 && point_1st_point.y!=0 ) {
                canvas.drawLine(point_1st_point.x - 10, point_1st_point.y,point_1st_point.x+10, point_1st_point.y, paint);
                canvas.drawLine(point_1st_point.x, point_1st_point.y -10,point_1st_point.x, point_1st_point.y+10, paint);
            }
            if(point_2nd_point.x!=0 && point_2nd_point.y!=0 ) {
                canvas.drawLine(point_2nd_point.x - 10, point_2nd_point.y,point_2nd_point.x+10, point_2nd_point.y, paint);
                canvas.drawLine(point_2nd_point.x, point_2nd_point.y -10,point_2nd_point.x, point_2nd_point.y+10, paint);
            }
            if(point_3rd_point.x!=0 && point_3rd_point.y!=0 ) {
                canvas.drawLine(point_3rd_point.x - 10, point_3rd_point.y,point_3rd_point.x+10, point_3rd_point.y, paint);
                canvas.drawLine(point_3rd_point.x, point_3rd_point.y -10,point_3rd_point.x, point_3rd_point.y+10, paint);
            }

            // Mode 8 draws crosshairs for three points and commits a style 8 shape once all four
            // are set.
            if(point_1st_point.x!=0 && point_1st_point.y!=0 && point_2nd_point.x!=0 && point_2nd_point.y!=0 && point_3rd_point.x!=0 && point_3rd_point.y!=0 && point_4th_point.x!=0 && point_4th_point.y!=0) {

                int int_start_x = point_1st_point.x;
                int int_start_y = point_1st_point.y;

                int int_end_x = point_2nd_point.x;
                int int_end_y = point_2nd_point.y;

                int int_text_x = point_3rd_point.x;
                int int_text_y = point_3rd_point.y;

                int int_text2_x = point_4th_point.x;
                int int_text2_y = point_4th_point.y;

                Shape shape = new Shape(8, Constant.string_unit, Constant.int_decimal, Constant.int_line_size, Constant.int_color, Constant.int_font_size);
                shape.arrayPoint.add(new Point(int_start_x, int_start_y));
                shape.arrayPoint.add(new Point(int_end_x, int_end_y));
                shape.arrayPoint.add(new Point(int_text_x, int_text_y));
                shape.arrayPoint.add(new Point(int_text2_x, int_text2_y));

                arrayShapes.add(shape);

                point_1st_point.x=0;
                point_1st_point.y=0;

                point_2nd_point.x=0;
                point_2nd_point.y=0;

                point_3rd_point.x=0;
                point_3rd_point.y=0;

                point_4th_point.x=0;
                point_4th_point.y=0;

            }
        } else if(int_measure_mode==6) {
            //如果保存的点不为空时，添加点信息
            //添加成功后需要清空所有点的位置信息以及输入信息
            if(point_1st_point.x!=0 && point_1st_point.y!=0 && point_2nd_point.x!=0 && point_2nd_point.y!=0 ) {

                // No crosshairs are drawn in mode 6. The first point only gates the commit; the
                // text is anchored at the second point, and empty or null text is discarded while
                // the points are still cleared.
                if(string_input_value!=null && string_input_value.equals("")==false ) {

                    int int_text_x = point_2nd_point.x;
                    int int_text_y = point_2nd_point.y;

                    Shape shape = new Shape(6, Constant.string_unit, Constant.int_decimal, Constant.int_line_size, Constant.int_color, Constant.int_font_size);
                    shape.arrayPoint.add(new Point(int_text_x, int_text_y));
                    shape.sText=string_input_value;
                    arrayShapes.add(shape);
                }
                //清空输入信息
                string_input_value="";
                //清空位置信息
                point_1st_point.x=0;
                point_1st_point.y=0;

                point_2nd_point.x=0;
                point_2nd_point.y=0;

            }

        }
        else if(int_measure_mode==11) {

            // Mode 11 draws a centred cross over the image rectangle; guides are recomputed each
            // frame and are never stored or saved.
            paint.setColor(Constant.int_color);
            paint.setStrokeWidth(Constant.int_line_size*float_zoom_x);

            canvas.drawLine(mDestRect.left, int_half_height , mDestRect.right,int_half_height, paint);
            canvas.drawLine( int_half_width,mDestRect.top, int_half_width,mDestRect.bottom,  paint);

        }
        else if(int_measure_mode==12) {

            paint.setColor(Constant.int_color);
            paint.setStrokeWidth(Constant.int_line_size*float_zoom_x);

            // Mode 12 draws the rule-of-thirds grid; for the 240..1680 example rectangle the
            // vertical lines sit at x = 720 and x = 1200.
            canvas.drawLine(mDestRect.left, int_one_third_height , mDestRect.right,int_one_third_height,  paint);
            canvas.drawLine(mDestRect.left, int_two_third_height , mDestRect.right,int_two_third_height, paint);

            canvas.drawLine( int_one_third_width,mDestRect.top,  int_one_third_width,mDestRect.bottom, paint);
            canvas.drawLine( int_two_third_width,mDestRect.top,  int_two_third_width,mDestRect.bottom, paint);
        }

        // Runs whatever the mode is, drawing shapes in the order they were committed, so later
        // shapes paint over earlier ones.
        int int_size = arrayShapes.size();
        for(i=0;i<int_size;i++) {

            Shape shape = arrayShapes.get(i);

            if(shape.currentshapstyle==1) {
                //直线1
                paint.setColor(shape.currentcolor);
                // The shared paint is reset for each shape, since the previous shape may have left
                // a different colour, width or size.
                paint.setStrokeWidth(shape.currentlinesize*float_zoom_x);
                canvas.drawLine(shape.arrayPoint.get(0).x, shape.arrayPoint.get(0).y, shape.arrayPoint.get(1).x, shape.arrayPoint.get(1).y, paint);
                paint.setColor(shape.currentcolor);
                paint.setTextSize(shape.currentfontsize*float_zoom_x);

                // Distance in view pixels, scaled by onePixelLength and float_mag. Example: 300
                // pixels in mm with mag 60 gives 300 * 0.379187 / 60 = 1.89594; two decimals round
                // it to 1.9, and Double.toString drops the trailing zero.
                double double_l=Math.sqrt(Math.pow((shape.arrayPoint.get(1).y-shape.arrayPoint.get(0).y),2)+Math.pow((shape.arrayPoint.get(1).x-shape.arrayPoint.get(0).x),2));
                double_l=double_l*onePixelLength()/float_mag;

                // Only 2 to 5 decimals are handled; any other setting, 0 and 1 included, prints
                // 0.0.
                if(shape.currentdecimal==2) {
                    double_l=(Math.round(double_l*100)/100.0);
                } else if(shape.currentdecimal==3) {
                    double_l=(Math.round(double_l*1000)/1000.0);
                } else if(shape.currentdecimal==4) {
                    double_l=(Math.round(double_l*10000)/10000.0);
                } else if(shape.currentdecimal==5) {
                    double_l=(Math.round(double_l*100000)/100000.0);
                } else {
                    double_l=0.0;
                }

                // The unit text comes from Constant.string_unit at draw time, as does the scale in
                // onePixelLength.
                canvas.drawText(String.format("L:%s%s", Double.toString(double_l), Constant.string_unit), shape.arrayPoint.get(2).x, shape.arrayPoint.get(2).y, paint);

            }  else if(shape.currentshapstyle==2) {
                //直线2
                paint.setColor(shape.currentcolor);
                paint.setStrokeWidth(shape.currentlinesize*float_zoom_x);
                canvas.drawLine(shape.arrayPoint.get(0).x, shape.arrayPoint.get(0).y, shape.arrayPoint.get(1).x, shape.arrayPoint.get(1).y, paint);
                paint.setColor(shape.currentcolor);
                paint.setTextSize(shape.currentfontsize*float_zoom_x);

                double double_l=Math.sqrt(Math.pow((shape.arrayPoint.get(1).y-shape.arrayPoint.get(0).y)*1.0,2)+Math.pow((shape.arrayPoint.get(1).x-shape.arrayPoint.get(0).x)*1.0,2));
                double_l=double_l*onePixelLength()/float_mag;

                if(shape.currentdecimal==2) {
                    double_l=(Math.round(double_l*100)/100.0);
                } else if(shape.currentdecimal==3) {
                    double_l=(Math.round(double_l*1000)/1000.0);
                } else if(shape.currentdecimal==4) {
                    double_l=(Math.round(double_l*10000)/10000.0);
                } else if(shape.currentdecimal==5) {
                    double_l=(Math.round(double_l*100000)/100000.0);
                } else {
                    double_l=0.0;
                }

                canvas.drawText(String.format("L:%s%s", Double.toString(double_l), Constant.string_unit), shape.arrayPoint.get(2).x, shape.arrayPoint.get(2).y, paint);

            } else if(shape.currentshapstyle==3) {
                //圆
                paint.setColor(shape.currentcolor);
                paint.setStrokeWidth(shape.currentlinesize*float_zoom_x);
                // The circle needs STROKE to draw as an outline; FILL is set back afterwards for
                // the text and the shapes after it.
                paint.setStyle(Paint.Style.STROKE);

                // The centre comes from the three edge points and the radius is its distance to
                // the first; collinear points make the centre the first point and the radius 0.
                Point point_center = GetCenterOfCircle(shape.arrayPoint.get(0),shape.arrayPoint.get(1),shape.arrayPoint.get(2));
                double double_r = Math.sqrt(Math.pow((point_center.y-shape.arrayPoint.get(0).y)*1.0,2)+Math.pow((point_center.x-shape.arrayPoint.get(0).x)*1.0,2));
                canvas.drawCircle(point_center.x,point_center.y,(float)double_r,paint);

                paint.setColor(shape.currentcolor);
                paint.setTextSize(shape.currentfontsize*float_zoom_x);
                paint.setStyle(Paint.Style.FILL);

                // Radius converted to units before area and circumference are derived. Example:
                // 120 pixels in mm with mag 60 gives r = 0.758374, area = 1.80682, circumference =
                // 4.76503, printed at two decimals as 0.76, 1.81 and 4.77.
                double_r=double_r*onePixelLength()/float_mag;
                double double_s=Math.PI*double_r*double_r;
                double double_c=2*Math.PI*double_r;

                if(shape.currentdecimal==2) {
                    double_r=(Math.round(double_r*100)/100.0);
                    double_s=(Math.round(double_s*100)/100.0);
                    double_c=(Math.round(double_c*100)/100.0);
                } else if(shape.currentdecimal==3) {
                    double_r=(Math.round(double_r*1000)/1000.0);
                    double_s=(Math.round(double_s*1000)/1000.0);
                    double_c=(Math.round(double_c*1000)/1000.0);
                } else if(shape.currentdecimal==4) {
                    double_r=(Math.round(double_r*10000)/10000.0);
                    double_s=(Math.round(double_s*10000)/10000.0);
                    double_c=(Math.round(double_c*10000)/10000.0);
                } else if(shape.currentdecimal==5) {
                    double_r=(Math.round(double_r*100000)/100000.0);
                    double_s=(Math.round(double_s*100000)/100000.0);
                    double_c=(Math.round(double_c*100000)/100000.0);
                } else {
                    double_r=0.0;
                    double_s=0.0;
                    double_c=0.0;
                }

                String string_text_r=String.format("R:%s%s", Double.toString(double_r),Constant.string_unit);
                String string_text_s=String.format("A:%s%s²", Double.toString(double_s),Constant.string_unit);
                String string_text_c=String.format("C:%s%s", Double.toString(double_c),Constant.string_unit);

                canvas.drawText(string_text_r, shape.arrayPoint.get(3).x, shape.arrayPoint.get(3).y, paint);
                // The three values are stacked one scaled font size apart below the label point.
                canvas.drawText(string_text_s, shape.arrayPoint.get(3).x, shape.arrayPoint.get(3).y+shape.currentfontsize*float_zoom_x, paint);
                canvas.drawText(string_text_c, shape.arrayPoint.get(3).x, shape.arrayPoint.get(3).y+shape.currentfontsize*2*float_zoom_x, paint);

            } else if(shape.currentshapstyle==4) {
                //角度
                paint.setColor(shape.currentcolor);
                paint.setStrokeWidth(shape.currentlinesize*float_zoom_x);
                canvas.drawLine(shape.arrayPoint.get(0).x, shape.arrayPoint.get(0).y, shape.arrayPoint.get(1).x, shape.arrayPoint.get(1).y, paint);
                canvas.drawLine(shape.arrayPoint.get(1).x, shape.arrayPoint.get(1).y, shape.arrayPoint.get(2).x, shape.arrayPoint.get(2).y, paint);
                // Passes the two segments as first-to-vertex and vertex-to-third, so calcAngle
                // works out the angle at the vertex point.
                double double_angle=calcAngle(shape.arrayPoint.get(0).x,shape.arrayPoint.get(0).y,shape.arrayPoint.get(1).x,shape.arrayPoint.get(1).y,shape.arrayPoint.get(1).x,shape.arrayPoint.get(1).y,shape.arrayPoint.get(2).x,shape.arrayPoint.get(2).y);

                paint.setColor(shape.currentcolor);
                paint.setTextSize(shape.currentfontsize*float_zoom_x);

                if(shape.currentdecimal==2) {
                    double_angle=(Math.round(double_angle*100)/100.0);
                } else if(shape.currentdecimal==3) {
                    double_angle=(Math.round(double_angle*1000)/1000.0);
                } else if(shape.currentdecimal==4) {
                    double_angle=(Math.round(double_angle*10000)/10000.0);
                } else if(shape.currentdecimal==5) {
                    double_angle=(Math.round(double_angle*100000)/100000.0);
                } else {
                    double_angle=0.0;
                }

                // Degrees from 0 to 180, printed without a unit string.
                canvas.drawText(Double.toString(double_angle)+"°", shape.arrayPoint.get(3).x, shape.arrayPoint.get(3).y, paint);

            } else if(shape.currentshapstyle==5) {
                //矩形
                paint.setColor(shape.currentcolor);
                paint.setStrokeWidth(shape.currentlinesize*float_zoom_x);
                paint.setStyle(Paint.Style.STROKE);
                // The stored corners are given directly as left, top, right and bottom.
                canvas.drawRect(shape.arrayPoint.get(0).x, shape.arrayPoint.get(0).y, shape.arrayPoint.get(1).x, shape.arrayPoint.get(1).y, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(shape.currentcolor);
                paint.setTextSize(shape.currentfontsize*float_zoom_x);

                // Sides are the absolute corner differences, so the corner order does not matter
                // for the text. Example: 300 by 150 pixels in mm with mag 60 gives W 1.89594, H
                // 0.94797 and area 1.79729, printed at two decimals as 1.9, 0.95 and 1.8; area is
                // multiplied before rounding.
                double double_w=Math.abs(shape.arrayPoint.get(1).x-shape.arrayPoint.get(0).x);
                double double_h=Math.abs(shape.arrayPoint.get(1).y-shape.arrayPoint.get(0).y);

                double_w=double_w*onePixelLength()/float_mag;
                double_h=double_h*onePixelLength()/float_mag;
                double double_s=double_w*double_h;

                if(shape.currentdecimal==2) {
                    double_w=(Math.round(double_w*100)/100.0);
                    double_h=(Math.round(double_h*100)/100.0);
                    double_s=(Math.round(double_s*100)/100.0);
                } else if(shape.currentdecimal==3) {
                    double_w=(Math.round(double_w*1000)/1000.0);
                    double_h=(Math.round(double_h*1000)/1000.0);
                    double_s=(Math.round(double_s*1000)/1000.0);
                } else if(shape.currentdecimal==4) {
                    double_w=(Math.round(double_w*10000)/10000.0);
                    double_h=(Math.round(double_h*10000)/10000.0);
                    double_s=(Math.round(double_s*10000)/10000.0);
                } else if(shape.currentdecimal==5) {
                    double_w=(Math.round(double_w*100000)/100000.0);
                    double_h=(Math.round(double_h*100000)/100000.0);
                    double_s=(Math.round(double_s*100000)/100000.0);
                } else {
                    double_w=0.0;
                    double_h=0.0;
                    double_s=0.0;
                }

                String string_show_width =String.format("W:%s%s", Double.toString(double_w),Constant.string_unit);
                String string_show_height =String.format("H:%s%s", Double.toString(double_h),Constant.string_unit);
                String string_show_square =String.format("A:%s%s²", Double.toString(double_s),Constant.string_unit);

                canvas.drawText(string_show_width, shape.arrayPoint.get(2).x, shape.arrayPoint.get(2).y, paint);
                canvas.drawText(string_show_height , shape.arrayPoint.get(2).x, shape.arrayPoint.get(2).y+shape.currentfontsize*float_zoom_x, paint);
                canvas.drawText(string_show_square , shape.arrayPoint.get(2).x, shape.arrayPoint.get(2).y+shape.currentfontsize*2*float_zoom_x, paint);

            } else if(shape.currentshapstyle==6) {
                paint.setColor(shape.currentcolor);
                paint.setTextSize(shape.currentfontsize*float_zoom_x);

                // A text shape has a single point, its baseline start.
                canvas.drawText(shape.sText, shape.arrayPoint.get(0).x, shape.arrayPoint.get(0).y, paint);

            }
        }
    }



    //保存图片时绘制测量框，坐标从显示区域换算到原图
    public final void DrawMeasureFile(Paint paint, Rect mDestRect, Canvas canvas, float float_zoom_x, float float_zoom_y) {

        // Draws only the committed shapes, never pending markers or guides, onto the image-sized
        // canvas. Coordinates are mapped as (view - display origin) / zoom, while stroke and text
        // sizes are used unscaled because the canvas is already in image pixels. The measurement
        // values are still computed from the stored view coordinates, so the numbers in the file
        // match the on-screen labels.
        int i;
        int int_size = arrayShapes.size();
        for(i=0;i<int_size;i++) {

            Shape shape = arrayShapes.get(i);

            if(shape.currentshapstyle==1) {
                //直线1
                paint.setColor(shape.currentcolor);
                paint.setStrokeWidth(shape.currentlinesize);

                // Each endpoint goes through the same mapping as the 227 example, x and y using
                // their own zoom factor.
                canvas.drawLine((shape.arrayPoint.get(0).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(0).y-int_disp_y)/float_zoom_y, (shape.arrayPoint.get(1).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(1).y-int_disp_y)/float_zoom_y, paint);
                paint.setColor(shape.currentcolor);
                paint.setTextSize(shape.currentfontsize);

                // Same view-pixel distance as DrawMeasure, so the saved label and the live label
                // agree.
                double double_l=Math.sqrt(Math.pow((shape.arrayPoint.get(1).y-shape.arrayPoint.get(0).y),2)+Math.pow((shape.arrayPoint.get(1).x-shape.arrayPoint.get(0).x),2));
                double_l=double_l*onePixelLength()/float_mag;

                if(shape.currentdecimal==2) {
                    double_l=(Math.round(double_l*100)/100.0);
                } else if(shape.currentdecimal==3) {
                    double_l=(Math.round(double_l*1000)/1000.0);
                } else if(shape.currentdecimal==4) {
                    double_l=(Math.round(double_l*10000  )/10000.0);
                } else if(shape.currentdecimal==5) {
                    double_l=(Math.round(double_l*100000)/100000.0);
                } else {
                    double_l=0.0;
                }

                canvas.drawText(String.format("L:%s%s", Double.toString(double_l), Constant.string_unit), (shape.arrayPoint.get(2).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(2).y-int_disp_y)/float_zoom_y, paint);

            }  else if(shape.currentshapstyle==2) {
                //直线2
                paint.setColor(shape.currentcolor);
                paint.setStrokeWidth(shape.currentlinesize);

                canvas.drawLine((shape.arrayPoint.get(0).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(0).y-int_disp_y)/float_zoom_y, (shape.arrayPoint.get(1).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(1).y-int_disp_y)/float_zoom_y, paint);
                paint.setColor(shape.currentcolor);
                paint.setTextSize(shape.currentfontsize);

                double double_l=Math.sqrt(Math.pow((shape.arrayPoint.get(1).y-shape.arrayPoint.get(0).y)*1.0,2)+Math.pow((shape.arrayPoint.get(1).x-shape.arrayPoint.get(0).x)*1.0,2));
                double_l=double_l*onePixelLength()/float_mag;

                if(shape.currentdecimal==2) {
                    double_l=(Math.round(double_l*100)/100.0);
                } else if(shape.currentdecimal==3) {
                    double_l=(Math.round(double_l*1000)/1000.0);
                } else if(shape.currentdecimal==4) {
                    double_l=(Math.round(double_l*10000)/10000.0);
                } else if(shape.currentdecimal==5) {
                    double_l=(Math.round(double_l*100000)/100000.0);
                } else {
                    double_l=0.0;
                }

                canvas.drawText(String.format("L:%s%s", Double.toString(double_l), Constant.string_unit), (shape.arrayPoint.get(2).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(2).y-int_disp_y)/float_zoom_y, paint);
            } else if(shape.currentshapstyle==3) {
                //圆
                paint.setColor(shape.currentcolor);
                paint.setStrokeWidth(shape.currentlinesize);
                paint.setStyle(Paint.Style.STROKE);
                Point point_center = GetCenterOfCircle(shape.arrayPoint.get(0),shape.arrayPoint.get(1),shape.arrayPoint.get(2));
                double double_r = Math.sqrt(Math.pow((point_center.y-shape.arrayPoint.get(0).y)*1.0,2)+Math.pow((point_center.x-shape.arrayPoint.get(0).x)*1.0,2));
                // The radius in view pixels becomes image pixels by dividing by the horizontal
                // zoom; the aspect ratio is kept on screen, so both zooms are nearly equal.
                canvas.drawCircle((point_center.x-int_disp_x)/float_zoom_x,(point_center.y-int_disp_y)/float_zoom_y,(float)double_r/float_zoom_x,paint);
                paint.setColor(shape.currentcolor);
                paint.setTextSize(shape.currentfontsize);
                paint.setStyle(Paint.Style.FILL);

                double_r=double_r*onePixelLength()/float_mag;
                double double_s=Math.PI*double_r*double_r;
                double double_c=2*Math.PI*double_r;

                if(shape.currentdecimal==2) {
                    double_r=(Math.round(double_r*100)/100.0);
                    double_s=(Math.round(double_s*100)/100.0);
                    double_c=(Math.round(double_c*100)/100.0);
                } else if(shape.currentdecimal==3) {
                    double_r=(Math.round(double_r*1000)/1000.0);
                    double_s=(Math.round(double_s*1000)/1000.0);
                    double_c=(Math.round(double_c*1000)/1000.0);
                } else if(shape.currentdecimal==4) {
                    double_r=(Math.round(double_r*10000)/10000.0);
                    double_s=(Math.round(double_s*10000)/10000.0);
                    double_c=(Math.round(double_c*10000)/10000.0);
                } else if(shape.currentdecimal==5) {
                    double_r=(Math.round(double_r*100000)/100000.0);
                    double_s=(Math.round(double_s*100000)/100000.0);
                    double_c=(Math.round(double_c*100000)/100000.0);
                } else {
                    double_r=0.0;
                    double_s=0.0;
                    double_c=0.0;
                }

                String string_text_r=String.format("R:%s%s", Double.toString(double_r),Constant.string_unit);
                String string_text_s=String.format("A:%s%s²", Double.toString(double_s),Constant.string_unit);
                String string_text_c=String.format("C:%s%s", Double.toString(double_c),Constant.string_unit);

                canvas.drawText(string_text_r, (shape.arrayPoint.get(3).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(3).y-int_disp_y)/float_zoom_y, paint);
                // Lines are spaced by the raw font size because text sizes here are in image
                // pixels.
                canvas.drawText(string_text_s, (shape.arrayPoint.get(3).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(3).y-int_disp_y)/float_zoom_y+shape.currentfontsize, paint);
                canvas.drawText(string_text_c, (shape.arrayPoint.get(3).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(3).y-int_disp_y)/float_zoom_y+shape.currentfontsize*2, paint);

            } else if(shape.currentshapstyle==4) {
                //角度
                paint.setColor(shape.currentcolor);
                paint.setStrokeWidth(shape.currentlinesize);
                canvas.drawLine((shape.arrayPoint.get(0).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(0).y-int_disp_y)/float_zoom_y, (shape.arrayPoint.get(1).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(1).y-int_disp_y)/float_zoom_y, paint);
                canvas.drawLine((shape.arrayPoint.get(1).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(1).y-int_disp_y)/float_zoom_y, (shape.arrayPoint.get(2).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(2).y-int_disp_y)/float_zoom_y, paint);
                double double_angle=calcAngle(shape.arrayPoint.get(0).x,shape.arrayPoint.get(0).y,shape.arrayPoint.get(1).x,shape.arrayPoint.get(1).y,shape.arrayPoint.get(1).x,shape.arrayPoint.get(1).y,shape.arrayPoint.get(2).x,shape.arrayPoint.get(2).y);
                paint.setColor(shape.currentcolor);
                paint.setTextSize(shape.currentfontsize);


                if(shape.currentdecimal==2) {
                    double_angle=(Math.round(double_angle*100)/100.0);
                } else if(shape.currentdecimal==3) {
                    double_angle=(Math.round(double_angle*1000)/1000.0);
                } else if(shape.currentdecimal==4) {
                    double_angle=(Math.round(double_angle*10000)/10000.0);
                } else if(shape.currentdecimal==5) {
                    double_angle=(Math.round(double_angle*100000)/100000.0);
                } else {
                    double_angle=0.0;
                }

                // The angle is independent of scaling, so only the label position is mapped.
                canvas.drawText(Double.toString(double_angle)+"°", (shape.arrayPoint.get(3).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(3).y-int_disp_y)/float_zoom_y, paint);

            } else if(shape.currentshapstyle==5) {
                //矩形
                paint.setColor(shape.currentcolor);
                paint.setStrokeWidth(shape.currentlinesize);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect((shape.arrayPoint.get(0).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(0).y-int_disp_y)/float_zoom_y, (shape.arrayPoint.get(1).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(1).y-int_disp_y)/float_zoom_y, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(shape.currentcolor);
                paint.setTextSize(shape.currentfontsize);

                double double_w=Math.abs(shape.arrayPoint.get(1).x-shape.arrayPoint.get(0).x);
                double double_h=Math.abs(shape.arrayPoint.get(1).y-shape.arrayPoint.get(0).y);

                double_w=double_w*onePixelLength()/float_mag;
                double_h=double_h*onePixelLength()/float_mag;
                double double_s=double_w*double_h;

                if(shape.currentdecimal==2) {
                    double_w=(Math.round(double_w*100)/100.0);
                    double_h=(Math.round(double_h*100)/100.0);
                    double_s=(Math.round(double_s*100)/100.0);
                } else if(shape.currentdecimal==3) {
                    double_w=(Math.round(double_w*1000)/1000.0);
                    double_h=(Math.round(double_h*1000)/1000.0);
                    double_s=(Math.round(double_s*1000)/1000.0);
                } else if(shape.currentdecimal==4) {
                    double_w=(Math.round(double_w*10000)/10000.0);
                    double_h=(Math.round(double_h*10000)/10000.0);
                    double_s=(Math.round(double_s*10000)/10000.0);
                } else if(shape.currentdecimal==5) {
                    double_w=(Math.round(double_w*100000)/100000.0);
                    double_h=(Math.round(double_h*100000)/100000.0);
                    double_s=(Math.round(double_s*100000)/100000.0);
                } else {
                    double_w=0.0;
                    double_h=0.0;
                    double_s=0.0;
                }

                String string_show_width =String.format("W:%s%s", Double.toString(double_w),Constant.string_unit);
                String string_show_height =String.format("H:%s%s", Double.toString(double_h),Constant.string_unit);
                String string_show_square =String.format("A:%s%s²", Double.toString(double_s),Constant.string_unit);

                canvas.drawText(string_show_width, (shape.arrayPoint.get(2).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(2).y-int_disp_y)/float_zoom_y, paint);
                canvas.drawText(string_show_height , (shape.arrayPoint.get(2).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(2).y-int_disp_y)/float_zoom_y+shape.currentfontsize, paint);
                canvas.drawText(string_show_square , (shape.arrayPoint.get(2).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(2).y-int_disp_y)/float_zoom_y+shape.currentfontsize*2, paint);

            } else if(shape.currentshapstyle==6) {
                paint.setColor(shape.currentcolor);
                paint.setTextSize(shape.currentfontsize);

                // Text size is the stored font size without the display zoom, matching the
                // unscaled image canvas.
                canvas.drawText(shape.sText, (shape.arrayPoint.get(0).x-int_disp_x)/float_zoom_x, (shape.arrayPoint.get(0).y-int_disp_y)/float_zoom_y, paint);

            }
        }

    }


    /**
     * Circumcentre of three points. Equal distance to point1 and point2 gives (x1-x2)x + (y1-y2)y
     * = b1, and to point3 and point2 gives (x3-x2)x + (y3-y2)y = b2; the two are solved by
     * Cramer's rule. Example: (10,10), (30,10), (10,30) give b1 = -400, b2 = 0, determinant -400
     * and centre (20, 20).
     */
    public final Point GetCenterOfCircle(Point point1, Point point2, Point point3) {

        float x1=point1.x;
        float y1=point1.y;

        float x2=point2.x;
        float y2=point2.y;

        float x3=point3.x;
        float y3=point3.y;

        float x1m1=x1-x2;
        float y1m1=y1-y2;

        float b1=(float)(Math.pow(x1,2)-Math.pow(x2,2)+Math.pow(y1,2)-Math.pow(y2,2))/2;

        float x3m1=x3-x2;
        float y3m1=y3-y2;

        float b2=(float)(Math.pow(x3,2)-Math.pow(x2,2)+Math.pow(y3,2)-Math.pow(y2,2))/2;

        float x=0;
        float y=0;

        float f1m2=x1m1*y3m1-x3m1*y1m1;
        // A zero determinant means the points are collinear or coincide; the centre falls back to
        // point1, which makes the caller's radius 0.
        if(f1m2==0) {

            x=x1;
            y=y1;
        } else {

            x=(y3m1*b1-y1m1*b2)/f1m2;
            y=(x1m1*b2-x3m1*b1)/f1m2;
        }

        // Adding 0.5 before the cast rounds halves up for non-negative values; for negative values
        // the cast truncates toward zero instead.
        int rounded_x=(int)(x+0.5);
        int rounded_y=(int)(y+0.5);

        return new Point(rounded_x,rounded_y);
    }

    /**
     * Angle in degrees between the line through (x1,y1)-(x2,y2) and the line through
     * (x3,y3)-(x4,y4). It finds their intersection, takes on each line the endpoint farther from
     * it, and measures the angle between those two directions with acos. Result is 0 to 180;
     * parallel or both-vertical lines give only 0 or 180.
     */
    public float calcAngle(int x1,int y1,int x2,int y2,int x3,int y3,int x4,int y4) {

        // endPoint starts at the third point and startPoint at the first; the distance tests below
        // may swap each to the other end of its line.
        int startPointX = x1,startPointY = y1,endPointX = x3,endPointY = y3,middlePointX = x3,middlePointY = y3,lastPointX = x4,lastPointY = y4;

        int lastStartX, lastStartY, lastEndX, lastEndY;
        float k1,k2,angle,x_intersection,y_intersection,sideA,sideB;
        float tempVectorAX,tempVectorAY,tempVectorBX,tempVectorBY;

        // lastStart is the second line's direction and lastEnd the first line's; a zero x
        // component marks a vertical line.
        lastStartX=lastPointX-middlePointX;
        lastEndX=x2-x1;

        lastStartY=lastPointY-middlePointY;
        lastEndY=y2-y1;

        // Both lines have finite slopes here: k1 for the first line, k2 for the second.
        if (lastStartX !=0 && lastEndX!=0) {

            k1=(float)lastEndY/lastEndX;
            k2=(float)lastStartY/lastStartX;

            if (k1==k2){

                // Parallel lines return 180 when both run the same way, so the point where the
                // first ends and the second starts lies between the two other ends; else 0.
                return lastEndX * lastStartX + lastEndY * lastStartY > 0?180:0;
            }

            // Setting k1(x - x2) + y2 equal to k2(x - x4) + y4 and solving for x gives this; the y
            // value then follows from the first line.
            x_intersection=(k2*lastPointX-lastPointY-k1*x2+y2)/(k2-k1);
            y_intersection=k1*(x_intersection-x2)+y2;

        } else if (lastEndX ==0 && lastStartX !=0) {

            // The first line is vertical, so the intersection lies at x = x1 and its y comes from
            // the second line's slope.
            x_intersection=x1;
            k2=(float)lastStartY/lastStartX;
            y_intersection=k2*(x1-lastPointX)+lastPointY;

        } else if (lastEndX !=0 && lastStartX ==0) {

            // The second line is vertical, so x is its own x3 and y comes from the first line.
            x_intersection=x3;
            k1=(float)lastEndY/lastEndX;
            y_intersection=k1*(x_intersection-x2)+y2;

        }else {

            // Both lines are vertical. The same 180/0 rule applies.
            if (lastEndY * lastStartY > 0)return 180;
            return 0;
        }

        //每条线取离交点较远的端点
        tempVectorAX=x_intersection-x1;
        tempVectorAY=y_intersection-y1;

        tempVectorBX=x_intersection-x2;
        tempVectorBY=y_intersection-y2;

        sideA=tempVectorAX*tempVectorAX+tempVectorAY*tempVectorAY;
        sideB=tempVectorBX*tempVectorBX+tempVectorBY*tempVectorBY;

        // On a tie the second endpoint is chosen. When called for a vertex, the first line meets
        // the second at (x2,y2), so sideB is 0 and the first point is kept.
        if (!(sideA>sideB)) {

            startPointX=x2;
            startPointY=y2;
        }

        tempVectorAX=x_intersection-x3;
        tempVectorAY=y_intersection-y3;

        tempVectorBX=x_intersection-x4;
        tempVectorBY=y_intersection-y4;

        sideA=tempVectorAX*tempVectorAX+tempVectorAY*tempVectorAY;
        sideB=tempVectorBX*tempVectorBX+tempVectorBY*tempVectorBY;

        // For the second line the vertex is (x3,y3), so sideA is 0 and the fourth point becomes
        // the end point.
        if (!(sideA>sideB)){

            endPointX=x4;
            endPointY=y4;
        }

        tempVectorAX=startPointX-x_intersection;
        tempVectorBX=endPointX-x_intersection;
        tempVectorAY=startPointY-y_intersection;
        tempVectorBY=endPointY-y_intersection;

        // acos of the normalised dot product, converted to degrees with 3.1415926. Example: points
        // (100,100), (200,100), (200,0) meet at (200,100); the vectors (-100,0) and (0,-100) have
        // dot product 0, giving 90 degrees.
        angle=(float)(Math.acos((tempVectorAX*tempVectorBX+tempVectorAY*tempVectorBY)/((float)Math.sqrt(tempVectorAX*tempVectorAX+tempVectorAY*tempVectorAY)*(float)Math.sqrt(tempVectorBX*tempVectorBX+tempVectorBY*tempVectorBY)))*180/3.1415926);

        return angle;
    }


    /**
     * Length per pixel in the selected unit, before division by float_mag. The um value is 1000
     * times the mm value and the inch value is the mil value divided by 1000; any unrecognised
     * unit uses the mm value.
     */
    public  double  onePixelLength(){
        double length;
        if(Constant.string_unit.equals("um"))length= 379.187;
        else if(Constant.string_unit.equals("mm")) length= 0.379187;
        else if(Constant.string_unit.equals("mil")) length=14.9286 ;
        else if(Constant.string_unit.equals("inch"))length= 0.0149286;
        else  length= 0.379187;//mm
        return length;
    }

    /**
     * Surface changes need no handling because each frame asks setDrawRect for a fresh rectangle
     * from the measured view size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    /**
     * Nothing to set up; videoStreamCallback relies on lockCanvas returning null until a surface
     * exists.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    /**
     * No teardown here; stopDrawing is what ends the stream.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {


    }


    /**
     * Snapshots in this view come from decoded frames via takePicture, so the device's picture
     * result is ignored.
     */
    @Override
    public void takePictureCallback(String did, int result) {

    }
}
