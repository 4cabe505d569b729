package com.db;

import org.litepal.LitePalSupport;

/**
 * One stored video of a device, keyed by d_time; sel marks it as selected in the list.
 */
public class VideoDB extends LitePalSupport {
    private String did;
    private long d_time;
    private boolean sel;

    public long getD_time() {
        return d_time;
    }

    public void setSel(boolean sel) {
        this.sel = sel;
    }
}
