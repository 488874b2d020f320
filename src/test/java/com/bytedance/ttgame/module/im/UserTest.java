/*
 * Checks the IM module's user calls against the test server, with a login as 101 before each test.
 * It covers profile lookups and blocking by uid in two separate scopes, the whole inbox or group
 * conversation 55. It also covers block-status checks, paged block lists and the server's
 * not-found code for uid 999.
 */
package com.bytedance.ttgame.module.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import imserver.ImServer;

public class UserTest extends ImTestBase {
    /** conversation 55 of type group, or no conversation when shortId is 0 */
    private Result<List<Long>> modify(boolean block, long shortId, Long... uids) {
        Result<List<Long>> result = new Result<>();
        if (shortId == 0) {
            im.modifyUsersBlockList(0, Arrays.asList(uids), block, result);
        } else {
            im.modifyUsersBlockList(0, Arrays.asList(uids), block, true, String.valueOf(shortId), shortId, 2, result);
        }
        return result.await();
    }

    private Result<Boolean> status(long uid, long shortId) {
        Result<Boolean> result = new Result<>();
        if (shortId == 0) {
            im.fetchUserBlockStatusInInbox(0, uid, result);
        } else {
            im.fetchUserBlockStatusInInbox(0, uid, true, String.valueOf(shortId), shortId, 2, result);
        }
        return result.await();
    }

    private IMBlockListInfo page(long offset, int count, long shortId) {
        Result<IMBlockListInfo> result = new Result<>();
        if (shortId == 0) {
            im.fetchBlockListUsersInInbox(0, offset, count, result);
        } else {
            im.fetchBlockListUsersInInbox(0, offset, count, true, String.valueOf(shortId), shortId, 2, result);
        }
        return result.value();
    }

    @Before
    public void signIn() {
        login(101);
    }

    @Test
    public void profileByUidAndInInbox() {
        Result<IMDetailUserInfo> plain = new Result<>();
        im.getUserInfo(102, plain);
        assertEquals("Ben Carter", plain.value().nickname);
        Result<IMDetailUserInfo> inInbox = new Result<>();
        im.fetchUserInfoInInbox(0, 103, inInbox);
        assertEquals(103, inInbox.value().uid);
        assertEquals("https://example.com/a/103.png", inInbox.value.avatarUrl);
        assertEquals("{\"level\":30}", inInbox.value.extra);
    }

    @Test
    public void blockAndUnblockReportTheUidsChangedPerScope() {
        // Trace: 102 and 103 are newly blocked inbox-wide. In conversation 55, 102 and 104 both
        // count as new, since the scopes are separate. Unblocking 103 and 104 inbox-wide changes
        // only 103. Blocking 104 again in 55 changes nothing.
        assertEquals(Arrays.asList(102L, 103L), modify(true, 0, 102L, 103L).value());
        assertEquals(Arrays.asList(102L, 104L), modify(true, 55, 102L, 104L).value());
        assertEquals(Arrays.asList(103L), modify(false, 0, 103L, 104L).value());
        assertEquals(Arrays.asList(), modify(true, 55, 104L).value());
    }

    @Test
    public void blockStatusInTheSameScope() {
        modify(true, 55, 102L).value();
        assertTrue(status(102, 55).value());
        // The block made in conversation 55 does not show in the inbox scope.
        assertFalse(status(102, 0).value());
    }

    @Test
    public void blockListPagesInOrderBlocked() {
        modify(true, 0, 104L, 102L, 103L).value();
        modify(true, 55, 105L).value();
        // Pages keep the order of blocking, not uid order. Offset 0 with count 2 gives 104 and 102
        // plus hasMore; the next offset gives 103 and ends at offset 3.
        IMBlockListInfo first = page(0, 2, 0);
        assertEquals(Arrays.asList(104L, 102L), first.uids);
        assertTrue(first.hasMore);
        IMBlockListInfo rest = page(first.nextOffset, 2, 0);
        assertEquals(Arrays.asList(103L), rest.uids);
        assertEquals(3, rest.nextOffset);
        assertFalse(rest.hasMore);
        assertEquals(Arrays.asList(105L), page(0, 10, 55).uids);
    }

    @Test
    public void unknownUidFailsWithTheServersCode() {
        Result<IMDetailUserInfo> info = new Result<>();
        im.getUserInfo(999, info);
        assertEquals(ImServer.CODE_NOT_FOUND, info.await().error.code);
        // One unknown uid fails the whole call. The empty inbox list below shows that 102 was not
        // blocked by that call either.
        assertEquals(ImServer.CODE_NOT_FOUND, modify(true, 0, 102L, 999L).error.code);
        assertEquals(ImServer.CODE_NOT_FOUND, status(999, 55).error.code);
        assertTrue(page(0, 10, 0).uids.isEmpty());
    }
}
