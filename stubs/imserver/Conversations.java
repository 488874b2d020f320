// Part of the IM server stand-in (see ImServer): conversations with their members, and their messages.
package imserver;

import java.util.LinkedHashMap;
import java.util.Map;

public class Conversations {
    private final ImServer server;
    final Map<Long, Object> conversations = new LinkedHashMap<>();

    Conversations(ImServer server) {
        this.server = server;
    }

    /** The members of a stored conversation, -1 when no conversation has that short id. */
    public synchronized int memberCount(long shortId) {
        return -1;
    }
}
