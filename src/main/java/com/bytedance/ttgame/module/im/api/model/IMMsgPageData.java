/*
 * One page of messages: the cursor it began at, and nextCursor for the following fetch.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.List;

public class IMMsgPageData {
    public List<IMMessage> messageList;
    public long cursor;
    public long nextCursor;
}
