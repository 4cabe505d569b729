/*
 * Plays an MJPEG stream on a SurfaceView and lets the user mark measurements over it. setSource
 * hands a stream to the view. An inner thread then reads frames in a loop, draws each one scaled
 * into the centred rectangle that setResolution computes, and calls DrawMeasure to paint pending
 * markers and the finished shapes on top. Taps arrive through setPointAction, and in most point
 * modes DrawMeasure turns a complete set of points into a Shape and clears them. A capture flag
 * makes the thread save the next frame, with shapes redrawn in image pixels by DrawMeasureFile
 * when a measure mode is active.
 */
package com.daltara.hiviewplus2;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the surface callbacks so playback stops when the surface goes away, and the stream
 * listener so a stream callback can request a capture. The fields below are shared by the UI
 * thread and the render thread: the shapes list and the surface size are changed under the holder
 * lock, while setPointAction and resetAction write the point and mode fields without taking it.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback, MjpegInputStream.OnStreamFinishedListener {

	/**
	 * Render thread; stopPlayback sets it to null and startPlayback or resumePlayback builds a new
	 * one, because a Java thread that has run cannot be started again.
	 */
	private MjpegViewThread thread;
	/**
	 * Current frame source; the render loop reads from it, and stopPlayback closes and clears it
	 * only after the thread has been joined.
	 */
	private MjpegInputStream mIn = null;
	/**
	 * True from a start or resume until the next stopPlayback, matching what the thread was last
	 * told through setRunning.
	 */
	private boolean mRun = false;
	/**
	 * Set by stopPlayback only when it stops a running stream, and cleared when resumePlayback
	 * builds its new thread; setSource reads it to choose resume over start.
	 */
	private boolean bool_suspending = false;
	private static final String TAG = "MjpegView";

	Context saved_context;

	/**
	 * Surface size in pixels; surfaceChanged overwrites it through setSurfaceSize, and
	 * setResolution reads it to fit the image.
	 */
	private int int_screen_width = 640;
	private int int_screen_height = 480;

	/**
	 * Frame size of the stream, set by setResolution; savebitmap sizes the annotated copy from it,
	 * and the frame loop derives its stroke and text scale from it.
	 */
	public int int_image_width = 640;
	public int int_image_height = 480;

	/**
	 * Top-left offset and size of the letterboxed image area on the surface, in surface pixels;
	 * DrawMeasureFile subtracts the offset to map tapped points back onto the frame.
	 */
	private int int_disp_x = 0;
	private int int_disp_y = 0;
	private float float_disp_width = 640;
	private float float_disp_height = 480;

	/**
	 * Absolute surface coordinates of the centre and third lines of the image area, precomputed by
	 * setResolution for guide modes 11 and 12.
	 */
	private int int_half_width = 0;
	private int int_one_third_width = 0;
	private int int_two_third_width = 0;
	private int int_half_height = 0;
	private int int_one_third_height = 0;
	private int int_two_third_height = 0;
	
	/**
	 * Set by getLastFrame or onTakePicture and cleared by the render thread just before it saves
	 * the next frame it reads, so one request saves one frame.
	 */
	private boolean bool_capture_marker = false;
	/**
	 * Prefix for saved snapshots; savebitmap builds the media store path by appending the file
	 * name to it directly.
	 */
	private String str_save_path = null;
    public interface OnMjpegCompletedListener { // 定义监听接口
        public void onCompeleted();
    }

	/**
	 * Called by getLastFrame and onTakePicture before they set the capture flag. It is used
	 * without a null check, so it must be set before either of them runs.
	 */
	private OnMjpegCompletedListener listener=null;
	public void setOnMjpegCompletedListener(OnMjpegCompletedListener listener){//组件提供set方法
		this.listener = listener;
	}

	/**
	 * Measuring mode: 0 for none; 1 to 6 and 8 for the point-driven modes in DrawMeasure; 11 and
	 * 12 for guide lines. Any other value draws only the stored shapes. savebitmap saves the raw
	 * frame when it is 0.
	 */
	private int int_measure_mode = 0;
	/**
	 * Image area on the surface; null until setResolution runs, and the frame loop scales every
	 * frame into it.
	 */
	private Rect disp_rect;

	/**
	 * Finished shapes in creation order; every frame redraws all of them, and setDeleteAction
	 * removes the newest.
	 */
	ArrayList<Shape> arrayShapes = new ArrayList<Shape>();

	/**
	 * Text for mode 6, set by setPointAction and cleared by DrawMeasure once the text shape is
	 * placed or dropped.
	 */
	private String string_input_value = "";

	/**
	 * Divisor in every pixel-to-unit conversion. For example, a 500-pixel line in mm reads 500 ×
	 * 0.379187 / 60 ≈ 3.16 at this default, and about 1.58 at 120.
	 */
	private float float_mag = 60.0f;
	
	/**
	 * Pending points for the current mode, in surface coordinates. A point counts as unset while
	 * either coordinate is 0, so a tap on the top row or left column is treated as unset.
	 */
	Point point_1st_point;
	Point point_2nd_point;
	Point point_3rd_point;
	Point point_4th_point;
	
	/**
	 * Constructor used when the view is inflated from a layout; it creates the four pending points
	 * before init, so they exist before any frame is drawn.
	 */
	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		point_1st_point = new Point(0, 0);
		point_2nd_point = new Point(0, 0);
		point_3rd_point = new Point(0, 0);
		point_4th_point = new Point(0, 0);

		init(context);
	}

	/**
	 * Registers the view for surface callbacks and builds the first render thread, which
	 * startPlayback later starts. The context is kept for threads built later and for the media
	 * store insert.
	 */
	private void init(Context context) {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		thread = new MjpegViewThread(holder, context);
		saved_context = context;
		setFocusable(true);

		// A view has no layout while it is being constructed, so these normally read 0 until
		// surfaceChanged supplies the real size.
		int_screen_width = getWidth();
		int_screen_height = getHeight();
	}

	/**
	 * Forwards the new surface size to the thread, which stores it in int_screen_width and
	 * int_screen_height under the holder lock; while no thread exists, the change is not recorded.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (thread != null) {
			thread.setSurfaceSize(width, height);
		}
	}

	/**
	 * Stops the thread and closes the stream so nothing draws onto a released surface; if playback
	 * was running, a later setSource resumes instead of starting.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPlayback();
	}

	/**
	 * Nothing is started here; playback begins only through setSource.
	 */
	public void surfaceCreated(SurfaceHolder holder) {

	}

	/**
	 * Constructor for creating the view in code; it sets up the same state as the layout
	 * constructor.
	 */
	public MjpegView(Context context) {
		super(context);
		point_1st_point = new Point(0, 0);
		point_2nd_point = new Point(0, 0);
		point_3rd_point = new Point(0, 0);
		point_4th_point = new Point(0, 0);

		init(context);
	}

	/**
	 * The view registers itself as the stream's finish listener. A stream still playing is
	 * stopped first; after a stopPlayback that interrupted a running stream, playback resumes on a
	 * new thread instead of starting fresh.
	 */
	public void setSource(MjpegInputStream source, String image_path) {
		if (mRun) {
			stopPlayback();
		}
		mIn = source;
		mIn.setListener(this);
		// Kept for the render thread, which prefixes every saved snapshot name with it.
		str_save_path = image_path;
		
		if (!bool_suspending) {
			startPlayback();
		} else {
			resumePlayback();
		}
	}

	/**
	 * Fits the image into the surface, keeping its aspect ratio and centring it. With a 1920×1080
	 * surface and a 640×480 image, fitting to width gives 1920×1440, which is too tall, so the
	 * height is capped at 1080 and the width becomes 1440. The offset is then (240, 0) and the
	 * area spans x 240 to 1680, with guide x 960, 720 and 1200 and guide y 540, 360 and 720. Call
	 * it after surfaceChanged, because it reads the stored surface size.
	 */
	public void setResolution(int width, int height) {
		int_image_width = width;
		int_image_height = height;

		float aspect_ratio = (float) width / (float) height;

		int viewWidth = int_screen_width;
		int viewHeight = (int) (viewWidth / aspect_ratio);

		// Fitting to the full width comes first, and the height becomes the limit only when that
		// overflows, which leaves bars at the left and right.
		if (viewHeight > int_screen_height) {
			viewHeight = int_screen_height;
			viewWidth = (int) (viewHeight * aspect_ratio);
		}

		// Integer halves of the spare space centre the image; with an odd remainder, the extra
		// pixel is left on the right or bottom.
		int_disp_x = (int_screen_width - viewWidth) / 2;
		int_disp_y = (int_screen_height - viewHeight) / 2;
		float_disp_width = viewWidth;
		float_disp_height = viewHeight;

		disp_rect = new Rect(int_disp_x, int_disp_y, viewWidth + int_disp_x,
				viewHeight + int_disp_y);

		// Guide positions are absolute surface coordinates, so modes 11 and 12 draw them without
		// adding the offset again.
		int_half_width = int_disp_x + disp_rect.width() / 2;
		int_one_third_width = int_disp_x + disp_rect.width() / 3;
		int_two_third_width = int_disp_x + 2 * disp_rect.width() / 3;
		int_half_height = int_disp_y + disp_rect.height() / 2;
		int_one_third_height = int_disp_y + disp_rect.height() / 3;
		int_two_third_height = int_disp_y + 2 * disp_rect.height() / 3;
	}

	/**
	 * Starts the current thread only if a source is set. The thread from init can be started once;
	 * calling this twice without stopPlayback in between makes Thread.start throw
	 * IllegalThreadStateException.
	 */
	public void startPlayback() {
		if (mIn != null) {
			// After stopPlayback the thread is null, so a new one is built on the same holder.
			if (thread == null) {
				SurfaceHolder holder = getHolder();
				holder.addCallback(this);
				thread = new MjpegViewThread(holder, saved_context);
			}

			// The loop reads frames only while both flags are true, and they are set before start
			// so the loop does not exit on its first check.
			mRun = true;
			thread.setRunning(mRun);
			thread.setSurfaceDone(mRun);
			thread.start();
		}
	}

	/**
	 * Rebuilds and starts the thread after a stop that interrupted running playback; it does
	 * nothing unless bool_suspending is set, and mIn must already hold the new stream, as
	 * setSource arranges.
	 */
	public void resumePlayback() {
		if (bool_suspending) {
			if (mIn != null) {
				SurfaceHolder holder = getHolder();
				holder.addCallback(this);

				// A new thread is needed because stopPlayback has joined and dropped the old one.
				thread = new MjpegViewThread(holder, saved_context);
				bool_suspending = false;
			}

			mRun = true;
			thread.setRunning(mRun);
			thread.setSurfaceDone(mRun);
			thread.start();
		}
	}

	/**
	 * Tells the thread to stop and waits for it before closing the stream, so the loop is no
	 * longer reading mIn when mIn is cleared.
	 */
	public void stopPlayback() {
		// Records that playback was interrupted, so the next setSource resumes on a new thread.
		if (mRun) {
			bool_suspending = true;
		}

		mRun = false;
		boolean retry = true;
		if (thread != null) {
			thread.setRunning(mRun);
			thread.setSurfaceDone(mRun);
			// join is retried until it completes, so an interrupt of the caller cannot leave the
			// render thread running past this point; the interrupt itself is swallowed.
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}

			thread = null;
		}

		// A failing close is ignored, and the stream is dropped either way.
		if (mIn != null) {
			try {
				mIn.close();
			} catch (IOException e) {
			}

			mIn = null;
		}
	}

	/**
	 * Reports mRun, which stays true after the loop has ended on a stream error, until
	 * stopPlayback is called.
	 */
	public boolean isStreaming() {
		return mRun;
	}

	/**
	 * Requests a capture. The listener is told at once and the render thread saves the next frame
	 * it reads, so the file is written after onCompeleted returns.
	 */
	public void getLastFrame(){
        listener.onCompeleted();
		bool_capture_marker = true;
	}

	/**
	 * Stream-listener callback with the same effect as getLastFrame.
	 */
	@Override
	public void onTakePicture(){
        listener.onCompeleted();
		bool_capture_marker = true;
	}

	/**
	 * Leaves measuring mode and clears the pending points. Finished shapes stay in arrayShapes and
	 * are still drawn each frame, but snapshots are saved without them because the mode is 0.
	 */
	public void resetAction(){
		int_measure_mode = 0;
		point_1st_point.y = 0;
		point_1st_point.x = 0;
		point_2nd_point.y = 0;
		point_2nd_point.x = 0;
		point_3rd_point.y = 0;
		point_3rd_point.x = 0;
		point_4th_point.y = 0;
		point_4th_point.x = 0;
	}

	/**
	 * Removes only the most recently added shape. It does nothing when the list is empty. It takes
	 * the holder lock the frame loop draws the shapes under.
	 */
	public void setDeleteAction(){
		synchronized (getHolder()) {
			int nSize = arrayShapes.size();
			if(nSize>0){
				arrayShapes.remove(nSize - 1);
			}
		}

	}

	/**
	 * Feeds one tap into the current measurement, with mode naming the point it fills. Mode 1 also
	 * clears points two to four, mode 2 the third, and mode 3 the fourth, so a restarted sequence
	 * does not reuse old points; other values change only the measure mode and text. The Point is
	 * stored by reference, so when DrawMeasure later zeroes it, the caller's object changes too.
	 */
	public void setPointAction(Point points, int mode, int measure_mode, String input_value){
		int_measure_mode = measure_mode;
		string_input_value = input_value;
		if(mode == 1){
			point_1st_point = points;
			point_2nd_point.y = 0;
			point_2nd_point.x = 0;
			point_3rd_point.y = 0;
			point_3rd_point.x = 0;
			point_4th_point.y = 0;
			point_4th_point.x = 0;
		}
		else if(mode == 2){
			point_2nd_point = points;
			point_3rd_point.y = 0;
			point_3rd_point.x = 0;
		}
		else if(mode == 3){
			point_3rd_point = points;
			point_4th_point.y = 0;
			point_4th_point.x = 0;
		}
		else if(mode == 4){
			point_4th_point = points;
		}
	}

	/**
	 * Sets the divisor for every unit conversion; stored shapes pick it up on the next frame,
	 * since their values are recomputed each time they are drawn.
	 */
	public void setMagAction(float mag){
		float_mag = mag;
	}

	/**
	 * Render loop. It shares the outer view's fields and locks on the surface holder, the same
	 * object getHolder returns, so setDeleteAction and the drawing code exclude each other.
	 */
	public class MjpegViewThread extends Thread {
		private final SurfaceHolder mSurfaceHolder;
		private final Context mContext;
		/**
		 * The loop ends once isRunning is false, which setRunning or a stream read error causes;
		 * frames are read only while isSurfaceDone is true.
		 */
		private boolean isRunning = false;
		private boolean isSurfaceDone = false;

		MjpegViewThread(SurfaceHolder surfaceHolder, Context context) {
			mSurfaceHolder = surfaceHolder;
			mContext = context;
		}

		/**
		 * Writes the outer view's surface size, which setResolution later uses to fit the image.
		 */
		void setSurfaceSize(int width, int height) {
			synchronized (mSurfaceHolder) {
				int_screen_width = width;
				int_screen_height = height;
			}
		}

		void setRunning(boolean run) {
			synchronized (mSurfaceHolder) {
				isRunning = run;
			}
		}

		void setSurfaceDone(boolean flag) {
			synchronized (mSurfaceHolder) {
				isSurfaceDone = flag;
			}
		}

		/**
		 * Saves one frame. In mode 0 the frame is saved as received. Otherwise it is copied into a
		 * bitmap of the stream resolution, and the shapes are redrawn over it in image pixels so
		 * the file carries the annotations. The file name comes from the current time in
		 * milliseconds.
		 */
		private void savebitmap(Bitmap bmp) {
			String filename = "IMG_" + System.currentTimeMillis() + ".jpg";
			if (int_measure_mode == 0) {
				snapShotManager.saveSnap(bmp, str_save_path, filename);
			}
			else {
				Rect lastRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				// Sized from int_image_width and int_image_height, while the frame is drawn
				// unscaled at the top-left.
				Bitmap annotatedFrame = Bitmap.createBitmap(int_image_width, int_image_height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(annotatedFrame);

				Paint paint = new Paint();
				Matrix matrix = new Matrix();
				matrix.setScale(1.0f, 1.0f);

				canvas.drawBitmap(bmp, matrix, paint);

				// Surface pixels per frame pixel; a 1440-wide area and a 640-wide frame give 2.25,
				// and DrawMeasureFile divides by it to return to frame pixels.
				float scaleReverseX = float_disp_width / bmp.getWidth();
				float scaleReverseY = float_disp_height / bmp.getHeight();

				// The lock keeps setDeleteAction from removing a shape while the list is walked.
				synchronized (mSurfaceHolder) {
					DrawMeasureFile(paint, lastRect, canvas, scaleReverseX, scaleReverseY);
				}
				canvas.save();
				canvas.restore();

				snapShotManager.saveSnap(annotatedFrame, str_save_path, filename);
			}

			//Mobile phone album can be refreshed
			if (Build.VERSION.SDK_INT<= Build.VERSION_CODES.Q) {
				// Registers the file with the media store so gallery apps list it; this is done
				// only on API levels up to Q, using a path built by plain concatenation.
				String path = str_save_path+filename;
				ContentValues values = new ContentValues();
				values.put("mime_type", "image/jpeg");
				values.put(MediaStore.MediaColumns.DATA, path);
				mContext.getContentResolver()
						.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
		}

		/**
		 * Each pass reads a frame, saves it first if a capture is pending, then draws it and the
		 * overlay under the holder lock and posts the canvas. One Paint is reused for every frame,
		 * so the drawing code sets colour and sizes before each use.
		 */
		public void run() {
			Paint paint = new Paint();
			Canvas c = null;
			while (isRunning) {
				// While this is false the loop keeps cycling without reading.
				if (isSurfaceDone) {
					try {
						Bitmap bm = mIn.readMjpegFrame();
						// A null frame is skipped; the finally block still runs, but c is null, so
						// nothing is posted.
						if (bm == null) {
							continue;
						}
						// The flag is cleared before saving so one request yields one file, and
						// the save runs on this thread before the frame is shown.
						if (bool_capture_marker) {
							bool_capture_marker = false;
							savebitmap(bm);
						}

						// The locked canvas must be released with unlockCanvasAndPost, which the
						// finally block does even when an exception is thrown.
						c = mSurfaceHolder.lockCanvas();

						// The frame and overlay are drawn under the holder lock, which also covers
						// DrawMeasure adding finished shapes to arrayShapes.
						synchronized (mSurfaceHolder) {
							c.drawBitmap(bm, null, disp_rect, paint);
							// Surface pixels per image pixel, used only to scale stroke and text
							// sizes; points are drawn at their stored surface coordinates.
							float scaleReverseX = float_disp_width / int_image_width;
							float scaleReverseY = float_disp_height / int_image_height;

							DrawMeasure(paint, disp_rect, c, scaleReverseX, scaleReverseY);
						}
					} catch (IOException e) {
						// The stream has failed or ended: the loop stops instead of reading it
						// again; the next resume opens a new one.
						isRunning = false;
					} finally {
						// c is reset so a later pass that does not lock a canvas cannot post this
						// one again.
						if (c != null) {
							mSurfaceHolder.unlockCanvasAndPost(c);
							c = null;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the length one pixel stands for in the current unit, before division by float_mag.
	 * The um value is 1000 times the mm one, and the inch value is the mil one divided by 1000; an
	 * unrecognised unit falls back to the mm value.
	 */
	public double onePixelLength() {
		double dbValue = 0.379187;

		if (Constant.string_unit.equals("um")) {
			dbValue = 379.187;
		} else if (Constant.string_unit.equals("mm")) {
			dbValue = 0.379187;
		} else if (Constant.string_unit.equals("mil")) {
			dbValue = 14.9286;
		} else if (Constant.string_unit.equals("inch")) {
			dbValue = 0.0149286;
		}

		return dbValue;
	}
	
	/**
	 * Draws one frame's overlay in surface coordinates. The first part depends on
	 * int_measure_mode: it draws crosshairs for the pending points and, once the points the mode
	 * needs are all set, stores a Shape and zeroes them so the next taps start a new one. The
	 * second part redraws every stored shape with its own colour, line size, font size and
	 * decimals, recomputing the values from its points with the current unit and float_mag.
	 */
	public final void DrawMeasure(Paint paint, Rect dstRect, Canvas c, float scaleReverseX, float scaleReverseY) {
		// Mode 1 draws crosshairs for the first two points; a third point clears all three without
		// storing a shape.
		if (int_measure_mode == 1) {
			paint.setColor(Constant.int_color);
			// Line sizes are treated as image pixels and scaled to the surface; at a scale of
			// 2.25, a line size of 3 draws 6.75 pixels wide.
			paint.setStrokeWidth(Constant.int_line_size * scaleReverseX);

			// Each crosshair arm reaches 10 pixels from the point, so the mark is 20 pixels
			// across.
			if (point_1st_point.x != 0 && point_1st_point.y != 0) {
				c.drawLine(point_1st_point.x - 10, point_1st_point.y, point_1st_point.x + 10, point_1st_point.y, paint);
				c.drawLine(point_1st_point.x, point_1st_point.y - 10, point_1st_point.x, point_1st_point.y + 10, paint);
			}

			if (point_2nd_point.x != 0 && point_2nd_point.y != 0) {
				c.drawLine(point_2nd_point.x - 10, point_2nd_point.y, point_2nd_point.x + 10, point_2nd_point.y, paint);
				c.drawLine(point_2nd_point.x, point_2nd_point.y - 10, point_2nd_point.x, point_2nd_point.y + 10, paint);
			}

			if (point_1st_point.x != 0 && point_1st_point.y != 0 && point_2nd_point.x != 0 && point_2nd_point.y != 0 && point_3rd_point.x != 0 && point_3rd_point.y != 0) {
				point_1st_point.y = 0;
				point_1st_point.x = 0;
				point_2nd_point.y = 0;
				point_2nd_point.x = 0;
				point_3rd_point.y = 0;
				point_3rd_point.x = 0;
			}
		} else if (int_measure_mode == 2) {
			// Mode 2 is a line from point one to point two, labelled at point three.
			paint.setColor(Constant.int_color);
			paint.setStrokeWidth(Constant.int_line_size * scaleReverseX);

			if (point_1st_point.x != 0 && point_1st_point.y != 0) {
				c.drawLine(point_1st_point.x - 10, point_1st_point.y, point_1st_point.x + 10, point_1st_point.y, paint);
				c.drawLine(point_1st_point.x, point_1st_point.y - 10, point_1st_point.x, point_1st_point.y + 10, paint);
			}

			if (point_2nd_point.x != 0 && point_2nd_point.y != 0) {
				c.drawLine(point_2nd_point.x - 10, point_2nd_point.y, point_2nd_point.x + 10, point_2nd_point.y, paint);
				c.drawLine(point_2nd_point.x, point_2nd_point.y - 10, point_2nd_point.x, point_2nd_point.y + 10, paint);
			}

			// The shape is stored only once point three is also set; until then, the pending
			// points persist from frame to frame.
			if (point_1st_point.x != 0 && point_1st_point.y != 0 && point_2nd_point.x != 0 && point_2nd_point.y != 0 && point_3rd_point.x != 0 && point_3rd_point.y != 0) {
				int nXStart = point_1st_point.x;
				int nYStart = point_1st_point.y;
				int nXEnd = point_2nd_point.x;
				int nYEnd = point_2nd_point.y;
				int nXTextTemp = point_3rd_point.x;
				int nYTextTemp = point_3rd_point.y;

				// The shape copies the current style settings, so later changes leave its colour,
				// sizes and decimals unchanged; the points are copied into new Point objects
				// before the pending ones are zeroed.
				Shape shapeLine = new Shape(2,Constant.string_unit, Constant.int_decimal, Constant.int_line_size, Constant.int_color, Constant.int_font_size);
				shapeLine.arrayPoint.add(new Point(nXStart, nYStart));
				shapeLine.arrayPoint.add(new Point(nXEnd, nYEnd));
				shapeLine.arrayPoint.add(new Point(nXTextTemp, nYTextTemp));
				arrayShapes.add(shapeLine);

				point_1st_point.y = 0;
				point_1st_point.x = 0;
				point_2nd_point.y = 0;
				point_2nd_point.x = 0;
				point_3rd_point.y = 0;
				point_3rd_point.x = 0;
			}
		} else if (int_measure_mode == 3) {
			// Mode 3 is a circle through points one to three, with its labels at point four; the
			// shape is stored only when all four are set.
			paint.setColor(Constant.int_color);
			paint.setStrokeWidth(Constant.int_line_size * scaleReverseX);
			if (point_1st_point.x != 0 && point_1st_point.y != 0) {
				c.drawLine(point_1st_point.x - 10, point_1st_point.y, point_1st_point.x + 10, point_1st_point.y, paint);
				c.drawLine(point_1st_point.x, point_1st_point.y - 10, point_1st_point.x, point_1st_point.y + 10, paint);
			}
			if (point_2nd_point.x != 0 && point_2nd_point.y != 0) {
				c.drawLine(point_2nd_point.x - 10, point_2nd_point.y, point_2nd_point.x + 10, point_2nd_point.y, paint);
				c.drawLine(point_2nd_point.x, point_2nd_point.y - 10, point_2nd_point.x, point_2nd_point.y + 10, paint);
			}
			if (point_3rd_point.x != 0 && point_3rd_point.y != 0) {
				c.drawLine(point_3rd_point.x - 10, point_3rd_point.y, point_3rd_point.x + 10, point_3rd_point.y, paint);
				c.drawLine(point_3rd_point.x, point_3rd_point.y - 10, point_3rd_point.x, point_3rd_point.y + 10, paint);
			}
			if (point_1st_point.x != 0 && point_1st_point.y != 0 && point_2nd_point.x != 0 && point_2nd_point.y != 0 && point_3rd_point.x != 0 && point_3rd_point.y != 0 && point_4th_point.x != 0 && point_4th_point.y != 0) {
				int nXStart = point_1st_point.x;
				int nYStart = point_1st_point.y;
				int nXEnd = point_2nd_point.x;
				int nYEnd = point_2nd_point.y;
				int nXTextTemp = point_3rd_point.x;
				int nYTextTemp = point_3rd_point.y;
				int nXTextTemp2 = point_4th_point.x;
				int nYTextTemp2 = point_4th_point.y;
				Shape shapeCircle = new Shape(3,Constant.string_unit, Constant.int_decimal, Constant.int_line_size,Constant.int_color, Constant.int_font_size);
				shapeCircle.arrayPoint.add(new Point(nXStart, nYStart));
				shapeCircle.arrayPoint.add(new Point(nXEnd, nYEnd));
				shapeCircle.arrayPoint.add(new Point(nXTextTemp, nYTextTemp));
				shapeCircle.arrayPoint.add(new Point(nXTextTemp2, nYTextTemp2));
				arrayShapes.add(shapeCircle);
				point_1st_point.y = 0;
				point_1st_point.x = 0;
				point_2nd_point.y = 0;
				point_2nd_point.x = 0;
				point_3rd_point.y = 0;
				point_3rd_point.x = 0;
				point_4th_point.y = 0;
				point_4th_point.x = 0;

			}
		} else if (int_measure_mode == 4) {
			// Mode 4 is an angle with its vertex at point two, between the segments to points one
			// and three, labelled at point four.
			paint.setColor(Constant.int_color);
			paint.setStrokeWidth(Constant.int_line_size * scaleReverseX);
			if (point_1st_point.x != 0 && point_1st_point.y != 0) {
				c.drawLine(point_1st_point.x - 10, point_1st_point.y, point_1st_point.x + 10, point_1st_point.y, paint);
				c.drawLine(point_1st_point.x, point_1st_point.y - 10, point_1st_point.x, point_1st_point.y + 10, paint);
			}
			if (point_2nd_point.x != 0 && point_2nd_point.y != 0) {
				c.drawLine(point_2nd_point.x - 10, point_2nd_point.y, point_2nd_point.x + 10, point_2nd_point.y, paint);
				c.drawLine(point_2nd_point.x, point_2nd_point.y - 10, point_2nd_point.x, point_2nd_point.y + 10, paint);
			}
			if (point_3rd_point.x != 0 && point_3rd_point.y != 0) {
				c.drawLine(point_3rd_point.x - 10, point_3rd_point.y, point_3rd_point.x + 10, point_3rd_point.y, paint);
				c.drawLine(point_3rd_point.x, point_3rd_point.y - 10, point_3rd_point.x, point_3rd_point.y + 10, paint);
			}
			if (point_1st_point.x != 0 && point_1st_point.y != 0 && point_2nd_point.x != 0 && point_2nd_point.y != 0 && point_3rd_point.x != 0 && point_3rd_point.y != 0 && point_4th_point.x != 0 && point_4th_point.y != 0) {
				int nXStart = point_1st_point.x;
				int nYStart = point_1st_point.y;
				int nXEnd = point_2nd_point.x;
				int nYEnd = point_2nd_point.y;
				int nXTextTemp = point_3rd_point.x;
				int nYTextTemp = point_3rd_point.y;
				int nXTextTemp2 = point_4th_point.x;
				int nYTextTemp2 = point_4th_point.y;
				Shape shapeAngle = new Shape(4, Constant.string_unit, Constant.int_decimal, Constant.int_line_size, Constant.int_color, Constant.int_font_size);
				shapeAngle.arrayPoint.add(new Point(nXStart, nYStart));
				shapeAngle.arrayPoint.add(new Point(nXEnd, nYEnd));
				shapeAngle.arrayPoint.add(new Point(nXTextTemp, nYTextTemp));
				shapeAngle.arrayPoint.add(new Point(nXTextTemp2, nYTextTemp2));
				arrayShapes.add(shapeAngle);
				point_1st_point.y = 0;
				point_1st_point.x = 0;
				point_2nd_point.y = 0;
				point_2nd_point.x = 0;
				point_3rd_point.y = 0;
				point_3rd_point.x = 0;
				point_4th_point.y = 0;
				point_4th_point.x = 0;
			}
		} else if (int_measure_mode == 5) {
			// Mode 5 is a rectangle with opposite corners at points one and two, labelled at point
			// three.
			paint.setColor(Constant.int_color);
			paint.setStrokeWidth(Constant.int_line_size * scaleReverseX);
			if (point_1st_point.x != 0 && point_1st_point.y != 0) {
				c.drawLine(point_1st_point.x - 10, point_1st_point.y, point_1st_point.x + 10, point_1st_point.y, paint);
				c.drawLine(point_1st_point.x, point_1st_point.y - 10, point_1st_point.x, point_1st_point.y + 10, paint);
			}
			if (point_2nd_point.x != 0 && point_2nd_point.y != 0) {
				c.drawLine(point_2nd_point.x - 10, point_2nd_point.y, point_2nd_point.x + 10, point_2nd_point.y, paint);
				c.drawLine(point_2nd_point.x, point_2nd_point.y - 10, point_2nd_point.x, point_2nd_point.y + 10, paint);
			}
			if (point_1st_point.x != 0 && point_1st_point.y != 0 && point_2nd_point.x != 0 && point_2nd_point.y != 0 && point_3rd_point.x != 0 && point_3rd_point.y != 0) {
				int nXStart = point_1st_point.x;
				int nYStart = point_1st_point.y;
				int nXEnd = point_2nd_point.x;
				int nYEnd = point_2nd_point.y;
				int nXTextTemp = point_3rd_point.x;
				int nYTextTemp = point_3rd_point.y;
				Shape shapeRect = new Shape(5, Constant.string_unit, Constant.int_decimal, Constant.int_line_size, Constant.int_color, Constant.int_font_size);
				shapeRect.arrayPoint.add(new Point(nXStart, nYStart));
				shapeRect.arrayPoint.add(new Point(nXEnd, nYEnd));
				shapeRect.arrayPoint.add(new Point(nXTextTemp, nYTextTemp));
				arrayShapes.add(shapeRect);

				point_1st_point.y = 0;
				point_1st_point.x = 0;
				point_2nd_point.y = 0;
				point_2nd_point.x = 0;
				point_3rd_point.y = 0;
				point_3rd_point.x = 0;
			}
		} else if (int_measure_mode == 8) {
			// Mode 8 collects four points in the same way as modes 3 and 4 and stores them as a
			// shape of style 8.
			paint.setColor(Constant.int_color);
			paint.setStrokeWidth(Constant.int_line_size * scaleReverseX);

			if (point_1st_point.x != 0 && point_1st_point.y != 0) {
				c.drawLine(point_1st_point.x - 10, point_1st_point.y, point_1st_point.x + 10, point_1st_point.y, paint);
				c.drawLine(point_1st_point.x, point_1st_point.y - 10, point_1st_point.x,point_1st_point.y + 10, paint);
			}

			if (point_2nd_point.x != 0 && point_2nd_point.y != 0) {
				c.drawLine(point_2nd_point.x - 10, point_2nd_point.y, point_2nd_point.x + 10, point_2nd_point.y, paint);
				c.drawLine(point_2nd_point.x, point_2nd_point.y - 10, point_2nd_point.x, point_2nd_point.y + 10, paint);
			}
			if (point_3rd_point.x != 0 && point_3rd_point.y != 0) {
				c.drawLine(point_3rd_point.x - 10, point_3rd_point.y, point_3rd_point.x + 10, point_3rd_point.y, paint);
				c.drawLine(point_3rd_point.x, point_3rd_point.y - 10, point_3rd_point.x, point_3rd_point.y + 10, paint);
			}
			if (point_1st_point.x != 0 && point_1st_point.y != 0 && point_2nd_point.x != 0 && point_2nd_point.y != 0 && point_3rd_point.x != 0 && point_3rd_point.y != 0 && point_4th_point.x != 0 && point_4th_point.y != 0) {
				int nXStart = point_1st_point.x;
				int nYStart = point_1st_point.y;
				int nXEnd = point_2nd_point.x;
				int nYEnd = point_2nd_point.y;
				int nXTextTemp = point_3rd_point.x;
				int nYTextTemp = point_3rd_point.y;
				int nXTextTemp2 = point_4th_point.x;
				int nYTextTemp2 = point_4th_point.y;
				Shape shapeArc = new Shape(8, Constant.string_unit, Constant.int_decimal, Constant.int_line_size, Constant.int_color, Constant.int_font_size);
				shapeArc.arrayPoint.add(new Point(nXStart, nYStart));
				shapeArc.arrayPoint.add(new Point(nXEnd, nYEnd));
				shapeArc.arrayPoint.add(new Point(nXTextTemp, nYTextTemp));
				shapeArc.arrayPoint.add(new Point(nXTextTemp2, nYTextTemp2));
				arrayShapes.add(shapeArc);

				point_1st_point.y = 0;
				point_1st_point.x = 0;
				point_2nd_point.y = 0;
				point_2nd_point.x = 0;
				point_3rd_point.y = 0;
				point_3rd_point.x = 0;
				point_4th_point.y = 0;
				point_4th_point.x = 0;
			}
		} else if (int_measure_mode == 6) {
			// Mode 6 draws no crosshairs; once two points are set, the text is placed at point
			// two, and a null or empty text is dropped.
			if (point_1st_point.x != 0 && point_1st_point.y != 0 && point_2nd_point.x != 0 && point_2nd_point.y != 0) {
				if (string_input_value != null && !string_input_value.equals("")) {
					int nXTextTemp = point_2nd_point.x;
					int nYTextTemp = point_2nd_point.y;

					Shape shapeText = new Shape(6, Constant.string_unit, Constant.int_decimal, Constant.int_line_size, Constant.int_color, Constant.int_font_size);
					shapeText.arrayPoint.add(new Point(nXTextTemp, nYTextTemp));
					shapeText.sText = string_input_value;
					arrayShapes.add(shapeText);
				}
				// Cleared in both cases, so the next pair of taps does not place the same text
				// again.
				string_input_value = "";
				point_1st_point.y = 0;
				point_1st_point.x = 0;
				point_2nd_point.y = 0;
				point_2nd_point.x = 0;
			}
		} else if (int_measure_mode == 11) {
			// Mode 11 draws a centre cross over the image area on each frame and never stores it.
			paint.setColor(Constant.int_color);
			paint.setStrokeWidth(Constant.int_line_size * scaleReverseX);

			c.drawLine(dstRect.left, int_half_height, dstRect.right, int_half_height, paint);
			c.drawLine(int_half_width, dstRect.top, int_half_width, dstRect.bottom, paint);
		} else if (int_measure_mode == 12) {
			// Mode 12 draws lines at the thirds of the image area in both directions.
			paint.setColor(Constant.int_color);
			paint.setStrokeWidth(Constant.int_line_size * scaleReverseX);

			c.drawLine(dstRect.left, int_one_third_height, dstRect.right,int_one_third_height, paint);
			c.drawLine(dstRect.left, int_two_third_height, dstRect.right,int_two_third_height, paint);

			c.drawLine(int_one_third_width, dstRect.top, int_one_third_width,dstRect.bottom, paint);
			c.drawLine(int_two_third_width, dstRect.top, int_two_third_width,dstRect.bottom, paint);
		}

		// The size is read after the mode code, so a shape it has just added is drawn on this
		// frame.
		int arrayShapesSize = arrayShapes.size();
		for (int i = 0; i < arrayShapesSize; i++) {
			Shape shape = arrayShapes.get(i);
			if (shape.currentshapstyle == 1) {
				// Style 1 is a line between the first two points, with its length label at the
				// third.
				paint.setColor(shape.currentcolor);
				paint.setStrokeWidth(shape.currentlinesize * scaleReverseX);
				c.drawLine(shape.arrayPoint.get(0).x, shape.arrayPoint.get(0).y, shape.arrayPoint.get(1).x, shape.arrayPoint.get(1).y, paint);
				paint.setColor(shape.currentcolor);
				paint.setTextSize(shape.currentfontsize * scaleReverseX);
				// Pixel distance times length per pixel, divided by float_mag. A line from
				// (100,100) to (400,500) is 500 pixels; in mm at float_mag 60 that gives 189.5935
				// / 60 ≈ 3.15989.
				double dbValueLength = Math.sqrt(Math.pow(shape.arrayPoint.get(1).y - shape.arrayPoint.get(0).y, 2) + Math.pow(shape.arrayPoint.get(1).x - shape.arrayPoint.get(0).x, 2)) * onePixelLength() / float_mag;

				// A currentdecimal of 2 to 5 rounds to that many places, and any other value
				// rounds to one: 3.15989 becomes 3.16 with 2 and 3.2 otherwise. Double.toString
				// drops trailing zeros, so a rounded 3.10 prints as 3.1.
				if (shape.currentdecimal == 2) {
					dbValueLength = (double) Math.round(dbValueLength * 100) / 100;
				} else if (shape.currentdecimal == 3) {
					dbValueLength = (double) Math.round(dbValueLength * 1000) / 1000;
				} else if (shape.currentdecimal == 4) {
					dbValueLength = (double) Math.round(dbValueLength * 10000) / 10000;
				} else if (shape.currentdecimal == 5) {
					dbValueLength = (double) Math.round(dbValueLength * 100000) / 100000;
				} else {
					dbValueLength = (double) Math.round(dbValueLength * 10) / 10;
				}
				String str = String.format("L:%s%s",Double.toString(dbValueLength), Constant.string_unit);

				c.drawText(str, shape.arrayPoint.get(2).x, shape.arrayPoint.get(2).y, paint);
			} else if (shape.currentshapstyle == 2) {
				// Style 2 is drawn in the same way as style 1: the line, then the length label at
				// the third point.
				paint.setColor(shape.currentcolor);
				paint.setStrokeWidth(shape.currentlinesize * scaleReverseX);
				c.drawLine(shape.arrayPoint.get(0).x, shape.arrayPoint.get(0).y,shape.arrayPoint.get(1).x, shape.arrayPoint.get(1).y, paint);
				paint.setColor(shape.currentcolor);
				paint.setTextSize(shape.currentfontsize * scaleReverseX);
				double dbValueLength = Math.sqrt(Math.pow(1.0 * (shape.arrayPoint.get(1).y - shape.arrayPoint.get(0).y), 2) + Math.pow(1.0 * (shape.arrayPoint.get(1).x - shape.arrayPoint.get(0).x), 2)) * onePixelLength() / float_mag;

				if (shape.currentdecimal == 2) {
					dbValueLength = (double) Math.round(dbValueLength * 100) / 100;
				} else if (shape.currentdecimal == 3) {
					dbValueLength = (double) Math.round(dbValueLength * 1000) / 1000;
				} else if (shape.currentdecimal == 4) {
					dbValueLength = (double) Math.round(dbValueLength * 10000) / 10000;
				} else if (shape.currentdecimal == 5) {
					dbValueLength = (double) Math.round(dbValueLength * 100000) / 100000;
				} else {
					dbValueLength = (double) Math.round(dbValueLength * 10) / 10;
				}
				String str = String.format("L:%s%s", Double.toString(dbValueLength), Constant.string_unit);

				c.drawText(str, shape.arrayPoint.get(2).x, shape.arrayPoint.get(2).y, paint);
			} else if (shape.currentshapstyle == 3) {
				// Style 3 is the circle through the first three points, centred by
				// GetCenterOfCircle, with the radius measured to the first point. A 120-pixel
				// radius in mm at float_mag 60 gives R 0.758374, A 1.80682 and C 4.76502, shown at
				// one decimal as 0.8, 1.8 and 4.8.
				paint.setColor(shape.currentcolor);
				paint.setStrokeWidth(shape.currentlinesize * scaleReverseX);
				paint.setStyle(Paint.Style.STROKE);
				Point center = GetCenterOfCircle(shape.arrayPoint.get(0), shape.arrayPoint.get(1), shape.arrayPoint.get(2));
				double dbPixelRadius = Math.sqrt(Math.pow(1.0 * (center.y - shape.arrayPoint.get(0).y), 2) + Math.pow(1.0 * (center.x - shape.arrayPoint.get(0).x), 2));

				c.drawCircle(center.x, center.y, (float) dbPixelRadius, paint);
				paint.setColor(shape.currentcolor);
				paint.setTextSize(shape.currentfontsize * scaleReverseX);
				paint.setStyle(Paint.Style.FILL);
				double dbValuePixel = dbPixelRadius * onePixelLength() / float_mag;
				double dbValueRadius = dbValuePixel;
				double dbValueArea = Math.PI * dbValuePixel * dbValuePixel;
				double dbValueCircum = 2 * Math.PI * dbValuePixel;

				if (shape.currentdecimal == 2) {
					dbValueRadius = (double) Math.round(dbValueRadius * 100) / 100;
					dbValueArea = (double) Math.round(dbValueArea * 100) / 100;
					dbValueCircum = (double) Math.round(dbValueCircum * 100) / 100;
				} else if (shape.currentdecimal == 3) {
					dbValueRadius = (double) Math.round(dbValueRadius * 1000) / 1000;
					dbValueArea = (double) Math.round(dbValueArea * 1000) / 1000;
					dbValueCircum = (double) Math.round(dbValueCircum * 1000) / 1000;
				} else if (shape.currentdecimal == 4) {
					dbValueRadius = (double) Math.round(dbValueRadius * 10000) / 10000;
					dbValueArea = (double) Math.round(dbValueArea * 10000) / 10000;
					dbValueCircum = (double) Math.round(dbValueCircum * 10000) / 10000;
				} else if (shape.currentdecimal == 5) {
					dbValueRadius = (double) Math.round(dbValueRadius * 100000) / 100000;
					dbValueArea = (double) Math.round(dbValueArea * 100000) / 100000;
					dbValueCircum = (double) Math.round(dbValueCircum * 100000) / 100000;
				} else {
					dbValueRadius = (double) Math.round(dbValueRadius * 10) / 10;
					dbValueArea = (double) Math.round(dbValueArea * 10) / 10;
					dbValueCircum = (double) Math.round(dbValueCircum * 10) / 10;
				}

				String radiusText = String.format("R:%s%s", Double.toString(dbValueRadius), Constant.string_unit);
				String areaText = String.format("A:%s%s\u00B2", Double.toString(dbValueArea), Constant.string_unit);
				String circumText = String.format("C:%s%s", Double.toString(dbValueCircum), Constant.string_unit);


				// The three labels stack downward from the fourth point, one scaled font size
				// apart.
				c.drawText(radiusText, shape.arrayPoint.get(3).x, shape.arrayPoint.get(3).y, paint);
				c.drawText(areaText, shape.arrayPoint.get(3).x, shape.arrayPoint.get(3).y + shape.currentfontsize * scaleReverseX, paint);
				c.drawText(circumText, shape.arrayPoint.get(3).x, shape.arrayPoint.get(3).y + 2 * shape.currentfontsize * scaleReverseX, paint);
			} else if (shape.currentshapstyle == 4) {
				// Style 4 is two segments meeting at the second point; calcAngle receives them as
				// first→second and second→third.
				paint.setColor(shape.currentcolor);
				paint.setStrokeWidth(shape.currentlinesize * scaleReverseX);
				c.drawLine(shape.arrayPoint.get(0).x, shape.arrayPoint.get(0).y,	shape.arrayPoint.get(1).x, shape.arrayPoint.get(1).y, paint);
				c.drawLine(shape.arrayPoint.get(1).x, shape.arrayPoint.get(1).y, shape.arrayPoint.get(2).x, shape.arrayPoint.get(2).y, paint);

				// For (100,200), (200,200), (200,100), the rays from the vertex point left and up,
				// giving 90 degrees.
				double Angle = calcAngle(shape.arrayPoint.get(0).x, shape.arrayPoint.get(0).y, shape.arrayPoint.get(1).x, shape.arrayPoint.get(1).y, shape.arrayPoint.get(1).x,shape.arrayPoint.get(1).y, shape.arrayPoint.get(2).x, shape.arrayPoint.get(2).y);
				paint.setColor(shape.currentcolor);
				paint.setTextSize(shape.currentfontsize * scaleReverseX);

				if (shape.currentdecimal == 2) {
					Angle = (double) Math.round(Angle * 100) / 100;
				} else if (shape.currentdecimal == 3) {
					Angle = (double) Math.round(Angle * 1000) / 1000;
				} else if (shape.currentdecimal == 4) {
					Angle = (double) Math.round(Angle * 10000) / 10000;
				} else if (shape.currentdecimal == 5) {
					Angle = (double) Math.round(Angle * 100000) / 100000;
				} else {
					Angle = (double) Math.round(Angle * 10) / 10;
				}
				c.drawText(Double.toString(Angle) + "\u00B0", shape.arrayPoint.get(3).x,	shape.arrayPoint.get(3).y, paint);
			} else if (shape.currentshapstyle == 5) {
				// Style 5 is the rectangle; width and height use absolute differences, so the
				// values come out positive whichever corner is first.
				paint.setColor(shape.currentcolor);
				paint.setStrokeWidth(shape.currentlinesize * scaleReverseX);
				paint.setStyle(Paint.Style.STROKE);
				c.drawRect(shape.arrayPoint.get(0).x, shape.arrayPoint.get(0).y, shape.arrayPoint.get(1).x, shape.arrayPoint.get(1).y, paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(shape.currentcolor);
				paint.setTextSize(shape.currentfontsize * scaleReverseX);
				double dbPixelWidth = Math.abs(shape.arrayPoint.get(1).x - shape.arrayPoint.get(0).x);
				double dbPixelHeight = Math.abs(shape.arrayPoint.get(1).y - shape.arrayPoint.get(0).y);
				// Width and height are converted separately, and the area is their product in
				// square units.
				double dbUnitWidth = dbPixelWidth * onePixelLength() / float_mag;
				double dbUnitHeight = dbPixelHeight * onePixelLength() / float_mag;
				double dbValueWidth = dbUnitWidth;
				double dbValueHeight = dbUnitHeight;
				double dbValueArea = dbUnitWidth * dbUnitHeight;
				if (shape.currentdecimal == 2) {
					dbValueWidth = (double) Math.round(dbValueWidth * 100) / 100;
					dbValueHeight = (double) Math.round(dbValueHeight * 100) / 100;
					dbValueArea = (double) Math.round(dbValueArea * 100) / 100;
				} else if (shape.currentdecimal == 3) {
					dbValueWidth = (double) Math.round(dbValueWidth * 1000) / 1000;
					dbValueHeight = (double) Math.round(dbValueHeight * 1000) / 1000;
					dbValueArea = (double) Math.round(dbValueArea * 1000) / 1000;
				} else if (shape.currentdecimal == 4) {
					dbValueWidth = (double) Math.round(dbValueWidth * 10000) / 10000;
					dbValueHeight = (double) Math.round(dbValueHeight * 10000) / 10000;
					dbValueArea = (double) Math.round(dbValueArea * 10000) / 10000;
				} else if (shape.currentdecimal == 5) {
					dbValueWidth = (double) Math.round(dbValueWidth * 100000) / 100000;
					dbValueHeight = (double) Math.round(dbValueHeight * 100000) / 100000;
					dbValueArea = (double) Math.round(dbValueArea * 100000) / 100000;
				} else {
					dbValueWidth = (double) Math.round(dbValueWidth * 10) / 10;
					dbValueHeight = (double) Math.round(dbValueHeight * 10) / 10;
					dbValueArea = (double) Math.round(dbValueArea * 10) / 10;
				}
				String widthText = String.format("W:%s%s", Double.toString(dbValueWidth), Constant.string_unit);
				String heightText = String.format("H:%s%s", Double.toString(dbValueHeight), Constant.string_unit);
				String areaText = String.format("A:%s%s\u00B2", Double.toString(dbValueArea), Constant.string_unit);

				c.drawText(widthText, shape.arrayPoint.get(2).x,	shape.arrayPoint.get(2).y, paint);
				c.drawText(heightText, shape.arrayPoint.get(2).x,	shape.arrayPoint.get(2).y + (shape.currentfontsize * scaleReverseX), paint);
				c.drawText(areaText, shape.arrayPoint.get(2).x,	shape.arrayPoint.get(2).y + 2 * shape.currentfontsize * scaleReverseX, paint);
			} else if (shape.currentshapstyle == 6) {
				// Style 6 draws the stored text at its point, with no value computed.
				paint.setColor(shape.currentcolor);
				paint.setTextSize(shape.currentfontsize * scaleReverseX);
				c.drawText(shape.sText, shape.arrayPoint.get(0).x, shape.arrayPoint.get(0).y, paint);
			}
		}
	}

	/**
	 * Redraws stored shapes onto a saved frame in frame pixels. Each surface point is mapped by
	 * subtracting the image-area offset and dividing by scaleReverseX or scaleReverseY; with
	 * offset 240 and scale 2.25, x 960 becomes 320, the middle of a 640-wide frame. Line width,
	 * font size and label spacing are used unscaled, since they are already in frame pixels.
	 * Values come from the surface points exactly as in DrawMeasure, so the saved labels match
	 * those on screen.
	 */
	public final void DrawMeasureFile(Paint paint, Rect dstRect, Canvas c, float scaleReverseX, float scaleReverseY) {
		int arrayShapesSize = arrayShapes.size();
		for (int i = 0; i < arrayShapesSize; i++) {
			Shape shape = arrayShapes.get(i);
			if (shape.currentshapstyle == 1) {
				paint.setColor(shape.currentcolor);
				paint.setStrokeWidth(shape.currentlinesize);
				c.drawLine((shape.arrayPoint.get(0).x - int_disp_x) / scaleReverseX, (shape.arrayPoint.get(0).y - int_disp_y) / scaleReverseY, (shape.arrayPoint.get(1).x - int_disp_x) / scaleReverseX, (shape.arrayPoint.get(1).y - int_disp_y) / scaleReverseY, paint);
				paint.setColor(shape.currentcolor);
				paint.setTextSize(shape.currentfontsize);
				double dbValueLength = Math.sqrt(Math.pow(shape.arrayPoint.get(1).y - shape.arrayPoint.get(0).y, 2) + Math.pow(shape.arrayPoint.get(1).x - shape.arrayPoint.get(0).x, 2)) * onePixelLength() / float_mag;

				if (shape.currentdecimal == 2) {
					dbValueLength = (double) Math.round(dbValueLength * 100) / 100;
				} else if (shape.currentdecimal == 3) {
					dbValueLength = (double) Math.round(dbValueLength * 1000) / 1000;
				} else if (shape.currentdecimal == 4) {
					dbValueLength = (double) Math.round(dbValueLength * 10000) / 10000;
				} else if (shape.currentdecimal == 5) {
					dbValueLength = (double) Math.round(dbValueLength * 100000) / 100000;
				} else {
					dbValueLength = (double) Math.round(dbValueLength * 10) / 10;
				}
				String str = String.format("L:%s%s",Double.toString(dbValueLength), Constant.string_unit);

				c.drawText(str, (shape.arrayPoint.get(2).x - int_disp_x) / scaleReverseX, (shape.arrayPoint.get(2).y - int_disp_y) / scaleReverseY, paint);
			} else if (shape.currentshapstyle == 2) {
				paint.setColor(shape.currentcolor);
				paint.setStrokeWidth(shape.currentlinesize);
				c.drawLine((shape.arrayPoint.get(0).x - int_disp_x) / scaleReverseX, (shape.arrayPoint.get(0).y - int_disp_y) / scaleReverseY, (shape.arrayPoint.get(1).x - int_disp_x) / scaleReverseX, (shape.arrayPoint.get(1).y - int_disp_y) / scaleReverseY, paint);
				paint.setColor(shape.currentcolor);
				paint.setTextSize(shape.currentfontsize);
				double dbValueLength = Math.sqrt(Math.pow(1.0 * (shape.arrayPoint.get(1).y - shape.arrayPoint.get(0).y), 2) + Math.pow(1.0 * (shape.arrayPoint.get(1).x - shape.arrayPoint.get(0).x), 2)) * onePixelLength() / float_mag;

				if (shape.currentdecimal == 2) {
					dbValueLength = (double) Math.round(dbValueLength * 100) / 100;
				} else if (shape.currentdecimal == 3) {
					dbValueLength = (double) Math.round(dbValueLength * 1000) / 1000;
				} else if (shape.currentdecimal == 4) {
					dbValueLength = (double) Math.round(dbValueLength * 10000) / 10000;
				} else if (shape.currentdecimal == 5) {
					dbValueLength = (double) Math.round(dbValueLength * 100000) / 100000;
				} else {
					dbValueLength = (double) Math.round(dbValueLength * 10) / 10;
				}
				String str = String.format("L:%s%s",Double.toString(dbValueLength), Constant.string_unit);
				c.drawText(str, (shape.arrayPoint.get(2).x - int_disp_x) / scaleReverseX, (shape.arrayPoint.get(2).y - int_disp_y) / scaleReverseY, paint);
			} else if (shape.currentshapstyle == 3) {
				paint.setColor(shape.currentcolor);
				paint.setStrokeWidth(shape.currentlinesize);
				paint.setStyle(Paint.Style.STROKE);
				Point center = GetCenterOfCircle(shape.arrayPoint.get(0), shape.arrayPoint.get(1), shape.arrayPoint.get(2));
				double dbPixelRadius = Math.sqrt(Math.pow(1.0 * (center.y - shape.arrayPoint.get(0).y), 2) + Math.pow(1.0 * (center.x - shape.arrayPoint.get(0).x), 2));
				// The radius is in surface pixels, so it is divided by the horizontal scale only.
				c.drawCircle((center.x - int_disp_x) / scaleReverseX, (center.y - int_disp_y) / scaleReverseY, (float) dbPixelRadius / scaleReverseX, paint);
				paint.setColor(shape.currentcolor);
				paint.setTextSize(shape.currentfontsize);
				paint.setStyle(Paint.Style.FILL);
				double dbValuePixel = dbPixelRadius * onePixelLength() / float_mag;
				double dbValueRadius = dbValuePixel;
				double dbValueArea = Math.PI * dbValuePixel * dbValuePixel;
				double dbValueCircum = 2 * Math.PI * dbValuePixel;
				if (shape.currentdecimal == 2) {
					dbValueRadius = (double) Math.round(dbValueRadius * 100) / 100;
					dbValueArea = (double) Math.round(dbValueArea * 100) / 100;
					dbValueCircum = (double) Math.round(dbValueCircum * 100) / 100;
				} else if (shape.currentdecimal == 3) {
					dbValueRadius = (double) Math.round(dbValueRadius * 1000) / 1000;
					dbValueArea = (double) Math.round(dbValueArea * 1000) / 1000;
					dbValueCircum = (double) Math.round(dbValueCircum * 1000) / 1000;
				} else if (shape.currentdecimal == 4) {
					dbValueRadius = (double) Math.round(dbValueRadius * 10000) / 10000;
					dbValueArea = (double) Math.round(dbValueArea * 10000) / 10000;
					dbValueCircum = (double) Math.round(dbValueCircum * 10000) / 10000;
				} else if (shape.currentdecimal == 5) {
					dbValueRadius = (double) Math.round(dbValueRadius * 100000) / 100000;
					dbValueArea = (double) Math.round(dbValueArea * 100000) / 100000;
					dbValueCircum = (double) Math.round(dbValueCircum * 100000) / 100000;
				} else {
					dbValueRadius = (double) Math.round(dbValueRadius * 10) / 10;
					dbValueArea = (double) Math.round(dbValueArea * 10) / 10;
					dbValueCircum = (double) Math.round(dbValueCircum * 10) / 10;
				}
				String radiusText = String.format("R:%s%s", Double.toString(dbValueRadius), Constant.string_unit);
				String areaText = String.format("A:%s%s\u00B2", Double.toString(dbValueArea), Constant.string_unit);
				String circumText = String.format("C:%s%s", Double.toString(dbValueCircum), Constant.string_unit);

				c.drawText(radiusText, (shape.arrayPoint.get(3).x - int_disp_x)	/ scaleReverseX, (shape.arrayPoint.get(3).y - int_disp_y) / scaleReverseY, paint);
				c.drawText(areaText, (shape.arrayPoint.get(3).x - int_disp_x)	/ scaleReverseX, ((shape.arrayPoint.get(3).y - int_disp_y) / scaleReverseY + shape.currentfontsize), paint);
				c.drawText(circumText, (shape.arrayPoint.get(3).x - int_disp_x)	/ scaleReverseX, ((shape.arrayPoint.get(3).y - int_disp_y) / scaleReverseY + (shape.currentfontsize * 2)), paint);
			} else if (shape.currentshapstyle == 4) {
				paint.setColor(shape.currentcolor);
				paint.setStrokeWidth(shape.currentlinesize);
				c.drawLine((shape.arrayPoint.get(0).x - int_disp_x) / scaleReverseX, (shape.arrayPoint.get(0).y - int_disp_y) / scaleReverseY, (shape.arrayPoint.get(1).x - int_disp_x) / scaleReverseX, (shape.arrayPoint.get(1).y - int_disp_y) / scaleReverseY, paint);
				c.drawLine((shape.arrayPoint.get(1).x - int_disp_x) / scaleReverseX, (shape.arrayPoint.get(1).y - int_disp_y) / scaleReverseY, (shape.arrayPoint.get(2).x - int_disp_x) / scaleReverseX, (shape.arrayPoint.get(2).y - int_disp_y) / scaleReverseY, paint);

				double Angle = calcAngle(shape.arrayPoint.get(0).x, shape.arrayPoint.get(0).y, shape.arrayPoint.get(1).x, shape.arrayPoint.get(1).y, shape.arrayPoint.get(1).x,shape.arrayPoint.get(1).y, shape.arrayPoint.get(2).x, shape.arrayPoint.get(2).y);
				paint.setColor(shape.currentcolor);
				paint.setTextSize(shape.currentfontsize);

				if (shape.currentdecimal == 2) {
					Angle = (double) Math.round(Angle * 100) / 100;
				} else if (shape.currentdecimal == 3) {
					Angle = (double) Math.round(Angle * 1000) / 1000;
				} else if (shape.currentdecimal == 4) {
					Angle = (double) Math.round(Angle * 10000) / 10000;
				} else if (shape.currentdecimal == 5) {
					Angle = (double) Math.round(Angle * 100000) / 100000;
				} else {
					Angle = (double) Math.round(Angle * 10) / 10;
				}
				c.drawText(Double.toString(Angle) + "\u00B0", (shape.arrayPoint.get(3).x - int_disp_x) / scaleReverseX, (shape.arrayPoint.get(3).y - int_disp_y) / scaleReverseY, paint);
			} else if (shape.currentshapstyle == 5) {
				paint.setColor(shape.currentcolor);
				paint.setStrokeWidth(shape.currentlinesize);
				paint.setStyle(Paint.Style.STROKE);
				c.drawRect((shape.arrayPoint.get(0).x - int_disp_x) / scaleReverseX,	(shape.arrayPoint.get(0).y - int_disp_y) / scaleReverseY, (shape.arrayPoint.get(1).x - int_disp_x) / scaleReverseX, (shape.arrayPoint.get(1).y - int_disp_y) / scaleReverseY, paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(shape.currentcolor);
				paint.setTextSize(shape.currentfontsize);
				double dbPixelWidth = Math.abs(shape.arrayPoint.get(1).x - shape.arrayPoint.get(0).x);
				double dbPixelHeight = Math.abs(shape.arrayPoint.get(1).y - shape.arrayPoint.get(0).y);
				double dbUnitWidth = dbPixelWidth * onePixelLength() / float_mag;
				double dbUnitHeight = dbPixelHeight * onePixelLength() / float_mag;
				double dbValueWidth = dbUnitWidth;
				double dbValueHeight = dbUnitHeight;
				double dbValueArea = dbUnitWidth * dbUnitHeight;
				if (shape.currentdecimal == 2) {
					dbValueWidth = (double) Math.round(dbValueWidth * 100) / 100;
					dbValueHeight = (double) Math.round(dbValueHeight * 100) / 100;
					dbValueArea = (double) Math.round(dbValueArea * 100) / 100;
				} else if (shape.currentdecimal == 3) {
					dbValueWidth = (double) Math.round(dbValueWidth * 1000) / 1000;
					dbValueHeight = (double) Math.round(dbValueHeight * 1000) / 1000;
					dbValueArea = (double) Math.round(dbValueArea * 1000) / 1000;
				} else if (shape.currentdecimal == 4) {
					dbValueWidth = (double) Math.round(dbValueWidth * 10000) / 10000;
					dbValueHeight = (double) Math.round(dbValueHeight * 10000) / 10000;
					dbValueArea = (double) Math.round(dbValueArea * 10000) / 10000;
				} else if (shape.currentdecimal == 5) {
					dbValueWidth = (double) Math.round(dbValueWidth * 100000) / 100000;
					dbValueHeight = (double) Math.round(dbValueHeight * 100000) / 100000;
					dbValueArea = (double) Math.round(dbValueArea * 100000) / 100000;
				} else {
					dbValueWidth = (double) Math.round(dbValueWidth * 10) / 10;
					dbValueHeight = (double) Math.round(dbValueHeight * 10) / 10;
					dbValueArea = (double) Math.round(dbValueArea * 10) / 10;
				}
				String widthText = String.format("W:%s%s", Double.toString(dbValueWidth), Constant.string_unit);
				String heightText = String.format("H:%s%s", Double.toString(dbValueHeight), Constant.string_unit);
				String areaText = String.format("A:%s%s\u00B2", Double.toString(dbValueArea), Constant.string_unit);
				c.drawText(widthText, (shape.arrayPoint.get(2).x - int_disp_x)	/ scaleReverseX, (shape.arrayPoint.get(2).y - int_disp_y) / scaleReverseY, paint);
				c.drawText(heightText, (shape.arrayPoint.get(2).x - int_disp_x)	/ scaleReverseX, (shape.arrayPoint.get(2).y - int_disp_y) / scaleReverseY + shape.currentfontsize, paint);
				c.drawText(areaText, (shape.arrayPoint.get(2).x - int_disp_x)	/ scaleReverseX, (shape.arrayPoint.get(2).y - int_disp_y) / scaleReverseY + shape.currentfontsize * 2, paint);
			} else if (shape.currentshapstyle == 6) {
				paint.setColor(shape.currentcolor);
				paint.setTextSize(shape.currentfontsize);
				c.drawText(shape.sText, (shape.arrayPoint.get(0).x - int_disp_x)/ scaleReverseX, (shape.arrayPoint.get(0).y - int_disp_y)	/ scaleReverseY, paint);
			}
		}
	}

	/**
	 * Draws a wedge of the circle through three points, starting at start and sweeping by the
	 * angle between the start and end rays as seen from the centre, and returns the centre. The
	 * sweep comes from calcAngle, so it lies between 0 and 180 degrees.
	 */
	public final Point DrawArcXOR(Paint paint, Canvas c, Point start, Point middle, Point end) {
		Point centerPoint = GetCenterOfCircle(start, middle, end);
		int centerX = centerPoint.x;
		int centerY = centerPoint.y;
		// The radius is truncated to whole pixels before the bounds and angles use it.
		double radius = (int) Math.sqrt(Math.pow(centerX - start.x, 2) + Math.pow(centerY - start.y, 2));

		// startAngle is the angle between the start point's ray and a horizontal ray from the
		// centre. drawArc measures clockwise from the +x axis, so the arc starts at 360 - startAngle.
		float startAngle = calcAngle(start.x, start.y, centerX, centerY, centerX, centerY, (int) (centerX + radius), centerY);
		// The sweep is the angle at the centre between the ray to start and the ray to end.
		float sweepAngle = calcAngle(start.x, start.y, centerX, centerY, centerX, centerY, end.x, end.y);
		RectF rect = new RectF((int) (centerX - radius), (int) (centerY - radius), (int) (centerX + radius), (int) (centerY + radius));
		// With useCenter set to true, the arc is closed through the centre, drawing a pie slice
		// rather than a bare arc.
		c.drawArc(rect, 360 - startAngle, sweepAngle, true, paint);
		return centerPoint;
	}

	/**
	 * Finds the centre of the circle through three points by solving the two
	 * perpendicular-bisector equations with Cramer's rule. For (100,100), (300,100), (100,300) it
	 * returns (200,200), the midpoint of the hypotenuse. Collinear points give a zero determinant,
	 * and then point1 itself is returned.
	 */
	public final Point GetCenterOfCircle(Point point1, Point point2, Point point3) {
		float centreX;
		float centreY;
		// z and z2 are differences of squared distances from the origin, the right-hand sides of
		// the bisector equations for the point pairs 1–2 and 3–2.
		float z = (float) (Math.pow(point1.x, 2) - Math.pow(point2.x, 2) + Math.pow(point1.y, 2) - Math.pow(point2.y, 2));
		float x21 = point1.x - point2.x;
		float y21 = point1.y - point2.y;
		float z2 = (float) (Math.pow(point3.x, 2) - Math.pow(point2.x, 2) + Math.pow(point3.y, 2) - Math.pow(point2.y, 2));
		float x32 = point3.x - point2.x;
		float y32 = point3.y - point2.y;

		float det = y32 * x21 - y21 * x32;
		if (det == 0) {
			centreX = point1.x;
			centreY = point1.y;
		} else {
			centreX = (y32 * z - y21 * z2) / (2 * det);
			centreY = (x21 * z2 - x32 * z) / (2 * det);
		}

		// Adding 0.5 before the int cast rounds non-negative coordinates to the nearest pixel.
		return new Point((int) (centreX + 0.5), (int) (centreY + 0.5));
	}

	/**
	 * Returns the angle in degrees, from 0 to 180, between line one (start1→end1) and line two
	 * (start2→end2). It finds where the two infinite lines cross, takes from each line the
	 * endpoint farther from that crossing, and measures the angle between the rays to them with
	 * acos of the normalised dot product. For (100,200)→(200,200) and (200,200)→(200,100), the
	 * lines cross at (200,200), and the rays (-100,0) and (0,-100) give acos(0) = 90.
	 */
	public float calcAngle(int start1_X, int start1_Y, int end1_X, int end1_Y, int start2_X, int start2_Y, int end2_X, int end2_Y) {
		float Angle;
		float intersectX;
		float intersectY;
		float x00 = start1_X;
		float x01 = end1_X;
		float x10 = start2_X;
		float x11 = end2_X;
		float y00 = start1_Y;
		float y01 = end1_Y;
		float y10 = start2_Y;
		float y11 = end2_Y;
		float x0 = x01 - x00;
		float x1 = x11 - x10;
		float y0 = y01 - y00;
		float y1 = y11 - y10;
		// Slopes are used only when neither line is vertical; the branches below handle one or
		// both vertical lines without dividing by zero.
		if (x0 != 0 && x1 != 0) {
			float a1 = y1 / x1;
			float a0 = y0 / x0;
			if (a1 == a0) {
				// parallel lines: 180 when both run the same way, so the point where the first
				// ends and the second starts lies between the two other ends
				if (x0 * x1 + y0 * y1 > 0) {
					return 180;
				}
				return 0;
			}
			// Solves a0(x − x01) + y01 = a1(x − x11) + y11 for x, with each line written through
			// its end point.
			intersectX = (a1 * x11 - y11 - a0 * x01 + y01) / (a1 - a0);
			intersectY = a0 * (intersectX - x01) + y01;
		} else if (x0 == 0 && x1 != 0) {
			// The first line is vertical, so the crossing lies at its x, with y taken from the
			// second line's equation.
			intersectY = y1 / x1 * (x00 - x11) + y11;
			intersectX = x00;
		} else if (x0 != 0) {
			// The second line is vertical, so the crossing lies at its x, with y taken from the
			// first line's equation.
			intersectY = y0 / x0 * (x10 - x01) + y01;
			intersectX = x10;
		} else {
			// Both lines are vertical: the result is 180 when they run the same way and 0
			// otherwise, as in the parallel case above.
			if (y0 * y1 > 0) {
				return 180;
			}
			return 0;
		}

		// use the end point of each line that lies farther from the intersection
		if( !((intersectX - x00) * (intersectX - x00) + (intersectY - y00) * (intersectY - y00) > (intersectX - x01) * (intersectX - x01) + (intersectY - y01) * (intersectY - y01)) ){
			x00 = x01;
			y00 = y01;
		}
		if( !((intersectX - x10) * (intersectX - x10) + (intersectY - y10) * (intersectY - y10) > (intersectX - x11) * (intersectX - x11) + (intersectY - y11) * (intersectY - y11)) ){
			x10 = x11;
			y10 = y11;
		}

		// These are the rays from the crossing to the chosen endpoints.
		float vx1 = x00 - intersectX;
		float vx2 = x10 - intersectX;
		float vy1 = y00 - intersectY;
		float vy2 = y10 - intersectY;
		double vLen1 = Math.sqrt(vx1 * vx1 + vy1 * vy1);
		double vLen2 = Math.sqrt(vx2 * vx2 + vy2 * vy2);
		// The cosine is computed in float and converted to degrees with 180 / 3.1415926.
		Angle = (float) (Math.acos((vx1 * vx2 + vy1 * vy2) / ((float) vLen1 * (float) vLen2)) * 180 / 3.1415926);

		return Angle;
	}

}
