/*
 * Wraps a native peer-to-peer and media library, loaded as drabeto_client, behind static native
 * methods for library setup, LAN search, session connect, read, write and close, audio and video
 * codec work, snapshots, recording and cloud download. Integer constants give the format,
 * connect-mode, online-status and error codes these calls use. Most natives return an int, where 0
 * is HL_ERROR_SUCCESSFUL and the listed failures are negative, and getDRABETOError turns such a
 * value into a readable message. One shared instance from getInstance holds an optional Delegate;
 * its public callback_* methods log each event and pass four kinds of event on to that Delegate
 * when one is set.
 */
package com.drabeto;

import com.quamevan.CJLog;

public class DRABETO {
    /**
     * Used as the tag argument of every CJLog.e call in the callback methods below.
     */
    private static final String TAG = "DRABETO";
    public static final String SVR = "DAS-B2971ECFA30D8EDBDB29EAA1274B5420FC246EDCF68C4364886B2D547FB705EBC02021C5295F1311AD4586A030BBD580DC3E4B6D5751F266D59214C97525DC43EFB310E6E3B62FDAA76AA95B62898420";

    /**
     * Plain constant 0; the message for HL_ERROR_IS_P2P_CALLBACK_DATA (-36) says that when the
     * library delivers data through callbacks the caller should not read it with hl_p2p_read.
     */
    public static final int is_callback_data = 0;
    /**
     * 0 here is the same value as HL_VIDEO_FMT_H264.
     */
    public static final int video_format = 0;

    /**
     * Receives the events that the matching callback_* methods forward; callback_connect_status
     * and callback_session_data have no method here, so they never reach a delegate.
     */
    public interface Delegate {
        /**
         * callback_search_lan passes its bEnd argument here unchanged as dwEnd.
         */
        void callback_search_lan(String sn, int dwEnd);
        void callback_cloud_progress(int session, long ulTotal, long ulNowPos);
        void callback_cloud_result(int session, String path);
        void callback_bandwidth(int session, int send_bw, int recv_bw);

    }

    /**
     * Starts as null and may stay null; every forwarding callback checks it first, so events are
     * then only logged or dropped.
     */
    private Delegate delegate;
    /**
     * Replaces any earlier delegate; passing null stops forwarding while the logging in the
     * callbacks goes on.
     */
    public void setDelegate(Delegate del){
        delegate = del;
    }

    public static native int hl_p2p_search_lan();
    /**
     * The only non-static native declared here, so the native side gets the DRABETO object it is
     * called on; calling it on getInstance() keeps that object the same one whose delegate
     * setDelegate fills.
     */
    public native int hl_p2p_set_callback();

    /**
     * Per its error codes, a second call can yield HL_ERROR_ALREADY_INITIALIZED (-2) and a bad
     * license HL_ERROR_INVALID_LICENSE (-8).
     */
    public static native int hl_p2p_init(String strLicense, int type, int maxSession, int mode, int reserved);

    public static native int hl_p2p_deinit();
    public static native int hl_p2p_get_version();

    /**
     * pEnc is a byte array passed straight to the library; dwTmo is the timeout value for the
     * attempt, and -3 (time out) is described as safe to repeat.
     */
    public static native int hl_p2p_connect(String strDID, int nType, int dwTmo, byte[] pEnc);

    /**
     * Same as hl_p2p_connect but with an explicit server string strSvr.
     */
    public static native int hl_p2p_connect_by_server(String strDID, int nType, int dwTmo, String strSvr, byte[] pEnc);
    public static native int hl_p2p_connect_by_ip(String strIP, int dwPort);


    /**
     * dwReadSize is an array so the native code can write the number of bytes read back into
     * element 0; a Java int could not carry a value out. HL_ERROR_BUFF_LEN (-23) means pBuf was
     * too small.
     */
    public static native int hl_p2p_read(int session, int nIndex, byte[] pBuf, int[] dwReadSize, int dwTmo);
    /**
     * The error messages tie several codes to sending: -24 for a zero dwSize, -25 for data above
     * 2M, -22 when the local send buffer is full and -21 when the remote receive buffer is full.
     */
    public static native int hl_p2p_write(int session, int nIndex, byte[] pBuf, int dwSize, boolean bReliable);
    // 打断阻塞中的读取
    public static native int hl_p2p_read_break(int session, int nIndex);

    /**
     * Two separate close calls exist; after a local close the error list has
     * HL_ERROR_SESSION_LOCAL_CLOSE (-16) for that session.
     */
    public static native int hl_p2p_force_close(int session);
    public static native int hl_p2p_close(int session);
    /**
     * Returns an int status for the session, such as -15 when the peer closed it or -17 when the
     * heartbeat timed out and a reconnect is needed.
     */
    public static native int hl_p2p_check(int session);

    public static native int hl_p2p_connect_break();

    // get session count
    public static native int hl_p2p_get_session_count();

    /**
     * dwSend and dwRead are output arrays, read from element 0 after the call returns.
     */
    public static native int hl_p2p_check_buffer(int session, int nIndex, int[] dwSend, int[] dwRead);

    ///////////////
    public static final int HL_AUDIO_FMT_AAC = 0;
    public static final int HL_AUDIO_FMT_G711_A = 1;
    public static final int HL_AUDIO_FMT_G711_U = 2;
    public static final int HL_AUDIO_FMT_PCM = 3;

    // 类型定义
    public static final int HL_VIDEO_FMT_H264 = 0;
    public static final int HL_VIDEO_FMT_H265 = 1;
    public static final int HL_VIDEO_FMT_MJPG = 2;
    /**
     * 0 is the same value as HL_AUDIO_FMT_AAC; together with 16000 Hz and one channel these
     * describe the audio settings kept beside the codec calls.
     */
    public static final int audio_format = 0;
    public static final int audio_sample = 16000;
    public static final int audio_channel = 1;

    /////////////////////////////////////////////////////////////////////////////////////////////
    static {
        // Loading the library here ties it to class initialisation, so every static native below
        // can be called as soon as DRABETO is first touched, without creating an instance.
        System.loadLibrary("drabeto_client");
    }
    /**
     * Created lazily by getInstance and kept for the life of the class.
     */
    private static DRABETO instance;
    /**
     * The first call builds the object and later calls return that same object, so the delegate
     * set on it is shared by every caller.
     */
    public static DRABETO getInstance() {
        if (instance == null) {
            instance = new DRABETO();
        }
        return instance;
    }

    /**
     * Builds "code text", for example -3 gives "-3 操作超时，可以重复操作" and 0 gives "0 成功操作"; it never
     * returns null.
     */
    public static String getDRABETOError(int error){
        String ret = "";
        // The case labels refer to constants declared lower in the class, which Java allows
        // because they are compile-time constants; each value appears once, so no two cases clash.
        switch(error){
            case HL_ERROR_IS_P2P_CALLBACK_DATA:
                ret = error + " 你开启了p2p库回调数据，不需要你去读数据";
                break;
            case HL_ERROR_CLOUD_CONNECT_SVR_FAIL:
                ret = error + " 云服务器连接失败";
                break;
            case HL_ERROR_CLOUD_DOMAIN_PARSE_FAIL:
                ret = error + " 云端服务器域名解析失败";
                break;

            /**	上层保存解码或者编码后数据的buff太小 *	*/
            case HL_ERROR_CODEC_DEST_BUFF_TOO_SMALL:
                ret = error + " 上层保存解码或编码后数据的buff太小";
                break;
            /**	需要i帧 *	*/
            case HL_ERROR_CODEC_NOT_I_FRAME:
                ret = error + " 需要i帧";
                break;
            /**	cid无效 *	*/
            case HL_ERROR_CODEC_ID_INVALID:
                ret = error + " cid无效";
                break;
            /**	音视频编解码拍照录像等失败 *	*/
            case HL_ERROR_CODEC_FAIL:
                ret = error + " 音视频编解码拍照录像等失败";
                break;
            /**	文件路径太长 *	*/
            case HL_ERROR_PATH_TOO_LENGTH:
                ret = error + " 文件路径太长";
                break;
            /**	打开文件失败 *	*/
            case HL_ERROR_OPEN_FILE_FAIL:
                ret = error + " 打开文件失败";
                break;
            /**	库没有开发该功能 *	*/
            case HL_ERROR_NOT_AVAILABLE:
                ret = error + " 库没有开发该功能，请联系示例厂商";
                break;
            /**	无效数据 *	*/
            case HL_ERROR_DATA_INVALID:
                ret = error + " 无效数据";
                break;
            /**发送的数据最大不超过2M	*/
            case HL_ERROR_DATA_MAX_2M:
                ret = error + " 发送的数据最大不超过2M";
                break;
            /**	发送的数据必须大于0 *	*/
            case HL_ERROR_DATA_LEN_ZERO:
                ret = error + " 发送的数据必须大于0";
                break;
            /**	读取数据的上层buff太小 *	*/
            case HL_ERROR_BUFF_LEN:
                ret = error + " 读取数据的上层buff太小";
                break;
            /**	我方发送buff满了	*/
            case HL_ERROR_BUFF_FULL_LOCAL:
                ret = error + " 我方发送buff满了";
                break;
            /**	对方接收buff满了	*/
            case HL_ERROR_BUFF_FULL_REMOTE:
                ret = error + " 对方接收buff满了";
                break;
            /**	主动打断连接	*/
            case HL_ERROR_CONNECT_BREAK:
                ret = error + " 主动打断连接";
                break;
            /**	主动打断监听	*/
            case HL_ERROR_LISTEN_BREAK:
                ret = error + " 主动打断监听";
                break;
            /**	session 超出连接数	*/
            case HL_ERROR_SESSION_MAX:
                ret = error + " session 超出连接数";
                break;
            /**	底层心跳超时，需要重新连接	*/
            case HL_ERROR_SESSION_ALIVE_TIMEOUT_CLOSE:
                ret = error + " 底层⼼跳超时，需要重新连接";
                break;
            /**	我方关闭了session	*/
            case HL_ERROR_SESSION_LOCAL_CLOSE:
                ret = error + " 我方关闭了session";
                break;
            /**	对方关闭了session	*/
            case HL_ERROR_SESSION_REMOTE_CLOSE:
                ret = error + " 对方关闭了session";
                break;
            /**	session无效	*/
            case HL_ERROR_SESSION_INVALID_HANDLE:
                ret = error + " session无效";
                break;
            /**	域名解析失败	*/
            case HL_ERROR_DNS_RESOLVE_FAIL:
                ret = error + " 域名解析失败";
                break;
            /**	没有可用的转发服务器	*/
            case HL_ERROR_NO_RELAY_SERVER_AVAILABLE:
                ret = error + " 没有可用的转发服务器";
                break;
            /**	DID过期，被加入黑名单	*/
            case HL_ERROR_DID_OUT_OF_DATE:
                ret = error + " DID过期，被加入黑名单";
                break;
            /**	设备不在线	*/
            case HL_ERROR_DEVICE_OFF_LINE:
                ret = error + " 设备不在线";
                break;
            /**	无效前缀	*/
            case HL_ERROR_INVALID_PREFIX:
                ret = error + " 无效前缀";
                break;
            /**	无效LICENSE	*/
            case HL_ERROR_INVALID_LICENSE:
                ret = error + " 无效LICENSE";
                break;
            /**	无效DID	*/
            case HL_ERROR_INVALID_ID:
                ret = error + " 无效DID";
                break;
            /**	无效参数	*/
            case HL_ERROR_INVALID_PARAMETER:
                ret = error + " 无效参数";
                break;
            /**	无效加密字符串	*/
            case HL_ERROR_INVALID_INIT_STRING:
                ret = error + " 无效加密字串";
                break;
            /**	内存分配失败	*/
            case HL_ERROR_FAIL_TO_ALLOCATE_MEMORY:
                ret = error + " 内存分配失败";
                break;
            /**	操作超时，可以重复操作	*/
            case HL_ERROR_TIME_OUT:
                ret = error + " 操作超时，可以重复操作";
                break;
            /**	已经初始化好了，不需要再初始化	*/
            case HL_ERROR_ALREADY_INITIALIZED:
                ret = error + " 已经初始化好了，不需要再初始化";
                break;
            /**	库未初始化*/
            case HL_ERROR_NO_INITIALIZED:
                ret = error + " 库未初始化";
                break;
            /**	成功操作*/
            case HL_ERROR_SUCCESSFUL:
                ret = error + " 成功操作";
                break;
            // Any value without a case, such as 5 or -37, gives e.g. "5 未知错误".
            default:
                ret = error + " 未知错误";
                break;

        }
        return ret;
    }

    // 成功操作
    public static final int HL_ERROR_SUCCESSFUL = 0;
    // 库未初始化
    public static final int HL_ERROR_NO_INITIALIZED = -1;
    // 已经初始化好了，不需要再初始化
    public static final int HL_ERROR_ALREADY_INITIALIZED = -2;
    // 操作超时，可以重复操作
    public static final int HL_ERROR_TIME_OUT = -3;
    // 内存分配失败
    public static final int HL_ERROR_FAIL_TO_ALLOCATE_MEMORY = -4;
    // 无效加密字符串
    public static final int HL_ERROR_INVALID_INIT_STRING = -5;
    // 无效参数
    public static final int HL_ERROR_INVALID_PARAMETER = -6;
    // 无效DID
    public static final int HL_ERROR_INVALID_ID = -7;
    // 无效LICENSE
    public static final int HL_ERROR_INVALID_LICENSE = -8;
    // 无效前缀
    public static final int HL_ERROR_INVALID_PREFIX = -9;
    // 设备不在线
    public static final int HL_ERROR_DEVICE_OFF_LINE = -10;
    // DID过期，被加入黑名单
    public static final int HL_ERROR_DID_OUT_OF_DATE = -11;
    // 没有可用的转发服务器
    public static final int HL_ERROR_NO_RELAY_SERVER_AVAILABLE = -12;
    // 域名解析失败
    public static final int HL_ERROR_DNS_RESOLVE_FAIL = -13;
    // session无效
    public static final int HL_ERROR_SESSION_INVALID_HANDLE = -14;
    // 对方关闭了session
    public static final int HL_ERROR_SESSION_REMOTE_CLOSE = -15;
    // 我方关闭了session
    public static final int HL_ERROR_SESSION_LOCAL_CLOSE = -16;
    // 底层心跳超时，需要重新连接
    public static final int HL_ERROR_SESSION_ALIVE_TIMEOUT_CLOSE = -17;
    // session 超出连接数
    public static final int HL_ERROR_SESSION_MAX = -18;
    // 主动打断监听
    public static final int HL_ERROR_LISTEN_BREAK = -19;
    // 主动打断连接
    public static final int HL_ERROR_CONNECT_BREAK = -20;
    // 对方接收buff满了
    public static final int HL_ERROR_BUFF_FULL_REMOTE = -21;
    // 我方发送buff满了
    public static final int HL_ERROR_BUFF_FULL_LOCAL = -22;
    // 读取数据的上层buff太小
    public static final int HL_ERROR_BUFF_LEN = -23;
    // 发送的数据必须大于0
    public static final int HL_ERROR_DATA_LEN_ZERO = -24;
    // 发送的数据最大不超过2M
    public static final int HL_ERROR_DATA_MAX_2M = -25;
    // 无效数据
    public static final int HL_ERROR_DATA_INVALID = -26;
    // 库没有开发该功能
    public static final int HL_ERROR_NOT_AVAILABLE = -27;
    // 打开文件失败
    public static final int HL_ERROR_OPEN_FILE_FAIL = -28;
    // 文件路径太长
    public static final int HL_ERROR_PATH_TOO_LENGTH = -29;
    // 音视频编解码拍照录像等失败
    public static final int HL_ERROR_CODEC_FAIL = -30;
    // cid无效
    public static final int HL_ERROR_CODEC_ID_INVALID = -31;
    // 需要i帧
    public static final int HL_ERROR_CODEC_NOT_I_FRAME = -32;
    // 上层保存解码或者编码后数据的buff太小
    public static final int HL_ERROR_CODEC_DEST_BUFF_TOO_SMALL = -33;
    // 云端服务器域名解析失败
    public static final int HL_ERROR_CLOUD_DOMAIN_PARSE_FAIL = -34;
    // 云服务器连接失败
    public static final int HL_ERROR_CLOUD_CONNECT_SVR_FAIL = -35;
    // 你开启了p2p库回调数据，不需要你去读数据
    public static final int HL_ERROR_IS_P2P_CALLBACK_DATA = -36;

    ///////////////

    // 连接模式
    public static final int HL_CONNECT_MODE_ALL = 0; // 局域网，p2p，中转依次尝试连接
    public static final int HL_CONNECT_MODE_LAN_ONLY = 1; // 仅尝试局域网连接
    public static final int HL_CONNECT_MODE_P2P = 2; // 局域网，p2p依次尝试连接
    public static final int HL_CONNECT_MODE_SRELAY = 3; // 仅尝试中转连接
    public static final int HL_CONNECT_MODE_FAST = 4; // 局域网，p2p，中转全开，同时尝试连接

    // 在线状态
    public static final int HL_CONNECT_STATUS_UNKNOW = 0; // 未知状态
    public static final int HL_CONNECT_STATUS_ONLINE_LAN = 1; // 局域网连接
    public static final int HL_CONNECT_STATUS_ONLINE_P2P = 2; // P2P模式
    public static final int HL_CONNECT_STATUS_ONLINE_DEV_RELAY = 3; // 设备转发
    public static final int HL_CONNECT_STATUS_ONLINE_PLAT_RELAY = 4; // 平台中转
    public static final int HL_CONNECT_STATUS_ONLINE_SVR_RELAY = 5; // 服务器中转

    ///////////////
    static public native String hl_encrypt(String maxPasswordLen);
    static public native String hl_decode(String maxPasswordLen);

    /**
     * Codec state is kept per nIndex, so the same index must be passed to the encode, decode and
     * record calls and finally to hl_codec_deinit.
     */
    public static native int hl_codec_init(int nIndex, int nAudioFormat, int nVideoFormatAAC, int nVideoFormatMJPG, int nVideoFormatH264);
    public static native int hl_codec_deinit(int nIndex);

    /**
     * src_offset and src_len select the input bytes, dest_offset is where output starts, and
     * dest_len[0] is written back with the output length; -33 means dest_data was too small.
     */
    public static native int hl_codec_audio_encode(int nIndex, byte[] src_data, int src_offset, int src_len, byte[] dest_data, int dest_offset, int[] dest_len);

    public static native int hl_codec_audio_decode(int nIndex, byte[] src_data, int src_offset, int src_len, byte[] dest_data, int dest_offset, int[] dest_len);
    /**
     * dest_len, width and height are arrays so the decoder can return values through them. isKey
     * is a plain int, so it can only be an input.
     */
    public static native int hl_codec_video_decode(int nIndex, byte[] src_data, int src_offset, int src_len, byte[] dest_data, int dest_offset, int[] dest_len, int isKey, int[] width, int[] height);

    /**
     * Takes a buffer with its width and height; -28 and -29 cover a file that fails to open or a
     * path that is too long.
     */
    public static native int hl_codec_take_picture(String strFilename, byte[] buffer, int offset, int len, int width, int height);

    /**
     * Starts a recording on nIndex; the write calls feed it audio and video NAL data, and
     * hl_codec_record_stop ends it with the same index.
     */
    public static native int hl_codec_record_start(int nIndex, String strPath, int width, int height);
    public static native int hl_codec_record_write_audio(int nIndex, byte[] audio_data, int offset, int audio_len);
    /**
     * isKey marks key frames; the codec error list has -32 for the case where an I-frame is
     * needed.
     */
    public static native int hl_codec_record_write_video(int nIndex, byte[] nal_data, int offset, int nal_len, int isKey);
    public static native int hl_codec_record_stop(int nIndex);

    /**
     * Progress and completion are reported through callback_cloud_progress and
     * callback_cloud_result; -34 and -35 cover cloud domain and connect failures.
     */
    public static native int hl_cloud_download(int nIndex, String strFolder, int nFlag, String user, String pass, String filename, String url, String strSvr);

    // 播放码率
    public void callback_bandwidth(int session, int send_bw, int recv_bw){
        // Logs each report at error level before forwarding, so it is seen even with no delegate
        // set.
        CJLog.e(TAG, "qwe....callback_bandwidth()...session=" + session + " send_bw=" + send_bw + " recv_bw=" + recv_bw);
        if(delegate != null) delegate.callback_bandwidth(session, send_bw, recv_bw);
    }
    // 云端下载报告进度
    public void callback_cloud_progress(int session, long ulTotal, long ulNowPos){
        // ulTotal and ulNowPos are passed on unchanged; no percentage is worked out here.
        CJLog.e(TAG, "qwe....callback_cloud_progress()...total=" + ulTotal + " pos=" + ulNowPos);
        if(delegate != null) delegate.callback_cloud_progress(session, ulTotal, ulNowPos);
    }

    // 云端下载结束
    public void callback_cloud_result(int session, String strFullPathName){
        // Only forwards, with no log line, so with no delegate the result is dropped silently.
        if(delegate != null) delegate.callback_cloud_result(session, strFullPathName);
    }

    // 连接状态反馈
    public void callback_connect_status(int session, int dwStatus){
        // Only logs; dwStatus matches the HL_CONNECT_STATUS_* values such as 1 for LAN or 5 for
        // server relay.
        CJLog.e(TAG, "qwe....callback_connect_status()...session=" + session + " status=" + dwStatus);
    }

    // 回调模式下的会话数据
    public void callback_session_data(int session, int channel, byte[] buf, int nLen) {
    }

    // 局域网扫描结果
    public void callback_search_lan(String sn,int bEnd){
        // Each found device and the end marker go to the delegate through the same method, with
        // bEnd telling them apart.
        CJLog.e(TAG, "qwe....callback_search_lan()...did=" + sn + " bEnd=" + bEnd);
        if(delegate != null) delegate.callback_search_lan(sn, bEnd);
    }
}
