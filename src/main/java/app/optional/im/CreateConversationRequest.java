package app.optional.im;

import java.util.List;
import java.util.Map;

public class CreateConversationRequest {
    public int inboxType;
    public int conversationType;
    public List<Long> members;
    /** the game's key: a second create with it in the same inbox gives the same conversation */
    public String uniqueId;
    public Map<String, String> ext;
}
