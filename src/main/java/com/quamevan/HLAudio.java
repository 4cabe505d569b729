/*
 * Runs two-way audio for one P2P session. A sender thread reads microphone PCM, encodes it unless
 * the format is PCM, and writes it to the audio channel. A player thread reads that channel,
 * decodes the data and plays it through an AudioTrack. The single instance holds the recorder, the
 * track and the effect objects; start, stop and release are synchronized on it, and the threads
 * watch volatile run flags and their own thread reference. setContext must come before startTalk
 * because the permission check uses the context, and starting talk before listen lets the track
 * join the recorder's audio session.
 */
package com.quamevan;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import androidx.core.app.ActivityCompat;

import com.drabeto.DRABETO;

public class HLAudio {
    private static final String TAG="HLAudio";

    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    /**
     * Stays -1 until a recorder is made; initTrack passes it to the track only when it is not -1.
     */
    private int audioSessionId = -1;
    private byte[] rec_buf;
    /**
     * Bytes taken per microphone read, capped at 640 by initRecorder.
     */
    private int rec_buf_size;

    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl gainControl;

    // Read by the sender and player threads while other threads change them.
    private volatile boolean isRecordRunning = false;
    private volatile boolean isPlayRunning = false;
    // The one sender and the one player that may run: an older thread ends at its next check.
    private volatile Thread talkThread;
    private volatile Thread listenThread;
    private int session;
    private int aud_fmt;
    private int aud_sample;
    private int aud_channel;
    /**
     * Read by the player thread to decide whether to also write received AAC frames into the MP4
     * recording.
     */
    private boolean isRecordMp4;


    private Context mCtx;
    private static HLAudio audio;

    private HLAudio() {
    }

    public static HLAudio getInstance() {
        if(audio == null)
            audio = new HLAudio();
        return audio;

    }
    public void setContext(Context context) {
        this.mCtx = context;
    }

    /**
     * Frees talk first, then listen, then the three effect objects. Each step does nothing if its
     * object is absent.
     */
    public synchronized void release() {
        releaseTalk();
        releaseListen();
        releaseAEC();
        releaseNS();
        releaseGain();
    }

    /**
     * Only stores values. startTalk and startListen overwrite session and format with their own
     * arguments.
     */
    public void setSession(int session, int fmt, int sample, int channel) {
        this.session = session;
        this.aud_fmt = fmt;
        this.aud_sample = sample;
        this.aud_channel = channel;
    }

    //回声抑制
    public boolean isAECAailable() {
        return AcousticEchoCanceler.isAvailable();
    }

    //降噪
    public boolean isNSAvailable() {
        return NoiseSuppressor.isAvailable();
    }

    //自动增益
    public boolean isGainAvailable() {
        return AutomaticGainControl.isAvailable();
    }

    //初始化回声抑制器
    private boolean initAEC(int audioSessionId)
    {
        // A second call while a canceller exists returns false without making another. Otherwise
        // the result is whether enabling took effect.
        if(echoCanceler != null)
            return false;

        echoCanceler = AcousticEchoCanceler.create(audioSessionId);
        echoCanceler.setEnabled(true);
        CJLog.e(TAG,"qwe...初始化回声抑制 ");
        return echoCanceler.getEnabled(); //是否成功
    }

    //释放回声抑制器
    private void releaseAEC() {
        if(echoCanceler != null) {
            echoCanceler.setEnabled(false);
            echoCanceler.release();
            // Reset to null so a later init can create a fresh one.
            echoCanceler = null;
        }
    }

    private boolean initNS(int audioSessionId) {
        // Follows the same pattern as initAEC: returns false if a suppressor already exists,
        // otherwise whether it ended up enabled.
        if(noiseSuppressor != null)
            return false;

        noiseSuppressor = NoiseSuppressor.create(audioSessionId);
        noiseSuppressor.setEnabled(true);
        CJLog.e(TAG,"qwe...初始化降噪");
        return noiseSuppressor.getEnabled();
    }

    private void releaseNS() {
        if(noiseSuppressor != null) {
            noiseSuppressor.setEnabled(false);
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
    }

    private boolean initGain(int audioSessionId) {
        // Follows the same pattern as initAEC, for automatic gain control.
        if(gainControl != null)
            return false;

        gainControl = AutomaticGainControl.create(audioSessionId);
        gainControl.setEnabled(true);
        CJLog.e(TAG,"qwe...初始化自动增益");
        return gainControl.getEnabled();
    }

    private void releaseGain() {
        if(gainControl != null) {
            gainControl.setEnabled(false);
            gainControl.release();
            gainControl = null;
        }
    }

    private boolean initRecorder(int sample, int chs) {
        // Mono unless exactly two channels are requested.
        int channelConfig = chs == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        //缓冲区 !!! 单位是byte
        rec_buf_size = AudioRecord.getMinBufferSize(sample, channelConfig, audioFormat);

        //检查是否有录音权限
        if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.RECORD_AUDIO) !=  PackageManager.PERMISSION_GRANTED) {
            // Without RECORD_AUDIO no recorder is made, and startTalk gives up.
            return false;
        }

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sample, channelConfig, audioFormat, rec_buf_size);
        if(audioRecord == null)
            return false;

        // Capping means each read takes at most 640 bytes. At 8000 Hz mono 16-bit that is 320
        // samples, or 40 ms of sound, while the recorder itself keeps the larger minimum buffer.
        if(rec_buf_size > 640)
            rec_buf_size = 640;
        rec_buf = new byte[rec_buf_size];

        // Kept so initTrack can place the player in the same audio session.
        audioSessionId = audioRecord.getAudioSessionId();
        CJLog.e(TAG,"qwe....startTalk()...录音开启 成功");
        return true;
    }

    public synchronized void startTalk(int session, int fmt, int sample, int chs) {
        // A recorder from another session is freed first. For the same session it is reused with
        // the sample rate and channels it was made with, and the new sample and chs are ignored.
        if(audioRecord != null && this.session != session) {
            releaseTalk();
        }

        // A second start while a sender runs changes nothing.
        if(isRecordRunning)
            return;
        isRecordRunning = true;

        if(audioRecord == null && !initRecorder(sample, chs)) {
            // Without the microphone nothing is sent, and a later call may try again.
            isRecordRunning = false;
            return;
        }

        this.session = session;
        this.aud_fmt = fmt;

        // The thread keeps its own reference, so a release() on another thread cannot null it
        // under the thread's feet.
        final AudioRecord recorder = audioRecord;
        talkThread = new Thread(new Runnable() {
            @Override
            public void run() {

                CJLog.e(TAG,"qwe...startTalk()...开始发送音频");
                byte[] aac_data = new byte[4096];
                aac_data[0] = 0;
                int aRet;

                int[] r_len_u = new int[1];
                int[] w_len_u = new int[1];
                int ret;
                int chk;
                boolean loop;

                recorder.startRecording();
               
                // The loop also ends when talkThread points at a newer thread, so a sender left
                // over from a restart exits on its own.
                while(isRecordRunning && talkThread == Thread.currentThread()) {
                    
                    //读音频
                    aRet = recorder.read(rec_buf, 0, rec_buf_size);
                    // Short or failed reads are dropped rather than sent, so every packet is built
                    // from a full buffer.
                    if(aRet <= 0 || aRet != rec_buf_size) {
                        CJLog.e(TAG,"qwe...读取数据失败 aRet="+aRet);
                        continue;
                    }

                    loop = true;
                    // Any exception, such as an interrupt during the 10 ms sleep, is swallowed,
                    // and the loop goes on with the next read.
                    try {
                        // 等待发送缓冲区有空间
                        while (loop && isRecordRunning) {
                            r_len_u[0] = 0;
                            w_len_u[0] = 0;
                            // Polls every 10 ms while either side reports a full buffer or more
                            // than 256*1024 = 262144 bytes wait to be written. Any other negative
                            // result clears the run flag, but this packet is still encoded and
                            // written once.
                            chk = DRABETO.hl_p2p_check_buffer(session, DevBean.CNL_AUDIO, r_len_u, w_len_u);
                            if(chk == DRABETO.HL_ERROR_BUFF_FULL_REMOTE || chk == DRABETO.HL_ERROR_BUFF_FULL_LOCAL || w_len_u[0] > 256*1024) {
                                Thread.sleep(10);
                            } else {
                                loop = false;
                                if(chk < 0) {
                                    //这里需要结束
                                    CJLog.e(TAG,"qwe...hl_p2p_check_buffer()...需要结束 ret="+DRABETO.getDRABETOError(chk));
                                    isRecordRunning = false;
                                }
                            }
                        }

                        // Uses the fmt argument captured at start, not the field; PCM is sent
                        // exactly as read.
                        if(fmt == DRABETO.HL_AUDIO_FMT_PCM) {
                            System.arraycopy(rec_buf, 0, aac_data, 0, aRet);
                        } else {
                            // The 4096 passed in is the room in aac_data. On success the encoder
                            // replaces it with the encoded length.
                            w_len_u[0] = 4096;
                            ret = DRABETO.hl_codec_audio_encode(session, rec_buf, 0, aRet, aac_data, 0, w_len_u);
                            if(ret == 0) {
                                aRet = w_len_u[0];
                                // An encode that yields no bytes sends nothing for this frame.
                                if(aRet <= 0) {
                                    continue;
                                }

                            } else if(ret == DRABETO.HL_ERROR_CODEC_FAIL) {
                                //编码失败
                                CJLog.e(TAG,"qwe...hl_codec_audio_encode()..编码失败，继续编码就好，ret="+DRABETO.getDRABETOError(ret));
                                continue;
                            } else if(ret == DRABETO.HL_ERROR_CODEC_ID_INVALID || ret == DRABETO.HL_ERROR_NOT_AVAILABLE) {
                                //这里需要结束
                                CJLog.e(TAG,"qwe...hl_codec_audio_encode()...这里需要结束编码..ret="+DRABETO.getDRABETOError(ret));
                                isRecordRunning = false;
                                continue;
                            }
                        }

                        //发送音频数据
                        ret = DRABETO.hl_p2p_write(session, DevBean.CNL_AUDIO, aac_data, aRet, false);
                        CJLog.e(TAG,"qwe...hl_p2p_write()...音频发送数据 aRet="+aRet+" ret="+DRABETO.getDRABETOError(ret));

                        if(ret == 0) {
                        } else if(ret < 0) {
                            //这里需要结束
                            CJLog.e(TAG,"qwe...hl_p2p_write()...需要结束 ret="+DRABETO.getDRABETOError(ret));
                            isRecordRunning = false;
                        }

                    } catch (Exception e) {
                    }
                }

                // The microphone stops with the last sender, unless a newer one uses it.
                synchronized (HLAudio.this) {
                    // Only the current sender stops the recorder, and only if the field still
                    // holds the recorder this thread used. After releaseTalk or a restart the
                    // check fails and stop is skipped.
                    if(talkThread == Thread.currentThread() && audioRecord == recorder) {
                        recorder.stop();
                    }
                }
                CJLog.e(TAG,"qwe...startTalk()...音频发送线程 退出");
            }
        });
        talkThread.start();
    }

    /**
     * Only clears the flag; the sender thread exits at its next loop check and stops the
     * recorder, which stays allocated for reuse.
     */
    public synchronized void stopTalk() {
        if(isRecordRunning == false)
            return;

        isRecordRunning = false;
    }

    private void releaseTalk() {
        isRecordRunning = false;
        if(audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void initTrack(int sample, int chs) {

        /**
         * AudioTrack 创建在不同的stream mode下，申请的缓冲区不一样
         * 该例采用流模式,stream (MODE_STREAM)，可以更好地控制播放
         */
        CJLog.e(TAG,"qwe...initTrack()...aud_fmt="+aud_fmt+" aud_sample="+sample+" aud_channel="+chs);
        //声道
        int channelConfig = chs == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;

        //采样精度 16bit 2byte ，当然也有8bit精度
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // An error from the size query leaves audioTrack null, so startListen starts no play thread.
        int min_play_buffer = AudioTrack.getMinBufferSize(sample, channelConfig, audioFormat);
        if(min_play_buffer == AudioTrack.ERROR_BAD_VALUE || min_play_buffer == AudioTrack.ERROR)
            return;

        //创建播放器
        if(isAECAailable() && audioSessionId != -1) {
            // The track buffer is twice the minimum size. Joining the recorder's session id
            // happens only when echo cancelling exists and a recorder has been made.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sample,
                    channelConfig, audioFormat, min_play_buffer * 2,
                    AudioTrack.MODE_STREAM,
                    audioSessionId);
        } else {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sample,
                    channelConfig, audioFormat, min_play_buffer * 2,
                    AudioTrack.MODE_STREAM);
        }

        // Playback starts at once, so each later write is heard as soon as it is queued.
        audioTrack.play();
    }

    public synchronized void setRecordMP4(boolean recordMP4) {
        isRecordMp4 = recordMP4;
    }

    public synchronized void startListen(int session, int fmt, int sample, int chs) {
        // As in startTalk, a track for the same session is reused with its first sample rate and
        // channels.
        if(audioTrack != null && this.session != session) {
            releaseListen();
        }

        if(isPlayRunning)
            return;
        isPlayRunning = true;

        if(audioTrack == null) {
            initTrack(sample, chs);
        }
        if(audioTrack == null) {
            // No track could be made; a later call may try again.
            isPlayRunning = false;
            return;
        }

        this.session = session;
        this.aud_fmt = fmt;

        final AudioTrack track = audioTrack;
        listenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                CJLog.e(TAG,"qwe...startListen()....开始读取音频");

                byte[] aac_data = new byte[4096];
                // pcm_data is the same array as aac_data, so the decoder writes PCM over the
                // received frame, and aac_len then holds the decoded length.
                byte[] pcm_data = aac_data;
                int [] aac_len = new int[1];
                int ret;

                while(isPlayRunning && listenThread == Thread.currentThread()) {
                    //读取数据
                    CJLog.e(TAG, "qwe...hl_p2p_read()...开始读取音频数据");
                    ret = DRABETO.hl_p2p_read(session, DevBean.CNL_AUDIO, aac_data, aac_len, 0);
                    // A successful read of one byte or less is skipped, and the loop reads again.
                    if(ret == 0 && aac_len[0] > 1) {
                        CJLog.e(TAG, "qwe...hl_p2p_read()...音频格式 aud_fmt="+fmt+"  size="+aac_len[0]);
                        // Only AAC frames go to the recording, and they are written before
                        // decoding overwrites the buffer.
                        if(isRecordMp4 && fmt == DRABETO.HL_AUDIO_FMT_AAC){
                            CJLog.e(TAG, "qwe...写入录像 音频");
                            DRABETO.hl_codec_record_write_audio(session, aac_data, 0, aac_len[0]);
                        }

                        // PCM frames skip the decoder and go straight to the track.
                        if(fmt == DRABETO.HL_AUDIO_FMT_PCM) {
                            track.write(aac_data, 0, aac_len[0]);
                            continue;
                        }

                        ret = DRABETO.hl_codec_audio_decode(session, aac_data, 0, aac_len[0], pcm_data, 0, aac_len);
                        CJLog.e(TAG, "qwe...hl_codec_audio_decode()...解码后 ret="+DRABETO.getDRABETOError(ret));
                        if(ret == 0) {
                            //解码成功
                            CJLog.e(TAG,"qwe...hl_codec_audio_decode()...解码成功 ret="+aac_len[0]);
                            track.write(pcm_data, 0, aac_len[0]);
                        } else if(ret == DRABETO.HL_ERROR_CODEC_FAIL) {
                            CJLog.e(TAG,"qwe...hl_codec_audio_decode()...解码失败，继续解码就好，ret="+DRABETO.getDRABETOError(ret));
                            continue;
                        } else if(ret == DRABETO.HL_ERROR_CODEC_ID_INVALID || ret == DRABETO.HL_ERROR_NOT_AVAILABLE) {
                            //这里需要结束
                            CJLog.e(TAG,"qwe...hl_codec_audio_decode()...这里需要结束解码..ret="+DRABETO.getDRABETOError(ret));
                            isPlayRunning = false;
                            continue;
                        }
                    } else if(ret == DRABETO.HL_ERROR_TIME_OUT) {
                        //读取超时，继续读就好
                        CJLog.e(TAG, "qwe...hl_p2p_read()...音频读取超时，继续读");
                    } else if(ret < 0) {
                        // A timeout keeps the player reading; any other negative result ends it.
                        CJLog.e(TAG, "qwe...hl_p2p_read()...ret="+DRABETO.getDRABETOError(ret));
                        //这里需要结束
                        isPlayRunning = false;
                    }
                }

                CJLog.e(TAG,"qwe...音频播放线程 退出");
            }
        });
        listenThread.start();
    }

    /**
     * Only clears the flag. The track stays allocated and is freed only by releaseListen, through
     * release or a start for another session.
     */
    public synchronized void stopListen() {
        if(isPlayRunning == false)
            return;

        isPlayRunning = false;
    }

    /**
     * Releases without waiting for the player thread, which still holds its own track reference.
     */
    private void releaseListen() {
        isPlayRunning = false;
        if(audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Writes straight to the current track without taking the lock, queued after whatever the
     * player thread has written. Nothing happens before a track exists.
     */
    public void playPcm(byte[] data, int size) {
        CJLog.e(TAG,"qwe....playPcm()...len="+size);
        if(audioTrack != null) {
            audioTrack.write(data, 0, size);
        }
    }

}
