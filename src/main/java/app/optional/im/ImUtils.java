package app.optional.im;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class ImUtils {
    static final String EXT_SENDER_ROLE_ID = "sender_role_id";
    static final String EXT_SENDER_SERVER_ID = "sender_server_id";
    static final String EXT_RECEIVER_ROLE_ID = "receiver_role_id";
    static final String EXT_RECEIVER_SDK_OPEN_ID = "receiver_sdk_open_id";

    private ImUtils() {
    }

    public static String toJson(Object object) {
        try {
            return ImHttp.GSON.toJson(object);
        } catch (Throwable e) {
            return String.valueOf(object);
        }
    }

    /**
     * A conversation id is the decimal string of its short id.
     *
     * @return the short id, or -1 when the id is not a number
     */
    public static long toLongId(String conversationId) {
        try {
            return Long.parseLong(conversationId.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** The game's ext map as the core sends it: a copy, empty for null. */
    public static Map<String, String> convertExt(Map<String, String> ext) {
        return ext == null ? new HashMap<>() : new HashMap<>(ext);
    }

    /**
     * A message's ext: the game's ext plus the sender's role and server from the session, and
     * the receiver's ids when given.
     */
    public static Map<String, String> buildExt(Map<String, String> ext, int conversationType, String receiverRoleId,
                                               String receiverSDKOpenId) {
        Map<String, String> result = convertExt(ext);
        if (!TextUtils.isEmpty(ImSessionState.roleId)) {
            result.put(EXT_SENDER_ROLE_ID, ImSessionState.roleId);
        }
        if (!TextUtils.isEmpty(ImSessionState.serverId)) {
            result.put(EXT_SENDER_SERVER_ID, ImSessionState.serverId);
        }
        if (!TextUtils.isEmpty(receiverRoleId)) {
            result.put(EXT_RECEIVER_ROLE_ID, receiverRoleId);
        }
        if (!TextUtils.isEmpty(receiverSDKOpenId)) {
            result.put(EXT_RECEIVER_SDK_OPEN_ID, receiverSDKOpenId);
        }
        return result;
    }
}
