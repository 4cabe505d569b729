/*
 * Runs the settings screen: it loads saved display preferences (unit, decimal places, overlay
 * colour, font size, line size) from SharedPreferences into radio buttons and spinners, and saves
 * each change the user makes straight away. When the caller passes WiFiORIMAGE as true,
 * ParseWebPages first fills mediaInfo from a device settings page passed in the Intent, and the
 * resolution and frame-rate groups are shown. Choosing a new setting then sends a request to the
 * device through DoRead, an AsyncTask that issues OkHttp GET calls. A progress dialog opened by
 * setLoading(true) is closed when loadHandler runs, posted on mHandler after millisecond. The menu
 * offers reset to defaults, an internet screen, and a restore that copies saved folders from
 * shared storage into the app's external files directory on a worker thread. The back icon returns
 * the current video size as the activity result.
 */
package com.daltara.hiviewplus2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SettingActivity extends AppCompatActivity {

    /**
     * Entries of the device camera list, split on '#'. setLayoutView fills this array, and the
     * resolution listener searches it again to find the index of the chosen entry.
     */
    private String[] Resolution;
    /**
     * Index, as a string, of the entry in Resolution that matches the current size. DoRead sends
     * it as the video index for both resolution and frame-rate requests.
     */
    private String currentresolution;
    /**
     * Frame rate as a string. It is first read from the page's video_frame_save line, then
     * replaced by the leading number of the rate radio the user taps.
     */
    private String currentfps;
    /**
     * Id and value taken from the second brace block of the settings page in setLayoutView. DoRead
     * sends them as the second command when defaults are restored.
     */
    private String contrastid;
    private String contrastvalue;
    /**
     * Id and value taken from the first brace block of the settings page. DoRead sends them as the
     * first command when defaults are restored.
     */
    private String brightnessid;
    private String brightnessvalue;
    /**
     * Created by setLoading(true) and dismissed by setLoading(false). Each new show replaces the
     * reference, so a dismiss only ever closes the most recent dialog.
     */
    private ProgressDialog pausedialog;

    /**
     * Chooses the parsing branch in ParseWebPages: 1 reads the cameraList layout and 2 reads the
     * per-line var format. Any other value leaves mediaInfo's lists empty.
     */
    private int int_connected_device = 0;

    /**
     * Assigned in onCreate after the listeners are registered. The listeners only use it when they
     * fire, which happens after that assignment.
     */
    SharedPreferences mSharedPreferences= null;

    /**
     * Six resolution slots. All start invisible, and setLayoutView reveals and labels as many as
     * there are accepted camera-list entries.
     */
    private RadioButton resolutionradio1 = null;
    private RadioButton resolutionradio2 = null;
    private RadioButton resolutionradio3 = null;
    private RadioButton resolutionradio4 = null;
    private RadioButton resolutionradio5 = null;
    private RadioButton resolutionradio6 = null;

    /**
     * Six frame-rate slots with fixed labels from 30 down to 5 fps. setLayoutView reveals as many
     * of them as resolution slots were shown.
     */
    private RadioButton rateradio1 = null;
    private RadioButton rateradio2 = null;
    private RadioButton rateradio3 = null;
    private RadioButton rateradio4 = null;
    private RadioButton rateradio5 = null;
    private RadioButton rateradio6 = null;

    /**
     * Kept as fields rather than locals because defaultSetButton checks these default buttons.
     */
    private RadioButton decimalradio1 = null;

    private RadioButton colorradio1 = null;

    /**
     * The "mm" button, which is checked by defaultSetButton.
     */
    private RadioButton unitradio2 = null;

    /**
     * Kept as fields so defaultSetButton can move their selection back to the defaults.
     */
    private Spinner spinner_font;
    private Spinner spinner_line;

    /**
     * True in device preview mode. It decides whether the resolution and frame-rate groups are
     * visible, which activity the back result names, and whether restoreDataButton goes ahead.
     */
    public boolean WiFiORIMAGE = false;
    /**
     * These initial values match the fallbacks used when reading preferences in onCreate and the
     * values written by defaultSetButton.
     */
    public String string_unit ="mm";
    public int int_decimal = 2;
    public int int_color = Color.RED;
    public int int_font_size = 24;
    public int int_line_size = 2;
    /**
     * Operation code read by DoRead: 1 is a resolution change, 2 a frame-rate change and 4 a
     * default restore.
     */
    public int resultOperation = 0;
    /**
     * When true, DoRead sends the brightness and contrast commands instead of a video request,
     * then clears the flag.
     */
    public boolean defualtsetting = false;
    /**
     * Delay in milliseconds before loadHandler dismisses the progress dialog. It is posted both
     * here and from every HTTP callback.
     */
    int millisecond = 8000;
    /**
     * The microscope address ("a.b.c.d" or "a.b.c.d:port"): the one the live view hands over as
     * "SettingIPAndPort", else the one saved by InternetActivity. Its stream and control port
     * 8899 are on the same host.
     */
    private String device_ip = CJSharePre.getInstance().getStringIP();
    private String device_host = CJSharePre.getInstance().getStringHost();
    /**
     * Starts at 640x480. In preview mode it is replaced by the size mediaInfo reports, updated
     * when the user picks a resolution, and returned to MjpegActivity on back.
     */
    public int int_vid_width = 640;
    public int int_vid_height = 480;
    public MediaInfo mediaInfo = new MediaInfo();
    /**
     * Created during field initialisation, so it is bound to the thread that constructs the
     * activity, the main thread; runnables posted to it run there.
     */
    final Handler mHandler = new Handler();

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags and feature requests must come before setContentView below, or the
        // feature requests are rejected.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        // The custom toolbar becomes the action bar, so settingmenu is inflated into it by
        // onCreateOptionsMenu.
        CustomToolBar customToolBar = findViewById(R.id.settingActivitybar);
        setSupportActionBar(customToolBar);
        //自定义 AppBar
        customToolBar.setToolBarTitle("SETTINGS");
        //设置 ToolBar Title 左侧按钮
        customToolBar.setToolBarLeftIcon(getResources().getDrawable(R.drawable.back));
        //设置 AppBar Menu Icon 样式主题
        customToolBar.setToolBarPopupThem(R.style.ToolBarPopupThem);
        customToolBar.setToolBarRightIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));
        //设置 ToolBar 标题文字颜色
        customToolBar.setToolBarTitleColor(Color.WHITE);
        //设置 ToolBar 标题文字大小
        customToolBar.setToolBarTitleSize(24);
        //设置按钮单击事件
        customToolBar.setToolBarLeftIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the preview branch adds width and height extras, and these may have been
                // changed on this screen. The measure branch returns a bare Intent.
                Intent resultIntent = null;
                if(WiFiORIMAGE) {
                    resultIntent = new Intent(SettingActivity.this, MjpegActivity.class);
                    resultIntent.putExtra("int_image_width", int_vid_width);
                    resultIntent.putExtra("int_image_height", int_vid_height);
                }
                else{
                    resultIntent = new Intent(SettingActivity.this, MeasureActivity.class);
                }

                setResult(Activity.RESULT_OK, resultIntent);
                SettingActivity.this.finish();

            }
        });

        // Every resolution and rate slot is hidden here; setLayoutView later shows only the slots
        // that have data.
        resolutionradio1 = findViewById(R.id.resolutionradio1);
        resolutionradio1.setVisibility(View.INVISIBLE);
        resolutionradio2 = findViewById(R.id.resolutionradio2);
        resolutionradio2.setVisibility(View.INVISIBLE);
        resolutionradio3 = findViewById(R.id.resolutionradio3);
        resolutionradio3.setVisibility(View.INVISIBLE);
        resolutionradio4 = findViewById(R.id.resolutionradio4);
        resolutionradio4.setVisibility(View.INVISIBLE);
        resolutionradio5 = findViewById(R.id.resolutionradio5);
        resolutionradio5.setVisibility(View.INVISIBLE);
        resolutionradio6 = findViewById(R.id.resolutionradio6);
        resolutionradio6.setVisibility(View.INVISIBLE);

        rateradio1 = findViewById(R.id.fpsradio1);
        rateradio1.setVisibility(View.INVISIBLE);
        rateradio2 = findViewById(R.id.fpsradio2);
        rateradio2.setVisibility(View.INVISIBLE);
        rateradio3 = findViewById(R.id.fpsradio3);
        rateradio3.setVisibility(View.INVISIBLE);
        rateradio4 = findViewById(R.id.fpsradio4);
        rateradio4.setVisibility(View.INVISIBLE);
        rateradio5 = findViewById(R.id.fpsradio5);
        rateradio5.setVisibility(View.INVISIBLE);
        rateradio6 = findViewById(R.id.fpsradio6);
        rateradio6.setVisibility(View.INVISIBLE);

        // The other unit buttons stay local because only the start-up restore needs them.
        RadioButton unitradio1 = findViewById(R.id.unitradio1);
        unitradio2 = findViewById(R.id.unitradio2);
        RadioButton unitradio3 = findViewById(R.id.unitradio3);
        RadioButton unitradio4 = findViewById(R.id.unitradio4);

        decimalradio1 = findViewById(R.id.decimalradio1);
        RadioButton decimalradio2 = findViewById(R.id.decimalradio2);
        RadioButton decimalradio3 = findViewById(R.id.decimalradio3);
        RadioButton decimalradio4 = findViewById(R.id.decimalradio4);

        colorradio1 = findViewById(R.id.colorradio1);
        RadioButton colorradio2 = findViewById(R.id.colorradio2);
        RadioButton colorradio3 = findViewById(R.id.colorradio3);

        // Line-size choices 1 to 5. The default of 2 sits at index 1, and defaultSetButton relies
        // on that position.
        List<Integer> int_line_array = new ArrayList<Integer>();
        int_line_array.add(1);
        int_line_array.add(2);
        int_line_array.add(3);
        int_line_array.add(4);
        int_line_array.add(5);

        spinner_line = findViewById(R.id.line_size_spinner);
        final ArrayAdapter<Integer> adapter_line = new ArrayAdapter<Integer>(SettingActivity.this, android.R.layout.simple_spinner_item, int_line_array);
        adapter_line.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_line.setAdapter(adapter_line);
        spinner_line.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Turns the Integer item into an int by way of its string form, then saves it with
                // apply, which writes asynchronously.
                int_line_size = Integer.parseInt((String.valueOf(adapter_line.getItem(position))));
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putInt("int_line_size", int_line_size);
                editor.apply();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Do Nothing
            }
        });

        // Font-size choices. The default 24 sits at index 3, which defaultSetButton selects
        // directly.
        List<Integer> int_font_array = new ArrayList<Integer>();
        int_font_array.add(13);
        int_font_array.add(14);
        int_font_array.add(18);
        int_font_array.add(24);
        int_font_array.add(36);

        spinner_font = findViewById(R.id.font_size_spinner);
        final ArrayAdapter<Integer> adapter_font = new ArrayAdapter<Integer>(SettingActivity.this, android.R.layout.simple_spinner_item, int_font_array);
        adapter_font.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_font.setAdapter(adapter_font);
        spinner_font.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                int_font_size = Integer.parseInt((String.valueOf(adapter_font.getItem(position))));
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putInt("int_font_size", int_font_size);
                editor.apply();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Do Nothing
            }
        });

        final View layout_resolution = findViewById(R.id.layout_resolution);
        final View layout_frame = findViewById(R.id.layout_frame);

        Intent it = getIntent();
        // The preview-mode flag and page content come from the caller's extras, and a missing flag
        // means measure mode.
        WiFiORIMAGE = it.getBooleanExtra("WiFiORIMAGE", false);
        if (WiFiORIMAGE)
        {
            int_connected_device = it.getIntExtra("int_connected_device", 0);
            String SettingContent = it.getStringExtra("SettingContent");
            if (it.getStringExtra("SettingIPAndPort") != null) {
                device_ip = it.getStringExtra("SettingIPAndPort");
                device_host = device_ip.split(":")[0];
            }
            // Parses before mediaInfo's resolution is read; in type 1 or 2 the width and height
            // become the current size the page reports.
            this.ParseWebPages(int_connected_device, SettingContent);
            int_vid_width = mediaInfo.resolutionx;
            int_vid_height = mediaInfo.resolutiony;
            try {
                setLayoutView(SettingContent);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            layout_resolution.setVisibility(View.VISIBLE);
            layout_frame.setVisibility(View.VISIBLE);
        }
        else
        {
            // In measure mode the device groups are removed from the layout entirely, so
            // setLayoutView's slots are never shown.
            layout_resolution.setVisibility(View.GONE);
            layout_frame.setVisibility(View.GONE);
        }
        mSharedPreferences = getSharedPreferences("HiviewPlus3Preferences", MODE_PRIVATE);

        // The stored text must exactly match one of the four unit values, because the unit
        // listener saves the button text as is. An unknown value leaves no button checked.
        string_unit = mSharedPreferences.getString("string_unit","mm");
        if (string_unit.equals("um")) {
            unitradio1.setChecked(true);
        } else if (string_unit.equals("mm")) {
            unitradio2.setChecked(true);
        } else if (string_unit.equals("mil")) {
            unitradio3.setChecked(true);
        } else if (string_unit.equals("inch")) {
            unitradio4.setChecked(true);
        }

        // Maps the stored place count to a button: 2 to 5 places in order. Any other number leaves
        // the group unchecked.
        int_decimal = mSharedPreferences.getInt("int_decimal", 2);
        if (int_decimal == 2) {
            decimalradio1.setChecked(true);
        } else if (int_decimal == 3) {
            decimalradio2.setChecked(true);
        } else if (int_decimal == 4) {
            decimalradio3.setChecked(true);
        } else if (int_decimal == 5) {
            decimalradio4.setChecked(true);
        }

        // Only exact RED, GREEN or BLUE values check a button; any other stored colour leaves the
        // group empty.
        int_color = mSharedPreferences.getInt("int_color", Color.RED);
        if (int_color == Color.RED) {
            colorradio1.setChecked(true);
        } else if (int_color == Color.GREEN) {
            colorradio2.setChecked(true);
        } else if (int_color == Color.BLUE) {
            colorradio3.setChecked(true);
        }

        int_line_size = mSharedPreferences.getInt("int_line_size", 2);
        // Looks up the stored value's position in the list, for example 3 is at position 2. The
        // second argument of setSelection animates the change.
        int linePosition = adapter_line.getPosition(int_line_size);
        spinner_line.setSelection(linePosition, true);

        int_font_size = mSharedPreferences.getInt("int_font_size", 24);
        // For example, a stored 24 gives position 3, and a stored 13 gives position 0.
        int fontPosition = adapter_font.getPosition(int_font_size);
        spinner_font.setSelection(fontPosition, true);

        RadioGroup unitradiogroup = findViewById(R.id.unitradiogroup);
        unitradiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Acting only while the button is pressed limits saving to user touches. The
                // setChecked calls in onCreate and defaultSetButton also fire this listener, but
                // they must not write to storage again.
                RadioButton checkedRadioButton = findViewById(checkedId);
                boolean isPressed = checkedRadioButton.isPressed();
                if (isPressed) {
                    // Saves the button label itself, so the labels must be the same unit strings
                    // that the start-up restore compares against.
                    string_unit = checkedRadioButton.getText().toString();
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString("string_unit", string_unit);
                    editor.apply();
                }
            }
        });

        RadioGroup decimalradiogroup = findViewById(R.id.decimalradiogroup);
        decimalradiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                RadioButton checkedRadioButton = findViewById(checkedId);
                boolean isPressed = checkedRadioButton.isPressed();
                if (isPressed) {
                    String mContent = checkedRadioButton.getText().toString();
                    // Maps the sample-format label to a place count. Any other label, such as the
                    // two-place one, falls back to 2.
                    if (mContent.equals("0.000")) {
                        int_decimal = 3;
                    } else if (mContent.equals("0.0000")) {
                        int_decimal = 4;
                    } else if (mContent.equals("0.00000")) {
                        int_decimal = 5;
                    } else {
                        int_decimal = 2;
                    }
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putInt("int_decimal", int_decimal);
                    editor.apply();
                }
            }
        });

        RadioGroup colorradiogroup = findViewById(R.id.colorradiogroup);
        colorradiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                RadioButton checkedRadioButton = findViewById(checkedId);
                boolean isPressed = checkedRadioButton.isPressed();
                if (isPressed) {
                    String mContent = checkedRadioButton.getText().toString();
                    // Only "Red" and "Green" are matched by name; every other label is saved as
                    // blue.
                    if (mContent.equals("Red")) {
                        int_color = Color.RED;
                    } else if (mContent.equals("Green")) {
                        int_color = Color.GREEN;
                    } else {
                        int_color = Color.BLUE;
                    }
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putInt("int_color", int_color);
                    editor.apply();
                }
            }
        });
    }

    /**
     * The live views draw with Constant's fields: they take the choices saved here when this
     * screen is left.
     */
    @Override
    protected void onPause() {
        super.onPause();
        HiviewPlusApplication.loadConstants();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu items handled below come from settingmenu.
        getMenuInflater().inflate(R.menu.settingmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each menu id runs its own action. The super call still runs afterwards, whatever the id.
        switch (id) {
            case R.id.action_defualt:
                defaultSetButton();
                break;
            case R.id.action_internet:
                internetSetButton();
                break;
            case R.id.action_restore:
                restoreDataButton();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private String readSubstring(String ss, String key) throws IOException {
        // Walks the text line by line and stops at the first line that starts with key. It returns
        // the text between that line's first and last double quote, or "" if no line starts with
        // key.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(ss.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        String line = "";
        while ((line = bufferedReader.readLine()) != null) {
            if (line.startsWith(key)) {
                int start = line.indexOf("\"") + 1;
                int end = line.lastIndexOf("\"");
                // With one quote, end is one before start. With no quotes, start is 0 and end is
                // -1. Both cases, and "" quoted empty, give a difference of zero or less, so "" is
                // returned.
                if ((end-start)>0) {
                    return line.substring(start ,end);
                }else {
                    return "";
                }
            }
        }
        return "";
    }

    public void setLayoutView(String SettingContent) throws IOException {

        // Empty content returns before any view is changed, so all slots stay hidden.
        if(SettingContent.length()<=0){
            return;
        }

        // The quoted camera list is split on '#' into entries, whose comma fields 2 and 3 are read
        // as width and height.
        Resolution = readSubstring(SettingContent, "var cameraList = ").split("#");

        int entryIndex = 0;
        int num = 0;
        // Only entries containing ",1," are considered. Widths outside 320 to 1280 are skipped:
        // 1920 is dropped and 800 kept. Each accepted entry fills the next free slot and is
        // checked when it equals the current size.
        for(String s: Resolution){
            if(s.contains(",1,")) {
                String[] res = s.split(",");
                String res_x = res[2];
                String res_y = res[3];
                if((Integer.parseInt(res_x)> 1280)||(Integer.parseInt(res_x)< 320)){
                    continue;
                }
                if(num == 0){
                    resolutionradio1.setVisibility(View.VISIBLE);
                    resolutionradio1.setText(res_x +"X" + res_y);
                    if((Integer.parseInt(res_x)==int_vid_width)&&(Integer.parseInt(res_y)==int_vid_height)) {
                        resolutionradio1.setChecked(true);
                    }

                }
                else if(num ==1){
                    resolutionradio2.setVisibility(View.VISIBLE);
                    resolutionradio2.setText(res_x +"X" + res_y);
                    if((Integer.parseInt(res_x)==int_vid_width)&&(Integer.parseInt(res_y)==int_vid_height)) {
                        resolutionradio2.setChecked(true);
                    }
                }
                else if(num ==2){
                    resolutionradio3.setVisibility(View.VISIBLE);
                    resolutionradio3.setText(res_x +"X" + res_y);
                    if((Integer.parseInt(res_x)==int_vid_width)&&(Integer.parseInt(res_y)==int_vid_height)) {
                        resolutionradio3.setChecked(true);
                    }
                }
                else if(num ==3){
                    resolutionradio4.setVisibility(View.VISIBLE);
                    resolutionradio4.setText(res_x +"X" + res_y);
                    if((Integer.parseInt(res_x)==int_vid_width)&&(Integer.parseInt(res_y)==int_vid_height)) {
                        resolutionradio4.setChecked(true);
                    }
                }
                else if(num ==4){
                    resolutionradio5.setVisibility(View.VISIBLE);
                    resolutionradio5.setText(res_x +"X" + res_y);
                    if((Integer.parseInt(res_x)==int_vid_width)&&(Integer.parseInt(res_y)==int_vid_height)) {
                        resolutionradio5.setChecked(true);
                    }
                }
                else if(num ==5){
                    resolutionradio6.setVisibility(View.VISIBLE);
                    resolutionradio6.setText(res_x +"X" + res_y);
                    if((Integer.parseInt(res_x)==int_vid_width)&&(Integer.parseInt(res_y)==int_vid_height)) {
                        resolutionradio6.setChecked(true);
                    }
                }
                else
                {
                    // After six accepted entries, later ones skip the increment, so num never
                    // exceeds 6.
                    continue;
                }
                num++;
            }
        }

        // entryIndex counts every entry, skipped or not, because the device expects an index into the
        // whole list. The entry must hold ",width,height", the two fields side by side.
        for(String s: Resolution){
            if((s.contains(",1,"))&&(s.contains("," + int_vid_width + "," + int_vid_height))){
                    currentresolution = String.valueOf(entryIndex);
                    break;
            }
            entryIndex++;
        }
        RadioGroup resolutiongroup = findViewById(R.id.resolutionradiogroup);
        resolutiongroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Runs only for taps. It shows the dialog, splits a label such as "800X600" on 'X'
                // and scans all entries for ",800,600". Every matching entry updates the size and
                // index and starts its own DoRead.
                RadioButton checkedRadioButton = findViewById(checkedId);
                boolean isPressed = checkedRadioButton.isPressed();
                if (isPressed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setLoading(true);
                        }
                    });
                    String mContent = checkedRadioButton.getText().toString();
                    String[] Content = mContent.split("X");
                    int i = 0;
                    for (String s : Resolution) {
                        if((s.contains(",1,"))&&(s.contains("," + Content[0] + "," + Content[1]))) {
                            int_vid_width = Integer.parseInt(Content[0]);
                            int_vid_height = Integer.parseInt(Content[1]);
                            currentresolution = String.valueOf(i);
                            resultOperation = 1;
                            defualtsetting = false;
                            new DoRead().execute("http://" + device_host + ":8899");
                        }
                        i++;
                    }
                }
            }
        });

        // The saved frame rate is the quoted text of the video_frame_save line, or "" if that line
        // is absent.
        currentfps = readSubstring(SettingContent, "var video_frame_save = ");

        // Shows one rate slot per shown resolution slot. For example, num 3 shows 30, 25 and 20
        // fps, and the slot whose number equals currentfps is checked.
        for(int i=0; i<num;i++){
            if(i == 0){
                rateradio1.setVisibility(View.VISIBLE);
                rateradio1.setText("30" + " fps");
                if(currentfps.equals("30")){
                    rateradio1.setChecked(true);
                }

            }
            else if(i ==1){
                rateradio2.setVisibility(View.VISIBLE);
                rateradio2.setText("25" + " fps");
                if(currentfps.equals("25")){
                    rateradio2.setChecked(true);
                }
            }
            else if(i ==2){
                rateradio3.setVisibility(View.VISIBLE);
                rateradio3.setText("20" + " fps");
                if(currentfps.equals("20")){
                    rateradio3.setChecked(true);
                }
            }
            else if(i ==3){
                rateradio4.setVisibility(View.VISIBLE);
                rateradio4.setText("15" + " fps");
                if(currentfps.equals("15")){
                    rateradio4.setChecked(true);
                }
            }
            else if(i ==4){
                rateradio5.setVisibility(View.VISIBLE);
                rateradio5.setText("10" + " fps");
                if(currentfps.equals("10")){
                    rateradio5.setChecked(true);
                }
            }
            else if(i ==5){
                rateradio6.setVisibility(View.VISIBLE);
                rateradio6.setText("5" + " fps");
                if(currentfps.equals("5")){
                    rateradio6.setChecked(true);
                }
            }
        }

        RadioGroup ratebutton = findViewById(R.id.rateradiogroup);
        ratebutton.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                RadioButton checkedRadioButton = findViewById(checkedId);
                boolean isPressed = checkedRadioButton.isPressed();
                if (isPressed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setLoading(true);
                        }
                    });
                    // A label such as "25 fps" splits on the space into "25", which becomes
                    // currentfps for a type 2 request.
                    String mContent = checkedRadioButton.getText().toString();
                    String[] Content = mContent.split(" ");
                    currentfps = Content[0];
                    resultOperation = 2;
                    defualtsetting = false;
                    new DoRead().execute("http://" + device_host + ":8899");
                }
            }
        });

        // Takes the text between the first '[' and first ']', then the first {...} block inside
        // it. The block is split on commas and tabs and line breaks are removed; part 1 holds the
        // id and part 6 the value.
        int index = SettingContent.indexOf("[");
        int index1 = SettingContent.indexOf("]");
        String Content = SettingContent.substring(index+1 , index1);
        index = Content.indexOf("{");
        index1 = Content.indexOf("}");
        String[] array = Content.substring(index+1, index1).split(",");
        for(int i = 0; i < array.length ; i++){
            array[i] = array[i].replaceAll("[\\t\\n\\r]", "");
        }

        String[] brightness_id = array[1].split(":");
        int length = brightness_id[1].length();
        // Keeps the text after ':' minus its first two characters and last one. For a part such as
        // "9" with a leading space, this leaves 9.
        brightness_id[1] = brightness_id[1].substring(2,length-1);
        brightnessid = brightness_id[1];

        String[] brightness_value = array[6].split(":");
        length = brightness_value[1].length();
        brightness_value[1] = brightness_value[1].substring(2,length-1);
        brightnessvalue = brightness_value[1];

        // The second block is searched for from the end of the first, so it is the next {...}
        // pair. It gives the contrast id and value from the same positions.
        index =  Content.indexOf("{",index1);
        index1 = Content.indexOf("}",index1+1);
        Content = Content.substring(index+1, index1);

        String[] array1 = Content.split(",");
        for(int j = 0; j < array1.length ; j++){
            array1[j] = array1[j].replaceAll("[\\t\\n\\r]", "");
        }

        String[] contrast_id = array1[1].split(":");
        length = contrast_id[1].length();
        contrast_id[1] = contrast_id[1].substring(2,length-1);
        contrastid = contrast_id[1];

        String[] contrast_value = array1[6].split(":");
        length = contrast_value[1].length();
        contrast_value[1] = contrast_value[1].substring(2,length-1);
        contrastvalue = contrast_value[1];

    }

    /**
     * Copies the HiviewPlusImage and HiviewPlusSavedPath folders from the shared storage root into
     * the app's external files directory. It is available only in preview mode.
     */
    public void restoreDataButton() {

        String ExterStrageFullName;
        String ExterStrageFullName1;
        String AppStorage;
        String AppStorage1;

        if(WiFiORIMAGE == false){
            Toast.makeText(this, "Please switch to preview mode and try again.", Toast.LENGTH_LONG).show();
            return;
        }

        // Android 10 and below stop here. Because this branch returns, the path variables are
        // definitely assigned for use after the if.
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            Toast.makeText(this, "Higher than Android 10 is required", Toast.LENGTH_LONG).show();
            return;
        } else {

            String imageFolder = "/HiviewPlusImage/";
            ExterStrageFullName = getExterStrageDirectory() + imageFolder;
            AppStorage = getAppDirectory() + imageFolder;
            String savedPathFolder = "/HiviewPlusSavedPath/";
            ExterStrageFullName1 = getExterStrageDirectory() + savedPathFolder;
            AppStorage1 = getAppDirectory() + savedPathFolder;

        }
        File Pic = new File(ExterStrageFullName);
        File Pic1 = new File(ExterStrageFullName1);
        // Both source folders must exist; if either is missing, nothing is copied.
        if(!Pic.exists()||!Pic1.exists())
        {
            Toast.makeText(this, "Recovery cannot be completed without data.", Toast.LENGTH_LONG).show();
        }
        else
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLoading(true);
                }
            });
            // The copy runs on a new thread so file I/O stays off the main thread. The dialog is
            // closed from the UI thread when it ends.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File AppPic = new File(AppStorage);
                    if (!AppPic.exists()) {
                        AppPic.mkdirs();
                    }
                    // Top-level files are copied to AppStorage plus the name, which already ends
                    // in '/'. Subfolders go through copyDirectory recursively.
                    File[] file = new File(ExterStrageFullName).listFiles();
                    for (int i = 0; i < file.length; i++) {
                        if (file[i].isFile()) {
                            try {
                                // A failed file is logged and the loop moves on, so one error does
                                // not stop the rest of the restore.
                                CopyFile(file[i], new File(AppStorage + file[i].getName()));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (file[i].isDirectory()) {
                            String sourceDir = ExterStrageFullName + File.separator + file[i].getName();
                            String targetDir = AppStorage + File.separator + file[i].getName();
                            try {
                                copyDirectory(sourceDir, targetDir);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The second folder follows the same steps as the first, after the first has
                    // finished.
                    File AppPic1 = new File(AppStorage1);
                    if (!AppPic1.exists()) {
                        AppPic1.mkdirs();
                    }
                    File[] file1 = new File(ExterStrageFullName1).listFiles();
                    for (int i = 0; i < file1.length; i++) {
                        if (file1[i].isFile()) {
                            try {
                                CopyFile(file1[i], new File(AppStorage1 + file1[i].getName()));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (file1[i].isDirectory()) {
                            String sourceDir1 = ExterStrageFullName1 + File.separator + file1[i].getName();
                            String targetDir1 = AppStorage1 + File.separator + file1[i].getName();
                            try {
                                copyDirectory(sourceDir1, targetDir1);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Both dismissing the dialog and showing the toast touch views, so they return
                    // to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setLoading(false);
                            Toast.makeText(SettingActivity.this, "Recovery complete", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }).start();

        }

    }

    public void internetSetButton() {
        // Opens the internet settings screen; this screen stays on the back stack.
        Intent it = new Intent(SettingActivity.this, InternetActivity.class);
        startActivity(it);
    }

    public void defaultSetButton() {
        // Resets the preference values, the saved keys and the UI in one editor, then, in preview
        // mode, asks the device to restore brightness and contrast.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        string_unit = "mm";
        editor.putString("string_unit", string_unit);
        int_decimal = 2;
        editor.putInt("int_decimal", int_decimal);
        int_color = Color.RED;
        editor.putInt("int_color", int_color);
        int_font_size = 24;
        editor.putInt("int_font_size", int_font_size);
        int_line_size = 2;
        editor.putInt("int_line_size", int_line_size);
        editor.apply();
        // These setChecked calls fire the group listeners, but isPressed is false, so nothing is
        // saved twice.
        unitradio2.setChecked(true);
        decimalradio1.setChecked(true);
        colorradio1.setChecked(true);
        // Position 1 of the line list is 2 and position 3 of the font list is 24, matching the
        // defaults above.
        spinner_line.setSelection(1, true);
        // index 3 of the font list is 24
        spinner_font.setSelection(3, true);
        // In measure mode there is no device page, so no control ids to send.
        if (!WiFiORIMAGE) {
            return;
        }

        // Called from the menu on the UI thread, so the runnable runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoading(true);
            }
        });
        // Code 4 and the flag send DoRead down the brightness-and-contrast path. This post of
        // loadHandler is in addition to those from the HTTP callbacks.
        resultOperation = 4;
        defualtsetting = true;
        new DoRead().execute("http://" + device_host + ":8899");
        mHandler.postDelayed(loadHandler, millisecond);
    }

    /**
     * Copies in 5 KiB chunks until read returns -1. Opening the output truncates any existing
     * target file.
     */
    public void CopyFile(File resFile, File newFile) throws IOException {

        //读文件
        FileInputStream fis = new FileInputStream(resFile);
        BufferedInputStream bis = new BufferedInputStream(fis);

        //写文件
        FileOutputStream fos = new FileOutputStream(newFile);
        BufferedOutputStream bos = new BufferedOutputStream(fos);

        byte[] buf = new byte[5 * 1024];

        int len;

        while((len=bis.read(buf))!=-1){
            bos.write(buf,0,len);
        }

        // Flushing before close pushes the last buffered chunk out. Closing the buffered streams
        // also closes the ones they wrap.
        bos.flush();

        bis.close();
        bos.close();
        fos.close();
        fis.close();
    }

    /**
     * Creates the target folder if needed, copies files by absolute target path and recurses into
     * each subfolder.
     */
    public void copyDirectory(String inPath,String outPath) throws IOException {
        File dst = new File(outPath);
        if (!dst.exists()) {
            dst.mkdirs();
        }
        File[] file = new File(inPath).listFiles();
        for (int i = 0; i < file.length; i++) {
            if (file[i].isFile()) {
                CopyFile(file[i], new File(new File(outPath).getAbsolutePath() + File.separator + file[i].getName()));
            }
            if (file[i].isDirectory()) {

                String sourceDir = inPath + "/" + file[i].getName();
                String targetDir = outPath + "/" + file[i].getName();
                copyDirectory(sourceDir, targetDir);
            }
        }
    }

    /**
     * Climbs from the app's external files directory until the path no longer contains "/Android".
     * For example, /storage/emulated/0/Android/data/pkg/files ends at /storage/emulated/0.
     */
    String getExterStrageDirectory(){
        File ExterStrage = getExternalFilesDir(null);
        do {
            // requireNonNull throws if storage is unavailable or the walk passes the root.
            ExterStrage = Objects.requireNonNull(ExterStrage).getParentFile();
        } while (Objects.requireNonNull(ExterStrage).getAbsolutePath().contains("/Android"));
        return Objects.requireNonNull(ExterStrage).getAbsolutePath();
    }

    String getAppDirectory(){
        // The app's own external files directory, which is the restore target.
        File ExterStrage = getExternalFilesDir(null);
        return Objects.requireNonNull(ExterStrage).getAbsolutePath();
    }

    /**
     * Posted on mHandler after a delay to close the dialog. It is posted several times per
     * operation, and each run dismisses the current dialog.
     */
    Runnable loadHandler = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLoading(false);
                }
            });
        }
    };

    /**
     * Builds the request for the current resultOperation in the background, then sends it with
     * OkHttp enqueue, which returns at once. The MjpegInputStream result is always null.
     */
    public class DoRead extends AsyncTask<String, Void, MjpegInputStream> {
        @Override
        protected MjpegInputStream doInBackground(String... urls) {
            String setaddress = null;

            Request mRequest;
            if (resultOperation == 1) {
                String framerate = "30";
                // A resolution change always sends frame rate 30 along with the chosen index.
                setaddress = "http://" + device_ip + "/apply.cgi?submit_button=wizardvideo&video_idx=" + currentresolution + "&video_frame=30&action=video_idx&video_idx_sel=" + currentresolution + "&video_frame_sel=" + framerate;
            } else if (resultOperation == 2) {
                // A frame-rate change sends the current index with the new fps and leaves the
                // resolution index field empty.
                setaddress = "http://" + device_ip + "/apply.cgi?submit_button=wizardvideo&video_idx=&video_frame=" + currentfps + "&action=video_frame&video_idx_sel=" + currentresolution + "&video_frame_sel=" + currentfps;
            } else if (resultOperation == 4) {
                defualtsetting = true;
            }
            // Sends two commands in a loop, brightness then contrast. They are enqueued one after
            // the other, but their completion order is up to OkHttp.
            if(defualtsetting)
            {
                // restore brightness first, then contrast
                for(int num=0;num<2;num++){
                    if(num==0) {
                        setaddress = "http://" + device_host + ":8899/?action=command&dest=0&plugin=0&id="+brightnessid+"&group=01&value="+brightnessvalue;
                    }
                    else if(num==1){
                        setaddress = "http://" + device_host + ":8899/?action=command&dest=0&plugin=0&id="+contrastid+"&group=01&value="+contrastvalue;
                    }
                    // Each request carries a basic-auth header built by Credentials.basic.
                    String credential = Credentials.basic("admin", "admin");
                    mRequest = new Request.Builder().addHeader("Authorization", credential).url(setaddress).get().build();
                    OkHttpClient okHttpClient = new OkHttpClient();
                    okHttpClient.newCall(mRequest).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Success and failure both only schedule the dialog's close; the
                            // response is not read.
                            mHandler.postDelayed(loadHandler, millisecond);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            mHandler.postDelayed(loadHandler, millisecond);
                        }
                    });
                }
                // Cleared so a later resolution or rate change goes down the single-request
                // branch.
                defualtsetting = false;
            }
            else
            {
                // A single request for codes 1 and 2, with the same auth header and the same
                // delayed dialog close on either outcome.
                String credential = Credentials.basic("admin", "admin");
                mRequest = new Request.Builder().addHeader("Authorization", credential).url(setaddress).get().build();
                OkHttpClient okHttpClient = new OkHttpClient();
                okHttpClient.newCall(mRequest).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mHandler.postDelayed(loadHandler, millisecond);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        mHandler.postDelayed(loadHandler, millisecond);
                    }
                });
            }
            return null;
        }
        @Override
        protected void onPostExecute(MjpegInputStream result) {
        }
    }

    private void setLoading(boolean paused) {
        // Showing must happen on the UI thread, which is why callers wrap the true case in
        // runOnUiThread. The dialog is indeterminate.
        if (paused) {
            pausedialog = ProgressDialog.show(SettingActivity.this, "Processing", "Please wait...", true);
        } else {
            // Dismissal is always posted to the UI thread, so the false case may be called from
            // any thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pausedialog.dismiss();
                }
            });
        }
    }

    // Returns the first line containing the key, or null when no line matches.
    private String FindString(String key, String sourceString) {
        // Unlike readSubstring, this matches key anywhere in a line, and the first matching line
        // wins.
        StringBuilder html = new StringBuilder();
        BufferedReader BR = null;
        String line = "";

        try {
            InputStream is = new ByteArrayInputStream(sourceString.getBytes(StandardCharsets.UTF_8));
            BR = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            while ((line = BR.readLine()) != null) {
                if (line.contains(key)) {
                    return line;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (BR != null) {
                try {
                    BR.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reaching here means readLine returned null, so line is null.
        return line;
    }
    private void ParseWebPages(int int_type, String HtmlCoede) {
        String line = "";
        BufferedReader BR = null;
        int mIndex = 0;
        // Both lists are cleared first so that repeat calls do not add to earlier results.
        mediaInfo.arrayRes.clear();
        mediaInfo.arrayFps.clear();
        try {
            if (int_type == 1) {
                // Type 1: the quoted cameraList is split on '#'. The quoted video_idx_save number
                // indexes that list, and fields 2 and 3 of the chosen entry give the resolution.
                String p1 = FindString("var cameraList", HtmlCoede);
                int i1 = p1.indexOf("\"") + 1;
                p1 = p1.substring(i1, p1.lastIndexOf("\""));
                String[] a1 = p1.split("#");
                mediaInfo.arrayRes.addAll(Arrays.asList(a1));
                p1 = FindString("var video_idx_save", HtmlCoede);
                p1 = p1.replace(" ", "");
                i1 = p1.indexOf("\"") + 1;
                p1 = p1.substring(i1, p1.lastIndexOf("\""));
                mIndex = Integer.parseInt(p1);
                a1 = mediaInfo.arrayRes.get(mIndex).split(",");
                mediaInfo.resolutionx = Integer.parseInt(a1[2]);
                mediaInfo.resolutiony = Integer.parseInt(a1[3]);
                // Lists the frame rates "1" to "30", so a saved frame value N reads entry N-1. For
                // example, 25 reads "25".
                for (int i = 1; i < 31; i++) {
                    mediaInfo.arrayFps.add(Integer.toString(i));
                }
                p1 = FindString("var video_frame_save", HtmlCoede);
                p1 = p1.replace(" ", "");
                i1 = p1.indexOf("\"") + 1;
                p1 = p1.substring(i1, p1.lastIndexOf("\""));
                mIndex = Integer.parseInt(p1);
                mediaInfo.fps = Integer.parseInt(mediaInfo.arrayFps.get(mIndex - 1));
                ///////////////////////////////////////////////////////////
                String line1 = HtmlCoede.substring(HtmlCoede.indexOf("[") + 2, HtmlCoede.indexOf("]") - 1);
                List<String> mListParameter = new ArrayList<>();
                int length1 = 0;
                while ((length1 = line1.indexOf("},")) != -1) {//从html文档中获取“}，”的索引
                    mListParameter.add(line1.substring(0, length1 + 1));    //每组过程控制器的数据添加到过程控制器数据集合中
                    line1 = line1.substring((length1 + 1) + 2);         //继续截取剩余html文档内容
                }
                mListParameter.add(line1);      //将截取剩余的内容添加到过程控制器数据集合中

                for (int i = 0, length2 = mListParameter.size(); i < length2; i++) {
                    String data = mListParameter.get(i);        //截取其中某一组过程控制数据

                    // Each block is sorted by keyword in this order, and only the first keyword
                    // that matches is used.
                    if (data.contains("Brightness")) {      //如果有关键字Brightness就进行内部的数据拆分
                        // Each field takes the first line with the key, strips spaces and splits
                        // on ':'. It keeps part 1 from its second character up to the last quote.
                        // For example, "min": "-64", becomes -64.
                        String p2 = FindString("id", data);    //id
                        p2 = p2.replace(" ", "");
                        String[] a2 = p2.split(":");
                        p2 = a2[1];
                        int offset = p2.lastIndexOf("\"");
                        mediaInfo.brightness_id = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("min", data);        //min
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.brightness_min = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("max", data);        //max
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.brightness_max = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("default_v", data);        //default_v
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.brightness_default = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("value", data);        //value
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.brightness_value = Integer.parseInt(p2.substring(1, offset));
                    } else if (data.contains("Contrast")) {//如果有关键字Contrast就进行内部的数据拆分
                        String p2 = FindString("id", data);    //id
                        p2 = p2.replace(" ", "");
                        String[] a2 = p2.split(":");
                        p2 = a2[1];
                        int offset = p2.lastIndexOf("\"");
                        mediaInfo.contrast_id = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("min", data);        //min
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.contrast_min = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("max", data);        //max
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.contrast_max = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("default_v", data);        //default_v
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.contrast_default = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("value", data);        //value
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.contrast_value = Integer.parseInt(p2.substring(1, offset));
                    } else if (data.contains("Saturation")) {//如果有关键字Saturation就进行内部的数据拆分
                        String p2 = FindString("id", data);    //id
                        p2 = p2.replace(" ", "");
                        String[] a2 = p2.split(":");
                        p2 = a2[1];
                        int offset = p2.lastIndexOf("\"");
                        mediaInfo.saturation_id = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("min", data);        //min
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.saturation_min = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("max", data);        //max
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.saturation_max = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("default_v", data);        //default_v
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.saturation_default = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("value", data);        //value
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.saturation_value = Integer.parseInt(p2.substring(1, offset));
                    } else if (data.contains("Hue")) {//如果有关键字Hue就进行内部的数据拆分
                        String p2 = FindString("id", data);    //id
                        p2 = p2.replace(" ", "");
                        String[] a2 = p2.split(":");
                        p2 = a2[1];
                        int offset = p2.lastIndexOf("\"");
                        mediaInfo.hue_id = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("min", data);        //min
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.hue_min = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("max", data);        //max
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.hue_max = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("default_v", data);        //default_v
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.hue_default = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("value", data);        //value
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.hue_value = Integer.parseInt(p2.substring(1, offset));
                    } else if (data.contains("Gamma")) {//如果有关键字Gamma就进行内部的数据拆分
                        String p2 = FindString("id", data);    //id
                        p2 = p2.replace(" ", "");
                        String[] a2 = p2.split(":");
                        p2 = a2[1];
                        int offset = p2.lastIndexOf("\"");
                        mediaInfo.gamma_id = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("min", data);        //min
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.gamma_min = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("max", data);        //max
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.gamma_max = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("default_v", data);        //default_v
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.gamma_default = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("value", data);        //value
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.gamma_value = Integer.parseInt(p2.substring(1, offset));
                    } else if (data.contains("White Balance Temperature") && !data.contains("Auto")) {//如果有关键字White Balance Temperature就进行内部的数据拆分
                        String p2 = FindString("id", data);    //id
                        p2 = p2.replace(" ", "");
                        String[] a2 = p2.split(":");
                        p2 = a2[1];
                        int offset = p2.lastIndexOf("\"");
                        mediaInfo.wbalance_id = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("min", data);        //min
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.wbalance_min = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("max", data);        //max
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.wbalance_max = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("default_v", data);        //default_v
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.wbalance_default = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("value", data);        //value
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.wbalance_value = Integer.parseInt(p2.substring(1, offset));
                    } else if (data.contains("Sharpness")) {//如果有关键字Sharpness就进行内部的数据拆分
                        String p2 = FindString("id", data);    //id
                        p2 = p2.replace(" ", "");
                        String[] a2 = p2.split(":");
                        p2 = a2[1];
                        int offset = p2.lastIndexOf("\"");
                        mediaInfo.sharpness_id = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("min", data);        //min
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.sharpness_min = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("max", data);        //max
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.sharpness_max = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("default_v", data);        //default_v
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.sharpness_default = Integer.parseInt(p2.substring(1, offset));
                        p2 = FindString("value", data);        //value
                        p2 = p2.replace(" ", "");
                        a2 = p2.split(":");
                        p2 = a2[1];
                        offset = p2.lastIndexOf("\"");
                        mediaInfo.sharpness_value = Integer.parseInt(p2.substring(1, offset));
                    }
                }
                ///////////////////////////////////////////////////////////
            } else if (int_type == 2) {
                // Type 2: the rate list is 30, 25, 20, 15, 10, 5, because the loop stops once the
                // value reaches 0.
                int mFps = 30;
                while (mFps > 0) {
                    mediaInfo.arrayFps.add(Integer.toString(mFps));
                    mFps -= 5;
                }
                // Reads the page line by line. Each var resolution[ line adds its quoted text to
                // arrayRes.
                InputStream is = new ByteArrayInputStream(HtmlCoede.getBytes(StandardCharsets.UTF_8));
                BR = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                while ((line = BR.readLine()) != null) {
                    if (line.contains("var resolution[")) {
                        line = line.replace(" ", "");
                        int i1 = line.indexOf("\"") + 1;
                        String p1 = line.substring(i1, line.lastIndexOf("\""));
                        mediaInfo.arrayRes.add(p1);
                    } else if (line.contains("var resolution=")) {
                        //read resolution
                        line = line.replace(" ", "");
                        int i1 = line.indexOf("\"") + 1;
                        String p1 = line.substring(i1, line.lastIndexOf("\""));
                        // The current size is split on lowercase x, for example "1280x720" gives
                        // 1280 and 720. The radio labels use uppercase X instead.
                        String[] a1 = p1.split("x");
                        mediaInfo.resolutionx = Integer.parseInt(a1[0]);
                        mediaInfo.resolutiony = Integer.parseInt(a1[1]);
                    } else if (line.contains("var vbright")) {
                        // The value runs from the first '=' to the last ';'. The exact prefix
                        // picks the field, for example "var vbright_min=-64;" sets brightness_min
                        // to -64. Lines with spaces around '=' match no prefix.
                        int i1 = line.indexOf("=") + 1;
                        String p1 = line.substring(i1, line.lastIndexOf(";"));
                        if (line.contains("var vbright=")) {
                            mediaInfo.brightness_value = Integer.parseInt(p1);
                        } else if (line.contains("var vbright_def=")) {
                            mediaInfo.brightness_default = Integer.parseInt(p1);
                        } else if (line.contains("var vbright_min=")) {
                            mediaInfo.brightness_min = Integer.parseInt(p1);
                        } else if (line.contains("var vbright_max=")) {
                            mediaInfo.brightness_max = Integer.parseInt(p1);
                        }
                    } else if (line.contains("var vcontrast")) {
                        int i1 = line.indexOf("=") + 1;
                        String p1 = line.substring(i1, line.lastIndexOf(";"));
                        if (line.contains("var vcontrast=")) {
                            mediaInfo.contrast_value = Integer.parseInt(p1);
                        } else if (line.contains("var vcontrast_def=")) {
                            mediaInfo.contrast_default = Integer.parseInt(p1);
                        } else if (line.contains("var vcontrast_min=")) {
                            mediaInfo.contrast_min = Integer.parseInt(p1);
                        } else if (line.contains("var vcontrast_max=")) {
                            mediaInfo.contrast_max = Integer.parseInt(p1);
                        }
                    } else if (line.contains("var vhue")) {
                        int i1 = line.indexOf("=") + 1;
                        String p1 = line.substring(i1, line.lastIndexOf(";"));
                        if (line.contains("var vhue=")) {
                            mediaInfo.hue_value = Integer.parseInt(p1);
                        } else if (line.contains("var vhue_def=")) {
                            mediaInfo.hue_default = Integer.parseInt(p1);
                        } else if (line.contains("var vhue_min=")) {
                            mediaInfo.hue_min = Integer.parseInt(p1);
                        } else if (line.contains("var vhue_max=")) {
                            mediaInfo.hue_max = Integer.parseInt(p1);
                        }
                    } else if (line.contains("var vsaturation")) {
                        int i1 = line.indexOf("=") + 1;
                        String p1 = line.substring(i1, line.lastIndexOf(";"));
                        if (line.contains("var vsaturation=")) {
                            mediaInfo.saturation_value = Integer.parseInt(p1);
                        } else if (line.contains("var vsaturation_def=")) {
                            mediaInfo.saturation_default = Integer.parseInt(p1);
                        } else if (line.contains("var vsaturation_min=")) {
                            mediaInfo.saturation_min = Integer.parseInt(p1);
                        } else if (line.contains("var vsaturation_max=")) {
                            mediaInfo.saturation_max = Integer.parseInt(p1);
                        }
                    } else if (line.contains("var vsharpness")) {
                        int i1 = line.indexOf("=") + 1;
                        String p1 = line.substring(i1, line.lastIndexOf(";"));
                        if (line.contains("var vsharpness=")) {
                            mediaInfo.sharpness_value = Integer.parseInt(p1);
                        } else if (line.contains("var vsharpness_def=")) {
                            mediaInfo.sharpness_default = Integer.parseInt(p1);
                        } else if (line.contains("var vsharpness_min=")) {
                            mediaInfo.sharpness_min = Integer.parseInt(p1);
                        } else if (line.contains("var vsharpness_max=")) {
                            mediaInfo.sharpness_max = Integer.parseInt(p1);
                        }
                    } else if (line.contains("var vgamma")) {
                        int i1 = line.indexOf("=") + 1;
                        String p1 = line.substring(i1, line.lastIndexOf(";"));
                        if (line.contains("var vgamma=")) {
                            mediaInfo.gamma_value = Integer.parseInt(p1);
                        } else if (line.contains("var vgamma_def=")) {
                            mediaInfo.gamma_default = Integer.parseInt(p1);
                        } else if (line.contains("var vgamma_min=")) {
                            mediaInfo.gamma_min = Integer.parseInt(p1);
                        } else if (line.contains("var vgamma_max=")) {
                            mediaInfo.gamma_max = Integer.parseInt(p1);
                        }
                    } else if (line.contains("var vwb")) {
                        int i1 = line.indexOf("=") + 1;
                        String p1 = line.substring(i1, line.lastIndexOf(";"));
                        if (line.contains("var vwb=")) {
                            mediaInfo.wbalance_value = Integer.parseInt(p1);
                        } else if (line.contains("var vwb_def=")) {
                            mediaInfo.wbalance_default = Integer.parseInt(p1);
                        } else if (line.contains("var vwb_min=")) {
                            mediaInfo.wbalance_min = Integer.parseInt(p1);
                        } else if (line.contains("var vwb_max=")) {
                            mediaInfo.wbalance_max = Integer.parseInt(p1);
                        }
                    } else if (line.contains("var vexposure")) {
                        int i1 = line.indexOf("=") + 1;
                        String p1 = line.substring(i1, line.lastIndexOf(";"));
                        if (line.contains("var vexposure=")) {
                            mediaInfo.exposure_value = Integer.parseInt(p1);
                        } else if (line.contains("var vexposure_def=")) {
                            mediaInfo.exposure_default = Integer.parseInt(p1);
                        } else if (line.contains("var vexposure_min=")) {
                            mediaInfo.exposure_min = Integer.parseInt(p1);
                        } else if (line.contains("var vexposure_max=")) {
                            mediaInfo.exposure_max = Integer.parseInt(p1);
                        }
                    } else if (line.contains("var photo_cnt=")) {
                        int i1 = line.indexOf("=") + 1;
                        String p1 = line.substring(i1, line.lastIndexOf(";"));
                    } else if (line.contains("var enc_framerate=")) {
                        int i1 = line.indexOf("=") + 1;
                        String p1 = line.substring(i1, line.lastIndexOf(";"));
                        // In this format the frame rate is taken directly, not through an index
                        // into arrayFps.
                        mediaInfo.fps = Integer.parseInt(p1);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // A page without an expected key, or with a value that is not a number, stops the
            // parse there; what was read before stays.
            e.printStackTrace();
        } finally {
            // BR is only opened in the type 2 branch, so in type 1 it is still null here.
            if (BR != null) {
                try {
                    BR.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
