package app.optional.im;

import java.util.List;

/**
 * One page of a broadcast conversation's messages: those from cursor on, and where the next page
 * starts.
 */
public class BroadcastPageData {
    public String conversationId;
    public List<BroadcastMessage> messageList;
    public long cursor;
    public long nextCursor;
}
