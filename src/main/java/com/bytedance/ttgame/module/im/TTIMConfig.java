package com.bytedance.ttgame.module.im;

import java.util.List;

/**
 * The "im" object of the SDK's raw config, parsed with Gson.
 */
public class TTIMConfig {
    public String httpHost;
    public String httpHostBoe;
    public String wsHost;
    public String wsHostBoe;
    public List<Integer> inboxes;
    public int fpid;
    public int aid;
    public String appKey;

    public int getAppId() {
        return aid;
    }
}
