package com.bytedance.ttgame.module.im.api;

public final class IMConstants {
    public static final int CODE_UNKNOWN = -9999;
    public static final int CODE_BAD_PARAMETER = -1003;

    /** the token service's failure code for a uid it does not issue tokens to */
    public static final int TOKEN_ERROR_BAD_UID = 1;

    private IMConstants() {
    }

    /**
     * Turns a failure code of the token service into the module's error code.
     */
    public static int mapTokenError(int tokenCode) {
        if (tokenCode == 0) {
            return 0;
        }
        return tokenCode == TOKEN_ERROR_BAD_UID ? CODE_BAD_PARAMETER : CODE_UNKNOWN;
    }
}
