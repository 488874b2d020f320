/*
 * Exercises the module's conversation API against the per-test server from ImTestBase: creating,
 * listing, fetching, changing settings, deleting, leaving, dissolving and managing members. Each
 * test logs one user in through the module. When another user must act, the test sends raw HTTP
 * requests with that user's token through request, then waits on the main looper until the
 * module's local copy catches up. group makes a group on the server as another user, create makes
 * one through the module as the logged-in user, and serverView reads the server's record to check
 * what actually reached it.
 */
package com.bytedance.ttgame.module.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConfig;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ConversationTest extends ImTestBase {
    /**
     * User ids: login and issueToken take them directly, and they also go into request bodies as
     * member uids.
     */
    private static final long A = 1, B = 2, C = 3;

    /** A group that the user of the token makes with the given members, as the server answers it. */
    private String group(String token, long... members) throws Exception {
        List<Long> uids = new ArrayList<>();
        for (long uid : members) {
            uids.add(uid);
        }
        // Inbox 0 is the only inbox in the base class's raw config; type 2 is what these tests use
        // for groups, while type 1 gives a single chat.
        JsonObject answer = request(token, "conversation/create", Map.of("inbox", 0, "type", 2, "members", uids));
        // The whole answer is the assertion message, so a nonzero code shows the server's reply.
        assertEquals(answer.toString(), 0, answer.get("code").getAsInt());
        // The id is a numeric string; later requests parse it with Long.parseLong as the shortId.
        return answer.getAsJsonObject("data").get("conversationId").getAsString();
    }

    /**
     * Creates through the module as the logged-in user with coreExt {"k": "v"}, requires op code 0
     * and returns the conversation handed to the callback; the member list need not include the
     * creator, since one member given yields membersCount 2.
     */
    private IMConversation create(int type, String biz, long... members) {
        List<Long> uids = new ArrayList<>();
        for (long uid : members) {
            uids.add(uid);
        }
        Result<Void> result = new Result<>();
        im.createConversation(0, type, uids, biz, Map.of("k", "v"), result);
        assertEquals(0, result.await().opResult.code);
        return result.conversation;
    }

    private JsonObject serverView(String token, String cid) throws Exception {
        // Long.parseLong throws on a non-numeric id, so only ids issued by the server can be
        // passed; only the "data" object is returned.
        return request(token, "conversation/get", Map.of("shortId", Long.parseLong(cid))).getAsJsonObject("data");
    }

    @Test
    public void createStoresTheConversationWithTheCurrentUser() {
        login(A);
        IMConversation group = create(2, "guild-1", B);
        assertEquals(2, group.membersCount);
        assertEquals("v", group.coreExt.get("k"));
        assertNotNull(im.getConversation(group.conversationId));
        // Asking again with the same biz key "guild-1" and the same member yields the same
        // conversationId rather than a second group.
        assertEquals(group.conversationId, create(2, "guild-1", B).conversationId);
        // A null biz is accepted; type 1 with one other member still counts two members.
        IMConversation single = create(1, null, B);
        assertEquals(1, single.conversationType);
        assertEquals(2, single.membersCount);
    }

    @Test
    public void listsObserversAndFilters() throws Exception {
        login(A);
        // The two slots count calls to the unscoped and the inbox-scoped simple observers; an
        // array lets the lambdas change them.
        int[] simple = new int[2];
        List<IMConversation> changed = new ArrayList<>();
        IIMSimpleConversationObserver all = () -> simple[0]++;
        IIMSimpleConversationObserver inInbox = () -> simple[1]++;
        IIMConversationObserver single = changed::add;
        // The returned key ds scopes later list queries and observer registrations to inbox 0.
        String ds = im.initWithInboxes(Collections.singletonList(0L));
        im.registerConversationObserver(all);
        im.registerConversationObserver(ds, inInbox);
        im.registerConversationObserver(single);
        String first = create(2, null, B).conversationId;
        String second = create(2, null, C).conversationId;
        // The third conversation is created by B with A as member, so it reaches A only through
        // the server.
        String fromB = group(server.issueToken(B), A);
        waitUntil(() -> im.getConversationCount(ds) == 3);
        // The flag flips the order: true puts fromB, made last, at the head, while false puts
        // first, made earliest, there.
        assertEquals(fromB, im.getConversationList(true).get(0).conversationId);
        assertEquals(first, im.getConversationList(false).get(0).conversationId);
        // In the ds list, position 1 holds the second conversation created.
        assertEquals(second, im.getConversationByPosition(ds, 1).conversationId);
        // Positions outside 0..count-1 return null instead of throwing; with three conversations,
        // both -1 and 3 are out of range.
        assertNull(im.getConversationByPosition(-1));
        assertNull(im.getConversationByPosition(3));
        assertEquals(3, im.getConversationList(ds).size());
        // The check uses at least rather than exact counts, because an observer may fire more than
        // once per conversation.
        assertTrue(simple[0] >= 3 && simple[1] >= 3 && changed.size() >= 3);
        im.unregisterConversationObserver(all);
        im.unregisterConversationObserver(ds, inInbox);
        im.unregisterConversationObserver(single);
        GMIMConfig config = new GMIMConfig();
        // No message has been sent in any of the three conversations, so with this filter on, all
        // three are hidden and the count drops to 0.
        config.filterEmptyConversation = true;
        im.setConfig(config);
        assertEquals(0, im.getConversationCount());
        // Resets the config so later steps see unfiltered lists.
        im.setConfig(new GMIMConfig());
        im.logout();
        login(B);
        // B belongs to first (made with B) and fromB, but not to second (made with C), so B's
        // count settles at 2.
        waitUntil(() -> im.getConversationCount() == 2);
        im.syncConversationList();
        waitUntil(() -> im.getConversation(first) != null && im.getConversation(fromB) != null);
    }

    @Test
    public void getConversationLocallyOrFromTheServer() throws Exception {
        login(A);
        String cid = create(2, null, B).conversationId;
        Result<IMConversation> stored = new Result<>();
        im.getConversationAsync(0, cid, 2, stored);
        assertEquals(cid, stored.value().conversationId);
        // A freshly created conversation with no messages has no older messages to load.
        assertFalse(im.hasOlderMessages(cid));
        Result<Boolean> deleted = new Result<>();
        // Local-only delete: the server still holds the conversation, which the fetch below relies
        // on.
        im.deleteConversation(cid, true, deleted);
        deleted.value();
        Result<IMConversation> single = new Result<>();
        // Asking with type 1 for a group's id finds nothing, so the callback hands back a null
        // value.
        im.getConversationAsync(0, cid, 1, single);
        assertNull(single.await().value);
        Result<IMConversation> fetched = new Result<>();
        // With the local copy gone, type 2 fetches the group from the server and stores it locally
        // again.
        im.getConversationAsync(0, cid, 2, fetched);
        assertEquals(cid, fetched.value().conversationId);
        assertNotNull(im.getConversation(cid));
        Result<IMConversation> unknown = new Result<>();
        // An id the server does not know yields a null value rather than a thrown error.
        im.getConversationAsync(0, "99999", 2, unknown);
        assertNull(unknown.await().value);
    }

    @Test
    public void settingsReachTheServerAndTheOtherMember() throws Exception {
        // B is the module's user here; A owns the group and acts only through raw requests.
        login(B);
        String tokenA = server.issueToken(A);
        String cid = group(tokenA, B);
        waitUntil(() -> im.getConversation(cid) != null);
        // A renames the group on the server; the new name reaches B's local copy without any call
        // from B.
        request(tokenA, "conversation/set", Map.of("shortId", Long.parseLong(cid), "name", "by A"));
        waitUntil(() -> "by A".equals(im.getConversation(cid).name));
        Result<Void> name = new Result<>();
        im.setConversationName(cid, "Guild", Map.of("why", "x"), name);
        assertEquals("Guild", name.await().conversation.name);
        // The set calls below are not awaited one by one; the assertions rely on
        // updateConversation's answer carrying all of them, so it is awaited last.
        Result<Void> desc = new Result<>(), icon = new Result<>(), notice = new Result<>(), core = new Result<>(),
                setting = new Result<>(), mute = new Result<>(), update = new Result<>();
        im.setConversationDesc(cid, "d", null, desc);
        im.setConversationIcon(cid, "i.png", null, icon);
        im.setConversationNotice(cid, "n", null, notice);
        im.setConversationCoreExt(cid, Map.of("c", "1"), core);
        im.setConversationSettingExt(cid, Map.of("s", "2"), setting);
        im.setConversationMute(cid, true, mute);
        assertTrue(mute.await().conversation.mute);
        im.updateConversation(cid, update);
        IMConversation latest = update.await().conversation;
        assertEquals("d", latest.desc);
        assertEquals("i.png", latest.icon);
        assertEquals("n", latest.notice);
        assertEquals("1", latest.coreExt.get("c"));
        assertEquals("2", latest.settingExt.get("s"));
        JsonObject onServer = serverView(tokenA, cid);
        assertEquals("Guild", onServer.get("name").getAsString());
        assertEquals("2", onServer.getAsJsonObject("settingExt").get("s").getAsString());
        // B turned mute on, yet A's view of the server record shows it off, so mute does not carry
        // over to the other member.
        assertFalse(onServer.get("mute").getAsBoolean());
        Result<Void> notStored = new Result<>();
        // An id with no local conversation fails with -1001.
        im.setConversationSettingExt("424242", Map.of(), notStored);
        assertEquals(-1001, notStored.await().opResult.code);
    }

    @Test
    public void draftAndLocalExtStayLocal() throws Exception {
        login(A);
        String cid = create(2, null, B).conversationId;
        // The draft text comes first and the conversation id second.
        im.saveDraft("half a line", cid);
        Result<Void> ext = new Result<>();
        im.setConversationLocalExt(cid, Map.of("pinned", "yes"), ext);
        assertEquals("yes", ext.await().conversation.localExt.get("pinned"));
        IMConversation listed = im.getConversationByPosition(0);
        assertEquals("half a line", listed.draft);
        assertEquals("yes", listed.localExt.get("pinned"));
        // The draft is never sent: the server record as seen by B has no draft field.
        assertFalse(serverView(server.issueToken(B), cid).has("draft"));
    }

    @Test
    public void deleteRemovesFromTheServerListUnlessLocalOnly() {
        login(A);
        String gone = create(2, null, B).conversationId;
        String local = create(2, null, C).conversationId;
        Result<Boolean> remote = new Result<>(), localOnly = new Result<>();
        // false removes the conversation from the server too; true keeps it there and only drops
        // the local copy.
        im.deleteConversation(gone, false, remote);
        im.deleteConversation(local, true, localOnly);
        assertTrue(remote.value() && localOnly.value());
        assertNull(im.getConversation(gone));
        // After a sync, the locally deleted conversation returns from the server, while the one
        // deleted remotely stays gone.
        im.syncConversationList();
        waitUntil(() -> im.getConversation(local) != null);
        assertNull(im.getConversation(gone));
    }

    @Test
    public void leaveAndDissolveShowInTheCopyAndTheFilters() throws Exception {
        // A creates and owns both groups; B, the module's user, is only a member of each.
        login(B);
        String tokenA = server.issueToken(A);
        String left = group(tokenA, B);
        String dissolved = group(tokenA, B);
        waitUntil(() -> im.getConversationCount() == 2);
        Result<Void> notOwner = new Result<>();
        // B is not the owner, so dissolving is refused with 403.
        im.dissolveConversation(dissolved, notOwner);
        assertEquals(403, notOwner.await().opResult.code);
        request(tokenA, "conversation/dissolve", Map.of("shortId", Long.parseLong(dissolved)));
        waitUntil(() -> im.getConversation(dissolved).dissolved);
        Result<Void> leave = new Result<>();
        im.leaveConversation(left, leave);
        assertEquals(0, leave.await().opResult.code);
        assertFalse(im.getConversation(left).isMember);
        // After B leaves, the server counts only A.
        assertEquals(1, serverView(tokenA, left).get("membersCount").getAsInt());
        Result<Void> again = new Result<>();
        im.leaveConversation(left, again);
        // Leaving again fails with 403, since B is no longer a member.
        assertEquals(403, again.await().opResult.code);
        GMIMConfig config = new GMIMConfig();
        config.filterDissolvedGroup = true;
        config.filterSelfRemovedGroup = true;
        im.setConfig(config);
        // The dissolved group and the group B left are both hidden, so the count falls from 2 to
        // 0.
        assertEquals(0, im.getConversationCount());
        // B creates this group with A, so B is the owner and may dissolve it.
        String own = create(2, null, A).conversationId;
        Result<Void> dissolve = new Result<>();
        im.dissolveConversation(own, dissolve);
        assertEquals(0, dissolve.await().opResult.code);
        // After B dissolves it, the local lookup returns null, while the server still keeps the
        // record with dissolved set.
        assertNull(im.getConversation(own));
        assertTrue(serverView(tokenA, own).get("dissolved").getAsBoolean());
        im.setConfig(new GMIMConfig());
    }

    @Test
    public void aGroupIsFetchedWhenAddedOnlyIfTheConfigSaysSo() throws Exception {
        login(B);
        // Turns off fetching a conversation when this user is added to a group, so the group made
        // below must not appear on its own.
        im.enableFetchConversationWhenAddedToGroup(false);
        String cid = group(server.issueToken(A), B);
        // The sleep and the looper drain give any push time to arrive, so the null below shows
        // that no fetch happened.
        Thread.sleep(300);
        idle();
        assertNull(im.getConversation(cid));
        im.syncConversationList();
        waitUntil(() -> im.getConversation(cid) != null);
    }

    @Test
    public void membersChangeOnTheServerAndInTheLists() throws Exception {
        login(B);
        String tokenA = server.issueToken(A);
        // The group starts with A alone; B joins through the module next.
        String cid = group(tokenA);
        Result<IMMember> joined = new Result<>();
        im.joinGroup(0, cid, null, joined);
        assertEquals(B, joined.value().uid);
        // A user who joins gets role 2, which then suffices to add and remove members below.
        assertEquals(2, joined.value.role);
        assertNotNull(im.getConversation(cid));
        Result<List<IMMember>> added = new Result<>(), removed = new Result<>(), members = new Result<>();
        im.addMembers(cid, List.of(C), null, added);
        assertEquals(C, added.value().get(0).uid);
        Result<Void> role = new Result<>(), alias = new Result<>();
        im.setMemberRole(cid, C, 3, role);
        im.setMemberName(cid, C, "Cee", alias);
        // Both codes are checked in one assertion by adding them.
        assertEquals(0, role.await().opResult.code + alias.await().opResult.code);
        im.removeMembers(cid, List.of(A), null, removed);
        assertEquals(A, removed.value().get(0).uid);
        im.getConversationMembers(cid, members);
        // After C is added and A removed, the list holds B then C, so index 1 is C with the new
        // role and alias.
        assertEquals(2, members.value().size());
        assertEquals("Cee", members.value.get(1).alias);
        assertEquals(3, members.value.get(1).role);
        // A is no longer a member, so the server refuses A's member list with 403.
        assertEquals(403, request(tokenA, "member/list", Map.of("shortId", Long.parseLong(cid))).get("code").getAsInt());
    }

    @Test
    public void unknownConversationIdsFailWithTheCodeOfTheirPath() {
        login(A);
        Result<Void> name = new Result<>();
        // A non-numeric id fails with 404 in the op result.
        im.setConversationName("not-a-number", "x", null, name);
        assertEquals(404, name.await().opResult.code);
        Result<List<IMMember>> members = new Result<>(), added = new Result<>();
        im.getConversationMembers("777", members);
        // For an unknown numeric id, the member list comes back as a null value.
        assertNull(members.await().value);
        im.addMembers("777", List.of(B), null, added);
        // addMembers reports 404 through onFailure, whereas clearConversationMsg below reports
        // -1001.
        assertEquals(404, added.await().error.code);
        Result<Boolean> cleared = new Result<>();
        im.clearConversationMsg("777", cleared);
        assertEquals(-1001, cleared.await().error.code);
    }
}
