/*
 * One page of user ids, the offset where the next page starts, and whether more follow.
 */
package app.optional.im;

import java.util.List;

public class BlockListEntity {
    public List<Long> uids;
    public long nextOffset;
    public boolean hasMore;
}
