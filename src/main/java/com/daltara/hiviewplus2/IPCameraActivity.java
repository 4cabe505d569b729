/*
 * Runs a full-screen landscape screen that shows a P2P camera's live image and lets the user place
 * points on it to calibrate a scale, then measure lines, circles, angles and rectangles or place
 * text. The connect button collects a DID and password, saves them into Constant and calls
 * startCamera. devStatusCallback then moves connectionState from 1 to 2 (online) or back to 0. A
 * tool picked in the grid dialog sets int_measure_shape and resets int_point_index to 1.
 * onTouchEvent then fills the point fields tap by tap and hands each one to
 * IPCameraView.setPointAction. Calibration stores a factor as "name-factor", which init reads back
 * at start; the length tools refuse to start while that factor is 0.
 */
package com.daltara.hiviewplus2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.SoundPool;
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

import com.daltara.wang.AVLoadingIndicatorView;
import com.drabeto.DRABETO;
import com.quamevan.CJLog;
import com.quamevan.DevBean;
import com.quamevan.DevMgt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Camera preview screen with on-image measuring. It receives P2P device status (DevMgt) and
 * bandwidth (DRABETO) callbacks, which may arrive off the UI thread, so every view change in them
 * goes through runOnUiThread.
 */
public class IPCameraActivity extends Activity implements DevMgt.DevMgtDelegate, DRABETO.Delegate {

    /**
     * Log tag passed to CJLog in the lifecycle hooks and in devStatusCallback.
     */
    private static String TAG = "IPCameraActivity";

    /**
     * Values stored in int_measure_shape. Menu position p selects ID p+1, and onTouchEvent
     * branches on them.
     */
    private static final int ID_CALIBRATION = 1;
    private static final int ID_LINE = 2;
    private static final int ID_CIRCLE = 3;
    private static final int ID_ANGLE = 4;
    private static final int ID_RETANGLE = 5;
    private static final int ID_TEXT = 6;

    /**
     * Request code used when opening SettingActivity for a result.
     */
    private static final int REQUESTCODE = 1000;

    private int int_measure_shape = 0;      //0: No shape, 1: Calibration, 2: Line,  3: Circle, 4: Angle, 5: Rectangle, 6: Text;
    /**
     * The 1-based number of the point the next tap will place, so 0 means no tool is active. The
     * move buttons read it as one past the last placed point. For example, 2 means point 1 was
     * placed last.
     */
    private int int_point_index = 0;   //point index;
    /**
     * Point objects are final and mutated in place. Each tap or nudge overwrites x and y and
     * passes the same object to the preview again.
     */
    private final Point point_1st_point = new Point(0, 0);
    private final Point point_2nd_point = new Point(0, 0);
    private final Point point_3rd_point = new Point(0, 0);
    private final Point point_4th_point = new Point(0, 0);
    /**
     * Holds the third calibration tap until the length dialog is confirmed, so a cancelled
     * calibration never changes point_3rd_point.
     */
    private final Point point_temp_point = new Point(0, 0);

    /**
     * Text typed in the text tool's dialog. It is shown with the second tap and is not cleared
     * when a new text placement begins.
     */
    private String string_add_text = "";
    /**
     * Current calibration name and factor. A factor of 0 means uncalibrated, and the length tools
     * check this before they start.
     */
    private String string_cal_name = "";
    private float  float_cal_magn = 0.0f;

    /**
     * Crosshair mode, cycled through 10, 11 and 12 by the crosshair button.
     */
    private int changecrossline = 10;

    private ImageView connectButton = null;

    private IPCameraView mCameraPreview;
    private TextView mTextView;

    private TextView mdataTextView;

    private AVLoadingIndicatorView avi;

    /**
     * 0 means idle or offline, 1 means credentials accepted and connecting, and 2 means the device
     * reported online. The connect dialog opens only at 0, and pictures are taken only at 2.
     */
    private int connectionState = 0;

    /**
     * Single-stream pool for the shutter sound. It is released in onDestroy.
     */
    private SoundPool soundPool;
    private int soundId;

    /**
     * Built once in onCreate and shown again by the measure button on each tap.
     */
    AlertDialog menuMeasureDialog;
    GridView menuMeasureGrid;
    // 弹出的Grid菜单
    View menuMesureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Constants are loaded before anything else because init, at the end of onCreate, reads
        // Constant.nMagSet and the connect dialog reads Constant.ipcamera_did.
        super.onCreate(savedInstanceState);
        // Takes the settings and the calibration as saved, also those saved since the app started.
        HiviewPlusApplication.loadConstants();

        // Keeps the screen on while the preview is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Android requires window features to be requested before setContentView; adding them
        // after the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //set orientation;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_ipcamera);

        // The shutter sound loads once here, and its id is what the picture button plays.
        this.soundPool = new SoundPool.Builder().setMaxStreams(1).build();
        this.soundId = this.soundPool.load(this, R.raw.shutter, 1);


        // 初始化底部菜单
        String[] names = {getString(R.string.string_calibration), getString(R.string.string_line), getString(R.string.string_circle),
                getString(R.string.string_angle), getString(R.string.string_rectangle), getString(R.string.string_text)};
        // Parallel to names: entry i of each array forms grid item i, and its position is the one
        // the click switch below tests.
        int[] pics = {R.drawable.calibration, R.drawable.line, R.drawable.circle,
                R.drawable.angle, R.drawable.rectangle, R.drawable.text};

        // The grid view is inflated once and set as the dialog's content, so the same GridView and
        // adapter serve every showing.
        menuMesureView = View.inflate(this, R.layout.gridview_measuremenu, null);
        // 创建弹出的AlertDialog
        menuMeasureDialog = new AlertDialog.Builder(this).create();
        menuMeasureDialog.setView(menuMesureView);
        // Menu key closes the dialog
        menuMeasureDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Only the menu key dismisses. Returning false even then lets the dialog keep its
                // default key handling, so Back still closes it.
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    dialog.dismiss();
                }
                return false;
            }
        });

        // 初始化GridView
        menuMeasureGrid = menuMesureView.findViewById(R.id.gridmeasureview);
        menuMeasureGrid.setAdapter(getMenuAdapter(names, pics));

        // Each tool choice sets the shape, restarts point numbering at 1 and zeroes all four
        // points before the next tap.
        menuMeasureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 5 map to shapes 1 to 6. Calibration and text start at any time,
                // but the length tools need a calibration factor above 0.
                switch (position) {
                    case 0:
                        int_measure_shape = ID_CALIBRATION;
                        int_point_index = 1;
                        resetPoints();
                        Toast.makeText(getApplicationContext(), getString(R.string.CAL), Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        // Measuring lengths needs a scale, so without calibration only a warning
                        // is shown and the previous tool stays active.
                        if (float_cal_magn <= 0.00f) {
                            Toast.makeText(getApplicationContext(), getString(R.string.string_Invalide), Toast.LENGTH_SHORT).show();
                        } else {
                            int_measure_shape = ID_LINE;
                            int_point_index = 1;
                            resetPoints();
                            Toast.makeText(getApplicationContext(), getString(R.string.line), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2:
                        if (float_cal_magn <= 0.00f) {
                            Toast.makeText(getApplicationContext(), getString(R.string.string_Invalide), Toast.LENGTH_SHORT).show();
                        } else {
                            int_measure_shape = ID_CIRCLE;
                            int_point_index = 1;
                            resetPoints();
                            Toast.makeText(getApplicationContext(), getString(R.string.circle), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 3:
                        if (float_cal_magn <= 0.00f) {
                            Toast.makeText(getApplicationContext(), getString(R.string.string_Invalide), Toast.LENGTH_SHORT).show();
                        } else {
                            int_measure_shape = ID_ANGLE;
                            int_point_index = 1;
                            resetPoints();
                            Toast.makeText(getApplicationContext(), getString(R.string.angle), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 4:
                        if (float_cal_magn <= 0.00f) {
                            Toast.makeText(getApplicationContext(), getString(R.string.string_Invalide), Toast.LENGTH_SHORT).show();
                        } else {
                            int_measure_shape = ID_RETANGLE;
                            int_point_index = 1;
                            resetPoints();
                            Toast.makeText(getApplicationContext(), getString(R.string.rectangle), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 5:
                        int_measure_shape = ID_TEXT;
                        int_point_index = 1;
                        resetPoints();
                        Toast.makeText(getApplicationContext(), getString(R.string.text), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
                // Runs for every position, including the refused ones, so the menu always closes
                // after a tap.
                menuMeasureDialog.dismiss();
            }

        });


        View MesureButton = this.findViewById(R.id.bt_open_measure);
        // Like every button below, it swaps to the light background on ACTION_DOWN and acts only
        // on ACTION_UP, after restoring the normal background.
        MesureButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();

                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {

                    view.setBackgroundResource(R.drawable.buttonbkgnd);
                    // 点击的时候弹出菜单
                    if (menuMeasureDialog == null){
                        menuMeasureDialog = new AlertDialog.Builder(IPCameraActivity.this)
                                .setView(menuMesureView).show();
                    }else {
                        menuMeasureDialog.show();
                    }
                }

                // Returning true consumes the gesture, so ACTION_UP reaches this listener at all.
                return true;
            }
        });

        View MoveUpButton = this.findViewById(R.id.bt_move_up);
        MoveUpButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();

                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {

                    view.setBackgroundResource(R.drawable.buttonbkgnd);

                    // Nudges the most recently placed point by 2 pixels and redraws it. Index 2
                    // moves point 1, 3 moves point 2 and 4 moves point 3. After a tool wraps back
                    // to 1, or with no tool active, nothing moves. Screen y grows downward, so
                    // "up" subtracts. No bounds are applied.
                    if (int_point_index == 2){
                        point_1st_point.y = point_1st_point.y - 2;
                        mCameraPreview.setPointAction(point_1st_point, 1, int_measure_shape, "");
                    } else if (int_point_index == 3){
                        point_2nd_point.y = point_2nd_point.y -2;
                        mCameraPreview.setPointAction(point_2nd_point, 2, int_measure_shape, "");
                    } else if (int_point_index == 4){
                        point_3rd_point.y = point_3rd_point.y -2;
                        mCameraPreview.setPointAction(point_3rd_point, 3, int_measure_shape, "");
                    }
                }

                return true;
            }
        });

        View MoveDownButton = this.findViewById(R.id.bt_move_down);
        MoveDownButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();

                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {

                    view.setBackgroundResource(R.drawable.buttonbkgnd);

                    // Same selection as the up button, with y increased by 2.
                    if (int_point_index == 2){
                        point_1st_point.y = point_1st_point.y + 2;
                        mCameraPreview.setPointAction(point_1st_point, 1, int_measure_shape, "");
                    } else if (int_point_index == 3){
                        point_2nd_point.y = point_2nd_point.y + 2;
                        mCameraPreview.setPointAction(point_2nd_point, 2, int_measure_shape, "");
                    } else if (int_point_index == 4){
                        point_3rd_point.y = point_3rd_point.y + 2;
                        mCameraPreview.setPointAction(point_3rd_point, 3, int_measure_shape, "");
                    }
                }

                return true;
            }
        });

        View MoveLeftButton = this.findViewById(R.id.bt_move_left);
        MoveLeftButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();

                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {

                    view.setBackgroundResource(R.drawable.buttonbkgnd);

                    // Same selection as the up button, with x decreased by 2.
                    if (int_point_index == 2){
                        point_1st_point.x = point_1st_point.x - 2;
                        mCameraPreview.setPointAction(point_1st_point, 1, int_measure_shape, "");
                    } else if (int_point_index == 3){
                        point_2nd_point.x = point_2nd_point.x - 2;
                        mCameraPreview.setPointAction(point_2nd_point, 2, int_measure_shape, "");
                    } else if (int_point_index == 4){
                        point_3rd_point.x = point_3rd_point.x - 2;
                        mCameraPreview.setPointAction(point_3rd_point, 3, int_measure_shape, "");
                    }
                }

                return true;
            }
        });

        View MoveRightButton = this.findViewById(R.id.bt_move_right);
        MoveRightButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();

                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {

                    view.setBackgroundResource(R.drawable.buttonbkgnd);

                    // Same selection as the up button, with x increased by 2.
                    if (int_point_index == 2){
                        point_1st_point.x = point_1st_point.x + 2;
                        mCameraPreview.setPointAction(point_1st_point, 1, int_measure_shape, "");
                    } else if (int_point_index == 3){
                        point_2nd_point.x = point_2nd_point.x + 2;
                        mCameraPreview.setPointAction(point_2nd_point, 2, int_measure_shape, "");
                    } else if (int_point_index == 4){
                        point_3rd_point.x = point_3rd_point.x + 2;
                        mCameraPreview.setPointAction(point_3rd_point, 3, int_measure_shape, "");
                    }
                }

                return true;
            }
        });

        View DeleteButton = this.findViewById(R.id.bt_delete);
        DeleteButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();

                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {

                    view.setBackgroundResource(R.drawable.buttonbkgnd);
                    // The preview itself decides what is deleted. The point fields and
                    // int_point_index here are left unchanged.
                    mCameraPreview.setDeleteAction();
                }

                return true;
            }
        });

        connectButton = this.findViewById(R.id.bt_connect_ipcamera);
        connectButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();

                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {

                    view.setBackgroundResource(R.drawable.buttonbkgnd);

                    //set DID&password:
                    if (connectionState == 0 ){
                        AlertDialog.Builder sdDialog = new AlertDialog.Builder(IPCameraActivity.this );
                        sdDialog.setIcon(R.mipmap.ic_launcher);
                        sdDialog.setTitle("Please enter DID and Password");

                        View SDview = LayoutInflater.from(IPCameraActivity.this).inflate(R.layout.ipcamera_did, null);
                        sdDialog.setView(SDview);

                        final EditText did = SDview.findViewById(R.id.did);
                        final EditText pwd = SDview.findViewById(R.id.password);

                        // The last DID is prefilled when one is known. The password field always
                        // starts empty.
                        if(!Constant.ipcamera_did.isEmpty()) {
                            did.setText(Constant.ipcamera_did);
                        }

                        sdDialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String didstr = did.getText().toString().trim();
                                String pwdstr = pwd.getText().toString().trim();
                                // Both values are saved before startCamera, because startCamera
                                // reads them from Constant. connectionState becomes 1 at once, so a
                                // second tap cannot open another dialog while the connection is
                                // pending.
                                if (IPAddressValidator.validateDID(didstr) && pwdstr.length() > 0){
                                    // Saving to CJSharePre persists the credentials, while the
                                    // Constant fields are what startCamera reads right after.
                                    CJSharePre.getInstance().saveStringDID(didstr);
                                    CJSharePre.getInstance().saveStringPWD(pwdstr);
                                    Constant.ipcamera_did = didstr;
                                    Constant.ipcamera_pwd = pwdstr;
                                    // Shows the spinner and both status texts. The spinner stays
                                    // until devStatusCallback hides it.
                                    avi.show();
                                    mTextView.setVisibility(View.VISIBLE);
                                    mdataTextView.setVisibility(View.VISIBLE);
                                    connectionState = 1;
                                    startCamera();
                                } else {
                                    // On rejection connectionState stays 0, so the next tap opens
                                    // a fresh dialog.
                                    Toast.makeText(IPCameraActivity.this, "Invalid DID or password"+didstr, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // Cancel closes the dialog without side effects; connectionState stays 0.
                        sdDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        sdDialog.show();
                    }
                }

                return true;
            }
        });

        View PictureButton = this.findViewById(R.id.bt_take_picture);
        PictureButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();

                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {

                    view.setBackgroundResource(R.drawable.buttonbkgnd);

                    // Pictures are only taken once the device has reported online. The shutter
                    // sound starts before the capture request.
                    if (connectionState	== 2) {
                        soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
                        mCameraPreview.takePicture(true);
                    }

                }

                return true;
            }
        });

        View AlbumButton = this.findViewById(R.id.bt_open_album);
        AlbumButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();

                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {

                    view.setBackgroundResource(R.drawable.buttonbkgnd);

                    // Clearing the tool means taps after returning from the album do nothing until
                    // a tool is chosen again. The stored points are not zeroed.
                    int_measure_shape = 0;
                    int_point_index = 0;

                    Intent intent = new Intent();
                    intent.setClass(IPCameraActivity.this, GalleryActivity.class);
                    startActivity(intent);
                }

                return true;
            }
        });

        View SettingButton = this.findViewById(R.id.bt_measure_setting);
        SettingButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();

                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {

                    view.setBackgroundResource(R.drawable.buttonbkgnd);
                    // Same tool reset as the album button. The settings screen is opened with
                    // REQUESTCODE for a result.
                    int_measure_shape = 0;
                    int_point_index = 0;

                    Intent intent = new Intent();
                    intent.setClass(IPCameraActivity.this, SettingActivity.class);
                    startActivityForResult(intent, REQUESTCODE);
                }

                return true;
            }
        });

        View VirtuallineButton = this.findViewById(R.id.bt_crosshair);
        VirtuallineButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();

                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {

                    view.setBackgroundResource(R.drawable.buttonbkgnd);
                    // Cycles 10, 11, 12 and then back to 10 when it reaches 13. The first tap
                    // after start gives 11.
                    changecrossline = changecrossline + 1;

                    if (changecrossline == 13){
                        changecrossline   = 10;
                    }

                    // Point index 8 marks a crosshair change, and the mode travels in the shape
                    // argument. The point is a fixed (0,0).
                    mCameraPreview.setPointAction(new Point(0,0), 8, changecrossline, "");
                }

                return true;
            }
        });

        // The spinner is hidden until the connect dialog's OK.
        avi = findViewById(R.id.avi);
        avi.setIndicator("BallPulseIndicator");
        avi.hide();

        mTextView = findViewById(R.id.connect_statis);
        mTextView.setVisibility(View.INVISIBLE);

        mdataTextView = findViewById(R.id.data_statis);
        mdataTextView.setVisibility(View.INVISIBLE);

        // init must follow this lookup because it calls setMagAction on the preview.
        mCameraPreview = findViewById(R.id.IPCameraV);

        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The lifecycle hooks from onStart to onRestart only log. Connection state is kept across
        // pause and resume.
        CJLog.e(TAG, "onStart..." );
    }


    @Override
    protected void onResume() {
        super.onResume();
        CJLog.e(TAG, "onResume..." );
    }

    @Override
    protected void onPause() {
        super.onPause();
        CJLog.e(TAG, "onPause..." );
    }

    @Override
    protected void onStop() {
        super.onStop();
        CJLog.e(TAG, "onStop..." );
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        CJLog.e(TAG, "onRestart..." );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CJLog.e(TAG, "onDestroy..." );
        // Frees the sound pool, then deInit resets connectionState, hides the spinner and tears
        // down P2P.
        soundPool.release();
        deInit();
    }

    /**
     * Zeroes all four point fields. point_temp_point and string_add_text are not touched.
     */
    public void resetPoints(){
        //reset points:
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
     * Reads the saved calibration as "name-factor", the same format written after calibrating. It
     * is split at the last '-', so a name may hold dashes. A factor of 0 or less is stored as
     * uncalibrated and shown as "none".
     */
    void init(){

        // The lookahead matches only a '-' with no further '-' after it. For example,
        // "slide-1-94.79675" gives name "slide-1" and factor 94.79675.
        String []temp =  Constant.nMagSet.split("-(?=[^-]*$)");

        string_cal_name = temp[0];
        float_cal_magn  = Float.parseFloat(temp[1]);

        // The name is cleared too, so a leftover name is never shown with an invalid factor.
        if (float_cal_magn <= 0.00f ){
            string_cal_name = "";
            float_cal_magn = 0.00f;

            ((TextView)findViewById(R.id.IPCameraText)).setText("none");

        } else {
            ((TextView)findViewById(R.id.IPCameraText)).setText(String.format(Locale.getDefault(), "%s", string_cal_name));
        }

        // The preview always receives the factor, which is 0 when uncalibrated.
        mCameraPreview.setMagAction(float_cal_magn);
    }

    /**
     * Resets the connection fields before stopCamera so the connect button works again if the
     * activity outlives this call.
     */
    void deInit(){
        connectionState = 0;
        avi.hide();
        stopCamera();
    }

    @Override
    public void callback_search_lan(String did, int type) {
    }

    @Override
    public void callback_cloud_result(int session, String path) {
    }

    @Override
    public void callback_cloud_progress(int session, long ulTotal, long ulNowPos) {
    }

    /**
     * Bandwidth updates can arrive off the UI thread, so the label is set through runOnUiThread.
     */
    @Override
    public void callback_bandwidth(int session, int send_bw, final int recv_bw) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Integer division floors to whole kilobytes. For example, recv_bw 3000 gives 2
                // and shows "2KB/s", and anything below 1024 shows "0KB/s".
                mdataTextView.setText(String.valueOf(recv_bw/1024) + "KB/s");
            }
        });
    }

    @Override
    public void devStatusCallback(String did, final int state) {
        CJLog.e(TAG, "connecting......");
        // State decides the display. A negative value means offline, 100 means still connecting,
        // and any other non-negative value, such as 0 or 2, is treated as online.
        if (state >= 0) {
            // While connecting, the spinner stays visible and connectionState stays 1.
            if (state == 100){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        avi.show();
                        mTextView.setText(IPCameraActivity.this.getString(R.string.string_connecting));
                    }
                });
            }else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // connectionState is written inside the UI Runnable, so the touch
                        // handlers, which also run on the UI thread, see it in order with the view
                        // changes.
                        connectionState = 2;
                        avi.hide();
                        mTextView.setText(IPCameraActivity.this.getString(R.string.string_device_online));
                        // Drawing starts only on the online report, after the spinner is hidden.
                        mCameraPreview.startDrawing();
                    }
                });
            }

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Going back to 0 lets the connect button open the credentials dialog again.
                    connectionState = 0;
                    avi.hide();
                    mTextView.setText(IPCameraActivity.this.getString(R.string.string_device_offline));
                    Toast.makeText(getApplicationContext(), getString(R.string.string_offline_nopermission), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void startCamera() {
        // P2P is initialised and both delegates are registered before addDev, so status and
        // bandwidth for the new device reach devStatusCallback and callback_bandwidth.
        DevMgt.getInstance().initP2P();
        DevMgt.getInstance().addDelegate(this);
        DRABETO.getInstance().setDelegate(this);

        // The DID serves as both the device id and its display name, and the password comes from
        // the values just saved in Constant.
        DevBean devBean = new DevBean();

        devBean.setDid(Constant.ipcamera_did);
        devBean.setName(Constant.ipcamera_did);
        devBean.setPwd(Constant.ipcamera_pwd);
        devBean.setSvr("DAS-B2971ECFA30D8EDBDB29EAA1274B5420FC246EDCF68C4364886B2D547FB705EBC02021C5295F1311AD4586A030BBD580DC3E4B6D5751F266D59214C97525DC43EFB310E6E3B62FDAA76AA95B62898420");

        DevMgt.getInstance().addDev(devBean, true);
    }

    /**
     * Removes the DevMgt delegate before deinitP2P, so no status callback reaches this activity
     * during teardown. The DRABETO delegate is not cleared here.
     */
    public void stopCamera() {
        DevMgt.getInstance().delDelegate(this);
        DevMgt.getInstance().deinitP2P();
    }


    //override function
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only ACTION_DOWN is compared unmasked. A second finger produces a pointer-down code with
        // index bits, so only the first finger places points.
        int action = event.getAction();
        // Coordinates are truncated to whole pixels before they are stored in the point fields.
        int x     = (int)event.getX();
        int y     = (int)event.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            // Calibration takes three taps. The first two mark a reference segment of known
            // length. The third stores a provisional point and opens the length dialog, and it
            // leaves int_point_index at 4, so later taps do nothing until a tool is chosen again.
            if (int_measure_shape == ID_CALIBRATION){
                if (int_point_index == 1){
                    int_point_index = int_point_index + 1;
                    point_1st_point.x = x;
                    point_1st_point.y = y;

                    mCameraPreview.setPointAction(point_1st_point, 1, int_measure_shape, "");

                } else if (int_point_index == 2){
                    int_point_index = int_point_index + 1;
                    point_2nd_point.x = x;
                    point_2nd_point.y = y;

                    mCameraPreview.setPointAction(point_2nd_point, 2, int_measure_shape, "");

                } else if (int_point_index == 3){
                    int_point_index = int_point_index + 1;
                    point_temp_point.x = x;
                    point_temp_point.y = y;

                    //input dialog:
                    AlertDialog.Builder sdDialog = new AlertDialog.Builder(IPCameraActivity.this);
                    // The dialog layout's username field takes the calibration name and its
                    // password field the real length, set to decimal number input.
                    sdDialog.setIcon(android.R.drawable.btn_star);
                    sdDialog.setTitle(getString(R.string.string_actual_length));
                    sdDialog.setMessage("");

                    View SDview = LayoutInflater.from(IPCameraActivity.this).inflate(R.layout.dialog, null);
                    sdDialog.setView(SDview);

                    final EditText nameInput = SDview.findViewById(R.id.username);
                    nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    final EditText lengthInput = SDview.findViewById(R.id.password);
                    lengthInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);

                    sdDialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A length that does not parse becomes 0, so "abc" and "0" both fail
                            // the check below just as an empty field does.
                            String length_str = lengthInput.getText().toString().trim();
                            String name_str = nameInput.getText().toString().trim();
                            // Both fields must be non-empty, and the length a number above 0.
                            double real_length;
                            try {
                                real_length = Double.parseDouble(length_str);
                            } catch (NumberFormatException e) {
                                real_length = 0;
                            }
                            if (name_str.length() > 0 && length_str.length() > 0 && real_length > 0){
                                // Only a confirmed calibration commits the third tap into
                                // point_3rd_point.
                                point_3rd_point.x = point_temp_point.x;
                                point_3rd_point.y = point_temp_point.y;

                                // onePixelLength depends on Constant.string_unit at this moment,
                                // so the stored factor is tied to the unit selected while
                                // calibrating.
                                double double_one_length = onePixelLength();
                                // Pixel distance times the unit factor, divided by 60. For
                                // example, points (0,0) and (300,400) are 500 pixels apart, and in
                                // mm that gives 500 × 0.379187 / 60 ≈ 3.15989.
                                double double_one_dis = Math.sqrt((point_2nd_point.y - point_1st_point.y) * (point_2nd_point.y - point_1st_point.y) + (point_2nd_point.x - point_1st_point.x) * (point_2nd_point.x - point_1st_point.x)) * double_one_length / 60.00;

                                // The two 60s cancel, so the factor is the pixel distance × unit
                                // factor / real length. For example, 500 × 0.379187 / 2 ≈ 94.797
                                // for a real length of 2.
                                float_cal_magn = (float) (double_one_dis / real_length * 60.00);
                                string_cal_name = name_str;

                                mCameraPreview.setMagAction(float_cal_magn);

                                // Shape 0 ends calibration, so further taps are ignored until a
                                // tool is picked.
                                int_measure_shape = 0;
                                ((TextView)findViewById(R.id.IPCameraText)).setText(name_str);

                                // The float is appended with Java's default formatting, giving,
                                // for example, "slide-1-94.79675". init splits this format at the
                                // last dash.
                                String string_cal = string_cal_name + "-" + float_cal_magn;

                                CJSharePre.getInstance().saveStringRate(string_cal);

                                // The third point is sent with the typed length as its label.
                                mCameraPreview.setPointAction(point_3rd_point, 3, int_measure_shape, length_str);

                                Toast.makeText(getApplicationContext(), getString(R.string.string_finish_calibrate), Toast.LENGTH_SHORT).show();

                            } else {
                                // On invalid input or Cancel, the preview resets, while shape and
                                // index stay at calibration and 4. The user must pick calibration
                                // from the menu to retry.
                                Toast.makeText(getApplicationContext(), getString(R.string.string_require_null), Toast.LENGTH_SHORT).show();
                                mCameraPreview.resetAction();
                            }
                        }
                    });
                    sdDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCameraPreview.resetAction();
                        }
                    });
                    sdDialog.show();
                }

            } else if (int_measure_shape == ID_LINE){
                // Line takes three taps. The third tap places point 3 and sets the index back to
                // 1, so the next tap starts a new line.
                if (int_point_index == 1){

                    int_point_index = int_point_index + 1;
                    point_1st_point.x = x;
                    point_1st_point.y = y;

                    mCameraPreview.setPointAction(point_1st_point, 1, int_measure_shape, "");

                } else if (int_point_index == 2){
                    int_point_index = int_point_index + 1;
                    point_2nd_point.x = x;
                    point_2nd_point.y = y;

                    mCameraPreview.setPointAction(point_2nd_point, 2, int_measure_shape, "");

                } else if (int_point_index == 3){
                    point_3rd_point.x = x;
                    point_3rd_point.y = y;

                    mCameraPreview.setPointAction(point_3rd_point, 3, int_measure_shape, "");

                    int_point_index = 1;

                }

            } else if (int_measure_shape == ID_CIRCLE){
                // Circle takes four taps and wraps to 1 after the fourth.
                if (int_point_index == 1){

                    int_point_index = int_point_index + 1;
                    point_1st_point.x = x;
                    point_1st_point.y = y;

                    mCameraPreview.setPointAction(point_1st_point, 1, int_measure_shape, "");

                } else if (int_point_index == 2){
                    int_point_index = int_point_index + 1;
                    point_2nd_point.x = x;
                    point_2nd_point.y = y;

                    mCameraPreview.setPointAction(point_2nd_point, 2, int_measure_shape, "");

                } else if (int_point_index == 3){
                    int_point_index = int_point_index + 1;
                    point_3rd_point.x = x;
                    point_3rd_point.y = y;

                    mCameraPreview.setPointAction(point_3rd_point, 3, int_measure_shape, "");

                } else if (int_point_index == 4){
                    point_4th_point.x = x;
                    point_4th_point.y = y;

                    mCameraPreview.setPointAction(point_4th_point, 4, int_measure_shape, "");

                    int_point_index = 1;
                }

            } else if (int_measure_shape == ID_ANGLE){
                // Angle follows the same four-tap cycle as circle.
                if (int_point_index == 1){

                    int_point_index = int_point_index + 1;
                    point_1st_point.x = x;
                    point_1st_point.y = y;

                    mCameraPreview.setPointAction(point_1st_point, 1, int_measure_shape, "");

                } else if (int_point_index == 2){
                    int_point_index = int_point_index + 1;
                    point_2nd_point.x = x;
                    point_2nd_point.y = y;

                    mCameraPreview.setPointAction(point_2nd_point, 2, int_measure_shape, "");

                } else if (int_point_index == 3){
                    int_point_index = int_point_index + 1;
                    point_3rd_point.x = x;
                    point_3rd_point.y = y;

                    mCameraPreview.setPointAction(point_3rd_point, 3, int_measure_shape, "");

                } else if (int_point_index == 4){
                    point_4th_point.x = x;
                    point_4th_point.y = y;

                    mCameraPreview.setPointAction(point_4th_point, 4, int_measure_shape, "");

                    int_point_index = 1;
                }

            } else if (int_measure_shape == ID_RETANGLE){
                // Rectangle takes three taps and wraps to 1 after the third.
                if (int_point_index == 1){

                    int_point_index = int_point_index + 1;
                    point_1st_point.x = x;
                    point_1st_point.y = y;

                    mCameraPreview.setPointAction(point_1st_point, 1, int_measure_shape, "");
                    // The toast prompts for the second corner once the first is placed.
                    Toast.makeText(getApplicationContext(), "Lower-right corner of rectangle", Toast.LENGTH_LONG).show();

                } else if (int_point_index == 2){
                    int_point_index = int_point_index + 1;
                    point_2nd_point.x = x;
                    point_2nd_point.y = y;

                    mCameraPreview.setPointAction(point_2nd_point, 2, int_measure_shape, "");

                } else if (int_point_index == 3){
                    point_3rd_point.x = x;
                    point_3rd_point.y = y;

                    mCameraPreview.setPointAction(point_3rd_point, 3, int_measure_shape, "");

                    int_point_index = 1;
                }

            } else if (int_measure_shape == 8){
                if (int_point_index == 1){

                    int_point_index = int_point_index + 1;
                    point_1st_point.x = x;
                    point_1st_point.y = y;

                    mCameraPreview.setPointAction(point_1st_point, 1, int_measure_shape, "");

                } else if (int_point_index == 2){
                    int_point_index = int_point_index + 1;
                    point_2nd_point.x = x;
                    point_2nd_point.y = y;

                    mCameraPreview.setPointAction(point_2nd_point, 2, int_measure_shape, "");

                } else if (int_point_index == 3){
                    int_point_index = int_point_index + 1;
                    point_3rd_point.x = x;
                    point_3rd_point.y = y;

                    mCameraPreview.setPointAction(point_3rd_point, 3, int_measure_shape, "");

                } else if (int_point_index == 4){
                    point_4th_point.x = x;
                    point_4th_point.y = y;

                    mCameraPreview.setPointAction(point_4th_point, 4, int_measure_shape, "");

                    int_point_index = 1;
                }

            } else if (int_measure_shape == ID_TEXT){
                // Text takes two taps. The first places the anchor and opens an input dialog. The
                // second places the text with whatever string_add_text holds at that time.
                if (int_point_index == 1){
                    int_point_index = int_point_index + 1;
                    point_1st_point.x = x;
                    point_1st_point.y = y;

                    mCameraPreview.setPointAction(point_1st_point, 1, int_measure_shape, "");

                    //display dialog to input text.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // A bare EditText is the whole dialog content, with no title or input type
                    // set.
                    final EditText input = new EditText(this);
                    builder.setView(input);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The text is stored only on OK. It is read at the second tap, not
                            // here.
                            string_add_text = input.getEditableText().toString();
                        }
                    });
                    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel empties the text, so a second tap then places an empty label.
                            string_add_text = "";
                            dialog.cancel();
                        }
                    });
                    builder.create().show();

                } else if (int_point_index == 2){
                    point_2nd_point.x = x;
                    point_2nd_point.y = y;

                    // If the second tap comes before OK, the previously stored text is used
                    // instead of the new one.
                    mCameraPreview.setPointAction(point_2nd_point, 2, int_measure_shape, string_add_text);

                    int_point_index = 1;

                }
            }

        }

        // Every touch is also passed to the default Activity handling, whatever the branches above
        // did.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, which leads to onDestroy, the sound pool release and the P2P
        // teardown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    // 网格菜单
    private SimpleAdapter getMenuAdapter(String[] menuNameArray, int[] imageResourceArray) {

        // Each row maps "itemImage" to a drawable id and "itemText" to a label. The loop runs over
        // the names, so the image array must be at least as long.
        ArrayList<HashMap<String, Object>> data = new ArrayList<>();

        for (int i = 0; i < menuNameArray.length; i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("itemImage", imageResourceArray[i]);
            map.put("itemText", menuNameArray[i]);
            data.add(map);

        }

        // The from-keys bind in order to item_image and item_text in item_menu, and list order
        // fixes each item's grid position.
        return new SimpleAdapter(this, data,      //数据源
                R.layout.item_menu,      //显示布局
                new String[]{"itemImage", "itemText"}, //数据源的属性字段
                new int[]{R.id.item_image, R.id.item_text});

    }

    /**
     * Returns a per-unit factor chosen by Constant.string_unit. The comparison is exact and
     * case-sensitive, and any unmatched unit gets the default, which equals the mm value.
     */
    public double onePixelLength(){
        double one_pixel_length = 0.379187;

        // The um value is 1000 times the mm value, and the inch value is the mil value divided by
        // 1000.
        if (Constant.string_unit.equals("um")){
            one_pixel_length = 379.187;
        } else if (Constant.string_unit.equals("mm")){
            one_pixel_length = 0.379187;
        } else if (Constant.string_unit.equals("mil")){
            one_pixel_length = 14.9286;
        } else if (Constant.string_unit.equals("inch")){
            one_pixel_length = 0.0149286;
        }

        return one_pixel_length;
    }

    @TargetApi(21)
    private SoundPool buildSoundPool(int maxStreams) {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        return new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(maxStreams)
                .build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}
