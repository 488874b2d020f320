package app.optional.im;

import java.util.List;

/**
 * Where and as whom the push socket connects.
 */
public class WebSocketConfig {
    public List<String> hosts;
    public String token;
    public int aid;
    public int fpid;
    public String appKey;
    public String installId;
    public String deviceId;
}
