package com.db;

import org.litepal.LitePalSupport;

/**
 * One stored device: its did, the server string it connects through, and its display name.
 */
public class DeviceDB extends LitePalSupport {
    private String did;
    private String svr;
    private String name;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getSvr() {
        return svr;
    }

    public void setSvr(String svr) {
        this.svr = svr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
