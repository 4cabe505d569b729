/*
 * Lets the user choose a video frame rate from a list supplied by the caller and sends it to the
 * connected camera over HTTP. onCreate reads the rate list, resolution list, current size and
 * rate, device type and address from intent extras. It then checks the current rate's row and
 * finds the index of the current resolution. A tap shows a progress dialog, records the rate and
 * starts DoRead, which issues one basic-auth GET through OkHttp whose URL format depends on the
 * device type, 1 or 2. Five seconds after the reply or the failure, loadHandler dismisses the
 * dialog, and the back icon returns the last chosen rate.
 */
package com.daltara.hiviewplus2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FpsActivity  extends AppCompatActivity
{
    /**
     * Both lists are replaced by the caller's extras in onCreate; these empty lists exist only
     * until then.
     */
    List<String> listRes=new ArrayList<String>();
    List<String> listMaps=new ArrayList<String>();
    public int int_vid_width=640;
    public int int_vid_height=480;
    public int int_vid_fps=25;
    /**
     * Index of the listRes entry matching the current width and height. It stays 0 when nothing
     * matches and is sent to type 1 devices as video_idx_sel.
     */
    public int int_selected_index=0;
    /**
     * Values 1 and 2 select the two resolution and URL formats handled below.
     */
    private int connected_device=0;
    private String str_lan_ip="";
    private ProgressDialog pausedialog;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                                                                   WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fps);
        CustomToolBar  toolBar= findViewById(R.id.fpsActivitybar);
        setSupportActionBar(toolBar);
        toolBar.setToolBarTitle("Frame rate");
        toolBar.setToolBarLeftIcon(getResources().getDrawable(R.drawable.back));
        toolBar.setToolBarPopupThem(R.style.ToolBarPopupThem);
        toolBar.setToolBarRightIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));
        toolBar.setToolBarTitleColor(Color.WHITE);
        toolBar.setToolBarTitleSize(24);

        toolBar.setToolBarLeftIconListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(FpsActivity.this, SettingActivity.class);
                // This returns the last rate tapped, whether or not the camera accepted it; before
                // any tap it is the rate passed in as fps.
                intent.putExtra("int_vid_fps",int_vid_fps);
                FpsActivity.this.setResult(RESULT_OK, intent);
                FpsActivity.this.finish();
            }
        });

        ListView listView=findViewById(R.id.fpslistview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
         {
                    @Override
                   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                       // onItemClick already runs on the UI thread, so this shows the dialog at
                       // once, before the request starts.
                       runOnUiThread(new Runnable() {
                           public void run() {
                               setLoading(true);
                           }
                       });
                       // Rate strings must be plain integers, so "30" becomes 30; the same parse
                       // runs for every row in onCreate.
                       int_vid_fps=Integer.parseInt(listMaps.get(position));
                        new DoRead().execute("http://" + CJSharePre.getInstance().getStringHost() + ":8899");
                    }
            });

        Intent intent=getIntent();
        // getExtras must be non-null and both lists must be present, or the size and get calls
        // below fail.
        listRes=intent.getExtras().getStringArrayList("arrayRes");
        listMaps=intent.getExtras().getStringArrayList("arrayFps");
        int_vid_width=intent.getIntExtra("resolutionx",640);
        int_vid_height=intent.getIntExtra("resolutiony",480);
        int_vid_fps=intent.getIntExtra("fps",25);
        connected_device=intent.getIntExtra("int_connected_device",0);
        str_lan_ip=intent.getStringExtra("SettingIPAndPort");
        ArrayAdapter<String> strAdapter =new ArrayAdapter<String>(FpsActivity.this, android.R.layout.simple_list_item_single_choice, listMaps);
        listView.setAdapter(strAdapter);
        String fps;
        // This checks the first row whose number equals the current rate; when none does, no row
        // is checked.
        for(int i=0;i<listMaps.size();i++)
        {
            fps=listMaps.get(i);
            if (int_vid_fps == Integer.parseInt(fps))
            {
                listView.setItemChecked(i, true);
                break;
            }
        }

        // try to find the selected resolution index.
        for (int i = 0; i <listRes.size(); i++)
        {
            String res = listRes.get(i);
            if (connected_device == 1)
            {
                // A type 1 entry is comma-separated and qualifies only when field 1 is 1; fields 2
                // and 3 are width and height, so fields [_, 1, 1280, 720] match a 1280 by 720
                // size.
                String[] data = res.split(",");
                if (1 == Integer.parseInt(data[1]))
                {
                    if (int_vid_width == Integer.parseInt(data[2]) && int_vid_height == Integer.parseInt(data[3]))
                    {
                        int_selected_index = i;
                        break;
                    }
                }
            }
            else if (connected_device == 2)
            {
                // A type 2 entry is width and height joined by "x", so "640x480" splits into 640
                // and 480 and matches the default size.
                String[] data = res.split("x");
                if (int_vid_width == Integer.parseInt(data[0]) && int_vid_height == Integer.parseInt(data[1]))
                {
                    int_selected_index = i;
                    break;
                }
            }
        }
    }

    private void setLoading(boolean isLoading)
    {
        if (isLoading) {
            // The indeterminate dialog is kept in pausedialog so that the later call with false
            // can dismiss it.
            pausedialog = ProgressDialog.show(FpsActivity.this, "Processing", "Please wait...", true);
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    pausedialog.dismiss();
                }
            });
        }
    }

    /**
     * Created together with the activity on the main thread, so runnables posted to it run there.
     */
    final Handler mHandler = new Handler();

    /**
     * Posted from the OkHttp callbacks, which run off the main thread. It runs on mHandler's
     * thread and closes the dialog.
     */
    Runnable loadHandler = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    setLoading(false);
                }
            });
        }
    };

    public class DoRead extends AsyncTask<String, Void, String>
    {
        protected void onPostExecute(MjpegInputStream result)
        {
        }

        @Override
        protected String doInBackground(String... url)
        {
            String Url=null;
            // The URL is built from str_lan_ip, which holds the caller's SettingIPAndPort extra,
            // plus the device type and the selected rate and index.
            if (connected_device == 1)
            {
                // With rate 30 and index 2 the query ends in
                // video_frame=30&action=video_frame&video_idx_sel=2&video_frame_sel=30.
                Url="http://" + str_lan_ip + "/apply.cgi?submit_button=wizardvideo&video_idx="+"&video_frame="+int_vid_fps
                        + "&action=" + "video_frame" + "&video_idx_sel="+int_selected_index+"&video_frame_sel="+int_vid_fps;
            }
            else if (connected_device == 2)
            {
                // Sends param 6 with the rate as its value, so rate 30 gives param=6&value=30.
                Url="http://" + str_lan_ip + "/camera_control.cgi?loginuse=admin&loginpas=admin&param="
                        + 6+"&value="+int_vid_fps;
            }
            // Credentials.basic builds the "Basic" Authorization header value from the fixed user
            // name and password.
            String credential = Credentials.basic("admin", "admin");

            Request request = new Request.Builder().addHeader("Authorization", credential)
                    .url(Url)
                    .get()
                    .build();

            OkHttpClient okHttpClient = new OkHttpClient();
            Call call = okHttpClient.newCall(request);
            // enqueue returns at once and runs the call on OkHttp's own threads, so doInBackground
            // finishes before any reply. The dialog is closed only from these callbacks.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // On failure the dialog still closes after 5 seconds, and the user sees no
                    // message.
                    mHandler.postDelayed(loadHandler, 5000);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The reply body is never read; closing it releases the connection.
                    response.close();
                    mHandler.postDelayed(loadHandler, 5000);
                }
            });
            return null;
        }
    }
}
