/*
 * Shows a live MJPEG stream from a networked camera in a full-screen landscape activity, draws
 * measurement tools over it and polls the device for state. onCreate wires the buttons and the
 * measure menu, then init picks a connection mode on a worker thread and fetches a settings page.
 * onParseWebPages reads the image size, address and counters from that page into fields, and
 * onInitmjpeg then hands the size and calibration to MjpegView before DoRead opens the stream.
 * Taps reach onTouchEvent, which advances int_measure_shape and int_point_index and forwards each
 * point to MjpegView. Two background loops share fields with the UI thread: SnapshotRunnable
 * captures a frame when a device counter rises, and a battery loop refreshes the charge display in
 * mode 2.
 */
package com.daltara.hiviewplus2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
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

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MjpegActivity extends Activity implements MjpegView.OnMjpegCompletedListener {

    /**
     * Snapshot-trigger toggle. Its icon shows snap_on while the polling loop runs, and the loop
     * itself switches it back to snap_off when a poll fails.
     */
    private ImageView SnapButton = null;
    /**
     * Loop condition of SnapshotRunnable. The snap button sets and clears it, a failed poll clears
     * it, and onDestroy clears it; the loop exits at its next check, within about 500 ms.
     */
    private boolean runSnapshotNewMethod = false;

    /**
     * Request code for SettingActivity; onActivityResult acts only on this code.
     */
    private static final int REQUESTCODE = 1000;
    /**
     * Tool identifiers kept in int_measure_shape. Each equals the menu grid position plus one,
     * onTouchEvent branches on them, and MjpegView receives the same value as its shape argument.
     */
    private static final int ID_CALIBRATION = 0x01;
    private static final int ID_LINE = 0x02;
    private static final int ID_CIRCLE = 0x03;
    private static final int ID_ANGLE = 0x04;
    private static final int ID_RETANGLE = 0x05;
    private static final int ID_TEXT = 0x06;

    /**
     * Active tool, one of the ID_ values, or 0 when no tool is active; with 0 onTouchEvent ignores
     * taps.
     */
    private int int_measure_shape = 0;
    /**
     * 1-based number of the next point the active tool expects, or 0 when there is none. The arrow
     * buttons read it as one past the last placed point: 2 moves the first point, 3 the second and
     * 4 the third.
     */
    private int int_point_index = 0;
    /**
     * Points placed for the active tool, in touch coordinates. They are final and changed in
     * place, so MjpegView receives the same Point objects on every call.
     */
    private final Point point_1st_point = new Point(0, 0);
    private final Point point_2nd_point = new Point(0, 0);
    private final Point point_3rd_point = new Point(0, 0);
    private final Point point_4th_point = new Point(0, 0);
    /**
     * Holds the third calibration tap until the length dialog is confirmed; only then is it copied
     * into point_3rd_point.
     */
    private final Point point_temp_point = new Point(0, 0);

    /**
     * Label for the text tool. The dialog opened by the first tap sets it, and the second tap
     * draws it.
     */
    private String string_add_text = "";
    /**
     * Calibration name and magnification, parsed from Constant.nMagSet in init or set by a
     * finished calibration. A magnification of 0 or below means uncalibrated and blocks the line,
     * circle, angle and rectangle tools.
     */
    private String string_cal_name = "";
    private float float_cal_magn = 0.0f;
    /**
     * Text shown in MjpegText: the calibration name, or "none".
     */
    private String finalStr_magn = "none";
    /**
     * Address used to fetch the settings page. It is read from CJSharePre when the activity object
     * is built and replaced by each init call.
     */
    private String default_ip = CJSharePre.getInstance().getStringIP();
    /**
     * Crosshair style sent to MjpegView; the crosshair button cycles it through 10, 11 and 12.
     */
    private int changecrossline = 10;// 种类
    /**
     * True from onPause stopping a running stream until onRestart reopens it; SnapshotRunnable
     * skips its polls while it is set.
     */
    private boolean suspending = false;
    /**
     * 1 while the snapshot trigger is on, 0 otherwise; the snap button decides whether to turn on
     * or off from this value.
     */
    private int int_snapshot_enable = 0;
    /**
     * Stream frame size passed to MjpegView.setResolution. The parsed page overwrites it, and so
     * does SettingActivity's result.
     */
    public int int_image_width = 640;
    public int int_image_height = 640;
    /**
     * Last settings page body with a LANIPANDPORT line appended; it is passed to SettingActivity
     * as SettingContent.
     */
    public String webContent = null;
    /**
     * Connection mode: 0 until init's worker thread chooses one, then 1 or 2. Every device button
     * except album and address checks that it is non-zero, and several branches differ between 1
     * and 2.
     */
    private int int_connected_device= 0;
    /**
     * Host and port recovered from the LANIPANDPORT line; the base for the trigger, battery and
     * setting requests.
     */
    public String str_lan_ip = "";
    /**
     * Built once, on the first getNumberOKHttp3 call, and reused by every later call.
     */
    private Request request4Snapshot;
    private OkHttpClient okHttpClient4Snapshot = null;
    /**
     * Last seen value of the device's trigger counter; a poll that returns a higher value causes a
     * snapshot.
     */
    private int int_snapnumer = 0;
    /**
     * Battery charge in percent, shown with a % sign by the battery loop.
     */
    private int int_battery_capacity =0;

    /**
     * Stream URL given to DoRead. Its host comes from CJSharePre with port 8899, or the address
     * dialog rebuilds it.
     */
    String ipString = "http://" + CJSharePre.getInstance().getStringHost() + ":" + "8899" + "/";

    private String wifi_ssid = "";
    private MjpegView MjpegV = null;
    /**
     * Battery polling thread for mode 2; null until startThread runs and again after
     * releaseThread.
     */
    private Thread mBatteryThread = null;
    /**
     * Stop flag for the battery loop. pauseThread and releaseThread set it, and the loop checks it
     * before each pass.
     */
    private boolean isThreadInterrupted = false; // 线程状态
    /**
     * Measure-tool menu, built once in onCreate and shown by the measure button.
     */
    AlertDialog menuMeasureDialog;
    GridView menuMeasureGrid;
    View menuMesureView;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Takes the settings and the calibration as saved, also those saved since the app started.
        HiviewPlusApplication.loadConstants();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to run before setContentView, or Android throws when the
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_mjpeg);
        // The buttons reach the view as soon as a mode is set, also when the page cannot be fetched.
        MjpegV = findViewById(R.id.MjpegV);
        MjpegV.setOnMjpegCompletedListener(MjpegActivity.this);

        // Names and icons must stay in the same order as the switch in the grid click listener,
        // which acts on the position alone.
        String[] iconName = {getString(R.string.string_calibration), getString(R.string.string_line), getString(R.string.string_circle)
                , getString(R.string.string_angle), getString(R.string.string_rectangle), getString(R.string.string_text)};
        int[] iconId = {R.drawable.calibration, R.drawable.line, R.drawable.circle
                , R.drawable.angle, R.drawable.rectangle, R.drawable.text};

        menuMesureView = View.inflate(this, R.layout.gridview_measuremenu, null);
        menuMeasureDialog = new AlertDialog.Builder(MjpegActivity.this).create();
        menuMeasureDialog.setView(menuMesureView);
        // The menu key closes the open menu. Returning false leaves every key, the menu key
        // included, to the dialog's default handling.
        menuMeasureDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    dialog.dismiss();
                }
                return false;
            }
        });

        menuMeasureGrid = menuMesureView.findViewById(R.id.gridmeasureview);

        SimpleAdapter adapter = getMenuAdapter(iconName, iconId);
        menuMeasureGrid.setAdapter(adapter);
        menuMeasureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a tool resets the points and starts again at point 1. Line, circle,
                // angle and rectangle need a positive magnification; calibration and text do not.
                switch (position) {
                    case 0:
                        //calibration
                        int_measure_shape = ID_CALIBRATION;
                        int_point_index = 1;
                        resetPoints();
                        Toast.makeText(getApplicationContext(), getString(R.string.CAL), Toast.LENGTH_SHORT).show();

                        break;
                    case 1:
                        //line
                        if (float_cal_magn <= 0.0f) {
                            Toast.makeText(getApplicationContext(), getString(R.string.string_Invalide), Toast.LENGTH_SHORT).show();
                        } else {
                            int_measure_shape = ID_LINE;
                            int_point_index = 1;
                            resetPoints();
                            Toast.makeText(getApplicationContext(), getString(R.string.line), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2:
                        //circle
                        if (float_cal_magn <= 0.0f) {
                            Toast.makeText(getApplicationContext(), getString(R.string.string_Invalide), Toast.LENGTH_SHORT).show();
                        } else {
                            int_measure_shape = ID_CIRCLE;
                            int_point_index = 1;
                            resetPoints();
                            Toast.makeText(getApplicationContext(), getString(R.string.circle), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 3:
                        //angle
                        if (float_cal_magn <= 0.0f) {
                            Toast.makeText(getApplicationContext(), getString(R.string.string_Invalide), Toast.LENGTH_SHORT).show();
                        } else {
                            int_measure_shape = ID_ANGLE;
                            int_point_index = 1;
                            resetPoints();
                            Toast.makeText(getApplicationContext(), getString(R.string.angle), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 4:
                        //rectangle
                        if (float_cal_magn <= 0.0f) {
                            Toast.makeText(getApplicationContext(), getString(R.string.string_Invalide), Toast.LENGTH_SHORT).show();
                        } else {
                            int_measure_shape = ID_RETANGLE;
                            int_point_index = 1;
                            resetPoints();
                            Toast.makeText(getApplicationContext(), getString(R.string.rectangle), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 5:
                        //text
                        int_measure_shape = ID_TEXT;
                        int_point_index = 1;
                        resetPoints();
                        Toast.makeText(getApplicationContext(), getString(R.string.text), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
                // The dialog closes after every choice, also when a tool was refused.
                menuMeasureDialog.dismiss();
            }
        });
        // Every button below follows one pattern: the light background on ACTION_DOWN, then the
        // normal background and the action on ACTION_UP. Returning true keeps the rest of the
        // gesture on the button.
        findViewById(R.id.bt_mjpeg_measure).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                    default:
                        break;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.buttonbkgnd);
                    // The menu opens only after init has chosen a connection mode.
                    if (int_connected_device != 0) {
                        if (menuMeasureDialog == null) {
                            menuMeasureDialog = new AlertDialog.Builder(MjpegActivity.this).setView(menuMesureView).show();
                        } else {
                            menuMeasureDialog.getWindow();
                            menuMeasureDialog.show();
                        }
                    }
                }
                return true;
            }
        });
        findViewById(R.id.bt_mjpeg_move_up).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                    default:
                        break;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.buttonbkgnd);
                    if (int_connected_device != 0) {
                        // Moves the most recently placed point up by 2 pixels and redraws it. With
                        // index 1 or 0, including after a shape wraps back to 1, nothing moves.
                        // Example: after two line taps the index is 3, so the second point moves.
                        if (int_point_index == 2) {
                            point_1st_point.y -= 2;
                            MjpegV.setPointAction(point_1st_point, 1, int_measure_shape, "");
                        } else if (int_point_index == 3) {
                            point_2nd_point.y -= 2;
                            MjpegV.setPointAction(point_2nd_point, 2, int_measure_shape, "");
                        } else if (int_point_index == 4) {
                            point_3rd_point.y -= 2;
                            MjpegV.setPointAction(point_3rd_point, 3, int_measure_shape, "");
                        }
                    }
                }
                return true;
            }
        });
        findViewById(R.id.bt_mjpeg_move_down).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                    default:
                        break;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.buttonbkgnd);
                    if (int_connected_device != 0) {
                        // Same choice of point as the up button, moving 2 pixels down; y grows
                        // downward in view coordinates.
                        if (int_point_index == 2) {
                            point_1st_point.y += 2;
                            MjpegV.setPointAction(point_1st_point, 1, int_measure_shape, "");
                        } else if (int_point_index == 3) {
                            point_2nd_point.y += 2;
                            MjpegV.setPointAction(point_2nd_point, 2, int_measure_shape, "");
                        } else if (int_point_index == 4) {
                            point_3rd_point.y += 2;
                            MjpegV.setPointAction(point_3rd_point, 3, int_measure_shape, "");
                        }
                    }
                }
                return true;
            }
        });
        findViewById(R.id.bt_mjpeg_move_left).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                    default:
                        break;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.buttonbkgnd);
                    if (int_connected_device != 0) {
                        // Same choice of point as the up button, moving 2 pixels left.
                        if (int_point_index == 2) {
                            point_1st_point.x -= 2;
                            MjpegV.setPointAction(point_1st_point, 1, int_measure_shape, "");
                        } else if (int_point_index == 3) {
                            point_2nd_point.x -= 2;
                            MjpegV.setPointAction(point_2nd_point, 2, int_measure_shape, "");
                        } else if (int_point_index == 4) {
                            point_3rd_point.x -= 2;
                            MjpegV.setPointAction(point_3rd_point, 3, int_measure_shape, "");
                        }
                    }
                }
                return true;
            }
        });
        findViewById(R.id.bt_mjpeg_move_right).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                    default:
                        break;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.buttonbkgnd);
                    if (int_connected_device != 0) {
                        // Same choice of point as the up button, moving 2 pixels right.
                        if (int_point_index == 2) {
                            point_1st_point.x += 2;
                            MjpegV.setPointAction(point_1st_point, 1, int_measure_shape, "");
                        } else if (int_point_index == 3) {
                            point_2nd_point.x += 2;
                            MjpegV.setPointAction(point_2nd_point, 2, int_measure_shape, "");
                        } else if (int_point_index == 4) {
                            point_3rd_point.x += 2;
                            MjpegV.setPointAction(point_3rd_point, 3, int_measure_shape, "");
                        }
                    }
                }
                return true;
            }
        });
        findViewById(R.id.bt_mjpeg_delete).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                    default:
                        break;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.buttonbkgnd);
                    if (int_connected_device != 0) {
                        // MjpegView decides what is removed; the tool and point index here are
                        // left as they are.
                        MjpegV.setDeleteAction();
                    }
                }
                return true;
            }
        });
        findViewById(R.id.bt_mjpeg_take_picture).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                    default:
                        break;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.buttonbkgnd);
                    if (int_connected_device != 0) {
                        // Captures the frame MjpegView holds; the shutter sound plays when the
                        // view calls back onCompeleted.
                        onSnapshot();
                    }
                }
                return true;
            }
        });
        findViewById(R.id.bt_mjpeg_album).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                    default:
                        break;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.buttonbkgnd);
                    // Opening the album clears the active tool. Like the address button, it works
                    // without a connection.
                    int_measure_shape = 0;
                    int_point_index = 0;
                    Intent imageGrid = new Intent();
                    imageGrid.setClass(MjpegActivity.this, GalleryActivity.class);
                    startActivity(imageGrid);
                }
                return true;
            }
        });
        findViewById(R.id.bt_mjpeg_setting).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                    default:
                        break;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.buttonbkgnd);
                    if (int_connected_device != 0) {
                        // The tool is cleared before leaving. SettingActivity receives the page
                        // content and the address, and its chosen resolution comes back through
                        // onActivityResult.
                        int_measure_shape = 0;
                        int_point_index = 0;
                        Intent intetent = new Intent();
                        intetent.putExtra("WiFiORIMAGE", true);
                        intetent.putExtra("int_connected_device", int_connected_device);
                        intetent.putExtra("SettingContent", webContent);
                        intetent.putExtra("SettingIPAndPort", str_lan_ip);
                        intetent.setClass(MjpegActivity.this, SettingActivity.class);
                        startActivityForResult(intetent, REQUESTCODE);
                    }

                }
                return true;
            }
        });
        findViewById(R.id.bt_mjpeg_crosshair).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                    default:
                        break;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.buttonbkgnd);
                    if (int_connected_device != 0) {
                        // Cycles 10, 11, 12, 10: starting from 10, the first press sends 11. Index
                        // 8 with a zero point selects the crosshair in MjpegView, and the style
                        // travels in the shape argument.
                        changecrossline++;
                        if (changecrossline == 13) {
                            changecrossline = 10;
                        }
                        MjpegV.setPointAction(new Point(0, 0), 8, changecrossline, "");
                    }
                }
                return true;
            }
        });
        SnapButton = findViewById(R.id.bt_mjpeg_snap);
        SnapButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                    default:
                        break;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.buttonbkgnd);
                    // Only mode 1 polls the trigger counter. Turning on starts a new
                    // SnapshotRunnable thread; turning off clears the flag that thread loops on.
                    if (int_connected_device == 1) {
                        if (int_snapshot_enable == 0) {
                            int_snapshot_enable = 1;
                            SnapButton.setImageResource(R.drawable.snap_on);
                            Toast.makeText(getApplicationContext(), getString(R.string.string_turn_on), Toast.LENGTH_SHORT).show();
                            runSnapshotNewMethod = true;
                            SnapshotRunnable snapshotRunnable = new SnapshotRunnable();
                            new Thread(snapshotRunnable).start();
                        } else {
                            int_snapshot_enable = 0;
                            SnapButton.setImageResource(R.drawable.snap_off);
                            Toast.makeText(getApplicationContext(), getString(R.string.string_turn_off), Toast.LENGTH_SHORT).show();
                            runSnapshotNewMethod = false;
                        }
                    }
                }
                return true;
            }
        });
        findViewById(R.id.bt_mjpeg_internet).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                    default:
                        break;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.buttonbkgnd);
                    // Points the activity at another device: it checks the entered address,
                    // rebuilds the stream URL on port 8899 and runs init again.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MjpegActivity.this);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setTitle("Please enter IP address");
                    //    通过LayoutInflater来加载一个xml的布局文件作为一个View对象
                    View view = LayoutInflater.from(MjpegActivity.this).inflate(R.layout.internet, null);
                    builder.setView(view);
                    final EditText ipaddress = view.findViewById(R.id.ipaddress);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // IPAddressValidator decides whether the text is a plain IPv4 address
                            // or an address with a port. A typed port is dropped for the stream,
                            // which always uses 8899; if both checks accept, ipString stays
                            // unchanged.
                            String address = ipaddress.getText().toString().trim();
                            boolean valid_ipv4 = IPAddressValidator.validateIPv4Address(address);
                            boolean valid_ipAndPort = IPAddressValidator.validateIPAndPort(address);
                            if (valid_ipv4 || valid_ipAndPort) {
                                // init overwrites it again with the :8080 form passed below.
                                default_ip = address;
                                if (valid_ipv4 && !valid_ipAndPort) {
                                    ipString = "http://" + address + ":" + "8899";
                                } else if (!valid_ipv4 && valid_ipAndPort) {
                                    ipString = "http://" + address.substring(0, address.lastIndexOf(":")) + ":" + "8899";
                                }
                                // The page is asked for on the entered host's port 8080, so init()
                                // always sees a ":" and always chooses mode 1 from this dialog.
                                init(true, address.split(":")[0] + ":8080");
                            } else {
                                Toast.makeText(MjpegActivity.this, "Invalid IP address" + address, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
                return true;
            }
        });
        //获取传来的ssid参数
        wifi_ssid = getIntent().getStringExtra("ssid");
        init(false, default_ip);
    }

    /**
     * Picks the connection mode, loads the calibration and starts the page fetch off the UI
     * thread, then updates the label on the UI thread. benable false forces mode 1. benable true
     * gives mode 1 when ip has a colon after its first character, and mode 2 otherwise. Example:
     * "host:8080" has its colon at index 4, so mode 1.
     */
    private void init(boolean benable, String ip) {
        default_ip = ip;
        // Reset first, so the buttons stay inactive until the worker thread sets the new mode.
        int_connected_device = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!benable) {
                    int_connected_device = 1;
                } else {
                    // A colon at index 0 counts as no port and gives mode 2.
                    int index = ip.indexOf(":");
                    if (index > 0) {// ip with port
                        int_connected_device = 1; //use internet
                    } else {
                        int_connected_device = 2;// user wlan
                    }
                }
                if (int_connected_device != 0) {
                    // Expects Constant.nMagSet in "name-number" form, split at the last "-" so a
                    // name may hold dashes. A value without "-" throws
                    // ArrayIndexOutOfBoundsException on this background thread, and a non-numeric
                    // second part throws NumberFormatException.
                    String[] spliteResult = Constant.nMagSet.split("-(?=[^-]*$)");
                    string_cal_name = spliteResult[0];
                    float_cal_magn = Float.parseFloat(spliteResult[1]);
                    // A magnification of 0 or below counts as no calibration. Name and value are
                    // cleared so the measuring tools stay blocked.
                    if (float_cal_magn > 0.0f) {
                        finalStr_magn = String.format(Locale.getDefault(), "%s", string_cal_name);
                    } else {
                        string_cal_name = "";
                        float_cal_magn = 0.0f;
                        finalStr_magn = "none";
                    }
                    // Mode 1 asks for wizardvideo.asp and mode 2 for get_camera_all.cgi;
                    // onParseWebPages expects the layout of the matching page.
                    String string_page_url = "";
                    if (int_connected_device == 1) {
                        string_page_url = "http://" + ip + "/wizardvideo.asp";
                    } else if (int_connected_device == 2) {
                        string_page_url = "http://" + ip + "/get_camera_all.cgi";
                    }
                    // Returns at once; the OkHttp callback handles the page later.
                    readPropertyFromWeb(string_page_url, ip);
                }
                // Runs as soon as the request is queued, not after it completes, so the label is
                // set before the page arrives.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.MjpegText)).setText(finalStr_magn);
                        if (int_connected_device == 0) {
                            Toast.makeText(MjpegActivity.this, "Please connect wifi microscope", Toast.LENGTH_LONG).show();
                        } else if (int_connected_device == 2) {
                            // In mode 2 the snap icon shows on, although the snap button reacts
                            // only in mode 1.
                            SnapButton.setImageResource(R.drawable.snap_on);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches the page at url with HTTP basic authentication. On a response it parses the page and
     * starts the stream on the UI thread; on failure only a toast appears and no stream is opened.
     * ip is appended as a LANIPANDPORT line so the parser can recover the address from the page
     * text alone.
     */
    public void readPropertyFromWeb(String url, String ip) {
        String credential = Credentials.basic("admin", "admin");
        Request request = new Request.Builder()
                .addHeader("Authorization", credential)
                .url(url)
                .get()
                .build();
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MjpegActivity.this, "Invalid IP address", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's callback thread, and only view work is posted to
                // the UI thread. Any status code reaches the parser, because onFailure receives
                // only transport errors.
                String str = Objects.requireNonNull(response.body()).string();
                str += "\nLANIPANDPORT=" + ip;
                final String pageContent = str;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Parsing must come first: it sets the size and str_lan_ip that
                        // onInitmjpeg and the pollers read.
                        onParseWebPages(pageContent);
                        onInitmjpeg();
                    }
                });
            }
        });
    }

    /**
     * Reads the image size, device address and counters from the page, according to the mode, into
     * fields. Mode 1 hides the battery display and gets its photo counter through a separate
     * trigger request. Mode 2 shows the battery display and takes size, photo count and charge
     * from the page itself.
     */
    public void onParseWebPages(String strWebPages) {
        webContent = strWebPages;
        if (int_connected_device == 1) {
            findViewById(R.id.MjpegBattery).setVisibility(View.INVISIBLE);
            try {
                // readSubstring returns the text between the first and last double quote of the
                // matching line, or "" if there is none; the size then stays as it was.
                String str_image_width = readSubstring(webContent, "var cameraWidth=");
                // Example: the line var cameraWidth="1280"; yields 1280.
                int_image_width = Integer.parseInt(str_image_width);
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                String str_image_height = readSubstring(webContent, "var cameraHeight=");
                int_image_height = Integer.parseInt(str_image_height);
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
            OkHttpClient triggerClient = new OkHttpClient();
            // The appended line has the form LANIPANDPORT=host:port, and everything after the
            // first = becomes str_lan_ip. The line is present here because readPropertyFromWeb
            // always appends it.
            String str = FindString("LANIPANDPORT=", webContent);
            int nIndex = str.indexOf("=") + 1;
            str_lan_ip = str.substring(nIndex, str.length());
            // The same trigger URL that SnapshotRunnable polls. This first read sets the baseline
            // count, so triggers counted before it cause no snapshot.
            String triggerUrl = "http://admin:admin@" + str_lan_ip + "/updateNPNvram.cgi?camera_gpio_trigger";
            Request request = new Request.Builder().url(triggerUrl).build();
            triggerClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Without a reading the baseline is 0, so the first successful poll above 0
                    // takes a snapshot.
                    int_snapnumer = 0;
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseData = response.body().string();
                    // Whitespace is removed before the digit check. Example: " 7\r\n" becomes "7"
                    // and sets the count to 7; any other body leaves int_snapnumer unchanged.
                    String responseDataTrim = responseData.replace("\r", "").replace("\n", "").replaceAll(" ", "");
                    if (isNumeric(responseDataTrim)) {
                        int_snapnumer = Integer.parseInt(responseDataTrim);
                    }
                }
            });
        } else if (int_connected_device == 2) {
            findViewById(R.id.MjpegBattery).setVisibility(View.VISIBLE);
            try {
                // Expects a quoted "WIDTHxHEIGHT" value. A page without it, or without a later
                // line, stops the parse there.
                String resolution = readSubstring(webContent, "var resolution=");
                // Example: "1280x720" gives width 1280 and height 720.
                String[] resolutions = resolution.split("x");
                int_image_width = Integer.parseInt(resolutions[0]);
                int_image_height = Integer.parseInt(resolutions[1]);
                // Counter lines have the form var photo_cnt=N; and the number runs from after the
                // first = to the last semicolon. Example: var photo_cnt=12; gives 12.
                String str_photo_cnt = FindString("var photo_cnt=", webContent);
                int nIndex = str_photo_cnt.indexOf("=") + 1;
                String str_photo_cnt_num = str_photo_cnt.substring(nIndex, str_photo_cnt.lastIndexOf(";"));
                int_snapnumer = Integer.parseInt(str_photo_cnt_num);
                String str_capacity = FindString("var capacity=", webContent);
                int nIndexcapacity = str_capacity.indexOf("=") + 1;
                String str_capacitynum = str_capacity.substring(nIndexcapacity, str_capacity.lastIndexOf(";"));
                int_battery_capacity = Integer.parseInt(str_capacitynum);
                // Read last, so a page that fails earlier leaves str_lan_ip as it was, and the
                // battery and trigger requests keep the old address.
                String str = FindString("LANIPANDPORT=", webContent);
                int nIndex2 = str.indexOf("=") + 1;
                str_lan_ip = str.substring(nIndex2, str.length());
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the parsed size and the current magnification to the view and opens the stream at
     * ipString. Mode 2 also starts the battery loop; each call starts a new thread.
     */
    public void onInitmjpeg() {
        if (int_connected_device == 2) {
            startThread();
        }
        if (MjpegV != null) {
            MjpegV.setResolution(int_image_width, int_image_height);
            MjpegV.setMagAction(float_cal_magn);
        }
        // DoRead connects in the background and attaches the stream in onPostExecute.
        new DoRead().execute(ipString);
    }

    /**
     * Handles SettingActivity's result. It adopts the chosen resolution, 640 by 480 when none is
     * returned, and fetches the settings page again for the current mode, so the next
     * SettingActivity launch gets fresh content. The new page is stored but not parsed again.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 第一个参数：返回码，判断是哪个页面返回的数据
        // 第二个参数：resultcode，由返回页面设置
        // 第三个参数：回传过来的数据，以intent的方式传回来
        if (requestCode == REQUESTCODE) {
            if (resultCode == RESULT_OK) {
                int nVideoWidth = data.getIntExtra("int_image_width", 640);
                int nVideoHeight = data.getIntExtra("int_image_height", 480);
                int_image_width = nVideoWidth;
                int_image_height = nVideoHeight;
                MjpegV.setResolution(int_image_width, int_image_height);
                String urlString = "";
                if (int_connected_device == 1) {
                    // default_ip holds the address last given to init, including the port in mode
                    // 1.
                    urlString = "http://" + default_ip + "/wizardvideo.asp";
                } else if (int_connected_device == 2) {
                    urlString = "http://" + default_ip + "/get_camera_all.cgi";
                }

                String credential = Credentials.basic("admin", "admin");
                Request request = new Request.Builder()
                        .addHeader("Authorization", credential)
                        .url(urlString)
                        .get()
                        .build();
                OkHttpClient okHttpClient = new OkHttpClient();
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String str = Objects.requireNonNull(response.body()).string();
                        // Stored on OkHttp's callback thread; a failed request leaves the old
                        // content.
                        webContent = str + "\nLANIPANDPORT=" + default_ip;
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                    }
                });
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by MjpegView through OnMjpegCompletedListener after a capture; it plays the shutter
     * sound.
     */
    public void onCompeleted() {
        SoundUtil.getInstance(this, R.raw.shutter).play();
    }

    /**
     * Called on the UI thread by the picture button and on the SnapshotRunnable thread when a
     * trigger arrives.
     */
    public void onSnapshot() {
        MjpegV.getLastFrame();
    }

    public void onStart() {
        super.onStart();
    }

    public void onResume() {
        super.onResume();
        // Battery polling resumes only in mode 2, the only mode that starts it.
        if (int_connected_device == 2) {
            resumeThread();
        }
    }

    /**
     * Stops the battery loop and a running stream. suspending tells onRestart to reopen the
     * stream, and it makes SnapshotRunnable skip polls in the meantime.
     */
    public void onPause() {
        super.onPause();
        if (int_connected_device == 2) {
            pauseThread();
        }
        if (MjpegV != null) {
            if (MjpegV.isStreaming()) {
                MjpegV.stopPlayback();
                suspending = true;
            }
        }
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Android calls onRestart when a stopped activity comes back. The stream is then reopened with
     * the stored size and magnification.
     */
    public void onRestart() {
        if (MjpegV != null) {
            if (suspending) {
                MjpegV.setResolution(int_image_width, int_image_height);
                MjpegV.setMagAction(float_cal_magn);
                new DoRead().execute(ipString);
                suspending = false;
            }
        }
        super.onRestart();
    }

    /**
     * Stops both background loops and releases the shutter sound before the activity goes away.
     */
    public void onDestroy() {
        if (int_connected_device == 2) {
            releaseThread();
        }
        runSnapshotNewMethod = false;
        SoundUtil.getInstance(this, R.raw.shutter).release();
        super.onDestroy();
    }

    /**
     * point_temp_point is not cleared; calibration always overwrites it before use.
     */
    public void resetPoints() {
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
     * Runs every tool as a tap state machine. Each ACTION_DOWN stores the touch as the point
     * numbered int_point_index, sends it to MjpegView with that number and advances the index, and
     * the last point of a shape resets the index to 1 so the next tap starts a new shape. Line and
     * rectangle take 3 taps; circle, angle and shape 8 take 4; text takes 2; calibration takes 3
     * and then a length dialog.
     */
    public boolean onTouchEvent(MotionEvent event) {

        // getAction is compared with ACTION_DOWN directly, so presses by a second finger, which
        // arrive as other actions, place no points.
        int action = event.getAction();
        int xCoord = (int) event.getX();
        int yCoord = (int) event.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            // Calibration: two taps mark a known distance, and the third opens a dialog asking for
            // a name and the real length of that distance.
            if (int_measure_shape == ID_CALIBRATION) {
                if (int_point_index == 1) {
                    int_point_index++;
                    point_1st_point.x = xCoord;
                    point_1st_point.y = yCoord;
                    MjpegV.setPointAction(point_1st_point, 1, int_measure_shape, "");
                } else if (int_point_index == 2) {
                    int_point_index++;
                    point_2nd_point.x = xCoord;
                    point_2nd_point.y = yCoord;
                    MjpegV.setPointAction(point_2nd_point, 2, int_measure_shape, "");
                } else if (int_point_index == 3) {
                    // The index becomes 4, which no calibration branch handles, so further taps
                    // are ignored while the dialog is open.
                    int_point_index++;
                    point_temp_point.x = xCoord;
                    point_temp_point.y = yCoord;

                    AlertDialog.Builder builder = new AlertDialog.Builder(MjpegActivity.this);
                    builder.setIcon(android.R.drawable.btn_star);
                    builder.setTitle(getString(R.string.string_actual_length));
                    builder.setMessage("");
                    //通过LayoutInflater来加载一个xml的布局文件作为一个View对象
                    View view = LayoutInflater.from(MjpegActivity.this).inflate(R.layout.dialog, null);
                    builder.setView(view);
                    final EditText nameInput = view.findViewById(R.id.username);
                    nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    final EditText lengthInput = view.findViewById(R.id.password);
                    lengthInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = nameInput.getText().toString().trim();
                            final String lengthText = lengthInput.getText().toString().trim();
                            // Both fields must be non-empty, and the length a number above 0.
                            // Otherwise the drawing is reset, but int_measure_shape stays
                            // calibration and the index stays 4, so further taps do nothing until
                            // a tool is chosen again.
                            double length;
                            try {
                                length = Double.parseDouble(lengthText);
                            } catch (NumberFormatException e) {
                                length = 0;
                            }
                            // Example with unit mm, points (0,0) and (300,400) and length 1: the
                            // pixel distance is 500, and 0.379187 × 500 = 189.59. Divided by 60
                            // that is 3.1599, and divided by 1 and multiplied by 60 it gives
                            // 189.59 as the new magnification.
                            if (name.length() > 0 && lengthText.length() > 0 && length > 0) {
                                point_3rd_point.x = point_temp_point.x;
                                point_3rd_point.y = point_temp_point.y;
                                MjpegV.setPointAction(point_3rd_point, 3, int_measure_shape, lengthText);
                                double one_pixel_length = onePixelLength();
                                double cal_length = one_pixel_length * Math.sqrt((point_2nd_point.y - point_1st_point.y) * (point_2nd_point.y - point_1st_point.y) + (point_2nd_point.x - point_1st_point.x) * (point_2nd_point.x - point_1st_point.x));
                                cal_length = cal_length / 60;
                                float_cal_magn = (float) (cal_length / length * 60);
                                string_cal_name = name;
                                MjpegV.setMagAction(float_cal_magn);
                                // Clearing the tool ends calibration; a measurement starts only
                                // after a tool is chosen from the menu again.
                                int_measure_shape = 0;
                                ((TextView) findViewById(R.id.MjpegText)).setText(name);

                                // Saved as "name-magnification", the same shape init() splits at
                                // its last "-".
                                String strCalibrate = string_cal_name + "-" + float_cal_magn;
                                CJSharePre.getInstance().saveStringRate(strCalibrate);
                                Toast.makeText(getApplicationContext(), getString(R.string.string_finish_calibrate), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.string_require_null), Toast.LENGTH_SHORT).show();
                                MjpegV.resetAction();
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MjpegV.resetAction();
                        }
                    });
                    builder.show();
                }
            } else if (int_measure_shape == ID_LINE) {
                if (int_point_index == 1) {
                    int_point_index++;
                    point_1st_point.x = xCoord;
                    point_1st_point.y = yCoord;
                    MjpegV.setPointAction(point_1st_point, 1, int_measure_shape, "");
                } else if (int_point_index == 2) {
                    int_point_index++;
                    point_2nd_point.x = xCoord;
                    point_2nd_point.y = yCoord;
                    MjpegV.setPointAction(point_2nd_point, 2, int_measure_shape, "");
                } else if (int_point_index == 3) {
                    point_3rd_point.x = xCoord;
                    point_3rd_point.y = yCoord;
                    MjpegV.setPointAction(point_3rd_point, 3, int_measure_shape, "");
                    int_point_index = 1;
                }
            } else if (int_measure_shape == ID_CIRCLE) {
                // Circle: four taps, each sent with its number 1 to 4, before the index wraps.
                if (int_point_index == 1) {
                    int_point_index++;
                    point_1st_point.x = xCoord;
                    point_1st_point.y = yCoord;
                    MjpegV.setPointAction(point_1st_point, 1, int_measure_shape, "");
                } else if (int_point_index == 2) {
                    int_point_index++;
                    point_2nd_point.x = xCoord;
                    point_2nd_point.y = yCoord;
                    MjpegV.setPointAction(point_2nd_point, 2, int_measure_shape, "");
                } else if (int_point_index == 3) {
                    int_point_index++;
                    point_3rd_point.x = xCoord;
                    point_3rd_point.y = yCoord;
                    MjpegV.setPointAction(point_3rd_point, 3, int_measure_shape, "");
                } else if (int_point_index == 4) {
                    point_4th_point.x = xCoord;
                    point_4th_point.y = yCoord;
                    MjpegV.setPointAction(point_4th_point, 4, int_measure_shape, "");
                    int_point_index = 1;
                }
            } else if (int_measure_shape == ID_ANGLE) {
                // Angle: four taps, handled the same way as the circle, with the angle shape value
                // passed to the view.
                if (int_point_index == 1) {
                    int_point_index++;
                    point_1st_point.x = xCoord;
                    point_1st_point.y = yCoord;
                    MjpegV.setPointAction(point_1st_point, 1, int_measure_shape, "");
                } else if (int_point_index == 2) {
                    int_point_index++;
                    point_2nd_point.x = xCoord;
                    point_2nd_point.y = yCoord;
                    MjpegV.setPointAction(point_2nd_point, 2, int_measure_shape, "");
                } else if (int_point_index == 3) {
                    int_point_index++;
                    point_3rd_point.x = xCoord;
                    point_3rd_point.y = yCoord;
                    MjpegV.setPointAction(point_3rd_point, 3, int_measure_shape, "");
                } else if (int_point_index == 4) {
                    point_4th_point.x = xCoord;
                    point_4th_point.y = yCoord;
                    MjpegV.setPointAction(point_4th_point, 4, int_measure_shape, "");
                    int_point_index = 1;
                }
            } else if (int_measure_shape == ID_RETANGLE) {
                // Rectangle: a toast asks for the lower-right corner after the first tap, and the
                // third tap completes the shape.
                if (int_point_index == 1) {
                    int_point_index++;
                    point_1st_point.x = xCoord;
                    point_1st_point.y = yCoord;
                    MjpegV.setPointAction(point_1st_point, 1, int_measure_shape, "");
                    Toast.makeText(getApplicationContext(), "Lower-right corner of rectangle", Toast.LENGTH_LONG).show();
                } else if (int_point_index == 2) {
                    int_point_index++;
                    point_2nd_point.x = xCoord;
                    point_2nd_point.y = yCoord;
                    MjpegV.setPointAction(point_2nd_point, 2, int_measure_shape, "");
                } else if (int_point_index == 3) {
                    point_3rd_point.x = xCoord;
                    point_3rd_point.y = yCoord;
                    MjpegV.setPointAction(point_3rd_point, 3, int_measure_shape, "");
                    int_point_index = 1;
                }
            } else if (int_measure_shape == 8) {
                if (int_point_index == 1) {
                    int_point_index++;
                    point_1st_point.x = xCoord;
                    point_1st_point.y = yCoord;
                    MjpegV.setPointAction(point_1st_point, 1, int_measure_shape, "");
                } else if (int_point_index == 2) {
                    int_point_index++;
                    point_2nd_point.x = xCoord;
                    point_2nd_point.y = yCoord;
                    MjpegV.setPointAction(point_2nd_point, 2, int_measure_shape, "");
                } else if (int_point_index == 3) {
                    int_point_index++;
                    point_3rd_point.x = xCoord;
                    point_3rd_point.y = yCoord;
                    MjpegV.setPointAction(point_3rd_point, 3, int_measure_shape, "");
                } else if (int_point_index == 4) {
                    point_4th_point.x = xCoord;
                    point_4th_point.y = yCoord;
                    MjpegV.setPointAction(point_4th_point, 4, int_measure_shape, "");
                    int_point_index = 1;
                }
            } else if (int_measure_shape == ID_TEXT) {
                // Text: the first tap places the anchor and opens a text dialog, and the second
                // tap sends point 2 with string_add_text. A second tap before OK sends the text of
                // the previous dialog, or the field's starting value if no dialog has set it.
                if (int_point_index == 1) {
                    int_point_index++;
                    point_1st_point.x = xCoord;
                    point_1st_point.y = yCoord;
                    MjpegV.setPointAction(point_1st_point, 1, int_measure_shape, "");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    final EditText input = new EditText(this);
                    builder.setView(input);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            string_add_text = input.getEditableText().toString();
                        }
                    });
                    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            string_add_text = "";
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                } else if (int_point_index == 2) {
                    point_2nd_point.x = xCoord;
                    point_2nd_point.y = yCoord;
                    MjpegV.setPointAction(point_2nd_point, 2, int_measure_shape, string_add_text);
                    int_point_index = 1;
                }
            }
        }
        // Touches are never consumed here; the default handling always runs.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity. Every key returns false, so none is reported as handled
        // here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    /**
     * Builds one row per menu entry for R.layout.item_menu, binding itemImage to item_image and
     * itemText to item_text. The image array must be at least as long as the name array.
     */
    private SimpleAdapter getMenuAdapter(String[] menuNameArray, int[] imageResourceArray) {
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < menuNameArray.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", imageResourceArray[i]);
            map.put("itemText", menuNameArray[i]);
            data.add(map);
        }
        return new SimpleAdapter(this, data, R.layout.item_menu,
                new String[]{"itemImage", "itemText"}, new int[]{R.id.item_image, R.id.item_text});
    }

    /**
     * Blocking read of the trigger counter, called from the SnapshotRunnable thread. It returns -1
     * on a network error, a non-numeric body, or any mode other than 1. The request is built only
     * on the first call, so later calls use that first URL whatever url is passed.
     */
    public int getNumberOKHttp3(String url) {
        if (okHttpClient4Snapshot == null) {
            okHttpClient4Snapshot = new OkHttpClient();
            String credential = Credentials.basic("admin", "admin");
            request4Snapshot = new Request.Builder()
                    .addHeader("Authorization", credential)
                    .url(url)
                    .get()
                    .build();
        }

        Call call = okHttpClient4Snapshot.newCall(request4Snapshot);
        int retCode = -1;
        try {
            Response response = call.execute();
            String responseData = Objects.requireNonNull(response.body()).string();
            if (int_connected_device == 1) {
                // Tabs, line breaks and spaces are removed. Example: "15\r\n" becomes "15" and
                // returns 15.
                String responseDataTrim = responseData.replaceAll("[\\t\\n\\r]", "").replaceAll(" ", "");
                if (isNumeric(responseDataTrim)) {
                    retCode = Integer.parseInt(responseDataTrim);
                }
            }
        } catch (IOException ignored) {
        }
        return retCode;
    }

    /**
     * Reads the whole stream as UTF-8 text and ends every line with \r\n, the last one included.
     * An IOException stops the reading and returns what was read so far; the reader, and with it
     * the stream, is closed in finally.
     */
    private String readStream(InputStream is) {
        StringBuilder msg = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                msg.append(line + "\r\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return msg.toString();
    }

    /**
     * Polls the trigger counter every 500 ms while runSnapshotNewMethod is set and takes a
     * snapshot each time the count rises above int_snapnumer. Example: with int_snapnumer 4, a
     * poll returning 5 sets it to 5 and captures one frame, and a second 5 does nothing. A -1 ends
     * the loop and switches the snap button off.
     */
    class SnapshotRunnable implements Runnable {
        @Override
        public void run() {
            int nGPIO;
            while (runSnapshotNewMethod) {
                if (!suspending) {
                    String url = "http://admin:admin@" + str_lan_ip + "/updateNPNvram.cgi?camera_gpio_trigger";
                    nGPIO = getNumberOKHttp3(url);
                    if (int_snapnumer < nGPIO && nGPIO != -1) {
                        int_snapnumer = nGPIO;
                        onSnapshot(); //call fun:MjpegV.getLastFrame()
                    } else if (nGPIO == -1) {
                        runSnapshotNewMethod = false;
                        int_snapshot_enable = 0;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SnapButton.setImageResource(R.drawable.snap_off);
                            }
                        });
                    }
                }
                // Also sleeps while suspended, so polling resumes within 500 ms after the stream
                // is reopened.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a fixed per-pixel length for Constant.string_unit; any unit other than the four
     * listed gets the mm value. The um and mm values differ by a factor of 1000, and so do the mil
     * and inch values.
     */
    public double onePixelLength() {
        double one_pixel_length;
        if (Constant.string_unit.equals("um")) {
            one_pixel_length = 379.187;
        } else if (Constant.string_unit.equals("mm")) {
            one_pixel_length = 0.379187;
        } else if (Constant.string_unit.equals("mil")) {
            one_pixel_length = 14.9286;
        } else if (Constant.string_unit.equals("inch")) {
            one_pixel_length = 0.0149286;
        } else {
            one_pixel_length = 0.379187;
        }
        return one_pixel_length;
    }

    public void closeOKHttp3() {
    }

    /**
     * Checks every character from the end with Character.isDigit. An empty string returns false;
     * a long run of digits can still overflow int in the parse.
     */
    public static boolean isNumeric(String str) {
        int i = str.length() - 1;

        for(;; --i) {
            // Reaching i < 0 means no character failed the digit check.
            if (i < 0) {
                return str.length() > 0;
            }
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
    }

    /**
     * Scans line by line for the first line that starts with specialString and returns the text
     * between that line's first and last double quote. Example: var resolution="1280x720"; gives
     * 1280x720. With a single quote, last falls one before start and the result is ""; a quoted
     * empty value also gives "".
     */
    private String readSubstring(String strData, String specialString) throws IOException {
        String line;
        String substring = "";
        int start, last;
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(strData.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        do {
            line = reader.readLine();
            if (line == null) {
                return substring;
            }
        } while (!line.startsWith(specialString));

        start = line.indexOf("\"") + 1;
        last = line.lastIndexOf("\"");
        if ((last - start) > 0) {
            substring = line.substring(start, last);
        }
        return substring;
    }

    // Returns the first line containing str, or null when no line matches
    private String FindString(String str, String strData) {
        BufferedReader reader = null;
        String line = "";
        ByteArrayInputStream is = new ByteArrayInputStream(strData.getBytes(StandardCharsets.UTF_8));
        try {
            reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            // Matches anywhere in a line, not only at its start as readSubstring does, so a match
            // inside an earlier line is found first.
            do {
                line = reader.readLine();
            } while (line != null && !line.contains(str));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    /**
     * Starts the mode 2 battery loop. Every 20 seconds it fetches get_camera_all.cgi from
     * str_lan_ip, takes the number between var capacity= and the last semicolon, and shows it in
     * MjpegCapacity. Example: var capacity=85; shows 85%. A failed request keeps the previous
     * value on screen.
     */
    @SuppressLint("SetTextI18n")
    private void startThread() {
        mBatteryThread = new Thread(new Runnable() {
            public void run() {
                // 判断线程是否中断
                while (!Thread.currentThread().isInterrupted() && !isThreadInterrupted) {
                    OkHttpClient client = new OkHttpClient();
                    String credential = Credentials.basic("admin", "admin");
                    Request request = new Request.Builder()
                            .addHeader("Authorization", credential)
                            .url("http://" + str_lan_ip + "/get_camera_all.cgi")
                            .get()
                            .build();

                    // try-with-resources closes each response. Only IOException is caught, so a
                    // page without a capacity line, or with a non-number in it, ends the thread
                    // with an exception.
                    try (Response response = client.newCall(request).execute()) {
                        // 处理响应结果
                        if (response.isSuccessful()) {
                            String responseBody = response.body().string();
                            String str_capacity = FindString("var capacity=", responseBody);
                            int nIndexcapacity = str_capacity.indexOf("=") + 1;
                            String str_capacitynum = str_capacity.substring(nIndexcapacity, str_capacity.lastIndexOf(";"));
                            int_battery_capacity = Integer.parseInt(str_capacitynum);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView batteryTextView = findViewById(R.id.MjpegCapacity);
                            batteryTextView.setText(String.valueOf(int_battery_capacity) + "%");
                        }
                    });
                    try {
                        Thread.sleep(20 * 1000); // 睡眠 20S
                    } catch (InterruptedException e) {
                        // 线程被中断，退出循环
                        e.printStackTrace();
                        // Restoring the interrupt flag makes the while condition false, so
                        // releaseThread's interrupt ends the loop instead of starting another
                        // pass.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
        mBatteryThread.start();
    }

    private void pauseThread() {
        // Only sets the flag; the loop notices it after its current sleep, up to 20 seconds later.
        isThreadInterrupted = true;
    }

    private void resumeThread() {
        // If the thread is still asleep when the flag is cleared, it carries on and no second
        // thread is started.
        isThreadInterrupted = false;
        // A pause long enough for the loop to see the flag has ended the thread: poll again.
        if (mBatteryThread != null && !mBatteryThread.isAlive()) {
            startThread();
        }
    }

    private void releaseThread() {
        // Interrupting wakes the sleep so the loop ends at once, and the null reference keeps
        // resumeThread from starting it again.
        isThreadInterrupted = true;
        if (mBatteryThread != null) {
            mBatteryThread.interrupt();
            mBatteryThread = null;
        }
    }

    /**
     * Opens the MJPEG HTTP connection off the UI thread and hands the stream to MjpegView on the
     * UI thread.
     */
    public class DoRead extends AsyncTask<String, Void, MjpegInputStream> {

        protected MjpegInputStream doInBackground(String... url) {
            HttpURLConnection res = null;
            InputStream ins = null;
            MjpegInputStream temp = null;
            try {
                URL streamUrl = new URL(url[0]);
                res = (HttpURLConnection) streamUrl.openConnection();
                res.setRequestMethod("GET");
                // The 5-second read timeout stays on the connection, so it also applies to every
                // later read MjpegInputStream makes from this stream.
                res.setReadTimeout(5000);
                res.setConnectTimeout(5000);
                res.setDoInput(true);
                res.setDoOutput(false);
                res.setUseCaches(false);
                res.setInstanceFollowRedirects(true);
                int responseCode = res.getResponseCode();//通过响应码表示连接是否成功
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    ins = res.getInputStream();//返回一个字节输入流
                    temp = new MjpegInputStream(ins);
                } else {
                    // Any code other than 200 disconnects and returns null.
                    res.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return temp;
        }

        /**
         * The result is null when the response code was not 200 or the connection failed; the
         * view then keeps what it has. setSkip receives the current trigger counter and the
         * connection mode.
         */
        protected void onPostExecute(MjpegInputStream result) {
            if (result != null) {
                MjpegV.setSource(result, Constant.IMAGE_PATH);
                result.setSkip(3, int_snapnumer, int_connected_device);
            }
        }
    }

}
