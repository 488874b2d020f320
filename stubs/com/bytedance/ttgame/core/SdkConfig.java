// Stand-in for the game SDK framework's config type (the host that loads this module): the members the module reads.
package com.bytedance.ttgame.core;

import org.json.JSONObject;

public class SdkConfig {
    public JSONObject rawConfig;
    public boolean mIsBoe;
}
