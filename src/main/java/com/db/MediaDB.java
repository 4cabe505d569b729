package com.db;

import org.litepal.LitePalSupport;

/**
 * One photo or recording of a device. itime is the capture time in seconds, dtime the day as
 * "yyyy-MM-dd", and type 0 for a photo, 1 for a video.
 */
public class MediaDB extends LitePalSupport {
    private String did;
    private long itime;
    private String dtime;
    private int type;

    public void setDid(String did) {
        this.did = did;
    }

    public long getItime() {
        return itime;
    }

    public void setItime(long itime) {
        this.itime = itime;
    }

    public void setDtime(String dtime) {
        this.dtime = dtime;
    }

    public void setType(int type) {
        this.type = type;
    }
}
