/*
 * Shows a still picture passed in as encoded image bytes and lets the user calibrate a scale, then
 * tap out lines, circles, angles, rectangles and text notes that are drawn onto a mutable copy of
 * the picture together with their measured values. Taps go through onTouchEvent, which maps them
 * to picture pixels with ViewToPicture and fills four shared Point slots in order. DrawMeasure
 * then repaints the clean background, turns a complete set of slots into a Shape in arrayShapes,
 * clears the slots and redraws every stored shape. Calibration must come first for the measuring
 * tools, and the annotated picture can be saved as a JPEG.
 */
package com.daltara.hiviewplus2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MotionEventCompat;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * All measuring state lives in fields shared by the touch handler, the button listeners, the
 * dialogs and DrawMeasure; Android runs these callbacks on the UI thread, so each one sees the
 * updates of the one before it in order.
 */
public class MeasureActivity extends Activity {
    /**
     * Request code for the settings screen; onActivityResult reloads the display settings only
     * when a result arrives with this code and RESULT_OK.
     */
    private static final int REQUESTCODE = 1000;

    private static final int ID_CALIBRATION = 1;
    private static final int ID_LINE = 2;
    private static final int ID_CIRCLE = 3;
    private static final int ID_ANGLE = 4;
    private static final int ID_RETANGLE = 5;
    private static final int ID_TEXT = 6;

    /**
     * Values 1 to 4 pick the slot the arrow buttons nudge and 0 or 5 nudge nothing; DrawMeasure
     * and the calibration dialog reset it to 0 once a shape is saved or abandoned.
     */
    private int int_point_index = 0; // 当前可用方向键微调的点序号
    /**
     * Mode 8 is also handled in onTouchEvent and DrawMeasure, where it gathers four points the
     * same way the circle and angle modes do.
     */
    private int int_measure_shape = 0; // 0:none; 1:calibration; 2:line; 3:circle;
                                       // 4:angle; 5:rectangle; 6:text

    private final Point point_1st_point = new Point(0, 0);
    /**
     * Together with point_1st_point these slots hold the taps of the shape in progress, in picture
     * pixels. A slot counts as empty when a coordinate is 0, so a tap that maps exactly onto the
     * picture's left or top edge reads as not placed. The objects are final and reset in place, so
     * the arrow listeners and DrawMeasure always work on the same instances.
     */
    private final Point point_2nd_point = new Point(0, 0);
    private final Point point_3rd_point = new Point(0, 0);
    private final Point point_4th_point = new Point(0, 0);

    /**
     * Calibration name shown in MagText and saved as the part of nMagSet before the dash.
     */
    private String string_cal_name = "";
    /**
     * Calibration factor: the calibrated distance in screen-fit pixels times onePixelLength(),
     * divided by the real length the user entered. Every displayed length is divided by it once
     * and every area twice; 0 means uncalibrated and makes the menu refuse the measuring tools.
     */
    private float float_cal_magn = 0;
    /**
     * Labels always print the current value, and onePixelLength() picks its factor from it, so
     * changing it affects every stored shape at the next repaint.
     */
    public String string_unit = "mm"; // mm,um,mil,inch
    /**
     * New shapes copy this value; DrawMeasure rounds each shape with its own currentdecimal.
     */
    public int int_decimal = 2; // 2:0.01; 3:0.001; 4:0.0001; 5:0.00001; 其他:0.1
    /**
     * Defaults used until init() loads the saved preferences; new shapes are built with the values
     * current at the time, so a later change only reaches shapes made afterwards.
     */
    public int int_color = Color.RED;
    public int int_font_size = 24;
    public int int_line_size = 2;

    /**
     * Stored shapes, drawn oldest first on every DrawMeasure call, so later ones paint over
     * earlier ones. Whether it is empty also decides the save folder and whether back asks for
     * confirmation.
     */
    ArrayList<Shape> arrayShapes = new ArrayList<Shape>();
    /**
     * Undo moves the last shape of arrayShapes to the end of this list and redo moves it back,
     * giving stack order in both directions.
     */
    ArrayList<Shape> arrayRecoveryShapes = new ArrayList<Shape>();

    /**
     * Decoded source picture; nothing draws on it, so DrawMeasure can repaint a clean background
     * from it every time.
     */
    private Bitmap bitmap;// 图片
    /**
     * Wraps bitmapDraw; everything the user sees and saves is painted through it.
     */
    public Canvas canvas;
    /**
     * One Paint shared by all drawing: each shape sets its own color, stroke width and text size
     * before use, and the style is switched to STROKE only around the circle and rectangle
     * outlines.
     */
    public Paint paint;
    /**
     * Covers the whole picture and serves as both source and destination, so the background copy
     * is 1:1 with no scaling.
     */
    public Rect src;
    private ImageView imageViewPicture;
    /**
     * Mutable copy holding picture plus overlays; it is what the ImageView shows and what gets
     * compressed to JPEG.
     */
    private Bitmap bitmapDraw;

    /**
     * Picture size in pixels, used by ViewToPicture to map touches and by onCreate for the
     * screen-fit scale.
     */
    private float fPictureWidth;
    private float fPictureHeight;
    /**
     * Scale chosen by the last ViewToPicture call, the smaller of the view-to-picture width and
     * height ratios.
     */
    public float fScale;

    GridView menuMeasureGrid;
    private boolean calibrationFlag = false;

    /**
     * Per-axis ratio from picture pixels to the picture fitted to the full screen, set once in
     * onCreate. Calibration and every measurement multiply pixel deltas by these before the unit
     * factor applies, so within one session they cancel out of the final numbers; a stored factor
     * reused with another picture size carries the scale it was made with.
     */
    float scalex = 1.0f;
    float scaley = 1.0f;

    /**
     * Text typed in the annotation dialog: its OK button sets it, Cancel empties it, and
     * DrawMeasure reads it when the second tap places the note.
     */
    private String InputText = "";

    /**
     * Built once in onCreate and shown again by the measure button; picking any grid item sets the
     * mode and dismisses it.
     */
    AlertDialog menuMeasureDialog;  //显示测量菜单选择
    View menuMesureView;            //显示测量菜单选择

    /**
     * Opened by init(); onActivityResult and the calibration dialog rely on init() having run
     * first.
     */
    SharedPreferences mSharedPreferences;   //保存设置信息
    /**
     * Sets up the window, the measure menu and all buttons, decodes the picture, works out the
     * screen-fit scales, then makes the drawable copy and loads settings. The order matters:
     * init() needs the content view for MagText, and the Paint takes the color and width that
     * init() has just loaded.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Keep screen on, hide window title, full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features must be requested before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(com.daltara.hiviewplus2.R.layout.activity_measure);

        // Labels and icons are parallel arrays; their order fixes the grid positions 0 to 5 that
        // onItemClick maps to modes 1 to 6.
        String[] string_measuremenu = { getString(R.string.string_calibration),
                getString(R.string.string_line),
                getString(R.string.string_circle),
                getString(R.string.string_angle),
                getString(R.string.string_rectangle),
                getString(R.string.string_text) };
        int[] imagemenu = {  R.drawable.calibration,
                R.drawable.line,
                R.drawable.circle,
                R.drawable.angle,
                R.drawable.rectangle,
                R.drawable.text  };

        // Inflated once and reused, since the same view is put into the dialog each time it opens.
        menuMesureView = View.inflate(this, R.layout.gridview_measuremenu, null);

        // 创建并显示菜单界面选择对话框
        menuMeasureDialog = new AlertDialog.Builder(this).create();
        menuMeasureDialog.setView(menuMesureView);

        menuMeasureDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The menu key closes the open menu; returning false leaves every key, back
                // included, to the dialog's normal handling.
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    dialog.dismiss();
                }
                return false;
            }
        });

        menuMeasureGrid = menuMesureView.findViewById(R.id.gridmeasureview);

        menuMeasureGrid.setAdapter(getMenuAdapter(string_measuremenu,imagemenu));
        /* 监听menu选项 */
        menuMeasureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 菜单图片单击响应
                switch (position) {
                    /* 校准操作 */
                    case 0:
                        // Calibration needs no existing factor, so it is always offered; finishing
                        // it replaces the stored factor.
                        int_measure_shape = ID_CALIBRATION;
                        Toast.makeText(getApplicationContext(), getString(com.daltara.hiviewplus2.R.string.CAL), Toast.LENGTH_SHORT).show();
                        break;
                    /* 直线操作 */
                    case 1:
                        // Measuring tools are refused while float_cal_magn is 0 or less because
                        // every result is divided by it; circle, angle and rectangle use the same
                        // check.
                        if (float_cal_magn <= 0) {
                            Toast.makeText(getApplicationContext(),  getString(com.daltara.hiviewplus2.R.string.string_Invalide),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            int_measure_shape = ID_LINE;
                            Toast.makeText(getApplicationContext(), getString(com.daltara.hiviewplus2.R.string.line),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    /* 圆操作 */
                    case 2:
                        if (float_cal_magn <= 0) {
                            Toast.makeText(getApplicationContext(),  getString(com.daltara.hiviewplus2.R.string.string_Invalide),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            int_measure_shape = ID_CIRCLE;
                            Toast.makeText(getApplicationContext(), getString(com.daltara.hiviewplus2.R.string.circle),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    /* 角度操作 */
                    case 3:
                        if (float_cal_magn <= 0) {
                            Toast.makeText(getApplicationContext(),  getString(com.daltara.hiviewplus2.R.string.string_Invalide),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            int_measure_shape = ID_ANGLE;
                            Toast.makeText(getApplicationContext(), getString(com.daltara.hiviewplus2.R.string.angle),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    /* 矩形操作 */
                    case 4:
                        if (float_cal_magn <= 0) {
                            Toast.makeText(getApplicationContext(),  getString(com.daltara.hiviewplus2.R.string.string_Invalide),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            int_measure_shape = ID_RETANGLE;
                            Toast.makeText(getApplicationContext(), getString(com.daltara.hiviewplus2.R.string.rectangle),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    /* 注释 */
                    case 5:
                        // Text notes show no measured value, so they are allowed without
                        // calibration.
                        int_measure_shape = ID_TEXT;
                        Toast.makeText(getApplicationContext(), getString(com.daltara.hiviewplus2.R.string.text), Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        break;
                }

                // Closes after any item, so a refused choice also closes the menu and leaves the
                // previous mode in place.
                menuMeasureDialog.dismiss();
            }
        });

        // Save image
        findViewById(R.id.bt_image_save).setOnTouchListener(new View.OnTouchListener() {
            @Override
            // 虚拟按键在按下、抬起时前背景改变
            public boolean onTouch(View view, MotionEvent event) {
                // Every button here uses one pattern: lighten the background on press, restore it
                // and act on release, and return true so the view keeps receiving the gesture up
                // to ACTION_UP.
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }
                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);

                    //获取文件保存路径
                    String saveDir;
                    // A picture with measurements goes to Constant.VIDEO_PATH, a plain one to
                    // Constant.IMAGE_PATH; the folder is joined to the filename with no separator
                    // added, so it must already end with one.
                    if(arrayShapes.size() > 0)
                        saveDir = Constant.VIDEO_PATH;
                    else
                        saveDir = Constant.IMAGE_PATH;
                    // Names of the form IMG_ plus the current milliseconds keep repeated saves
                    // from overwriting each other unless two land in the same millisecond.
                    String filename = "IMG_" + System.currentTimeMillis() + ".jpg";
                    String captureName = saveDir + filename;
                    try {
                        try (FileOutputStream out = new FileOutputStream(captureName)) {
                            // Saves the annotated copy, not the source picture, at JPEG quality 90.
                            bitmapDraw.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.flush();
                        }
                        Toast.makeText(getApplicationContext(), filename + " is saved",
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), filename + " saved error",
                        Toast.LENGTH_SHORT).show();
                    }
                    // The activity closes whether or not the write succeeded.
                    finish();//返回采集画面
                }
                return true;
            }
        });
        // Undo
        findViewById(R.id.bt_measure_undo).setOnTouchListener(new View.OnTouchListener() {
            @Override
            // 虚拟按键在按下、抬起时前背景改变
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }
                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);

                    // Undo takes only the newest shape; with an empty list it just repaints.
                    int len = arrayShapes.size();
                    if (len > 0) {
                        Shape shap = arrayShapes.get(len-1);
                        arrayRecoveryShapes.add(shap);
                        arrayShapes.remove(len-1);
                    }

                    // A full repaint is needed because the removed shape is already painted into
                    // bitmapDraw, and DrawMeasure lays the clean background down first.
                    DrawMeasure();
                }
                return true;
            }
        });
        // Redo
        findViewById(R.id.bt_measure_redo).setOnTouchListener(new View.OnTouchListener() {
            @Override
            // 虚拟按键在按下、抬起时前背景改变
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }
                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);
                    // Redo returns the most recently undone shape to the end of arrayShapes, so it
                    // is drawn on top again.
                    int len = arrayRecoveryShapes.size();
                    if (len > 0) {
                        Shape shap = arrayRecoveryShapes.get(len-1);
                        arrayShapes.add(shap);
                        arrayRecoveryShapes.remove(len-1);
                    }

                    DrawMeasure();
                }
                return true;
            }
        });

        findViewById(R.id.bt_image_setting).setOnTouchListener(new View.OnTouchListener() {
            @Override
            // 虚拟按键在按下、抬起时前背景改变
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }
                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);
                    // Mode 0 stops taps from building a shape while the settings screen is open.
                    int_point_index = 0;
                    int_measure_shape = 0;

                    Intent settingintent = new Intent();
                    // The settings screen gets fixed values: the image-mode flag false, empty
                    // content, and a size passed as the strings 640 and 480.
                    settingintent.putExtra("WiFiORIMAGE", false);
                    settingintent.putExtra("SettingContent", "");
                    String width = String.valueOf(640);
                    String height = String.valueOf(480);

                    settingintent.putExtra("int_image_width", width);
                    settingintent.putExtra("int_image_height", height);
                    settingintent.setClass(MeasureActivity.this, SettingActivity.class);
                    // The result comes back in onActivityResult under REQUESTCODE.
                    startActivityForResult(settingintent, REQUESTCODE); // 子Activity返回操作
                }
                return true;
            }
        });

        findViewById(R.id.bt_back_home).setOnTouchListener(new View.OnTouchListener() {
            @Override
            // 虚拟按键在按下、抬起时前背景改变
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }
                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);

                    //自动保存信息
                    if(arrayShapes.size() > 0) {
                        String filename = "IMG_" + System.currentTimeMillis() + ".jpg";
                        String captureName = Constant.VIDEO_PATH + filename;
                        try {
                            try (FileOutputStream out = new FileOutputStream(captureName)) {
                                bitmapDraw.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                out.flush();
                            }
                            Toast.makeText(getApplicationContext(), filename + " is saved",
                                    Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), filename + " saved error",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    finish();//返回采集画面
                }
                return true;
            }
        });


        // 测量
        findViewById(R.id.bt_image_measure).setOnTouchListener(new View.OnTouchListener() {
            @Override
            // 虚拟按键在按下、抬起时前背景改变
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }
                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);
                    // onCreate always assigns menuMeasureDialog, so the else branch runs and
                    // reshows the same dialog with its listeners.
                    if (menuMeasureDialog == null) {
                        menuMeasureDialog = new AlertDialog.Builder(MeasureActivity.this)
                                .setView(menuMesureView).show(); // 显示菜单
                    } else {
                        menuMeasureDialog.getWindow();
                        menuMeasureDialog.show();
                    }
                }
                return true;
            }
        });
        // Keyboard
        findViewById(R.id.bt_arrow_up).setOnTouchListener(new View.OnTouchListener() {
            @Override
            // 虚拟按键在按下、抬起时前背景改变
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }
                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);
                    if (int_point_index == 1) {
                        // Up moves the chosen slot 3 picture pixels toward the top, since y grows
                        // downward; a nudge that brings a coordinate to exactly 0 makes that slot
                        // read as empty.
                        point_1st_point.y = point_1st_point.y - 3;
                    } else if (int_point_index == 2) {
                        point_2nd_point.y = point_2nd_point.y - 3;
                    }
                    else if (int_point_index == 3) {
                        point_3rd_point.y = point_3rd_point.y - 3;
                    }
                    else if (int_point_index == 4) {
                        point_4th_point.y = point_4th_point.y - 3;
                    }
                    DrawMeasure();
                }
                return true;
            }
        });
        // Keyboard
        findViewById(R.id.bt_arrow_down).setOnTouchListener(new View.OnTouchListener() {
            @Override
            // 虚拟按键在按下、抬起时前背景改变
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }
                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);
                    if (int_point_index == 1) {
                        // Down moves the chosen slot 3 picture pixels toward the bottom.
                        point_1st_point.y = point_1st_point.y + 3;
                    } else if (int_point_index == 2) {
                        point_2nd_point.y = point_2nd_point.y + 3;
                    }
                    else if (int_point_index == 3) {
                        point_3rd_point.y = point_3rd_point.y + 3;
                    }
                    else if (int_point_index == 4) {
                        point_4th_point.y = point_4th_point.y + 3;
                    }
                    DrawMeasure();
                }
                return true;
            }
        });
        // Keyboard
        findViewById(R.id.bt_arrow_left).setOnTouchListener(new View.OnTouchListener() {
            @Override
            // 虚拟按键在按下、抬起时前背景改变
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }
                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);
                    if (int_point_index == 1) {
                        // Left moves the chosen slot 3 picture pixels; the repaint redraws its
                        // crosshair in the new place.
                        point_1st_point.x = point_1st_point.x - 3;
                    } else if (int_point_index == 2) {
                        point_2nd_point.x = point_2nd_point.x - 3;
                    }
                    else if (int_point_index == 3) {
                        point_3rd_point.x = point_3rd_point.x - 3;
                    }
                    else if (int_point_index == 4) {
                        point_4th_point.x = point_4th_point.x - 3;
                    }
                    DrawMeasure();
                }
                return true;
            }
        });
        // Keyboard
        findViewById(R.id.bt_arrow_right).setOnTouchListener(new View.OnTouchListener() {
            @Override
            // 虚拟按键在按下、抬起时前背景改变
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }
                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);
                    if (int_point_index == 1) {
                        // Right moves the chosen slot 3 picture pixels.
                        point_1st_point.x = point_1st_point.x + 3;
                    } else if (int_point_index == 2) {
                        point_2nd_point.x = point_2nd_point.x + 3;
                    }
                    else if (int_point_index == 3) {
                        point_3rd_point.x = point_3rd_point.x + 3;
                    }
                    else if (int_point_index == 4) {
                        point_4th_point.x = point_4th_point.x + 3;
                    }
                    DrawMeasure();
                }
                return true;
            }
        });

        // The caller passes the encoded picture under the key bitmap; decodeByteArray returns null
        // for bytes it cannot decode, and everything below expects a picture.
        Intent intent = getIntent();
        if (intent != null) {
            byte[] pictureBytes = intent.getByteArrayExtra("bitmap");
            bitmap = BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length);
        }

        //属性设置
        imageViewPicture = findViewById(R.id.measure_view);
        imageViewPicture.setImageBitmap(bitmap);

        // 数据初始化
        fPictureWidth = bitmap.getWidth();
        fPictureHeight = bitmap.getHeight();

        int w = Math.round(fPictureWidth);
        int h = Math.round(fPictureHeight);

        // get the parameters of the screen
        WindowManager wm = this.getWindowManager();

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        int i_screen_width = metrics.widthPixels;
        int i_screen_height = metrics.heightPixels;

        // Fits the picture's aspect ratio to the screen: try the full width, and if the resulting
        // height overflows, fit the height instead. A 640x480 picture on a 1920x1080 screen gives
        // 1439 rows by width, more than 1080, so the fit becomes 1440x1080 and both scales are
        // 2.25.
        float ratio = (float) w / h;
        int i_scale_height = (int) (i_screen_width / ratio);
        int i_scale_width;

        if (i_scale_height > i_screen_height) {
            i_scale_width = (int) (i_screen_height * ratio);
            i_scale_height = i_screen_height;
        } else {
            i_scale_width = i_screen_width;
        }

        // Separate x and y factors because each fitted size was truncated to an int, so the two
        // can differ slightly.
        scalex = i_scale_width / fPictureWidth;
        scaley = i_scale_height / fPictureHeight;

        // Full-picture rectangle reused by every background copy in DrawMeasure.
        src = new Rect();
        src.left = 0;
        src.top = 0;
        src.right = (int) fPictureWidth;
        src.bottom = (int) fPictureHeight;

        // ARGB_8888 and mutable true make a copy a Canvas can draw on, leaving the source picture
        // untouched.
        bitmapDraw = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(bitmapDraw);  //创建一个bitmapDraw 大小的画布。
        // Must run after setContentView, since it looks up MagText, and before the Paint below
        // reads int_color and int_line_size.
        init(); //初始化数据
        paint = new Paint();
        paint.setAntiAlias(true);

        paint.setColor(int_color);
        paint.setStrokeWidth(int_line_size);
    }

    //获取配置，本机状态信息
    void init() {
        //获取内部sharedpreference保存的配置
        mSharedPreferences = this.getSharedPreferences("HiviewPlus3Preferences", Context.MODE_PRIVATE);
        //从sharedpreferences读取nmagset信息
        string_unit = mSharedPreferences.getString("string_unit", "mm");
        // Missing keys fall back to the same defaults as the field initializers, so a first launch
        // behaves as if nothing had been saved.
        int_decimal = mSharedPreferences.getInt("int_decimal", 2);
        int_color = mSharedPreferences.getInt("int_color", Color.RED);
        int_line_size = mSharedPreferences.getInt("int_line_size", 2);
        int_font_size = mSharedPreferences.getInt("int_font_size", 24);

        // The value is the name, a dash and the factor, as the calibration dialog writes it, split
        // at the last dash so a name may hold dashes; the default 0-0 yields factor 0, meaning
        // uncalibrated.
        String nmagset = mSharedPreferences.getString("nMagSet", "0-0");
        String[] magSets = nmagset.split("-(?=[^-]*$)");
        /* 作为校准名 */
        string_cal_name = magSets[0];
        /* 作为倍率 */
        float_cal_magn = Float.parseFloat(magSets[1]);

        // A factor of 0 or less is normalized to 0 with an empty name and MagText shows none,
        // which keeps the measuring tools blocked in the menu.
        if(float_cal_magn <= 0)
        {
            string_cal_name = "";
            float_cal_magn = 0;
            TextView mag = findViewById(R.id.MagText);
            mag.setText("none");
        }
        else
        {
            // A valid factor shows its calibration name.
            TextView mag = findViewById(R.id.MagText);
            mag.setText(String.format(Locale.getDefault(), "%s",
                    string_cal_name));
        }
    }

    /**
     * Repaints the overlay from scratch: copy the clean picture over bitmapDraw, draw crosshairs
     * for the shape in progress, and when its slots are full store it as a Shape and clear the
     * slots; then draw every stored shape and hand bitmapDraw to the ImageView. The touch handler,
     * arrows, undo, redo and dialogs all end here.
     */
    public final void DrawMeasure() {
        float x1,y1,x2,y2,x3,y3,x4,y4;
        Shape sp;
        // Background first, so overlays from the previous call vanish before the shapes are drawn
        // again.
        canvas.drawBitmap(bitmap, src, src, paint); // 画入背景
        // Unit factor picked from string_unit, used for every length drawn below.
        double d = onePixelLength();

        if (int_measure_shape == ID_CALIBRATION) {
            // draw point tip
            if (point_1st_point.x != 0 && point_1st_point.y != 0) {
                canvas.drawLine(point_1st_point.x - 5,point_1st_point.y,point_1st_point.x + 5,point_1st_point.y,paint);
                canvas.drawLine(point_1st_point.x,point_1st_point.y - 5,point_1st_point.x,point_1st_point.y + 5,paint);
            }

            if (point_2nd_point.x != 0 && point_2nd_point.y != 0) {
                canvas.drawLine(point_2nd_point.x - 5,point_2nd_point.y,point_2nd_point.x + 5,point_2nd_point.y,paint);
                canvas.drawLine(point_2nd_point.x,point_2nd_point.y - 5,point_2nd_point.x,point_2nd_point.y + 5,paint);
            }

            // Calibration is finished by the touch handler's dialog, which clears the slots
            // itself; this branch completes only if a third slot is filled.
            if (point_1st_point.x == 0 || point_1st_point.y == 0
                    || point_2nd_point.x == 0 || point_2nd_point.y == 0
                    || point_3rd_point.x == 0 || point_3rd_point.y == 0) {

            } else { // 三点齐全时结束校准
                int_point_index = 0;
                point_1st_point.y = 0;
                point_1st_point.x = 0;
                point_2nd_point.y = 0;
                point_2nd_point.x = 0;
                point_3rd_point.y = 0;
                point_3rd_point.x = 0;
                int_measure_shape = 0;
            }
        } else if (int_measure_shape == ID_LINE) {
            // draw point tip
            if (point_1st_point.x != 0 && point_1st_point.y != 0) {
                canvas.drawLine(point_1st_point.x - 5,point_1st_point.y,point_1st_point.x + 5,point_1st_point.y,paint);
                canvas.drawLine(point_1st_point.x,point_1st_point.y - 5,point_1st_point.x,point_1st_point.y + 5,paint);
            }

            if (point_2nd_point.x != 0 && point_2nd_point.y != 0) {
                canvas.drawLine(point_2nd_point.x - 5,point_2nd_point.y,point_2nd_point.x + 5,point_2nd_point.y,paint);
                canvas.drawLine(point_2nd_point.x,point_2nd_point.y - 5,point_2nd_point.x,point_2nd_point.y + 5,paint);
            }

            // Line mode needs three slots, the two ends and a third tap that places the label, so
            // the shape is saved on the third tap without a crosshair for it.
            if (point_1st_point.x == 0 || point_1st_point.y == 0
                    || point_2nd_point.x == 0 || point_2nd_point.y == 0
                    || point_3rd_point.x == 0 || point_3rd_point.y == 0) {
            } else { // 保存当前图形
                x1 = point_1st_point.x;  y1 = point_1st_point.y;
                x2 = point_2nd_point.x;  y2 = point_2nd_point.y;
                x3 = point_3rd_point.x;  y3 = point_3rd_point.y;

                // Built with the unit, decimals, line width, color and font size current now; the
                // drawing loop below treats styles 1 and 2 alike.
                sp = new Shape(2, string_unit,int_decimal,int_line_size,int_color,int_font_size);
                sp.arrayPoint.add(new Point((int)x1,(int)y1));
                sp.arrayPoint.add(new Point((int)x2,(int)y2));
                sp.arrayPoint.add(new Point((int)x3,(int)y3));

                arrayShapes.add(sp);

                // Slots go back to (0,0) so the next tap starts a new shape in the same mode.
                int_point_index = 0;
                point_1st_point.y = 0; point_1st_point.x = 0;
                point_2nd_point.y = 0; point_2nd_point.x = 0;
                point_3rd_point.y = 0; point_3rd_point.x = 0;
            }
        } else if (int_measure_shape == ID_CIRCLE) {
            // draw point tip
            if (point_1st_point.x != 0 && point_1st_point.y != 0) {
                canvas.drawLine(point_1st_point.x - 5,point_1st_point.y,point_1st_point.x + 5,point_1st_point.y,paint);
                canvas.drawLine(point_1st_point.x,point_1st_point.y - 5,point_1st_point.x,point_1st_point.y + 5,paint);
            }

            if (point_2nd_point.x != 0 && point_2nd_point.y != 0) {
                canvas.drawLine(point_2nd_point.x - 5,point_2nd_point.y,point_2nd_point.x + 5,point_2nd_point.y,paint);
                canvas.drawLine(point_2nd_point.x,point_2nd_point.y - 5,point_2nd_point.x,point_2nd_point.y + 5,paint);
            }

            if (point_3rd_point.x != 0 && point_3rd_point.y != 0) {
                canvas.drawLine(point_3rd_point.x - 5,point_3rd_point.y,point_3rd_point.x + 5,point_3rd_point.y,paint);
                canvas.drawLine(point_3rd_point.x,point_3rd_point.y - 5,point_3rd_point.x,point_3rd_point.y + 5,paint);
            }

            // Circle mode waits for four slots: three points on the circle and a fourth for the
            // labels.
            if (point_1st_point.x == 0 || point_1st_point.y == 0
                    || point_2nd_point.x == 0 || point_2nd_point.y == 0
                    || point_3rd_point.x == 0 || point_3rd_point.y == 0
                    || point_4th_point.x == 0 || point_4th_point.y == 0) {

            } else { // 保存当前图形
                x1 = point_1st_point.x;  y1 = point_1st_point.y;
                x2 = point_2nd_point.x;  y2 = point_2nd_point.y;
                x3 = point_3rd_point.x;  y3 = point_3rd_point.y;
                x4 = point_4th_point.x;  y4 = point_4th_point.y;

                // The point order matters: the first three define the circle and the fourth is
                // where the labels go.
                sp = new Shape(3, string_unit,int_decimal,int_line_size,int_color,int_font_size);
                sp.arrayPoint.add(new Point((int)x1,(int)y1));
                sp.arrayPoint.add(new Point((int)x2,(int)y2));
                sp.arrayPoint.add(new Point((int)x3,(int)y3));
                sp.arrayPoint.add(new Point((int)x4,(int)y4));
                arrayShapes.add(sp);

                int_point_index = 0;
                point_1st_point.y = 0;
                point_1st_point.x = 0;
                point_2nd_point.y = 0;
                point_2nd_point.x = 0;
                point_3rd_point.y = 0;
                point_3rd_point.x = 0;
                point_4th_point.y = 0;
                point_4th_point.x = 0;
            }
        } else if (int_measure_shape == ID_ANGLE) {
            // draw point tip
            if (point_1st_point.x != 0 && point_1st_point.y != 0) {
                canvas.drawLine(point_1st_point.x - 5,point_1st_point.y,point_1st_point.x + 5,point_1st_point.y,paint);
                canvas.drawLine(point_1st_point.x,point_1st_point.y - 5,point_1st_point.x,point_1st_point.y + 5,paint);
            }

            if (point_2nd_point.x != 0 && point_2nd_point.y != 0) {
                canvas.drawLine(point_2nd_point.x - 5,point_2nd_point.y,point_2nd_point.x + 5,point_2nd_point.y,paint);
                canvas.drawLine(point_2nd_point.x,point_2nd_point.y - 5,point_2nd_point.x,point_2nd_point.y + 5,paint);
            }

            if (point_3rd_point.x != 0 && point_3rd_point.y != 0) {
                canvas.drawLine(point_3rd_point.x - 5,point_3rd_point.y,point_3rd_point.x + 5,point_3rd_point.y,paint);
                canvas.drawLine(point_3rd_point.x,point_3rd_point.y - 5,point_3rd_point.x,point_3rd_point.y + 5,paint);
            }

            // Angle mode stores the two arm ends around a vertex in slot 2, plus a label position
            // in slot 4.
            if (point_1st_point.x == 0 || point_1st_point.y == 0
                    || point_2nd_point.x == 0 || point_2nd_point.y == 0
                    || point_3rd_point.x == 0 || point_3rd_point.y == 0
                    || point_4th_point.x == 0 || point_4th_point.y == 0) {

            } else { // 保存当前图形
                x1 = point_1st_point.x;  y1 = point_1st_point.y;
                x2 = point_2nd_point.x;  y2 = point_2nd_point.y;
                x3 = point_3rd_point.x;  y3 = point_3rd_point.y;
                x4 = point_4th_point.x;  y4 = point_4th_point.y;

                // Points are stored as first arm end, vertex, second arm end, label position,
                // which is how the loop below reads them.
                sp = new Shape(4, string_unit,int_decimal,int_line_size,int_color,int_font_size);
                sp.arrayPoint.add(new Point((int)x1,(int)y1));
                sp.arrayPoint.add(new Point((int)x2,(int)y2));
                sp.arrayPoint.add(new Point((int)x3,(int)y3));
                sp.arrayPoint.add(new Point((int)x4,(int)y4));
                arrayShapes.add(sp);

                int_point_index = 0;
                point_1st_point.y = 0;
                point_1st_point.x = 0;
                point_2nd_point.y = 0;
                point_2nd_point.x = 0;
                point_3rd_point.y = 0;
                point_3rd_point.x = 0;
                point_4th_point.y = 0;
                point_4th_point.x = 0;
            }
        } else if (int_measure_shape == ID_RETANGLE) {
                // draw point tip
            if (point_1st_point.x != 0 && point_1st_point.y != 0) {
                canvas.drawLine(point_1st_point.x - 5,point_1st_point.y,point_1st_point.x + 5,point_1st_point.y,paint);
                canvas.drawLine(point_1st_point.x,point_1st_point.y - 5,point_1st_point.x,point_1st_point.y + 5,paint);
            }

            if (point_2nd_point.x != 0 && point_2nd_point.y != 0) {
                canvas.drawLine(point_2nd_point.x - 5,point_2nd_point.y,point_2nd_point.x + 5,point_2nd_point.y,paint);
                canvas.drawLine(point_2nd_point.x,point_2nd_point.y - 5,point_2nd_point.x,point_2nd_point.y + 5,paint);
            }

            // Rectangle mode uses two opposite corners and a third tap for the labels.
            if (point_1st_point.x == 0 || point_1st_point.y == 0
                    || point_2nd_point.x == 0 || point_2nd_point.y == 0
                    || point_3rd_point.x == 0 || point_3rd_point.y == 0) {
            } else { // 保存当前图形
                x1 = point_1st_point.x;  y1 = point_1st_point.y;
                x2 = point_2nd_point.x;  y2 = point_2nd_point.y;
                x3 = point_3rd_point.x;  y3 = point_3rd_point.y;

                // Stored as corner, corner, label position.
                sp = new Shape(5, string_unit,int_decimal,int_line_size,int_color,int_font_size);
                sp.arrayPoint.add(new Point((int)x1,(int)y1));
                sp.arrayPoint.add(new Point((int)x2,(int)y2));
                sp.arrayPoint.add(new Point((int)x3,(int)y3));
                arrayShapes.add(sp);

                    int_point_index = 0;
                point_1st_point.y = 0; point_1st_point.x = 0;
                point_2nd_point.y = 0; point_2nd_point.x = 0;
                point_3rd_point.y = 0; point_3rd_point.x = 0;
            }
        } else if (int_measure_shape == 8) {
            // draw point tip
            if (point_1st_point.x != 0 && point_1st_point.y != 0) {
                canvas.drawLine(point_1st_point.x - 5,point_1st_point.y,point_1st_point.x + 5,point_1st_point.y,paint);
                canvas.drawLine(point_1st_point.x,point_1st_point.y - 5,point_1st_point.x,point_1st_point.y + 5,paint);
            }

            if (point_2nd_point.x != 0 && point_2nd_point.y != 0) {
                canvas.drawLine(point_2nd_point.x - 5,point_2nd_point.y,point_2nd_point.x + 5,point_2nd_point.y,paint);
                canvas.drawLine(point_2nd_point.x,point_2nd_point.y - 5,point_2nd_point.x,point_2nd_point.y + 5,paint);
            }

            if (point_3rd_point.x != 0 && point_3rd_point.y != 0) {
                canvas.drawLine(point_3rd_point.x - 5,point_3rd_point.y,point_3rd_point.x + 5,point_3rd_point.y,paint);
                canvas.drawLine(point_3rd_point.x,point_3rd_point.y - 5,point_3rd_point.x,point_3rd_point.y + 5,paint);
            }

            // Mode 8 saves once four slots are filled, after crosshairs for the first three.
            if (point_1st_point.x == 0 || point_1st_point.y == 0
                    || point_2nd_point.x == 0 || point_2nd_point.y == 0
                    || point_3rd_point.x == 0 || point_3rd_point.y == 0
                    || point_4th_point.x == 0 || point_4th_point.y == 0) {

            } else { // 保存当前图形
                x1 = point_1st_point.x;  y1 = point_1st_point.y;
                x2 = point_2nd_point.x;  y2 = point_2nd_point.y;
                x3 = point_3rd_point.x;  y3 = point_3rd_point.y;
                x4 = point_4th_point.x;  y4 = point_4th_point.y;

                // Stored with style 8 and all four points in tap order.
                sp = new Shape(8, string_unit,int_decimal,int_line_size,int_color,int_font_size);
                sp.arrayPoint.add(new Point((int)x1,(int)y1));
                sp.arrayPoint.add(new Point((int)x2,(int)y2));
                sp.arrayPoint.add(new Point((int)x3,(int)y3));
                sp.arrayPoint.add(new Point((int)x4,(int)y4));
                arrayShapes.add(sp);

                int_point_index = 0;
                point_1st_point.y = 0;
                point_1st_point.x = 0;
                point_2nd_point.y = 0;
                point_2nd_point.x = 0;
                point_3rd_point.y = 0;
                point_3rd_point.x = 0;
                point_4th_point.y = 0;
                point_4th_point.x = 0;
            }
        } else if (int_measure_shape == ID_TEXT) { // 文字注释
            // Text needs only two slots: the first tap opened the input dialog, the second gives
            // the position.
            if (point_1st_point.x == 0 || point_1st_point.y == 0
                    || point_2nd_point.x == 0 || point_2nd_point.y == 0) {

            } else { // 保存当前注释
                // Empty or cancelled input stores nothing, but the slots are cleared either way.
                if(InputText != null && InputText.length() > 0) {
                    float x = point_2nd_point.x;
                    float y = point_2nd_point.y;
                    sp = new Shape(6, string_unit, int_decimal, int_line_size, int_color, int_font_size);
                    // The note is anchored at the second tap, which drawText uses as the left end
                    // of the text baseline.
                    sp.arrayPoint.add(new Point((int)x, (int)y));
                    sp.sText = InputText;
                    arrayShapes.add(sp);
                }
                int_point_index = 0;
                point_1st_point.y = 0;
                point_1st_point.x = 0;
                point_2nd_point.y = 0;
                point_2nd_point.x = 0;
            }
        }

        //显示内存中的测量图形
        int len = arrayShapes.size();
        // Shapes are drawn in list order with their own color, width, font size and decimals; the
        // unit named in each label is the current string_unit.
        for(int i = 0;i < len;i++)
        {
            Shape sp2 = arrayShapes.get(i);
            if(sp2.currentshapstyle == 1 )           //直线
            {
                paint.setColor(sp2.currentcolor);
                paint.setStrokeWidth(sp2.currentlinesize);
                canvas.drawLine(sp2.arrayPoint.get(0).x,sp2.arrayPoint.get(0).y,
                        sp2.arrayPoint.get(1).x,sp2.arrayPoint.get(1).y,paint);

                paint.setColor(sp2.currentcolor);
                paint.setTextSize(sp2.currentfontsize);

                float tx = sp2.arrayPoint.get(1).x - sp2.arrayPoint.get(0).x;
                float ty = sp2.arrayPoint.get(1).y - sp2.arrayPoint.get(0).y;
                // Length in screen-fit pixels: each axis delta is scaled before Pythagoras. With
                // deltas 30 and 40 and both scales 1.5 the length is 75; under mm (0.379187) that
                // is 28.44, and a factor of 10 gives 2.8439, shown as L:2.84mm with 2 decimals.
                double k = Math.sqrt(Math.pow(ty*scaley, 2) + Math.pow(tx*scalex, 2));

                k = k * d;
                double length = k / float_cal_magn;
                // Keeps 2 to 5 decimals by scaling, Math.round and dividing back; any other
                // setting falls back to one decimal, so 2.8439 would become 2.8.
                if(sp2.currentdecimal == 2)
                {
                    length = Math.round(length*100) / 100.0;
                }
                else if(sp2.currentdecimal == 3)
                {
                    length = Math.round(length*1000) / 1000.0;
                }
                else if(sp2.currentdecimal == 4)
                {
                    length = Math.round(length*10000) / 10000.0;
                }
                else if(sp2.currentdecimal == 5)
                {
                    length = Math.round(length*100000) / 100000.0;
                }
                else {
                    length = Math.round(length * 10) / 10.0;
                }

                String str = String.format("L:%s%s", Double.toString(length), string_unit);
                // The label goes at the third stored point.
                canvas.drawText(str, sp2.arrayPoint.get(2).x,sp2.arrayPoint.get(2).y,paint);
            }
            else if(sp2.currentshapstyle == 2) {
                paint.setColor(sp2.currentcolor);
                paint.setStrokeWidth(sp2.currentlinesize);
                canvas.drawLine(sp2.arrayPoint.get(0).x,sp2.arrayPoint.get(0).y,
                        sp2.arrayPoint.get(1).x,sp2.arrayPoint.get(1).y,paint);

                paint.setColor(sp2.currentcolor);
                paint.setTextSize(sp2.currentfontsize);

                // Same length computation and rounding as style 1.
                float tx = sp2.arrayPoint.get(1).x - sp2.arrayPoint.get(0).x;
                float ty = sp2.arrayPoint.get(1).y - sp2.arrayPoint.get(0).y;
                double k = Math.sqrt(Math.pow(ty*scaley, 2) + Math.pow(tx*scalex, 2));
                k = k * d;
                double length = k / float_cal_magn;
                if(sp2.currentdecimal == 2)
                {
                    length = Math.round(length*100) / 100.0;
                }
                else if(sp2.currentdecimal == 3)
                {
                    length = Math.round(length*1000) / 1000.0;
                }
                else if(sp2.currentdecimal == 4)
                {
                    length = Math.round(length*10000) / 10000.0;
                }
                else if(sp2.currentdecimal == 5)
                {
                    length = Math.round(length*100000) / 100000.0;
                }
                else {
                    length = Math.round(length * 10) / 10.0;
                }

                String str = String.format("L:%s%s", Double.toString(length), string_unit);
                canvas.drawText(str, sp2.arrayPoint.get(2).x,sp2.arrayPoint.get(2).y,paint);
            }
            else if(sp2.currentshapstyle == 3) {
                // 过前三点画圆，并标出半径、面积、周长
                paint.setColor(sp2.currentcolor);
                paint.setStrokeWidth(sp2.currentlinesize);
                // STROKE makes the circle an outline; it is set back to FILL before the labels so
                // the text is solid.
                paint.setStyle(Paint.Style.STROKE);

                // Center from the first three points; the radius is the distance from the center
                // to the first point, in picture pixels, because drawing happens on the picture.
                Point point = GetCenterOfCircle(sp2.arrayPoint.get(0),
                        sp2.arrayPoint.get(1), sp2.arrayPoint.get(2));

                double radius = Math.sqrt(
                        Math.pow((point.y - sp2.arrayPoint.get(0).y) * 1.0, 2)
                                + Math.pow((point.x - sp2.arrayPoint.get(0).x) * 1.0, 2));

                canvas.drawCircle(point.x,point.y,(float) radius, paint);  // 画圆

                // Measured again with the axis scales applied, since displayed values use
                // screen-fit pixels while the drawn circle uses picture pixels.
                radius = Math.sqrt(
                        Math.pow((point.y - sp2.arrayPoint.get(0).y) * scaley, 2)
                                + Math.pow((point.x - sp2.arrayPoint.get(0).x) * scalex, 2));

                paint.setColor(sp2.currentcolor);
                paint.setTextSize(sp2.currentfontsize);
                paint.setStyle(Paint.Style.FILL);
                // The unit factor applies before area and circumference, and the calibration
                // factor is divided out once for lengths and twice for the area. A scaled radius
                // of 100 under mm gives 37.92, area about 4517.1 and circumference 238.25; with
                // factor 10 these print as R:3.79, A:45.17 and C:23.83.
                radius = radius * d;
                double ar = radius * radius * Math.PI;
                double cc = radius * 2.0 * Math.PI;
                radius = radius / float_cal_magn;
                ar = ar / float_cal_magn / float_cal_magn;
                cc = cc / float_cal_magn;
                if(sp2.currentdecimal == 2) {
                    radius = Math.round(radius * 100) / 100.0;
                    ar = Math.round(ar * 100) / 100.0;
                    cc = Math.round(cc * 100) / 100.0;
                }
                else if(sp2.currentdecimal == 3)  {
                    radius = Math.round(radius * 1000) / 1000.0;
                    ar = Math.round(ar * 1000) / 1000.0;
                    cc = Math.round(cc * 1000) / 1000.0;
                }
                else if(sp2.currentdecimal == 4)  {
                    radius = Math.round(radius * 10000) / 10000.0;
                    ar = Math.round(ar * 10000) / 10000.0;
                    cc = Math.round(cc * 10000) / 10000.0;
                }
                else if(sp2.currentdecimal == 5) {
                    radius = Math.round(radius * 100000) / 100000.0;
                    ar = Math.round(ar * 100000) / 100000.0;
                    cc = Math.round(cc * 100000) / 100000.0;
                }
                else {
                    radius = Math.round(radius * 10) / 10.0;
                    ar = Math.round(ar * 10) / 10.0;
                    cc = Math.round(cc * 10) / 10.0;
                }

                // Three labels stacked one font size apart from the fourth point downward; the
                // area label ends with a superscript two.
                String str = String.format("R:%s%s", Double.toString(radius), string_unit);
                canvas.drawText(str, sp2.arrayPoint.get(3).x, sp2.arrayPoint.get(3).y, paint);
                str = String.format("A:%s%s\u00B2", Double.toString(ar), string_unit);
                canvas.drawText(str, sp2.arrayPoint.get(3).x, sp2.arrayPoint.get(3).y + sp2.currentfontsize, paint);
                str = String.format("C:%s%s", Double.toString(cc), string_unit);
                canvas.drawText(str, sp2.arrayPoint.get(3).x, sp2.arrayPoint.get(3).y + sp2.currentfontsize * 2, paint);
            }
            else if(sp2.currentshapstyle == 4) {
                // 绘制角度线
                paint.setColor(sp2.currentcolor);
                paint.setStrokeWidth(sp2.currentlinesize);

                // The two arms meet at the second point: first to second, then second to third.
                canvas.drawLine(sp2.arrayPoint.get(0).x,sp2.arrayPoint.get(0).y,sp2.arrayPoint.get(1).x,sp2.arrayPoint.get(1).y,paint);
                canvas.drawLine(sp2.arrayPoint.get(1).x,sp2.arrayPoint.get(1).y,sp2.arrayPoint.get(2).x,sp2.arrayPoint.get(2).y,paint);

                // Computed on picture pixels without scalex, scaley or the calibration factor,
                // since an angle has no unit.
                double angleAB = calcAngle(sp2.arrayPoint.get(0).x,sp2.arrayPoint.get(0).y,sp2.arrayPoint.get(1).x,sp2.arrayPoint.get(1).y,
                        sp2.arrayPoint.get(1).x,sp2.arrayPoint.get(1).y,sp2.arrayPoint.get(2).x,sp2.arrayPoint.get(2).y);

                paint.setColor(sp2.currentcolor);
                paint.setTextSize(sp2.currentfontsize);

                if(sp2.currentdecimal == 2) {
                    angleAB = Math.round(angleAB * 100) / 100.0;
                }
                else if(sp2.currentdecimal == 3) {
                    angleAB = Math.round(angleAB * 1000) / 1000.0;
                }
                else if(sp2.currentdecimal == 4) {
                    angleAB = Math.round(angleAB * 10000) / 10000.0;
                }
                else if(sp2.currentdecimal == 5) {
                    angleAB = Math.round(angleAB * 100000) / 100000.0;
                }
                else {
                    angleAB = Math.round(angleAB * 10) / 10.0;
                }

                // Printed with a degree sign at the fourth point.
                canvas.drawText(Double.toString(angleAB) + "\u00B0", sp2.arrayPoint.get(3).x, sp2.arrayPoint.get(3).y, paint);
            }
            else if(sp2.currentshapstyle == 5) {
                paint.setColor(sp2.currentcolor);
                paint.setStrokeWidth(sp2.currentlinesize);
                paint.setStyle(Paint.Style.STROKE);
                // Outline between the two stored corners, then back to FILL for the text.
                canvas.drawRect(sp2.arrayPoint.get(0).x,sp2.arrayPoint.get(0).y,sp2.arrayPoint.get(1).x,sp2.arrayPoint.get(1).y,paint);
                paint.setStyle(Paint.Style.FILL);

                paint.setColor(sp2.currentcolor);
                paint.setTextSize(sp2.currentfontsize);

                float w = sp2.arrayPoint.get(1).x - sp2.arrayPoint.get(0).x;
                float h = sp2.arrayPoint.get(1).y - sp2.arrayPoint.get(0).y;
                // Absolute values give positive sizes for any corner order, and the area
                // multiplies the unrounded width and height. 50 by 20 picture pixels with scales 2
                // under mm and factor 1 give W 37.92, H 15.17 and A 575.13.
                w = Math.abs(w) * scalex;
                h = Math.abs(h) * scaley;

                double width = w * d / float_cal_magn;
                double height = h * d / float_cal_magn;
                double area = width * height;
                if(sp2.currentdecimal == 2) {
                    width = Math.round(width * 100) / 100.0;
                    height = Math.round(height * 100) / 100.0;
                    area = Math.round(area * 100) / 100.0;
                }
                else if(sp2.currentdecimal == 3) {
                    width = Math.round(width * 1000) / 1000.0;
                    height = Math.round(height * 1000) / 1000.0;
                    area = Math.round(area * 1000) / 1000.0;
                }
                else if(sp2.currentdecimal == 4) {
                    width = Math.round(width * 10000) / 10000.0;
                    height = Math.round(height * 10000) / 10000.0;
                    area = Math.round(area * 10000) / 10000.0;
                }
                else if(sp2.currentdecimal == 5) {
                    width = Math.round(width * 100000) / 100000.0;
                    height = Math.round(height * 100000) / 100000.0;
                    area = Math.round(area * 100000) / 100000.0;
                }
                else {
                    width = Math.round(width * 10) / 10.0;
                    height = Math.round(height * 10) / 10.0;
                    area = Math.round(area * 10) / 10.0;
                }

                String str = String.format("W:%s%s", Double.toString(width), string_unit);
                canvas.drawText(str, sp2.arrayPoint.get(2).x, sp2.arrayPoint.get(2).y, paint);
                str = String.format("H:%s%s", Double.toString(height), string_unit);
                canvas.drawText(str, sp2.arrayPoint.get(2).x, sp2.arrayPoint.get(2).y + sp2.currentfontsize, paint);
                str = String.format("A:%s%s\u00B2",  Double.toString(area), string_unit);
                canvas.drawText(str, sp2.arrayPoint.get(2).x, sp2.arrayPoint.get(2).y  + sp2.currentfontsize * 2, paint);
            }
            else if(sp2.currentshapstyle == 6)           //注释
            {
                paint.setColor(sp2.currentcolor);
                paint.setTextSize(sp2.currentfontsize);
                // Notes are drawn at their stored position with their own color and size; no
                // measurement is involved.
                canvas.drawText(sp2.sText, sp2.arrayPoint.get(0).x,sp2.arrayPoint.get(0).y,paint);
            }
          }
          // Setting bitmapDraw again makes the ImageView show the newly drawn pixels.
          imageViewPicture.setImageBitmap(bitmapDraw);
    }

    /**
     * Acts only on ACTION_DOWN: each press is mapped to picture pixels and fills the next empty
     * slot of the current mode, and DrawMeasure repaints and saves the shape once the slots are
     * full. Slot order is enforced by testing which slots still read (0,0).
     */
    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        // Mapped from the first pointer on every event; results are not clamped, so taps in the
        // margins around the picture give negative or oversized coordinates.
        Point point_ex = ViewToPicture(event.getX(0), event.getY(0));
        if (action == MotionEvent.ACTION_DOWN) {
            // Calibration: the first two taps set the ends of a known distance, and a third opens
            // the dialog for its name and real length.
            if (int_measure_shape == ID_CALIBRATION) {
                //校准功能
                if (point_1st_point.x == 0 && point_1st_point.y == 0) {
                    int_point_index = 1;
                    point_1st_point.x = point_ex.x;
                    point_1st_point.y = point_ex.y;
                    DrawMeasure();
                } else if (point_1st_point.x != 0 && point_1st_point.y != 0
                        && point_2nd_point.x == 0 && point_2nd_point.y == 0
                        && point_3rd_point.x == 0 && point_3rd_point.y == 0) {
                    int_point_index = 2;

                    point_2nd_point.x = point_ex.x;
                    point_2nd_point.y = point_ex.y;
                    DrawMeasure();
                } else if (point_1st_point.x != 0 && point_1st_point.y != 0
                        && point_2nd_point.x != 0 && point_2nd_point.y != 0
                        && point_3rd_point.x == 0 && point_3rd_point.y == 0) {
                    //获取标准长度

                    //设置对话框
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The dialog's OK and Cancel handlers finish calibration asynchronously; until
                    // one runs, all three slot tests fail for further taps, so nothing changes.
                    builder.setIcon(android.R.drawable.btn_star);
                    builder.setTitle(
                            getString(R.string.string_actual_length));

                    //设置校准文件名称与长度设置对话框
                    View dialoglayout = LayoutInflater.from(this).inflate(R.layout.dialog, null);
                    builder.setView(dialoglayout);
                    // The field ids username and password hold the calibration name and the real
                    // length; the second one only accepts decimal numbers.
                    final EditText nameInput = dialoglayout.findViewById(R.id.username);
                    nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    final EditText lengthInput = dialoglayout.findViewById(R.id.password);
                    lengthInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Both inputs are trimmed and must be non-empty, and the length a number
                        // above 0; otherwise calibration is abandoned with a toast and the old
                        // factor stays.
                        String name = nameInput.getText().toString().trim();
                        String lengthText = lengthInput.getText().toString().trim();
                        double realLength;
                        try {
                            realLength = Double.parseDouble(lengthText);
                        } catch (NumberFormatException e) {
                            realLength = 0;
                        }
                        if (name.length() > 0 && lengthText.length() > 0 && realLength > 0) {
                            // f is the screen-fit pixel distance times the unit factor over 60,
                            // and the factor is f over the length times 60, so the 60s cancel.
                            // Points 100 picture pixels apart with scale 2 under mm give 75.84; a
                            // real length of 0.5 gives a factor of 151.67, so a later line of the
                            // same span reads 0.5.
                            double d = onePixelLength();
                            // Calculate Factor
                            double f = Math.sqrt(
                                    Math.pow((point_2nd_point.y - point_1st_point.y) * scaley, 2)
                                            + Math.pow((point_2nd_point.x - point_1st_point.x) * scalex, 2))
                                    * d / 60.0;
                            float_cal_magn = (float) (f / realLength * 60);
                            string_cal_name = name;

                            //设置提示
                            TextView mag = findViewById(R.id.MagText);
                            mag.setText(name);

                            //保留配置
                            SharedPreferences.Editor edithor = mSharedPreferences.edit();
                            // Stored as name, dash, factor, the format init() splits when the
                            // screen opens again.
                            edithor.putString("nMagSet", string_cal_name + "-" + float_cal_magn);
                            edithor.apply();

                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.string_finish_calibrate),
                                    Toast.LENGTH_SHORT).show();

                            // Success, missing input and Cancel all leave the mode at 0 and every
                            // slot cleared, so a new calibration must be picked from the menu.
                            int_measure_shape = 0;
                            int_point_index = 0;
                            point_1st_point.y = 0;
                            point_1st_point.x = 0;
                            point_2nd_point.y = 0;
                            point_2nd_point.x = 0;
                            point_3rd_point.y = 0;
                            point_3rd_point.x = 0;
                            point_4th_point.y = 0;
                            point_4th_point.x = 0;

                        } else {
                            int_measure_shape = 0;
                            int_point_index = 0;
                            point_1st_point.y = 0;
                            point_1st_point.x = 0;
                            point_2nd_point.y = 0;
                            point_2nd_point.x = 0;
                            point_3rd_point.y = 0;
                            point_3rd_point.x = 0;
                            point_4th_point.y = 0;
                            point_4th_point.x = 0;

                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.string_require_null),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Repaints so the calibration crosshairs disappear.
                        DrawMeasure();//刷新画面
                    }
                    });

                    builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int_measure_shape = 0;
                            int_point_index = 0;
                            point_1st_point.y = 0;
                            point_1st_point.x = 0;
                            point_2nd_point.y = 0;
                            point_2nd_point.x = 0;
                            point_3rd_point.y = 0;
                            point_3rd_point.x = 0;
                            point_4th_point.y = 0;
                            point_4th_point.x = 0;
                            DrawMeasure();
                        }
                    });

                    builder.show();
                }
            } else if (int_measure_shape == ID_LINE) {
                //　画线
                if (point_1st_point.x == 0 && point_1st_point.y == 0
                        && point_2nd_point.x == 0 && point_2nd_point.y == 0) {
                    // Line mode: taps fill slots 1, 2 and 3 in turn, and DrawMeasure saves the
                    // line on the third.
                    int_point_index = 1;
                    point_1st_point.x = point_ex.x;
                    point_1st_point.y = point_ex.y;
                    DrawMeasure();
                } else if (point_1st_point.x != 0 && point_1st_point.y != 0
                        && point_2nd_point.x == 0 && point_2nd_point.y == 0
                        && point_3rd_point.x == 0 && point_3rd_point.y == 0) {
                    //两点画一条直线
                    int_point_index = 2;
                    point_2nd_point.x = point_ex.x;
                    point_2nd_point.y = point_ex.y;
                    DrawMeasure();
                } else if (point_1st_point.x != 0 && point_1st_point.y != 0
                        &&point_2nd_point.x != 0 && point_2nd_point.y != 0
                        &&point_3rd_point.x == 0 && point_3rd_point.y == 0) {
                    int_point_index = 3;
                    point_3rd_point.x = point_ex.x;
                    point_3rd_point.y = point_ex.y;
                    DrawMeasure();
                } else {
                    // An extra tap with every slot in use only sets index 4 and repaints.
                    int_point_index = 4;
                    DrawMeasure();
                }
            } else if (int_measure_shape == ID_CIRCLE) {
                //圆
                if (point_1st_point.x == 0 && point_1st_point.y == 0
                        && point_2nd_point.x == 0 && point_2nd_point.y == 0) {
                    // draw first point tip;
                    int_point_index = 1;
                    // Circle mode: three taps on the circle, then one for the label position.
                    point_1st_point.x = point_ex.x;
                    point_1st_point.y = point_ex.y;
                    DrawMeasure();
                } else if (point_1st_point.x != 0 && point_1st_point.y != 0
                        && point_2nd_point.x == 0 && point_2nd_point.y == 0
                        && point_3rd_point.x == 0 && point_3rd_point.y == 0) {

                    int_point_index = 2;
                    point_2nd_point.x = point_ex.x;
                    point_2nd_point.y = point_ex.y;
                    DrawMeasure();
                } else if (point_1st_point.x != 0
                        && point_1st_point.y != 0
                        && point_2nd_point.x != 0
                        && point_2nd_point.y != 0
                        && point_3rd_point.x == 0
                        && point_3rd_point.y == 0) {
                    int_point_index = 3;
                    point_3rd_point.x = point_ex.x;
                    point_3rd_point.y = point_ex.y;
                    DrawMeasure();
                } else if (point_1st_point.x != 0
                        && point_1st_point.y != 0
                        && point_2nd_point.x != 0
                        && point_2nd_point.y != 0
                        && point_3rd_point.x != 0
                        && point_3rd_point.y != 0
                        &&point_4th_point.x == 0
                        && point_4th_point.y == 0) {
                    int_point_index = 4;
                    point_4th_point.x = point_ex.x;
                    point_4th_point.y = point_ex.y;
                    DrawMeasure();
                } else {
                    // A tap past the fourth slot only repaints.
                    int_point_index = 5;
                    DrawMeasure();
                }
            } else if (int_measure_shape == ID_ANGLE) {
                //角度操作
                if (point_1st_point.x == 0 && point_1st_point.y == 0
                        && point_2nd_point.x == 0 && point_2nd_point.y == 0) {
                    // draw first point tip;
                    int_point_index = 1;
                    // Angle mode: first arm end, vertex, second arm end, then the label position.
                    point_1st_point.x = point_ex.x;
                    point_1st_point.y = point_ex.y;
                    DrawMeasure();
                } else if (point_1st_point.x != 0
                        && point_1st_point.y != 0
                        && point_2nd_point.x == 0
                        && point_2nd_point.y == 0
                        && point_3rd_point.x == 0
                        && point_3rd_point.y == 0) {
                    int_point_index = 2;
                    point_2nd_point.x = point_ex.x;
                    point_2nd_point.y = point_ex.y;
                    DrawMeasure();
                } else if (point_1st_point.x != 0
                        && point_1st_point.y != 0
                        && point_2nd_point.x != 0
                        && point_2nd_point.y != 0
                        && point_3rd_point.x == 0
                        && point_3rd_point.y == 0) {
                    int_point_index = 3;
                    point_3rd_point.x = point_ex.x;
                    point_3rd_point.y = point_ex.y;
                    DrawMeasure();
                } else if (point_1st_point.x != 0
                        && point_1st_point.y != 0
                        && point_2nd_point.x != 0
                        && point_2nd_point.y != 0
                        && point_3rd_point.x != 0
                        && point_3rd_point.y != 0
                        &&point_4th_point.x == 0
                        && point_4th_point.y == 0) {
                    int_point_index = 4;
                    point_4th_point.x = point_ex.x;
                    point_4th_point.y = point_ex.y;
                    DrawMeasure();
                } else {
                    int_point_index = 5;
                    DrawMeasure();
                }
            } else if (int_measure_shape == ID_RETANGLE) {
                // 绘制矩形
                if (point_1st_point.x == 0 && point_1st_point.y == 0
                        && point_2nd_point.x == 0 && point_2nd_point.y == 0) {
                    // draw first point tip;
                    int_point_index = 1;
                    // Rectangle mode: first corner here, the opposite corner next, then the label
                    // position.
                    point_1st_point.x = point_ex.x;
                    point_1st_point.y = point_ex.y;
                    DrawMeasure();

                    // The hint appears after the first corner so the user knows the next tap is
                    // the opposite corner.
                    Toast.makeText(getApplicationContext(), "Lower-right corner of rectangle", Toast.LENGTH_LONG).show();
                } else if (point_1st_point.x != 0 && point_1st_point.y != 0
                        && point_2nd_point.x == 0 && point_2nd_point.y == 0
                        && point_3rd_point.x == 0 && point_3rd_point.y == 0) {
                    int_point_index = 2;
                    point_2nd_point.x = point_ex.x;
                    point_2nd_point.y = point_ex.y;
                    DrawMeasure();
                } else if (point_1st_point.x != 0
                            && point_1st_point.y != 0
                            && point_2nd_point.x != 0
                            && point_2nd_point.y != 0
                            && point_3rd_point.x == 0
                            && point_3rd_point.y == 0) {

                    int_point_index = 3;
                    point_3rd_point.x = point_ex.x;
                    point_3rd_point.y = point_ex.y;
                    DrawMeasure();
                } else {
                    int_point_index = 4;
                    DrawMeasure();
                }
            } else if (int_measure_shape == 8) {
                if (point_1st_point.x == 0 && point_1st_point.y == 0
                        && point_2nd_point.x == 0 && point_2nd_point.y == 0) {
                    // draw first point tip;
                    int_point_index = 1;
                    // Mode 8 fills four slots in turn, like the circle and angle modes.
                    point_1st_point.x = point_ex.x;
                    point_1st_point.y = point_ex.y;
                    DrawMeasure();
                } else if (point_1st_point.x != 0
                        && point_1st_point.y != 0
                        && point_2nd_point.x == 0
                        && point_2nd_point.y == 0
                        && point_3rd_point.x == 0
                        && point_3rd_point.y == 0) {
                    int_point_index = 2;
                    point_2nd_point.x = point_ex.x;
                    point_2nd_point.y = point_ex.y;

                    DrawMeasure();
                } else if (point_1st_point.x != 0
                        && point_1st_point.y != 0
                        && point_2nd_point.x != 0
                        && point_2nd_point.y != 0
                        && point_3rd_point.x == 0
                        && point_3rd_point.y == 0) {
                    int_point_index = 3;
                    point_3rd_point.x = point_ex.x;
                    point_3rd_point.y = point_ex.y;
                    DrawMeasure();
                } else if (point_1st_point.x != 0
                        && point_1st_point.y != 0
                        && point_2nd_point.x != 0
                        && point_2nd_point.y != 0
                        && point_3rd_point.x != 0
                        && point_3rd_point.y != 0
                        &&point_4th_point.x == 0
                        && point_4th_point.y == 0) {
                    int_point_index = 4;
                    point_4th_point.x = point_ex.x;
                    point_4th_point.y = point_ex.y;
                    DrawMeasure();
                } else {
                    int_point_index = 5;
                    DrawMeasure();
                }
            } else if (int_measure_shape == ID_TEXT) {
                // 绘制文字
                if (point_1st_point.x == 0 && point_1st_point.y == 0
                        && point_2nd_point.x == 0 && point_2nd_point.y == 0) {
                    // The first tap only opens the input dialog, since DrawMeasure saves nothing
                    // with one slot; the second tap positions the note.
                    int_point_index = 1;
                    point_1st_point.x = point_ex.x;
                    point_1st_point.y = point_ex.y;

                    //弹出文本框输入对话框
                    AlertDialog.Builder tbuilder = new AlertDialog.Builder(this);
                    final EditText input = new EditText(this);
                    tbuilder.setView(input);
                    tbuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() { //设置确定按钮
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Read when OK is pressed, before the second tap uses it.
                            InputText = input.getEditableText().toString(); //获取EditText里的输入值
                        }  });
                    //处理取消按钮
                    tbuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel empties the text, so the second tap then stores no note.
                            InputText = "";
                            dialog.cancel();
                        }
                    });
                    // Shown right away; the tap that placed slot 1 does not repaint, so no
                    // crosshair appears for text.
                    tbuilder.create().show();
                } else if (point_1st_point.x != 0
                        && point_1st_point.y != 0
                        && point_2nd_point.x == 0
                        && point_2nd_point.y == 0) {
                    // 第二次点击确定文字位置
                    int_point_index = 2;
                    point_2nd_point.x = point_ex.x;
                    point_2nd_point.y = point_ex.y;
                    DrawMeasure();
                } else {
                    // Further taps with both slots used only repaint.
                    int_point_index = 3;
                    DrawMeasure();
                }
            }
        }
        // Hands the event to Activity afterwards and returns its result unchanged.
        return super.onTouchEvent(event);
    }

    /**
     * Reloads the display preferences the settings screen may have changed. Stored shapes keep
     * their own style values, while the unit change shows on all labels at the next repaint, since
     * nothing redraws here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        if (requestCode == REQUESTCODE && resultCode == RESULT_OK) {
            //设置返回后，重新读取显示参数
            string_unit = mSharedPreferences.getString("string_unit", "mm");
            int_decimal = mSharedPreferences.getInt("int_decimal", 2);
            int_color = mSharedPreferences.getInt("int_color", Color.RED);
            int_font_size = mSharedPreferences.getInt("int_font_size", 24);
            int_line_size = mSharedPreferences.getInt("int_line_size", 2);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back asks for confirmation through showDailog; every key returns false without calling
     * super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDailog("Are you sure exit?");
            return false;
        }
        return false;
    }

    /**
     * With no shapes nothing would be lost, so the activity finishes at once; otherwise OK
     * finishes and Cancel only closes the dialog. Unlike the home button, this path saves nothing.
     */
    private void showDailog(String message) {
        if (arrayShapes.size() <= 0) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Warning");
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Inverts a centered fit of the picture in the ImageView: the smaller of the width and height
     * ratios is the scale, half the unused space is removed on each axis and the rest is divided
     * by the scale. A 1280x720 view and a 640x480 picture give ratios 2 and 1.5, so scale 1.5 with
     * 160-pixel side margins; a touch at (400, 300) maps to (160, 200). Results are truncated
     * toward zero.
     */
    public final Point ViewToPicture(float x, float y) {
        float fViewWidth = imageViewPicture.getWidth();
        float fViewHeight = imageViewPicture.getHeight();

        float fWidthRate = fViewWidth / fPictureWidth;
        float fHeightRate = fViewHeight / fPictureHeight;
        if (fWidthRate < fHeightRate) {
            fScale = fWidthRate;
            return new Point(
                    (int) ((x - (fViewWidth - fPictureWidth * fScale) / 2) / fScale),
                    (int) ((y - (fViewHeight - fPictureHeight * fScale) / 2) / fScale));
        } else {
            fScale = fHeightRate;
            return new Point(
                    (int) ((x - (fViewWidth - fPictureWidth * fScale) / 2) / fScale),
                    (int) ((y - (fViewHeight - fPictureHeight * fScale) / 2) / fScale));
        }
    }

    /**
     * Circle through three points: subtracting the circle equation at p2 from those at p1 and p3
     * gives a x + b y = c and d x + e y = f, solved by Cramer's rule. For (10,20), (30,20) and
     * (20,30): a = -20, b = 0, c = -400, d = -10, e = 10, f = 0, determinant -200, center (20,20).
     */
    public final Point GetCenterOfCircle(Point p1, Point p2,Point p3) {
        float a, b, c, d, e, f;
        a = p1.x - p2.x;
        b = p1.y - p2.y;
        c = (float) (Math.pow(p1.x, 2) - Math.pow(p2.x, 2)
                + Math.pow(p1.y, 2) - Math.pow(p2.y, 2)) / 2;
        d = p3.x - p2.x;
        e = p3.y - p2.y;
        f = (float) (Math.pow(p3.x, 2) - Math.pow(p2.x, 2)
                + Math.pow(p3.y, 2) - Math.pow(p2.y, 2)) / 2;

        float x, y;
        // Collinear points make the determinant 0, so p1 is returned and the radius measured from
        // it is 0.
        if ((a * e - b * d) == 0) {
            x = p1.x;
            y = p1.y;
        } else {
            x = (c * e - b * f) / (a * e - b * d);
            y = (a * f - c * d) / (a * e - b * d);
        }
        // Adding 0.5 before the int cast rounds positive coordinates to the nearest pixel.
        return new Point((int) (x + 0.5), (int) (y + 0.5));
    }

    // 直线1由(A_x,A_y)-(Line_x1,Line_y1)确定，直线2由(Line_x2,Line_y2)-(Line_x3,Line_y3)确定
    // 求两直线交点，各取离交点较远的端点，返回两直线夹角（度）
    public float calcAngle(int A_x, int A_y, int Line_x1, int Line_y1,
            int Line_x2, int Line_y2, int Line_x3, int Line_y3) {
        float ax, bx, cx, dx, ay, by, cy, dy, a_x, a_y;
        ax = A_x;
        ay = A_y;
        bx = Line_x1;
        by = Line_y1;
        cx = Line_x2;
        cy = Line_y2;
        dx = Line_x3;
        dy = Line_y3;

        // (vx, vy) is the first line's direction and (k, p) the second's.
        float vx, vy, k, p, d1, d2;
        vx = bx - ax;
        vy = by - ay;
        k = dx - cx;
        p = dy - cy;

        // Splits on which lines are vertical: two sloped lines meet where their equations agree, a
        // vertical line fixes x, and two vertical lines are parallel and handled last.
        if (vx != 0 && k != 0) {
            float slope2 = p / k;
            float slope1 = vy / vx;
            // Equal slopes leave no single crossing: 180 only when both lines are horizontal and x
            // runs b < a < d, otherwise 0.
            if (slope2 == slope1) { //判断斜率是否相等  如果平行
                if (vy == 0 && p == 0 && bx < ax && ax < dx) {
                    return 180;
                }
                return 0;
            }
            // Solves slope1 (x - bx) + by = slope2 (x - dx) + dy for x, then takes y on the first
            // line.
            a_x = (slope2 * dx - dy - slope1 * bx + by) / (slope2 - slope1);
            a_y = slope1 * (a_x - bx) + by;
        }
        else if(vx == 0 && k != 0) {
            // The first line is vertical at ax, so the crossing is where the second line reaches
            // that x.
            a_y = p / k * (ax - dx) + dy;
            a_x = ax;
        }
        else if(vx != 0 && k == 0) {
            // The second line is vertical at cx, so the crossing is where the first line reaches
            // that x.
            a_y = vy / vx * (cx - bx) + by;
            a_x = cx;
        }
        else {
            // Both vertical: 180 when y runs b < a < d, otherwise 0.
            if(by < ay && ay < dy) {
                return 180;
            }
            return 0;
        }

        // From each line keep the endpoint farther from the crossing so both arms point away from
        // it; ties keep the second endpoint. DrawMeasure passes the vertex as the end of the first
        // line and the start of the second, so the far ends are its first and third points.
        d1 = ((a_x - ax) * (a_x - ax)) + (a_y - ay) * (a_y - ay);
        d2 = ((a_x - bx) * (a_x - bx)) + (a_y - by) * (a_y - by);
        if (!(d1 > d2)) {
            ax = bx;
            ay = by;
        }

        // Same choice for the second line: its start sits on the crossing, so its end is kept.
        d1 = ((a_x - cx) * (a_x - cx)) + (a_y - cy) * (a_y - cy);
        d2 = ((a_x - dx) * (a_x - dx)) + (a_y - dy) * (a_y - dy);
        if (!(d1 > d2)) {
            cx = dx;
            cy = dy;
        }

        vx = ax - a_x;
        vy = ay - a_y;
        k = cx - a_x;
        p = cy - a_y;
        float ml, al, bl;

        // Angle from the normalized dot product, in degrees with pi taken as 3.1415926, so the
        // result lies between 0 and 180. Arms (100,0) and (0,100) from vertex (10,10) give dot 0
        // and 90 degrees.
        ml = (vx * k + vy * p);
        al = (float) Math.sqrt(vx * vx + vy * vy);
        bl = (float) Math.sqrt(k * k + p * p);
        float vv = ml / (al * bl);
        return (float) (Math.acos(vv) * 180.0 / 3.1415926);
    }

    /**
     * Each grid item becomes a map whose itemImage and itemText are bound to item_image and
     * item_text in item_menu; the name array drives the loop, so the image array must be at least
     * as long.
     */
    private SimpleAdapter getMenuAdapter(String[] menuNameArray, int[] imageResourceArray)
    {
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < menuNameArray.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", imageResourceArray[i]);
            map.put("itemText", menuNameArray[i]);
            data.add(map);
        }

        return new SimpleAdapter(this, data, R.layout.item_menu,
                new String[] { "itemImage", "itemText" }, new int[] {
                R.id.item_image, R.id.item_text });
    }

    /**
     * Unit factor per screen-fit pixel, chosen by string_unit with unknown units treated as mm.
     * The entries keep fixed ratios, um 1000 times mm and inch a thousandth of mil, so switching
     * the unit after calibrating scales every result by the ratio of the two entries, for example
     * by 1000 from mm to um.
     */
    public double onePixelLength() {
        double ret;
        switch(string_unit)
        {
            case "mm":
                ret = 0.379187;
                break;
            case "um":
                ret = 379.187;
                break;
            case "mil":
                ret = 14.9286;
                break;
            case "inch":
                ret = 0.0149286;
                break;
            default:
                ret = 0.379187;
                break;
        }

        return ret;
    }
}
