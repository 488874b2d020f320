/*
 * Tests sending, receiving, paging, reading, recalling, deleting, resending and pulling messages
 * in a group between B, the module's user, and A, who acts through raw requests. groupWithA must
 * run first in each test: it logs B in, creates the group as A, waits until B's copy exists and
 * sets tokenA and cid for the helpers. seen collects what chat room callbacks hand over, and last
 * reads the newest content of the latest list. countOnServer reads up to 99 of the latest messages
 * from the server to check what was actually stored there rather than only kept locally.
 */
package com.bytedance.ttgame.module.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.model.IMAttachment;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** User B is this client; user A acts through plain requests to the server stand-in. */
public class MessageTest extends ImTestBase {
    private static final long A = 1, B = 2;
    private String tokenA;
    private String cid;
    /**
     * Each chat room callback adds one list; the no-argument callback form adds null instead.
     */
    private final List<List<IMMessage>> seen = new ArrayList<>();

    private void groupWithA() throws Exception {
        login(B);
        tokenA = server.issueToken(A);
        cid = request(tokenA, "conversation/create", Map.of("inbox", 0, "type", 2, "members", List.of(B)))
                .getAsJsonObject("data").get("conversationId").getAsString();
        waitUntil(() -> im.getConversation(cid) != null);
    }

    private JsonObject sendAsA(String text) throws Exception {
        // A random uuid per message; the server's answer echoes it in data.uuid.
        Map<String, Object> message = Map.of("uuid", UUID.randomUUID().toString(), "conversationId", cid, "content", text);
        return request(tokenA, "message/send", Map.of("shortId", Long.parseLong(cid), "message", message, "needShark", false));
    }

    private int countOnServer() throws Exception {
        return request(tokenA, "message/page", Map.of("shortId", Long.parseLong(cid), "direction", "latest", "anchor", 0, "count", 99))
                .getAsJsonObject("data").getAsJsonArray("messageList").size();
    }

    private static MsgSendData text(String content) {
        MsgSendData data = new MsgSendData();
        data.content = content;
        return data;
    }

    /**
     * Throws on an empty seen or an empty latest list, so callers check that seen is not empty
     * first.
     */
    private String last() {
        List<IMMessage> list = seen.get(seen.size() - 1);
        return list.get(list.size() - 1).content;
    }

    @Test
    public void sendInEveryFormAndReceiveByPush() throws Exception {
        groupWithA();
        im.enterChatRoom(cid, seen::add);
        Result<Void> sent = new Result<>();
        // The returned uuid equals the result's messageIdentifier; status 2 marks a successful
        // send.
        String uuid = im.sendMessage(cid, text("hi"), sent);
        assertEquals(0, sent.await().msgResult.code);
        assertEquals(uuid, sent.msgResult.messageIdentifier);
        assertEquals(2, sent.message.status);
        Result<Void> byInbox = new Result<>(), built = new Result<>(), builtByInbox = new Result<>();
        im.sendMessage(0, cid, 2, text("two"), byInbox);
        IMMessage message = new IMMessage();
        message.conversationId = cid;
        message.content = "three";
        // One IMMessage is sent twice, through the id-only overload and the inbox-and-type
        // overload.
        im.sendMessage(cid, message, null, built);
        im.sendMessage(0, cid, 2, message, null, builtByInbox);
        assertEquals(0, byInbox.await().msgResult.code + built.await().msgResult.code + builtByInbox.await().msgResult.code);
        // Four messages are stored: hi, two, and three twice.
        assertEquals(4, countOnServer());
        sendAsA("yo");
        waitUntil(() -> !seen.isEmpty() && "yo".equals(last()));
        assertEquals("yo", im.getConversation(cid).lastMessage.content);
        // A's yo is the only message from someone else, so the unread count is 1.
        assertEquals(1, im.getConversation(cid).unreadCount);
        Result<Void> skipped = new Result<>(), added = new Result<>(), unknown = new Result<>(), none = new Result<>();
        MsgSendData local = text("local");
        // With skipRealSend, the message still ends in status 2 without reaching the server.
        local.skipRealSend = true;
        im.sendMessage(cid, local, skipped);
        assertEquals(2, skipped.await().message.status);
        im.addMessage(0, cid, 2, text("note"), added);
        added.await();
        // Seven local messages: the four sent, yo, the skipped local one and the added note.
        waitUntil(() -> im.getMessageCount(cid) == 7);
        // The server holds five, the four sent plus yo; local and note stay on this device.
        assertEquals(5, countOnServer());
        im.sendMessage("31337", text("x"), unknown);
        im.sendMessage(cid, null, none);
        // An unknown conversation fails with code 3, and null data with code 2.
        assertEquals(3, unknown.await().msgResult.code);
        assertEquals(2, none.await().msgResult.code);
    }

    @Test
    public void attachmentIsUploadedThenSent() throws Exception {
        groupWithA();
        File file = File.createTempFile("photo", ".bin");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        MsgSendData data = text("photo");
        IMAttachment attachment = new IMAttachment();
        attachment.localPath = file.getPath();
        data.imAttachments = List.of(attachment);
        List<Integer> progress = new ArrayList<>();
        // For this three-byte file, the upload listener reports only 100.
        data.mediaMsgUploadListener = (msg, percent) -> progress.add(percent);
        Result<Void> sent = new Result<>();
        im.sendMessage(cid, data, sent);
        assertEquals(0, sent.await().msgResult.code);
        assertEquals(List.of(100), progress);
        String url = sent.message.attachments.get(0).url;
        // The URL in the sent message serves back the same three bytes.
        assertArrayEquals(new byte[]{1, 2, 3}, new URL(url).openStream().readAllBytes());
        assertEquals(1, countOnServer());
    }

    @Test
    public void roomLoadsPagesAndListsInEitherOrder() throws Exception {
        groupWithA();
        for (int i = 1; i <= 6; i++) {
            sendAsA("m" + i);
        }
        // With these arguments, entering the room loads a page of 3 and loadOldMessages adds 2, as
        // the counts below show.
        im.setConfig("role", "1", false, 3, 2);
        Result<Boolean> notOpen = new Result<>();
        // Loading older messages before entering the room reports a failure.
        im.loadOldMessages(cid, notOpen);
        assertTrue(notOpen.await().error.code != 0);
        im.enterChatRoom(cid, 0, 0, () -> seen.add(null));
        waitUntil(() -> im.getMessageCount(cid) == 3);
        assertTrue(im.hasOlderMessages(cid));
        // Position 0 is the oldest loaded message: of m1 to m6, only m4 to m6 are loaded.
        assertEquals("m4", im.getMessageByPosition(cid, 0).content);
        // With three messages loaded, position 3 is past the end and returns null.
        assertNull(im.getMessageByPosition(cid, 3));
        Result<Boolean> older = new Result<>();
        im.loadOldMessages(cid, older);
        assertTrue(older.value());
        waitUntil(() -> im.getMessageCount(cid) == 5);
        // After the older page, index 0 is m2, and the loaded messages run from m2 to m6.
        String uuid = im.getMessageList(cid).get(0).uuid;
        assertEquals(0, im.getMessagePosition(cid, uuid));
        assertEquals("m2", im.getLoadMessage(cid, uuid).content);
        im.setReverseMessageOrder(true);
        // Reversed order flips positions: with five messages, old position 0 becomes 5 - 1 - 0 =
        // 4.
        assertEquals(4, im.getMessagePosition(cid, uuid));
        assertEquals("m6", im.getMessageByPosition(cid, 0).content);
        im.setReverseMessageOrder(false);
        im.stopChatRoom(cid);
        int heard = seen.size();
        sendAsA("m7");
        // While the room is stopped, loadNewMessages still brings in m7, but the callback is not
        // called.
        im.loadNewMessages(cid);
        waitUntil(() -> im.getMessageCount(cid) == 6);
        assertEquals(heard, seen.size());
        im.resumeChatRoom(cid);
        waitUntil(() -> seen.size() > heard);
        im.exitChatRoom(cid);
        // After exiting the room, the message list is null.
        assertNull(im.getMessageList(cid));
        // With these arguments, two messages load with m1 first.
        im.enterChatRoom(cid, 1, 2, () -> { });
        waitUntil(() -> im.getMessageCount(cid) == 2);
        assertEquals("m1", im.getMessageByPosition(cid, 0).content);
        // Reloading the list brings the count back to 5.
        im.initMessageList(cid);
        waitUntil(() -> im.getMessageCount(cid) == 5);
    }

    @Test
    public void unknownUuidFailsWithoutThrowing() throws Exception {
        groupWithA();
        im.enterChatRoom(cid, seen::add);
        Result<IMMessage> recalled = new Result<>(), deleted = new Result<>();
        Result<Void> deletedOp = new Result<>(), resent = new Result<>();
        im.recallMessage(cid, "no-such-uuid", recalled);
        // The casts choose between the two deleteMessage overloads.
        im.deleteMessage(cid, "no-such-uuid", (IMRequestListener<IMMessage>) deleted);
        im.deleteMessage(cid, "no-such-uuid", (MsgOpListener) deletedOp);
        im.resendMessage(cid, "no-such-uuid", resent);
        // An unknown uuid fails with -1002 in every form, through onFailure or through the op
        // result.
        assertEquals(-1002, recalled.await().error.code);
        assertEquals(-1002, deleted.await().error.code);
        assertEquals(-1002, deletedOp.await().msgResult.code);
        assertEquals(-1002, resent.await().msgResult.code);
    }

    @Test
    public void readRecallDeleteResendClearAndPull() throws Exception {
        groupWithA();
        im.enterChatRoom(cid, seen::add);
        String oops = sendAsA("oops").getAsJsonObject("data").get("uuid").getAsString();
        Result<Void> mine = new Result<>();
        String uuid = im.sendMessage(cid, text("mine"), mine);
        mine.await();
        Result<Boolean> read = new Result<>(), unknownUuid = new Result<>();
        im.markRead(cid, oops, read);
        assertTrue(read.value());
        // Reading oops, the first message, moves the read index to 1.
        waitUntil(() -> im.getConversation(cid).readIndex == 1);
        im.markRead(cid, "no-such-uuid", unknownUuid);
        assertEquals(-1002, unknownUuid.await().error.code);
        sendAsA("unread");
        waitUntil(() -> im.getConversation(cid).unreadCount == 1);
        im.setConversationRead(cid);
        // Three messages exist (oops, mine, unread), so marking the conversation read moves the
        // read index to 3.
        waitUntil(() -> im.getConversation(cid).unreadCount == 0 && im.getConversation(cid).readIndex == 3);
        request(tokenA, "message/recall", Map.of("shortId", Long.parseLong(cid), "uuid", oops));
        // A's recall on the server sets the recalled flag on B's local copy.
        waitUntil(() -> im.getLoadMessage(cid, oops).recalled);
        Result<IMMessage> recalled = new Result<>(), deleted = new Result<>();
        im.recallMessage(cid, uuid, recalled);
        assertTrue(recalled.value().recalled);
        im.deleteMessage(cid, uuid, (IMRequestListener<IMMessage>) deleted);
        deleted.value();
        Result<Void> deletedToo = new Result<>();
        im.deleteMessage(cid, oops, (MsgOpListener) deletedToo);
        assertEquals(0, deletedToo.await().msgResult.code);
        // Deleting mine and oops leaves only unread locally.
        waitUntil(() -> im.getMessageCount(cid) == 1);
        // The server still holds all three, so these deletes are local.
        assertEquals(3, countOnServer());
        request(tokenA, "member/remove", Map.of("shortId", Long.parseLong(cid), "uids", List.of(B)));
        Result<Void> failed = new Result<>(), resent = new Result<>();
        String again = im.sendMessage(cid, text("again"), failed);
        // B has been removed from the group, so the send fails with 403 and the message is kept
        // with status 3.
        assertEquals(403, failed.await().msgResult.code);
        assertEquals(3, im.getLoadMessage(cid, again).status);
        request(tokenA, "member/add", Map.of("shortId", Long.parseLong(cid), "uids", List.of(B)));
        // Once B is a member again, the failed message can be resent under its original uuid.
        im.resendMessage(cid, again, resent);
        assertEquals(0, resent.await().msgResult.code);
        Result<Boolean> cleared = new Result<>();
        im.clearConversationMsg(cid, cleared);
        assertTrue(cleared.value());
        assertEquals(0, im.getMessageCount(cid));
        // With the socket closed, pushes stop, so the next message arrives only through
        // pullNewMessage on inbox 0.
        im.disconnectWebSocket();
        sendAsA("while away");
        im.pullNewMessage(0);
        waitUntil(() -> im.getMessageCount(cid) == 1);
        im.setPollingIntervalSeconds(1);
        sendAsA("polled");
        // Advancing the looper clock by one second lets the one-second poll run and fetch polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> im.getMessageCount(cid) == 2);
        // 0 turns polling off again.
        im.setPollingIntervalSeconds(0);
    }
}
