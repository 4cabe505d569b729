/*
 * Stand-in for libdrabeto_client, the native P2P/codec library that com.drabeto.DRABETO loads
 * with System.loadLibrary("drabeto_client"). The real library cannot be had, so this one only
 * gives every native method of DRABETO.java a body, so that the class loads and its callers run.
 *
 * It acts as a licence server that always refuses: hl_p2p_init turns down every licence string
 * with HL_ERROR_INVALID_LICENSE and initialises nothing. There is no key and no way around the
 * refusal. Every P2P call after it answers HL_ERROR_NO_INITIALIZED, and every codec, audio,
 * video and cloud call answers HL_ERROR_NOT_AVAILABLE. The codes are the values in DRABETO.java.
 *
 * No argument is read and no out-parameter is written.
 */
#include <jni.h>

#define HL_ERROR_NO_INITIALIZED   (-1)
#define HL_ERROR_INVALID_LICENSE  (-8)
#define HL_ERROR_NOT_AVAILABLE    (-27)

#define HL_VERSION 1

/* Underscores in the Java names are written "_1" in JNI symbol names. */
#define DRABETO_INT(name, code, ...) \
    JNIEXPORT jint JNICALL Java_com_drabeto_DRABETO_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__) \
    { return code; }
#define DRABETO_STRING(name, ...) \
    JNIEXPORT jstring JNICALL Java_com_drabeto_DRABETO_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__) \
    { return NULL; }

/* Licence check: always refused, nothing is initialised. */
DRABETO_INT(hl_1p2p_1init, HL_ERROR_INVALID_LICENSE,
            jstring strLicense, jint type, jint maxSession, jint mode, jint reserved)

DRABETO_INT(hl_1p2p_1get_1version, HL_VERSION)

/* P2P: the library is never initialised. */
DRABETO_INT(hl_1p2p_1deinit, HL_ERROR_NO_INITIALIZED)
DRABETO_INT(hl_1p2p_1search_1lan, HL_ERROR_NO_INITIALIZED)
DRABETO_INT(hl_1p2p_1connect, HL_ERROR_NO_INITIALIZED,
            jstring strDID, jint nType, jint dwTmo, jbyteArray pEnc)
DRABETO_INT(hl_1p2p_1connect_1by_1server, HL_ERROR_NO_INITIALIZED,
            jstring strDID, jint nType, jint dwTmo, jstring strSvr, jbyteArray pEnc)
DRABETO_INT(hl_1p2p_1connect_1by_1ip, HL_ERROR_NO_INITIALIZED, jstring strIP, jint dwPort)
DRABETO_INT(hl_1p2p_1read, HL_ERROR_NO_INITIALIZED,
            jint session, jint nIndex, jbyteArray pBuf, jintArray dwReadSize, jint dwTmo)
DRABETO_INT(hl_1p2p_1write, HL_ERROR_NO_INITIALIZED,
            jint session, jint nIndex, jbyteArray pBuf, jint dwSize, jboolean bReliable)
DRABETO_INT(hl_1p2p_1read_1break, HL_ERROR_NO_INITIALIZED, jint session, jint nIndex)
DRABETO_INT(hl_1p2p_1force_1close, HL_ERROR_NO_INITIALIZED, jint session)
DRABETO_INT(hl_1p2p_1close, HL_ERROR_NO_INITIALIZED, jint session)
DRABETO_INT(hl_1p2p_1check, HL_ERROR_NO_INITIALIZED, jint session)
DRABETO_INT(hl_1p2p_1connect_1break, HL_ERROR_NO_INITIALIZED)
DRABETO_INT(hl_1p2p_1get_1session_1count, HL_ERROR_NO_INITIALIZED)
DRABETO_INT(hl_1p2p_1check_1buffer, HL_ERROR_NO_INITIALIZED,
            jint session, jint nIndex, jintArray dwSend, jintArray dwRead)

/* The only instance method, so its second argument is the DRABETO object. */
JNIEXPORT jint JNICALL Java_com_drabeto_DRABETO_hl_1p2p_1set_1callback(JNIEnv *env, jobject thiz)
{ return HL_ERROR_NO_INITIALIZED; }

/* Encryption helpers: nothing to give back. */
DRABETO_STRING(hl_1encrypt, jstring maxPasswordLen)
DRABETO_STRING(hl_1decode, jstring maxPasswordLen)

/* Codec, audio, video and cloud: not in this stand-in. */
DRABETO_INT(hl_1codec_1init, HL_ERROR_NOT_AVAILABLE,
            jint nIndex, jint nAudioFormat, jint nVideoFormatAAC, jint nVideoFormatMJPG,
            jint nVideoFormatH264)
DRABETO_INT(hl_1codec_1deinit, HL_ERROR_NOT_AVAILABLE, jint nIndex)
DRABETO_INT(hl_1codec_1audio_1encode, HL_ERROR_NOT_AVAILABLE,
            jint nIndex, jbyteArray src_data, jint src_offset, jint src_len, jbyteArray dest_data,
            jint dest_offset, jintArray dest_len)
DRABETO_INT(hl_1codec_1audio_1decode, HL_ERROR_NOT_AVAILABLE,
            jint nIndex, jbyteArray src_data, jint src_offset, jint src_len, jbyteArray dest_data,
            jint dest_offset, jintArray dest_len)
DRABETO_INT(hl_1codec_1video_1decode, HL_ERROR_NOT_AVAILABLE,
            jint nIndex, jbyteArray src_data, jint src_offset, jint src_len, jbyteArray dest_data,
            jint dest_offset, jintArray dest_len, jint isKey, jintArray width, jintArray height)
DRABETO_INT(hl_1codec_1take_1picture, HL_ERROR_NOT_AVAILABLE,
            jstring strFilename, jbyteArray buffer, jint offset, jint len, jint width, jint height)
DRABETO_INT(hl_1codec_1record_1start, HL_ERROR_NOT_AVAILABLE,
            jint nIndex, jstring strPath, jint width, jint height)
DRABETO_INT(hl_1codec_1record_1write_1audio, HL_ERROR_NOT_AVAILABLE,
            jint nIndex, jbyteArray audio_data, jint offset, jint audio_len)
DRABETO_INT(hl_1codec_1record_1write_1video, HL_ERROR_NOT_AVAILABLE,
            jint nIndex, jbyteArray nal_data, jint offset, jint nal_len, jint isKey)
DRABETO_INT(hl_1codec_1record_1stop, HL_ERROR_NOT_AVAILABLE, jint nIndex)
DRABETO_INT(hl_1cloud_1download, HL_ERROR_NOT_AVAILABLE,
            jint nIndex, jstring strFolder, jint nFlag, jstring user, jstring pass, jstring filename,
            jstring url, jstring strSvr)
