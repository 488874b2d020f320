/*
 * One page of blocked uids, with the offset for the next page and whether more remain.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.List;

public class IMBlockListInfo {
    public List<Long> uids;
    public long nextOffset;
    public boolean hasMore;
}
