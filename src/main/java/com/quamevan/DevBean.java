/*
 * Manages one networked camera through a session opened by the DRABETO native layer, exchanging
 * JSON commands on channel CNL_CMD and media on channel CNL_VIDEO. connect() opens the session on
 * a background thread and starts CMDThread, which reads every reply and hands it to parseCMD.
 * parseCMD updates the shared fields, starts follow-up work (video, audio, reconnection,
 * permission loss) and reports to whichever delegate is registered. A successful login asks for
 * video, and the device's confirmation starts VideoThread, which also serves snapshot, recording
 * and end-of-stream picture requests raised by flags from the caller's thread. The session,
 * status, seq and the flags are written by the caller, the connect thread, CMDThread and
 * VideoThread, so every request needs a live session from a finished login.
 */
package com.quamevan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.daltara.hiviewplus2.Constant;
import com.db.MediaDB;
import com.drabeto.DRABETO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description: 设备类
 */
public class DevBean
{
    private static final String TAG = "DevBean";
    /**
     * Sent as "pwd" in the login request.
     */
    private String pwd;        //密码
    /**
     * Device id; sent as "uid" at login, used in the names of saved files and passed as the first
     * argument of every callback.
     */
    private String did;
    private String name;
    /**
     * Only stored and returned in this class.
     */
    private String svr;
    /**
     * Filled from the login reply; a value below 1 is treated as no permission.
     */
    private int perm;     //权限
    /**
     * Native session handle; -1 means no session, any value of 0 or above is a live one returned
     * by hl_p2p_connect_by_server.
     */
    private int session = -1;
    /**
     * Holds either the result of hl_p2p_check, a negative connect error,
     * DRABETO.HL_ERROR_DEVICE_OFF_LINE, or one of the two HL_CONNECT_STATUS values below.
     */
    private int status;
    /**
     * Request sequence number: reset to 0 before login and raised by sendData after each request
     * has already copied it, so login carries 0 and the next request carries 1.
     */
    private int seq;

    /**
     * Channel numbers given to the native read, write and read-break calls: commands, video frames
     * and audio.
     */
    public final static int CNL_CMD = 0;
    public final static int CNL_VIDEO = 1;
    public final static int CNL_AUDIO = 2;

    /**
     * Media formats from the login reply; vid_fmt chooses the MJPG or decode path in VideoThread,
     * the audio values go to HLAudio.
     */
    private int vid_fmt;
    private int aud_fmt;
    private int aud_sample;
    private int aud_channel;
    /**
     * Loop flag of CMDThread; clearing it stops the reader after its current read returns.
     */
    private boolean isCMDRuning;
    /**
     * Loop flag of VideoThread; startVideo(0, ...) and fatal read or codec errors clear it.
     */
    private boolean isPlayVideo;
    private VideoDelegate videoDelegate;
    private ShareDevDelegate shareDevDelegate;
    private AlarmSetDelegate alarmSetDelegate;
    private NetSetDelegate netSetDelegate;
    private TimeSetDelegate timeSetDelegate;
    private VideoSetDelegate videoSetDelegate;
    private AudioSetDelegate audioSetDelegate;
    private RecordSetDelegate recordSetDelegate;
    private Delegate delegate;
    private SetDelegate setDelegate;
    /**
     * One-shot request: VideoThread takes the next usable frame as a picture and clears the flag.
     */
    private boolean isTakePic;
    /**
     * While true, VideoThread passes each compressed frame to the native recorder.
     */
    private boolean isRecording;
    /**
     * Start time in milliseconds of the last connect(), used to ignore repeated calls while one is
     * still connecting.
     */
    private long conn_time;
    /**
     * type, mode and push are only stored and returned here, apart from the getters and setters.
     */
    private int type;
    private int mode;
    private int push;
    /**
     * True when the login reply had "admin" equal to 1.
     */
    private boolean isAdmin;
    /**
     * Statuses of this class, outside the native error codes, reported through Delegate.
     */
    public final static int HL_CONNECT_STATUS_CONNECTING = 100;
    public final static int HL_CONNECT_STATUS_NO_PERMISSION = 101;
    /**
     * Frame size given to the recorder and to picture saving; starts at 2560 by 1440 and takes the
     * decoder's real size once a frame is decoded.
     */
    private int wid = 2560;
    private int hei = 1440;
    /**
     * One-shot request set when video is stopped, so VideoThread saves one last frame as
     * <did>.jpg.
     */
    private boolean isVideoEnd;

    /*------------------------------------start----------------------------------------*/
    public void setDelegate(Delegate delegate)
    {
        // All delegate setters only store the reference; a null delegate means its callbacks are
        // skipped, and callbacks run on CMDThread or VideoThread, not on the caller's thread.
        this.delegate = delegate;
    }

    public void setSetDelegate(SetDelegate setDelegate)
    {
        this.setDelegate = setDelegate;
    }

    public void setShareDevDelegate(ShareDevDelegate shareDevDelegate)
    {
        this.shareDevDelegate = shareDevDelegate;
    }

    public void setAlarmSetDelegate(AlarmSetDelegate alarmSetDelegate)
    {
        this.alarmSetDelegate = alarmSetDelegate;
    }

    public void setNetSetDelegate(NetSetDelegate netSetDelegate)
    {
        this.netSetDelegate = netSetDelegate;
    }

    public void setTimeSetDelegate(TimeSetDelegate timeSetDelegate)
    {
        this.timeSetDelegate = timeSetDelegate;
    }

    public void setVideoSetDelegate(VideoSetDelegate videoSetDelegate)
    {
        this.videoSetDelegate = videoSetDelegate;
    }

    public void setAudioSetDelegate(AudioSetDelegate audioSetDelegate)
    {
        this.audioSetDelegate = audioSetDelegate;
    }

    public void setRecordSetDelegate(RecordSetDelegate recordSetDelegate)
    {
        this.recordSetDelegate = recordSetDelegate;
    }

    public void setVideoDelegate(VideoDelegate delegate)
    {
        this.videoDelegate = delegate;
    }

    /**
     * Receives video results: stream frames and picture results from VideoThread, and request
     * failures from parseCMD.
     */
    public interface VideoDelegate
    {
        /**
         * Called by parseCMD with type 0 when the device answers a video or audio switch (cmd 6 or
         * 7) with a code other than 0.
         */
        void videoCallback(String did, int result, int type);

        /**
         * @param did         uid
         * @param type        帧类型
         * @param isCameraEvt true=未解码的图片数据（vid_fmt为2时），false=解码后的视频数据
         * @param data        数据指针
         * @param offset      数据起始位置
         * @param size        数据大小
         * @param width       图片宽
         * @param height      图片高
         */
        void videoStreamCallback(String did, int type, boolean isCameraEvt, byte[] data, int offset, int size, int width, int height);

        /**
         * Result is 0 when the picture was saved and recorded in MediaDB, -1 when decoding or
         * saving failed.
         */
        void takePictureCallback(String did, int result);
    }

    /**
     * Replies to cmd 3: the uid list for a successful type 0 query, otherwise the plain result.
     */
    public interface ShareDevDelegate
    {
        void shareDevCallback(String did, int result, int type);

        void shareDevCallbackUidList(String did, int result, JSONArray list);
    }

    /**
     * alarmSetCallbackInfo answers cmd 15 and alarmSetCallbackSet answers cmd 16.
     */
    public interface AlarmSetDelegate
    {
        void alarmSetCallbackSet(String did, int result, int type);

        void alarmSetCallbackInfo(String did, int result, int push, int move, int human, int face, int sensity);
    }

    /**
     * Answers cmd 13 (list is null when the request failed), cmd 14 and cmd 12.
     */
    public interface NetSetDelegate
    {
        void netSetCallbackWifiList(String did, int result, JSONArray list);

        void netSetCallbackSet(String did, int result, int type);

        void netSetCallbackInfo(String did, int result, int net_type, String ip, String ssid, int signal);
    }

    /**
     * Answers cmd 11; dlt, time and t_zone are 0 unless the request succeeded with type 0.
     */
    public interface TimeSetDelegate
    {
        void timeSetCallback(String did, int result, int type, int dlt, int time, int t_zone);
    }

    /**
     * Answers cmd 10; the picture values are 0 unless the request succeeded with type 0.
     */
    public interface VideoSetDelegate
    {
        void videoSetCallback(String did, int result, int type, int pic_hor, int pic_ver);
    }

    /**
     * Answers cmd 9; mic, speak, rec_audio and volume are 0 unless the request succeeded with type
     * 0.
     */
    public interface AudioSetDelegate
    {
        void audioSetCallback(String did, int result, int type, int mic, int speak, int rec_audio, int volume);
    }

    /**
     * recordSetCallback answers cmd 20 and recordSetCallbackInfo answers cmd 19, with zeros on
     * failure.
     */
    public interface RecordSetDelegate
    {
        void recordSetCallback(String did, int result, int type);

        void recordSetCallbackInfo(String did, int result, int sd_total, int sd_pro, int rec_all_day, int rec_alarm, int pic_type);
    }

    /**
     * Receives every status change that notifyStatus reports.
     */
    public interface Delegate
    {
        void devStatusCallback(String did, int status);
    }

    /**
     * setCallback answers the device control (cmd 5) and pan-tilt (cmd 8) requests.
     */
    public interface SetDelegate
    {
        void setCallback(String did, int result, int type);

        void setCallbackStatus(String did, int status);
    }

    /*------------------------------------end----------------------------------------*/
    public String getSvr()
    {
        return svr;
    }

    public void setSvr(String svr)
    {
        this.svr = svr;
    }

    public String getDid()
    {
        return did;
    }

    public void setDid(String did)
    {
        this.did = did;
    }

    public String getPwd()
    {
        return pwd;
    }

    public void setPwd(String pwd)
    {
        this.pwd = pwd;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getPerm()
    {
        return perm;
    }

    public void setPerm(int perm)
    {
        this.perm = perm;
    }

    public int getPush()
    {
        return push;
    }

    public void setPush(int push)
    {
        this.push = push;
    }

    public int getSession()
    {
        // Returns -1 while there is no session.
        return session;
    }

    public void setSession(int session)
    {
        this.session = session;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getMode()
    {
        return mode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public int getVid_fmt()
    {
        return vid_fmt;
    }

    public void setVid_fmt(int vid_fmt)
    {
        this.vid_fmt = vid_fmt;
    }

    public int getAud_fmt()
    {
        return aud_fmt;
    }

    public void setAud_fmt(int aud_fmt)
    {
        this.aud_fmt = aud_fmt;
    }

    public int getAud_sample()
    {
        return aud_sample;
    }

    public void setAud_sample(int aud_sample)
    {
        this.aud_sample = aud_sample;
    }

    public int getAud_channel()
    {
        return aud_channel;
    }

    public void setAud_channel(int aud_channel)
    {
        this.aud_channel = aud_channel;
    }

    public boolean isAdmin()
    {
        return isAdmin;
    }

    public void setAdmin(boolean admin)
    {
        isAdmin = admin;
    }

    private void notifyStatus()
    {
        // Runs on whichever thread changed the status: the caller, the connect thread, CMDThread
        // or VideoThread.
        CJLog.e(TAG, "qwe...notifyStatus()" +
                "...session=" + session +
                " status=" + status);

        if(delegate != null)
        {
            delegate.devStatusCallback(did, status);
        }
    }

    /**
     * 描述：连接
     *
     */
    public void connect()
    {
        // Ignores a second call while the first is still connecting and less than 6000 ms old; a
        // call 4000 ms after the first is dropped, one at 7000 ms goes ahead.
        if(status == HL_CONNECT_STATUS_CONNECTING && System.currentTimeMillis() - conn_time < 2 * 3000)
        {
            return;
        }

        conn_time = System.currentTimeMillis();
        // An old session is broken out of its pending command read and closed first, so the old
        // CMDThread wakes and finds the field no longer matches its own session.
        if(session >= 0)
        {
            DRABETO.hl_p2p_read_break(session, CNL_CMD);
            DRABETO.hl_p2p_close(session);
            session = -1;
        }

        // The native connect blocks, so it runs on its own thread and connect() returns at once;
        // the outcome arrives through notifyStatus.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Listeners learn of the attempt before the blocking connect starts.
                status = HL_CONNECT_STATUS_CONNECTING;
                notifyStatus();

                String key = "DAS-B2971ECFA30D8EDBDB29EAA1274B5420FC246EDCF68C4364886B2D547FB705EBC02021C5295F1311AD4586A030BBD580DC3E4B6D5751F266D59214C97525DC43EFB310E6E3B62FDAA76AA95B62898420";
                // Returns a handle of 0 or above on success, otherwise a negative error code.
                session = DRABETO.hl_p2p_connect_by_server(did, 0, 0, key, null);
                if(session >= 0)
                {
                    // The reader starts before login so the login reply is caught; CMDThread
                    // copies the new handle when it is created here, and seq is reset so login
                    // carries 0.
                    new CMDThread().start();
                    seq = 0;
                    login();
                }
                else
                {
                    CJLog.e(TAG, "qwe...hl_p2p_connect_by_server()" +
                            "...ret=" + DRABETO.getDRABETOError(session));

                    // The negative error code itself becomes the status reported to listeners.
                    status = session;
                    notifyStatus();
                }
            }
        }).start();
    }

    /**
     * Called directly by callers, by sendData on any failed write and by parseCMD after a refused
     * login.
     */
    public void disconnect()
    {
        CJLog.e(TAG, "qwe...disconnect()...");
        // Clearing the flag makes CMDThread exit after its current read. Status
        // HL_ERROR_DEVICE_OFF_LINE is the disconnected state, also used by CMDThread on read errors.
        isCMDRuning = false;
        status = DRABETO.HL_ERROR_DEVICE_OFF_LINE;

        DRABETO.hl_p2p_close(session);
        session = -1;
        notifyStatus();
    }

    private void login()
    {
        try
        {
            // The login reply is handled in parseCMD case 1, which reads the formats and
            // permission and then asks for video.
            JSONObject object = new JSONObject();
            object.put("cmd", 1);
            // Every request carries the account id read from HLSharePre under "aid".
            object.put("aid", HLSharePre.getInstance().getIntByKey("aid"));
            object.put("seq", seq);
            object.put("ver", 0);
            object.put("uid", did);
            object.put("pwd", pwd);

            CJLog.e(TAG, "qwe...login()" +
                    "...uid=" + did);

            sendData(object.toString());
        }
        catch(Exception e)
        {
            // Errors are only logged; no request is sent and the status is left as it is.
            CJLog.e(TAG, "qwe...login()" +
                    "...err=" + e.getMessage());
            CJLog.e(TAG, "error message");
        }
    }

    /**
     * 描述：发送数据
     * @param str
     * @return true=成功   false=失败
     */
    public boolean sendData(String str)
    {
        // Callers have already placed the current seq in the JSON, so the increment sets the
        // number for the next request.
        seq += 1;

        CJLog.e(TAG, "qwe...sendData()" +
                "...len=" + str.length() + " did=" + did);
        // The byte length is used, not the character count, so text such as a multi-byte ssid is
        // counted correctly.
        int ret = DRABETO.hl_p2p_write(session, CNL_CMD, str.getBytes(), str.getBytes().length, true);
        // Only 0 counts as sent; any other result disconnects, which closes the session and
        // reports DRABETO.HL_ERROR_DEVICE_OFF_LINE.
        if(ret == 0)
        {
            return true;
        }
        else
        {
            CJLog.e(TAG, "qwe...sendData()" +
                    "...ret=" + DRABETO.getDRABETOError(ret));
            disconnect();
        }
        return false;
    }

    /**
     * Type 0 stops video, any other type asks the device to start it, with play sent as "value".
     * VideoThread is not started here: parseCMD starts it when the device confirms cmd 6 with code
     * 0. Returns true when the request was written.
     */
    public boolean startVideo(int type, int play)
    {
        try
        {
            CJLog.e(TAG, "qwe...startVideo()...." + (type == 0 ? "关闭视频" : "开启视频"));

            JSONObject object = new JSONObject();
            object.put("cmd", 6);
            object.put("aid", HLSharePre.getInstance().getIntByKey("aid"));
            object.put("seq", seq);
            object.put("type", type);
            object.put("value", play);
            if(sendData(object.toString()))
            {
                if(type == 0)
                {
                    // Setting isVideoEnd first and waiting 300 ms gives the running VideoThread
                    // one more frame to save as <did>.jpg before its loop flag is cleared. The
                    // wait blocks the calling thread.
                    isVideoEnd = true;
                    Thread.sleep(300);
                    isPlayVideo = false;

                    // Breaks a video read that is still waiting, so VideoThread sees the cleared
                    // flag and exits.
                    int ret = DRABETO.hl_p2p_read_break(this.session, CNL_VIDEO);
                    CJLog.e(TAG, "qwe...startVideo()" +
                            "...type=" + type + " ret=" + ret);
                }
                return true;
            }
        }
        catch(Exception e)
        {
            CJLog.e(TAG, "qwe...startVideo()" +
                    "...err=" + e.getMessage());
        }
        return false;
    }

    public boolean startAudio(int type)
    {
        try
        {
            // HLAudio gets the current session and formats before the request, so it has them when
            // the device confirms.
            HLAudio.getInstance().setSession(session, aud_fmt, aud_sample, aud_channel);

            JSONObject object = new JSONObject();
            object.put("cmd", 7);
            object.put("aid", HLSharePre.getInstance().getIntByKey("aid"));
            object.put("type", type);
            object.put("seq", seq);

            if(sendData(object.toString()))
            {
                // Stopping (type 1 listen, type 3 talk) happens locally as soon as the request is
                // written; starting (types 0 and 2) waits for the device's confirmation in
                // parseCMD case 7.
                if(type == 1)
                {
                    //停止听
                    HLAudio.getInstance().stopListen();
                }
                else if(type == 3)
                {
                    //停止说
                    HLAudio.getInstance().stopTalk();
                }
                return true;
            }
        }
        catch(Exception e)
        {
            CJLog.e(TAG, "qwe...startAudio()" +
                    "...err=" + e.getMessage());
        }
        return false;
    }

    public void takePicture()
    {
        // Only raises the flag; VideoThread takes the picture from its next usable frame and
        // reports through takePictureCallback, so nothing happens while video is not running.
        isTakePic = true;
    }

    public boolean startRecord(boolean start)
    {
        if(start)
        {
            // The file is named from the device id and the Unix time in seconds, for example
            // <VIDEO_PATH><did>_1700000000.mp4, with that same second stored as itime in MediaDB.
            long itime = System.currentTimeMillis()/1000;
            String path = Constant.VIDEO_PATH + did + "_" + itime + ".mp4";
            CJLog.e(TAG, "qwe...startRecord()" +
                    "...path=" + path);

            // wid and hei are the size of the last decoded frame, or 2560 by 1440 if none has been
            // decoded since VideoThread started.
            int ret = DRABETO.hl_codec_record_start(session, path, wid, hei);
            if (ret == 0)
            {
                // A successful start is stored as a MediaDB row of type 1 with the date as
                // yyyy-MM-dd; pictures use type 0.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                MediaDB mediaDB = new MediaDB();
                mediaDB.setDid(did);
                mediaDB.setItime(itime);
                mediaDB.setDtime(formatter.format(new Date()));
                mediaDB.setType(1);
                mediaDB.save();

                // From here VideoThread writes video frames and HLAudio writes audio into the same
                // MP4. Returns true only for a successful start; stopping always returns false.
                isRecording = true;
                HLAudio.getInstance().setRecordMP4(true);
                return true;
            }
        }
        else
        {
            // The flag is cleared before the recorder is stopped so VideoThread stops writing
            // frames into it first.
            isRecording = false;
            HLAudio.getInstance().setRecordMP4(false);
            DRABETO.hl_codec_record_stop(session);
        }
        return false;
    }

    public void ptzControl(int type, int value)
    {
        try
        {
            // Pan-tilt request (cmd 8); parseCMD reconnects when the device confirms type 1.
            JSONObject object = new JSONObject();
            object.put("cmd", 8);
            object.put("aid", HLSharePre.getInstance().getIntByKey("aid"));
            object.put("seq", seq);
            object.put("type", type);
            object.put("value", value);

            // The result of sendData is ignored here and in the requests below; a failed write has
            // already disconnected.
            sendData(object.toString());
        }
        catch(Exception e)
        {
            CJLog.e(TAG, "qwe...ptzControl()" +
                    "...err=" + e.getMessage());
        }
    }

    public void devControl(int type, int value)
    {
        try
        {
            // Device control (cmd 5); a confirmed type 1 makes parseCMD reconnect.
            JSONObject object = new JSONObject();
            object.put("cmd", 5);
            object.put("aid", HLSharePre.getInstance().getIntByKey("aid"));
            object.put("seq", seq);
            object.put("type", type);
            object.put("value", value);

            sendData(object.toString());
        }
        catch(Exception e)
        {
            CJLog.e(TAG, "qwe...devControl()" +
                    "...err=" + e.getMessage());
        }
    }

    public void setAudio(int type, int volume)
    {
        try
        {
            // Audio settings (cmd 9); type 0 returns the current mic, speak, rec_audio and volume
            // through AudioSetDelegate.
            JSONObject object = new JSONObject();
            object.put("cmd", 9);
            object.put("aid", HLSharePre.getInstance().getIntByKey("aid"));
            object.put("seq", seq);
            object.put("type", type);
            object.put("value", volume);

            sendData(object.toString());
        }
        catch(Exception e)
        {
            CJLog.e(TAG, "qwe...audioSet()" +
                    "...err=" + e.getMessage());
        }
    }

    public void setVideo(int type, int hor_ver)
    {
        try
        {
            // Video settings (cmd 10); type 0 returns pic_hor and pic_ver through
            // VideoSetDelegate.
            JSONObject object = new JSONObject();
            object.put("cmd", 10);
            object.put("aid", HLSharePre.getInstance().getIntByKey("aid"));
            object.put("seq", seq);
            object.put("type", type);
            object.put("value", hor_ver);

            sendData(object.toString());
        }
        catch(Exception e)
        {
            CJLog.e(TAG, "qwe...audioSet()" +
                    "...err=" + e.getMessage());
        }
    }

    public void getNetInfo()
    {
        try
        {
            // Network information (cmd 12), answered through netSetCallbackInfo.
            JSONObject object = new JSONObject();
            object.put("cmd", 12);
            object.put("aid", HLSharePre.getInstance().getIntByKey("aid"));
            object.put("seq", seq);

            sendData(object.toString());
        }
        catch(Exception e)
        {
            CJLog.e(TAG, "qwe...audioSet()" +
                    "...err=" + e.getMessage());
        }
    }

    public void getWifiList()
    {
        try
        {
            // Wi-Fi list (cmd 13), answered through netSetCallbackWifiList.
            JSONObject object = new JSONObject();
            object.put("cmd", 13);
            object.put("aid", HLSharePre.getInstance().getIntByKey("aid"));
            object.put("seq", seq);

            sendData(object.toString());
        }
        catch(Exception e)
        {
            CJLog.e(TAG, "qwe...audioSet()" +
                    "...err=" + e.getMessage());
        }
    }

    public void setWifi(int type, String ssid, String pwd)
    {
        try
        {
            JSONObject object = new JSONObject();
            object.put("cmd", 14);
            object.put("aid", HLSharePre.getInstance().getIntByKey("aid"));
            object.put("seq", seq);
            object.put("type", type);

            // Only type 1 carries an ssid and password; other types send just the type.
            if(type == 1)
            {
                object.put("ssid", ssid);
                object.put("pwd", pwd);
            }

            sendData(object.toString());
        }
        catch(Exception e)
        {
            CJLog.e(TAG, "qwe...audioSet()" +
                    "...err=" + e.getMessage());
        }
    }

    public void getAlarmInfo()
    {
        try
        {
            // Alarm information (cmd 15), answered through alarmSetCallbackInfo.
            JSONObject object = new JSONObject();
            object.put("cmd", 15);
            object.put("aid", HLSharePre.getInstance().getIntByKey("aid"));
            object.put("seq", seq);

            sendData(object.toString());
        }
        catch(Exception e)
        {
            CJLog.e(TAG, "qwe...audioSet()" +
                    "...err=" + e.getMessage());
        }
    }

    public void setAlarmInfo(int push, int sensity)
    {
        try
        {
            JSONObject object = new JSONObject();
            object.put("cmd", 16);
            object.put("aid", HLSharePre.getInstance().getIntByKey("aid"));
            object.put("seq", seq);
            // push is sent as "type" and sensity as "value".
            object.put("type", push);
            object.put("value", sensity);

            sendData(object.toString());
        }
        catch(Exception e)
        {
            CJLog.e(TAG, "qwe...audioSet()" +
                    "...err=" + e.getMessage());
        }
    }

    public void getRecordInfo()
    {
        try
        {
            // Recording and storage information (cmd 19), answered through recordSetCallbackInfo.
            JSONObject object = new JSONObject();
            object.put("cmd", 19);
            object.put("aid", HLSharePre.getInstance().getIntByKey("aid"));
            object.put("seq", seq);

            sendData(object.toString());
        }
        catch(Exception e)
        {
            CJLog.e(TAG, "qwe...audioSet()" +
                    "...err=" + e.getMessage());
        }
    }

    public void setRecord(int type, int value)
    {
        try
        {
            // Recording settings (cmd 20), answered through recordSetCallback.
            JSONObject object = new JSONObject();
            object.put("cmd", 20);
            object.put("aid", HLSharePre.getInstance().getIntByKey("aid"));
            object.put("seq", seq);
            object.put("type", type);
            object.put("value", value);

            sendData(object.toString());
        }
        catch(Exception e)
        {
            CJLog.e(TAG, "qwe...audioSet()" +
                    "...err=" + e.getMessage());
        }
    }

    public void setTime(int type, int value)
    {
        try
        {
            // Time settings use cmd 11; type 0 returns dlt, time and t_zone through
            // TimeSetDelegate.
            JSONObject object = new JSONObject();
            object.put("cmd", 11);
            object.put("aid", HLSharePre.getInstance().getIntByKey("aid"));
            object.put("seq", seq);
            object.put("type", type);
            object.put("value", value);

            sendData(object.toString());
        }
        catch(Exception e)
        {
            CJLog.e(TAG, "qwe...audioSet()" +
                    "...err=" + e.getMessage());
        }
    }

    public void getShareDevUidList()
    {
        try
        {
            // Share query: cmd 3 with type 0 is answered by shareDevCallbackUidList rather than
            // shareDevCallback.
            JSONObject object = new JSONObject();
            object.put("cmd", 3);
            object.put("aid", HLSharePre.getInstance().getIntByKey("aid"));
            object.put("seq", seq);
            object.put("type", 0);

            sendData(object.toString());
        }
        catch(Exception e)
        {
            CJLog.e(TAG, "qwe...audioSet()" +
                    "...err=" + e.getMessage());
        }
    }

    public void setShareDev(int caid, int type, int master, String dev_name)
    {
        try
        {
            JSONObject object = new JSONObject();
            object.put("cmd", 3);
            object.put("aid", HLSharePre.getInstance().getIntByKey("aid"));
            object.put("seq", seq);
            object.put("type", type);
            // caid is sent for every type; type 1 adds master as "value" and type 2 adds dev_name
            // as "name".
            object.put("caid", caid);

            if(type == 1)
            {
                object.put("value", master);
            }
            else if(type == 2)
            {
                object.put("name", dev_name);
            }

            sendData(object.toString());
        }
        catch(Exception e)
        {
            CJLog.e(TAG, "qwe...audioSet()" +
                    "...err=" + e.getMessage());
        }
    }

    private void no_permission()
    {
        // Listeners see the no-permission status before the session is closed. The command read
        // then fails, and CMDThread keeps this status instead of replacing it with
        // DRABETO.HL_ERROR_DEVICE_OFF_LINE.
        status = HL_CONNECT_STATUS_NO_PERMISSION;
        notifyStatus();
        DRABETO.hl_p2p_close(session);
        session = -1;
    }

    /**
     * 描述：解析命令
     * @param b
     * @param len
     */
    public void parseCMD(byte[] b, int len)
    {
        try
        {
            // Called by CMDThread with the first len bytes of its buffer, decoded with the
            // platform charset; a reply without "code" is handled as code -1.
            String str = new String(b, 0, len);
            CJLog.e(TAG, "qwe...parseCMD()" +
                    "...str=" + str);

            // A reply that is not JSON, or lacks a field that its case reads with getInt, throws
            // and is only logged, so that reply gets no callback.
            JSONObject object = new JSONObject(str);
            int cmd = object.getInt("cmd");
            int code = -1;
            if(object.has("code"))
            {
                code = object.getInt("code");
            }

            // code: 0=成功, -2=无权限, -3=登录时另一种可接受的结果
            switch(cmd)
            {
                case 1: //登录
                    if(code == 0 || code == -3)
                    {
                        // The status becomes the session check result, so listeners get a
                        // connected state, not CONNECTING.
                        status = DRABETO.hl_p2p_check(session);
                        vid_fmt = object.getInt("vid_fmt");
                        aud_fmt = object.getInt("aud_fmt");
                        aud_sample = object.getInt("aud_sample");
                        aud_channel = object.getInt("aud_channel");
                        isAdmin = object.getInt("admin") == 1;
                        perm = object.getInt("perm");
                        // A login accepted by code but with perm below 1 still ends in
                        // no_permission.
                        if(perm < 1)
                        {
                            no_permission();
                        }

                        CJLog.e(TAG, "qwe...hl_p2p_connect_by_server()" +
                                "...session=" + session +
                                " status=" + status);
                    }
                    else if(code == -2)
                    {
                        no_permission();
                    }
                    // Reported in every login outcome: accepted, refused with -2, or any other
                    // code, which leaves the status at CONNECTING.
                    notifyStatus();

                    //保证密码和权限都是正确的
                    if((code == 0 || code == -3) && perm >= 1)
                    {
                        startVideo(1, 1);
                    }
                    else if(status != HL_CONNECT_STATUS_NO_PERMISSION)
                    {
                        // No permission has closed the session already, and stays the status.
                        disconnect();
                    }
                    break;
                case 2:
                    // Only a permission refusal is acted on for cmd 2.
                    if(code == -2)
                    {
                        no_permission();
                    }
                    break;
                case 3: //分享设备
                {
                    int type = object.getInt("type");
                    if(code == 0)
                    {
                        // A successful list query returns early so only the list callback fires,
                        // not shareDevCallback.
                        if(type == 0)
                        {
                            JSONArray array = object.getJSONArray("list");
                            if(shareDevDelegate != null)
                            {
                                shareDevDelegate.shareDevCallbackUidList(did, code, array);
                            }
                            return;
                        }
                    }
                    else if(code == -2)
                    {
                        no_permission();
                    }
                    if(shareDevDelegate != null)
                    {
                        shareDevDelegate.shareDevCallback(did, code, type);
                    }
                }
                    break;
                case 5: //设备控制
                {
                    int type = object.getInt("type");
                    if(code == 0)
                    {
                        // A confirmed type 1 reconnects from this CMDThread; connect() clears the
                        // session field, so this reader ends through its cmdSession check when its
                        // read fails.
                        if(type == 1)//断开再连接
                        {
                            connect();
                        }
                    }
                    else if(code == -2)
                    {
                        no_permission();
                    }

                    if(setDelegate != null)
                    {
                        setDelegate.setCallback(did, code, type);
                    }
                }
                    break;
                case 6: //开关视频
                {
                    if(code == 0)
                    {
                        // Only a confirmed start (type above 0) launches VideoThread; a confirmed
                        // stop needs nothing more, since startVideo already stopped the loop.
                        if(object.getInt("type") > 0)
                        {
                            CJLog.e(TAG, "qwe...hl_codec_init()" +
                                    "...vid_fmt=" + vid_fmt +
                                    " aud_fmt=" + aud_fmt +
                                    " aud_sample=" + aud_sample +
                                    " aud_channel=" + aud_channel);
                            new VideoThread().start();
                        }
                    }
                    else
                    {
                        // Any failure, including a missing code, is reported to VideoDelegate with
                        // type 0.
                        if(code == -2)
                        {
                            no_permission();
                        }
                        if(videoDelegate != null)
                        {
                            videoDelegate.videoCallback(did, code, 0);
                        }
                    }
                }
                    break;
                case 9: //音频设置
                {
                    int type = object.getInt("type");
                    int mic = 0;
                    int speak = 0;
                    int rec_audio = 0;
                    int volume = 0;

                    if(code == 0)
                    {
                        // Values are read only for a successful query (type 0); otherwise the
                        // callback gets zeros.
                        if(type == 0)
                        {
                            mic = object.getInt("mic");
                            speak = object.getInt("speak");
                            rec_audio = object.getInt("rec_audio");
                            volume = object.getInt("volume");
                        }
                    }
                    else if(code == -2)
                    {
                        no_permission();
                    }

                    if(audioSetDelegate != null)
                    {
                        audioSetDelegate.audioSetCallback(did, code, type, mic, speak, rec_audio, volume);
                    }
                }
                    break;
                case 7: //开关音频
                {
                    if(code == 0)
                    {
                        // Type 0 starts listening and type 2 starts talking, both with the session
                        // and formats from login.
                        int type = object.getInt("type");
                        if(type == 0)
                        {
                            //开听
                            HLAudio.getInstance().startListen(session, aud_fmt, aud_sample, aud_channel);
                        }
                        else if(type == 2)
                        {
                            //开讲
                            HLAudio.getInstance().startTalk(session, aud_fmt, aud_sample, aud_channel);
                        }
                    }
                    else
                    {
                        // A failed audio switch is reported through VideoDelegate, the same way as
                        // a failed video switch.
                        if(code == -2)
                        {
                            no_permission();
                        }
                        if(videoDelegate != null)
                        {
                            videoDelegate.videoCallback(did, code, 0);
                        }
                    }
                }
                    break;
                case 10: //视频设置
                {
                    int type = object.getInt("type");
                    int pic_hor = 0;
                    int pic_ver = 0;
                    if(code == 0)
                    {
                        // pic_hor and pic_ver are read only for a successful query (type 0).
                        if(type == 0)
                        {
                            pic_hor = object.getInt("pic_hor");
                            pic_ver = object.getInt("pic_ver");
                        }
                    }
                    else if(code == -2)
                    {
                        no_permission();
                    }

                    if(videoSetDelegate != null)
                    {
                        videoSetDelegate.videoSetCallback(did, code, type, pic_hor, pic_ver);
                    }
                }
                    break;
                case 11: //时间设置
                {
                    int type = object.getInt("type");
                    int dlt = 0;
                    int time = 0;
                    int t_zone = 0;
                    if(code == 0)
                    {
                        // dlt, time and t_zone are read only for a successful query (type 0).
                        if(type == 0)
                        {
                            dlt = object.getInt("dlt");
                            time = object.getInt("time");
                            t_zone = object.getInt("t_zone");
                        }
                    }
                    else if(code == -2)
                    {
                        no_permission();
                    }
                    if(timeSetDelegate != null)
                    {
                        timeSetDelegate.timeSetCallback(did, code, type, dlt, time, t_zone);
                    }
                }
                    break;
                case 8: //云台控制
                {
                    int type = object.getInt("type");
                    if(code == 0)
                    {
                        // Same handling as cmd 5: a confirmed type 1 reconnects.
                        if(type == 1)//断开再连接
                        {
                            connect();
                        }
                    }
                    else if(code == -2)
                    {
                        no_permission();
                    }

                    if(setDelegate != null)
                    {
                        setDelegate.setCallback(did, code, type);
                    }
                }
                    break;
                case 12: //网络信息
                {
                    // Failure leaves empty strings and zeros in the callback.
                    int net_type = 0;
                    String ssid = "";
                    String ip = "";
                    int signal = 0;

                    if(code == 0)
                    {
                        net_type = object.getInt("net_type");
                        signal = object.getInt("signal");
                        ssid = object.getString("ssid");
                        ip = object.getString("ip");
                    }
                    else if(code == -2)
                    {
                        no_permission();
                    }

                    if(netSetDelegate != null)
                    {
                        netSetDelegate.netSetCallbackInfo(did, code, net_type, ip, ssid, signal);
                    }
                }
                    break;
                case 13: //wifi列表
                {
                    // The callback gets a null list when the request failed.
                    JSONArray array = null;
                    if(code == 0)
                    {
                        array = object.getJSONArray("list");
                    }
                    else if(code == -2)
                    {
                        no_permission();
                    }

                    if(netSetDelegate != null)
                    {
                        netSetDelegate.netSetCallbackWifiList(did, code, array);
                    }
                }
                    break;
                case 14: //设置wifi
                {
                    // The device's code is passed on as it is, with no permission check for this
                    // command.
                    int type = object.getInt("type");
                    if(netSetDelegate != null)
                    {
                        netSetDelegate.netSetCallbackSet(did, code, type);
                    }
                }
                    break;
                case 15: //报警信息
                {
                    int push = 0;
                    int move = 0;
                    int human = 0;
                    int face = 0;
                    int sensity = 0;
                    // All five alarm values are read together on success; otherwise the callback
                    // gets zeros.
                    if(code == 0)
                    {
                        push = object.getInt("push");
                        move = object.getInt("move");
                        human = object.getInt("human");
                        face = object.getInt("face");
                        sensity = object.getInt("sensity");
                    }
                    else if(code == -2)
                    {
                        no_permission();
                    }
                    if(alarmSetDelegate != null)
                    {
                        alarmSetDelegate.alarmSetCallbackInfo(did, code, push, move, human, face, sensity);
                    }
                }
                    break;
                case 16: //报警设置
                {
                    // Only the type and code reach the callback.
                    int type = object.getInt("type");

                    if(code == 0)
                    {
                        int push = object.getInt("push");
                        int move = object.getInt("move");
                        int human = object.getInt("human");
                        int face = object.getInt("face");
                        int sensity = object.getInt("sensity");
                    }
                    else if(code == -2)
                    {
                        no_permission();
                    }
                    if(alarmSetDelegate != null)
                    {
                        alarmSetDelegate.alarmSetCallbackSet(did, code, type);
                    }
                }
                    break;
                case 19: //录像信息
                {
                    int sd_total = 0;
                    int sd_pro = 0;
                    int rec_all_day = 0;
                    int rec_alarm = 0;
                    int pic_type = 0;
                    // Storage and recording values are read on success; otherwise they stay 0.
                    if(code == 0)
                    {
                        sd_total = object.getInt("sd_total");
                        sd_pro = object.getInt("sd_pro");
                        rec_all_day = object.getInt("rec_all_day");
                        rec_alarm = object.getInt("rec_alarm");
                        pic_type = object.getInt("pic_type");
                    }
                    else if(code == -2)
                    {
                        no_permission();
                    }
                    if(recordSetDelegate != null)
                    {
                        recordSetDelegate.recordSetCallbackInfo(did, code, sd_total, sd_pro, rec_all_day, rec_alarm, pic_type);
                    }
                }
                    break;
                case 20: //录像设置
                {
                    int type = object.getInt("type");

                    // A permission refusal closes the session before the delegate is told.
                    if(code == -2)
                    {
                        no_permission();
                    }
                    if(recordSetDelegate != null)
                    {
                        recordSetDelegate.recordSetCallback(did, code, type);
                    }
                }
                    break;
                case 100: //设备请求拍照
                {
                    // A request from the device: the next usable frame is taken as a picture, and
                    // a reply with the same cmd and code 0 is sent, which also raises seq.
                    takePicture();

                    JSONObject reply = new JSONObject();
                    reply.put("cmd", cmd);
                    reply.put("code", 0);
                    sendData(reply.toString());
                }
                    break;
                // Commands not listed are ignored.
                default:
                    break;
            }
        }
        catch(Exception e)
        {
            CJLog.e(TAG, "qwe...parseCMD()" +
                    "...err=" + e.getMessage());
        }
    }

    //保存一个i帧
    private void write_i(byte[] data, int len)
    {
        // Writes len bytes of data from offset 3 into the fixed file test.h264, replacing any
        // earlier copy; data must hold at least len + 3 bytes.
        String file_path = Constant.IMAGE_PATH + "test.h264";
        FileOutputStream fop = null;
        File file = new File(file_path);
        try
        {
            fop = new FileOutputStream(file);
            fop.write(data, 3, len);

            fop.flush();

            fop.close();
            CJLog.e(TAG, "qwe...保存一个i 帧 path=" + file_path);
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////线程///////////////////////////////////////////////////////////////////////////
    private class CMDThread extends Thread
    {
        // The session this reader was started for; a later connect() gives the bean a new one.
        private final int cmdSession = session;

        /**
         * Runs until isCMDRuning is cleared by disconnect() or by a read error below, parsing each
         * command reply on this thread.
         */
        @Override
        public void run()
        {
            // Each reply is read into a 2048-byte buffer that is zeroed before the read.
            byte[] buf = new byte[2048];
            int[] len = new int[1];

            isCMDRuning = true;
            while(isCMDRuning)
            {
                CJLog.e(TAG, "qwe...hl_p2p_read()...开启读取指令");
                Arrays.fill(buf, (byte)0);
                // Reads through the current session field, while cmdSession keeps the handle this
                // reader was created for.
                int ret = DRABETO.hl_p2p_read(DevBean.this.session, CNL_CMD, buf, len, 0);
                if(ret == 0)
                {
                    // A successful read with no bytes is skipped.
                    if(len[0] > 0)
                    {
                        CJLog.e(TAG, "qwe...hl_p2p_read()...读取到指令 dataLen[0]=" + len[0]);
                        parseCMD(buf, len[0]);
                    }
                }
                else
                {
                    // A timeout only loops back to read again.
                    if(ret == DRABETO.HL_ERROR_TIME_OUT)
                    {
                        CJLog.e(TAG, "qwe...hl_p2p_read()...指令读取超时，继续读");

                    }
                    else if(ret < 0)
                    {
                        CJLog.e(TAG, "qwe...hl_p2p_read()...指令读取失败...ret=" + DRABETO.getDRABETOError(ret));
                        // The reader of a session that connect() has replaced just ends: the flag
                        // and the status belong to the new one.
                        if(cmdSession != session)
                        {
                            break;
                        }

                        // No permission is kept as the final status, so listeners can tell it
                        // apart from a plain drop, which is shown as HL_ERROR_DEVICE_OFF_LINE.
                        if(status != HL_CONNECT_STATUS_NO_PERMISSION)
                        {
                            status = DRABETO.HL_ERROR_DEVICE_OFF_LINE;
                        }
                        // The loop ends before any reconnection, so this reader stops and
                        // connect() starts a new CMDThread for the new session.
                        isCMDRuning = false;
                        notifyStatus();

                        // Only a close from the remote side triggers an automatic reconnect; other
                        // read errors leave the device offline.
                        if (ret == DRABETO.HL_ERROR_SESSION_REMOTE_CLOSE)
                        {
                            CJLog.e(TAG, "qwe...hl_p2p_read()..========对方关闭我，做一次连接尝试===========did=" + did);
                            connect();
                        }
                    }
                }
            }

            CJLog.e(TAG, "qwe...hl_p2p_read()..读取指令线程结束");
        }
    }

    /**
     * Started by parseCMD when the device confirms a video start; reads frames until isPlayVideo
     * is cleared, then releases the codec and reports the status again.
     */
    private class VideoThread extends Thread
    {
        @Override
        public void run()
        {
            CJLog.e(TAG, "qwe....读取视频线程开启");

            // Stays 1 until a key frame has been decoded; frames before that are skipped.
            int isFirst = 1;
            // The buffer is sized for a 2560 by 1440 frame at 1.5 bytes per pixel plus 20:
            // 3,686,400 * 3 / 2 + 20 = 5,529,620 bytes. It holds both the received frame and the
            // decoded output.
            wid = 2560;
            hei = 1440;
            int maxSize = wid*hei*3/2 + 20;
            byte[] buffer = new byte[maxSize];
            int[] size = new int[1];

            int[] width = new int[1];
            int[] height = new int[1];
            isPlayVideo = true;
            while(isPlayVideo)
            {
                int ret = DRABETO.hl_p2p_read(DevBean.this.session, CNL_VIDEO, buffer, size, 0);
                CJLog.e(TAG, "qwe...hl_p2p_read()..." +
                        " key=" + buffer[0] +
                        " size=" + size[0] +
                        " ret=" + DRABETO.getDRABETOError(ret));

                if(ret == 0 && size[0] > 0)
                {
                    // Byte 0 is the key-frame flag and the payload starts at byte 1, so its length
                    // is size[0] - 1.
                    byte keyFrame = buffer[0];
                    // MJPG frames are passed on undecoded at offset 1 with isCameraEvt true and
                    // width and height 0.
                    if(vid_fmt == DRABETO.HL_VIDEO_FMT_MJPG)
                    {
                        if(videoDelegate != null)
                        {
                            videoDelegate.videoStreamCallback(did, 1, true, buffer, 1, size[0] - 1, 0, 0);
                        }
                        if(isTakePic)
                        {
                            isTakePic = false;

                            long itime = System.currentTimeMillis()/1000;
                            // The picture is decoded with BitmapFactory and saved at JPEG quality
                            // 100 as <IMAGE_PATH><did>_<seconds>.jpg, then stored in MediaDB with
                            // type 0.
                            Bitmap myBitmap = BitmapFactory.decodeByteArray(buffer, 1, size[0]-1);
                            if(myBitmap != null)
                            {
                                try
                                {
                                    FileOutputStream out = new FileOutputStream(Constant.IMAGE_PATH + did + "_" + itime + ".jpg");
                                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    out.close();

                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                    MediaDB mediaDB = new MediaDB();
                                    mediaDB.setDid(did);
                                    mediaDB.setItime(itime);
                                    mediaDB.setDtime(formatter.format(new Date()));
                                    mediaDB.setType(0);
                                    mediaDB.save();

                                    if(videoDelegate != null)
                                    {
                                        videoDelegate.takePictureCallback(did, 0);
                                    }
                                }
                                catch(Exception e)
                                {
                                    CJLog.e(TAG, "qwe...VideoThread..退出时拍照 ret=" + DRABETO.getDRABETOError(ret));
                                    if(videoDelegate != null)
                                    {
                                        videoDelegate.takePictureCallback(did, -1);
                                    }
                                }
                            }
                            else
                            {
                                if(videoDelegate != null)
                                {
                                    videoDelegate.takePictureCallback(did, -1);
                                }
                            }
                        }
                        // On stop, the last frame is saved as <did>.jpg, replacing the earlier
                        // one, with no callback.
                        if(isVideoEnd)
                        {
                            isVideoEnd = false;
                            try
                            {
                                Bitmap myBitmap = BitmapFactory.decodeByteArray(buffer, 1, size[0]-1);
                                if(myBitmap != null)
                                {
                                    FileOutputStream out = new FileOutputStream(Constant.IMAGE_PATH + did + ".jpg");
                                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    out.close();

                                    CJLog.e(TAG, "qwe...VideoThread..退出时拍照 ret=" + DRABETO.getDRABETOError(ret));
                                }
                            }
                            catch(Exception e)
                            {
                                CJLog.e(TAG, "qwe...VideoThread..退出时拍照 ret=" + DRABETO.getDRABETOError(ret));
                            }
                        }
                    }
                    else
                    {
                        // Until the first key frame (flag 1), frames are dropped because they
                        // cannot be decoded on their own.
                        if(isFirst != 0 && keyFrame != 1)
                        {
                            CJLog.e(TAG, "qwe...播放视频，等待 i 帧");
                        }
                        else
                        {
                            // size[0] is set to the whole buffer length before the decode call,
                            // and the value it holds afterwards is used as the decoded data length
                            // by the picture and stream calls.
                            int video_size = size[0] - 1;
                            size[0] = maxSize;
                            if(isRecording)
                            {
                                // Recording takes the compressed payload before decoding, because
                                // the decoder writes its output into the same buffer from offset
                                // 0.
                                DRABETO.hl_codec_record_write_video(session, buffer, 1, video_size, keyFrame);
                            }

                            ret = DRABETO.hl_codec_video_decode(session, buffer, 1, video_size, buffer, 0, size, keyFrame, width, height);
                            if(ret == 0)
                            {
                                // The decoder's size is kept for later recordings and pictures.
                                wid = width[0];
                                hei = height[0];

                                if(isTakePic)
                                {
                                    isTakePic = false;

                                    long itime = System.currentTimeMillis()/1000;
                                    // The picture is written by the native layer from the decoded
                                    // frame at offset 0 and then recorded in MediaDB with type 0.
                                    ret = DRABETO.hl_codec_take_picture(Constant.IMAGE_PATH + did + "_" + itime + ".jpg", buffer, 0, size[0], wid, hei);
                                    CJLog.e(TAG, "qwe...VideoThread..拍照 ret=" + DRABETO.getDRABETOError(ret));
                                    if(ret == 0)
                                    {
                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                        MediaDB mediaDB = new MediaDB();
                                        mediaDB.setDid(did);
                                        mediaDB.setItime(itime);
                                        mediaDB.setDtime(formatter.format(new Date()));
                                        mediaDB.setType(0);
                                        mediaDB.save();

                                        if(videoDelegate != null)
                                        {
                                            videoDelegate.takePictureCallback(did, 0);
                                        }
                                    }
                                    else
                                    {
                                        if(videoDelegate != null)
                                        {
                                            videoDelegate.takePictureCallback(did, -1);
                                        }
                                    }
                                }
                                if(isVideoEnd)
                                {
                                    isVideoEnd = false;
                                    // On stop, the decoded frame is saved as <did>.jpg with no
                                    // callback.
                                    ret = DRABETO.hl_codec_take_picture(Constant.IMAGE_PATH + did + ".jpg", buffer, 0, size[0], wid, hei);
                                    CJLog.e(TAG, "qwe...VideoThread..退出时拍照 ret=" + DRABETO.getDRABETOError(ret));
                                }
                                if(videoDelegate != null)
                                {
                                    // Decoded frames go out with isCameraEvt false and the real
                                    // width and height.
                                    videoDelegate.videoStreamCallback(did, 1, false, buffer, 0, size[0], wid, hei);
                                }
                            }
                            else if(ret == DRABETO.HL_ERROR_CODEC_NOT_I_FRAME || ret == DRABETO.HL_ERROR_CODEC_FAIL)
                            {
                                CJLog.e(TAG, "qwe...hl_codec_video_decode()...这种情况等待I帧，ret=" +
                                        DRABETO.getDRABETOError(ret) + " key=" + keyFrame);
                                // Going back to waiting for a key frame; continue skips the reset
                                // of isFirst below.
                                isFirst = 1;
                                continue;
                            }
                            else if(ret == DRABETO.HL_ERROR_CODEC_ID_INVALID || ret == DRABETO.HL_ERROR_NOT_AVAILABLE)
                            {
                                CJLog.e(TAG, "qwe...hl_codec_video_decode()...这里需要结束解码.." +
                                        "ret=" + DRABETO.getDRABETOError(ret));
                                // These codec errors end the loop after this frame.
                                isPlayVideo = false;
                            }
                            isFirst = 0;
                        }
                    }
                }
                else
                {
                    // A timeout only loops back; any other negative read result ends the loop.
                    if(ret == DRABETO.HL_ERROR_TIME_OUT)
                    {
                        CJLog.e(TAG, "qwe...hl_p2p_read()...视频读取超时，继续读");
                    }
                    else if(ret < 0)
                    {
                        CJLog.e(TAG, "qwe...hl_p2p_read()...ret=" + DRABETO.getDRABETOError(ret));
                        isPlayVideo = false;
                    }
                }
            }

            // The codec is released for the current session once the loop ends, and notifyStatus
            // reports the unchanged status to Delegate.
            DRABETO.hl_codec_deinit(session);
            notifyStatus();
            CJLog.e(TAG, "qwe...VideoThread..读取视频线程 退出");
        }
    }
}
