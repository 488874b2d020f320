package app.optional.im;

import java.util.List;

/**
 * The core's settings, filled in by the module's onInit.
 */
public class ImInitConfig {
    /** ends with "/" */
    public String httpHost;
    public List<Integer> inboxes;
    public boolean debug;
    public boolean logEnabled;
    public int logLevel;
    /** the conversation lists are synced at login */
    public boolean syncOnInit;
    public boolean useDatabase;
    public boolean enableReadReceipt;
    public boolean enableMention;
    public boolean enableBatchPull;
    public boolean releaseMode;
    public DefaultConfigHandler configHandler;
    /** a group the user is added to is fetched at once */
    public boolean fetchConversationWhenAddedToGroup;
}
