/*
 * Drives the broadcast side of the IM service against the test server: sends, cursor fetches,
 * polled chat rooms, pushes gathered by a throttle window, server deletions, user counts, and
 * BroadcastModel on its own. Rx records what a receiver gets, both page by page and flattened.
 * Timers run on Robolectric's main looper, so clock moves them forward by whole seconds. Network
 * answers come on other threads, so tests wait with waitUntil, Result.await or settle. Each test
 * starts from a default GMIMConfig, so poll and throttle settings from earlier tests do not carry
 * over.
 */
package com.bytedance.ttgame.module.im;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConfig;
import com.bytedance.ttgame.module.im.api.listener.BroadcastMsgReceiver;
import com.bytedance.ttgame.module.im.api.model.IMAttachment;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;

import org.junit.Before;
import org.junit.Test;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.optional.im.BroadcastMessage;
import app.optional.im.BroadcastModel;
import app.optional.im.BroadcastPageData;

public class BroadcastTest extends ImTestBase {
    /** Each page's indexes, all of them, the last deletion. */
    static class Rx implements BroadcastMsgReceiver {
        /**
         * One entry per delivery, so the throttle tests can count windows.
         */
        final List<List<Long>> pages = new ArrayList<>();
        /**
         * Every index in arrival order across pages, for the polling tests.
         */
        final List<Long> all = new ArrayList<>();
        /**
         * Only the latest deletion is kept, as uuid:index.
         */
        String deleted;

        @Override
        public void onReceiveBroadcastMsg(IMMsgPageData page) {
            pages.add(indexes(page));
            all.addAll(indexes(page));
        }

        @Override
        public void onDeleteBroadcastMsg(String id, long index) {
            deleted = id + ":" + index;
        }
    }

    /**
     * Reduces a page to its indexes so that pages compare as plain lists.
     */
    static List<Long> indexes(IMMsgPageData page) {
        List<Long> result = new ArrayList<>();
        page.messageList.forEach(m -> result.add(m.index));
        return result;
    }

    /**
     * Runs the main-looper tasks due within that many seconds, which fires throttle and poll
     * timers without real waiting.
     */
    static void clock(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Gives pushed frames time to come in over the socket. */
    static void settle() throws InterruptedException {
        // A pushed frame arrives on another thread, so the test sleeps briefly before idling the
        // main looper.
        Thread.sleep(300);
        idle();
    }

    /**
     * Uses the form without isAutoMerge, so a fetch also moves where a room later starts;
     * chatRoomPollsUntilPausedOrExited relies on this.
     */
    IMMsgPageData fetch(long shortId, long cursor, long limit) {
        Result<IMMsgPageData> result = new Result<>();
        im.broadcastRecvNewMessage(0, shortId, cursor, limit, result);
        return result.value();
    }

    /** The uuid comes back at once, the outcome later. */
    IMMessage send(long shortId) {
        MsgSendData data = new MsgSendData();
        data.content = "hi";
        Result<Object> result = new Result<>();
        String uuid = im.broadcastSendMessage(0, shortId, data, result);
        assertEquals(0, result.await().msgResult.code);
        assertEquals(uuid, result.msgResult.messageIdentifier);
        return result.message;
    }

    static BroadcastMessage msg(String uuid, long index) {
        BroadcastMessage m = new BroadcastMessage();
        m.uuid = uuid;
        m.index = index;
        return m;
    }

    /**
     * Builds a pushed page for BroadcastModel.receiveMsg; its conversationId decides whether the
     * model takes it.
     */
    static BroadcastPageData page(String cid, BroadcastMessage... messages) {
        BroadcastPageData page = new BroadcastPageData();
        page.conversationId = cid;
        page.messageList = new ArrayList<>(Arrays.asList(messages));
        return page;
    }

    @Before
    public void defaults() {
        im.setConfig(new GMIMConfig());
    }

    @Test
    public void sendGivesUuidAtOnceAndOutcomeToListener() {
        login(1);
        // The first message in conversation 100 gets index 1, with the logged-in uid 1 as sender.
        IMMessage sent = send(100);
        assertEquals(1, sent.index);
        assertEquals(1, sent.sender);
        Result<Object> none = new Result<>();
        // Null data: no uuid comes back and the listener gets code 2.
        assertNull(im.broadcastSendMessage(0, 100, (MsgSendData) null, none));
        assertEquals(2, none.msgResult.code);
    }

    /** The message goes out after its upload succeeded. */
    @Test
    public void sendWithAttachmentUploadsThenSends() throws Exception {
        login(1);
        IMMessage message = new IMMessage();
        message.conversationId = "100";
        IMAttachment attachment = new IMAttachment();
        // A real two-byte temp file gives the upload something to read.
        attachment.localPath = Files.write(Files.createTempFile("pic", ".png"), new byte[] {1, 2}).toString();
        message.attachments = List.of(attachment);
        Result<Object> result = new Result<>();
        String uuid = im.broadcastSendMessage(0, message, null, result);
        assertEquals(0, result.await().msgResult.code);
        assertEquals(uuid, result.msgResult.messageIdentifier);
        // The upload filled in the server url before the message went out.
        assertNotNull(result.message.attachments.get(0).url);
    }

    @Test
    public void recvNewMessageGivesPageFromCursor() {
        login(1);
        send(100);
        send(100);
        send(100);
        // Indexes 1 to 3 exist; cursor 2 with limit 1 gives only index 2.
        IMMsgPageData one = fetch(100, 2, 1);
        assertEquals(List.of(2L), indexes(one));
        assertEquals(3, one.nextCursor);
        Result<IMMsgPageData> rest = new Result<>();
        im.broadcastRecvNewMessage(0, 100, 2, 5, false, rest);
        assertEquals(List.of(2L, 3L), indexes(rest.value()));
        assertEquals(4, rest.value.nextCursor);
        // Without a session the same kind of fetch fails with an error.
        im.logout();
        Result<IMMsgPageData> failed = new Result<>();
        im.broadcastRecvNewMessage(0, 100, 1, 5, failed);
        assertNotNull(failed.await().error);
    }

    @Test
    public void chatRoomPollsUntilPausedOrExited() {
        login(1);
        send(100);
        send(100);
        send(100);
        im.disconnectWebSocket(); // nothing pushed: what arrives was polled
        // A 5 second disconnected interval makes the timing checks below exact.
        GMIMConfig config = new GMIMConfig();
        config.broadCastPollingIntervalWhenWSDisconnected = 5;
        im.setConfig(config);
        fetch(100, 1, 1); // auto-merged: the room starts at 2
        Rx rx = new Rx();
        im.enterBroadcastChatRoom(0, "100", rx);
        // The room starts at 2, so its first poll delivers 2 and 3.
        waitUntil(() -> rx.all.equals(List.of(2L, 3L)));
        // Index 4 is sent; 4 seconds is short of the 5 second interval, and the fifth second
        // brings it.
        send(100);
        clock(4);
        assertEquals(2, rx.all.size());
        clock(1);
        waitUntil(() -> rx.all.size() == 3);
        // While paused, 30 seconds of clock deliver nothing.
        im.pauseBroadcastChatRoom("100");
        send(100);
        clock(30);
        assertEquals(3, rx.all.size());
        // Resuming delivers index 5, which was sent during the pause.
        im.resumeBroadcastChatRoom("100", true);
        waitUntil(() -> rx.all.size() == 4);
        im.pauseBroadcastChatRoom("100");
        // Setting the room's cursor back to 1 during a pause makes the next resume deliver 1 to 5
        // again, so rx.all repeats them.
        im.setBroadcastInnerCursor("100", 1);
        im.resumeBroadcastChatRoom("100", false);
        waitUntil(() -> rx.all.size() == 9);
        assertEquals(List.of(2L, 3L, 4L, 5L, 1L, 2L, 3L, 4L, 5L), rx.all);
        // After exit, no poll reaches the receiver.
        im.exitBroadcastChatRoom("100");
        send(100);
        clock(30);
        assertEquals(9, rx.all.size());
    }

    @Test
    public void pushesReachReceiverOnePagePerThrottleWindow() throws Exception {
        login(1);
        Rx rx = new Rx();
        // With no throttle window set, the first push arrives as its own page.
        im.startReceiveBroadcastMessage("200", rx);
        send(200);
        waitUntil(() -> rx.pages.size() == 1);
        // From here on, pushes to 200 are gathered for 2 seconds.
        im.setBroadcastReceiveInterval(2);
        send(200);
        send(201);
        send(200);
        // The frames have arrived but the window is still open, so there is still one page.
        settle();
        assertEquals(1, rx.pages.size());
        // Closing the window delivers 2 and 3 as one page; the message sent to 201 is not in it.
        clock(2);
        assertEquals(List.of(List.of(1L), List.of(2L, 3L)), rx.pages);
        // After stop, neither a push nor a closed window adds a page.
        im.stopReceiveBroadcastMessage("200", rx);
        send(200);
        settle();
        clock(2);
        assertEquals(2, rx.pages.size());
    }

    @Test
    public void serverDeletionReachesReceiver() {
        login(1);
        Rx rx = new Rx();
        im.startReceiveBroadcastMessage("300", rx);
        // The receiver hears the deletion as the message's uuid and its index 1.
        String deleted = send(300).uuid + ":1";
        server.broadcasts.delete(300, 1);
        waitUntil(() -> deleted.equals(rx.deleted));
    }

    @Test
    public void userCountPerConversationInInputOrder() throws Exception {
        login(1);
        // Conversations 400 and 455 sit at positions 0 and 55 of the 60 ids built below.
        send(400);
        send(455);
        // User 2 fetches from 400, so 400 counts two users while 455 counts only its sender.
        request(server.issueToken(2), "broadcast/fetch", Map.of("inbox", 0, "shortId", 400, "cursor", 1, "limit", 5));
        List<IMConversationUserCount> in = new ArrayList<>();
        // Sixty entries with only conversationId set; the answer fills conversationShortId from
        // it.
        for (int i = 0; i < 60; i++) {
            IMConversationUserCount count = new IMConversationUserCount();
            count.conversationId = String.valueOf(400 + i);
            in.add(count);
        }
        Result<List<IMConversationUserCount>> result = new Result<>();
        im.getUserCount(0, in, result);
        assertEquals(60, result.value().size());
        for (int i = 0; i < 60; i++) {
            assertEquals(400 + i, result.value.get(i).conversationShortId);
            assertEquals(i == 0 ? 2 : i == 55 ? 1 : 0, result.value.get(i).userCount);
        }
        Result<List<IMConversationUserCount>> empty = new Result<>();
        // An empty input fails with CODE_BAD_PARAMETER.
        im.getUserCount(0, new ArrayList<>(), empty);
        assertEquals(-1003, empty.await().error.code);
    }

    @Test
    public void modelGathersWindowSortedWithoutDuplicates() throws InterruptedException {
        // A 2 second window applies to the model built below.
        im.setBroadcastReceiveInterval(2);
        BroadcastModel model = new BroadcastModel("500", 0);
        Rx rx = new Rx();
        model.addReceiver(rx);
        // The pages come out of order and overlap, with c pushed twice.
        model.receiveMsg(page("500", msg("c", 3), msg("a", 1)));
        model.receiveMsg(page("500", msg("b", 2), msg("c", 3)));
        // Another conversation's page is ignored, and an empty page adds nothing.
        model.receiveMsg(page("501", msg("x", 9)));
        model.receiveMsg(page("500"));
        // One second in, the window is still open.
        clock(1);
        assertTrue(rx.pages.isEmpty());
        clock(1);
        // At 2 seconds a single page comes out, sorted by index and holding c once.
        assertEquals(List.of(List.of(1L, 2L, 3L)), rx.pages);
        model.receiveMsg(page("500", msg("d", 4)));
        clock(2);
        assertEquals(List.of(4L), rx.pages.get(1));
        // A push that comes in while a window is being delivered opens the next window.
        Thread push = new Thread(() -> model.receiveMsg(page("500", msg("e", 5))));
        // This second receiver starts the push of e on another thread during delivery of window
        // [6], and waits up to 500 ms for it.
        model.addReceiver(new Rx() {
            @Override
            public void onReceiveBroadcastMsg(IMMsgPageData page) {
                if (push.getState() == Thread.State.NEW) {
                    push.start();
                    try {
                        push.join(500);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        });
        model.receiveMsg(page("500", msg("f", 6)));
        // Delivers [6], during which e is pushed.
        clock(2);
        push.join();
        // e landed in a fresh window, delivered 2 seconds later as its own page rather than lost
        // or merged into [6].
        clock(2);
        assertEquals(List.of(List.of(6L), List.of(5L)), rx.pages.subList(2, rx.pages.size()));
    }

    @Test
    public void pollingDropsLateResultWhenPausedAndTrimsBelowCursor() {
        login(1);
        send(600);
        send(600);
        BroadcastModel model = new BroadcastModel("600", 0);
        Rx rx = new Rx();
        model.addReceiver(rx);
        // Polling from the model's cursor delivers 1 and 2.
        model.startPolling();
        waitUntil(() -> rx.all.equals(List.of(1L, 2L)));
        send(600);
        clock(10); // the next poll goes out
        // Paused before that poll's answer is handled.
        model.pause();
        // Once this returns, the poll's late answer has come in and was dropped because the model
        // was paused.
        fetch(600, 1, 5); // on the same worker as the poll, so it answers after it
        assertEquals(List.of(1L, 2L), rx.all);
        // Resuming from the model's own cursor polls again and delivers 3.
        model.resume(model.getCursor());
        waitUntil(() -> rx.all.size() == 3);
        // Index 3 is below the cursor and is trimmed, so only 4 is delivered. With no throttle it
        // is delivered at once.
        model.receiveMsg(page("600", msg("old", 3), msg("new", 4)));
        assertEquals(List.of(1L, 2L, 3L, 4L), rx.all);
        model.release();
    }
}
