/*
 * Delivers broadcast messages for one conversation to its subscribed receivers, either at once or
 * batched over a short window. Pages arrive through receiveMsg, from push or from polling, and
 * pass its filters. notifyReceiveData then either hands them to triggerReceiver or, when a handler
 * exists and throttleDelay is positive, merges them into cachedPageData and posts
 * flushCacheRunnable, which sorts the merged list by index and delivers it as one page.
 * startPolling posts a self-rescheduling runnable that calls performInnerPull. While that loop
 * exists, triggerReceiver drops messages below cursor and advances cursor. pause, resume,
 * stopPolling and release control the loop, and a cursor passed to resume overrides cursor for the
 * next pull only.
 */
package app.optional.im;

import android.os.Handler;
import android.text.TextUtils;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.listener.BroadcastMsgReceiver;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 管理对应一个conversation的轮询消息分发议
 */
public class BroadcastModel {

	/**
	 * Must equal each incoming pageData.conversationId, and is converted to a long id for poll
	 * requests.
	 */
	private String conversationId;
	private int inboxType = 0;

	/**
	 * 日志tag，由conversationId组成
	 */
	private String logTag;

	/**
	 * 订阅轮询消息
	 */
	private Set<BroadcastMsgReceiver> receivers = new CopyOnWriteArraySet<>();

	/**
	 * Taken from the BroadcastConfig singleton and used for the throttle flush, the polling loop
	 * and the pull timeout; when null, notifyReceiveData delivers pages directly instead of
	 * caching.
	 */
	private Handler handler;

	/**
	 * 收消息时，是否缓存下，统一处理
	 */
	private volatile boolean cachePending = false;

	/**
	 * 收消息时，如果要统一缓存，会用这个变量保存处理前的消息体，清空后再处理
	 */
	private BroadcastPageData cachedPageData;

	/**
	 * 清空缓存，触发消息处理的工作
	 */
	private Runnable flushCacheRunnable = new Runnable() {
		@Override
		public void run() {
			handleCacheData();
		}
	};

	/**
	 * 按照index排序
	 */
	private static Comparator<BroadcastMessage> messageComparator = new Comparator<BroadcastMessage>() {
		// Null messages sort first, and any exception counts the pair as equal; with indices 5 and
		// 3, Long.compare returns 1, so index 3 comes first.
		public int compareMessage(BroadcastMessage o1, BroadcastMessage o2) {
			try {
				return o1 == null ? o2 == null ? 0 : -1 : o2 == null ? 1 : Long.compare(o1.getIndex(), o2.getIndex());
			} catch (Throwable e) {
				ImLogger.error(e);
				return 0;
			}
		}

		@Override
		public int compare(BroadcastMessage o1, BroadcastMessage o2) {
			return compareMessage(o1, o2);
		}
	};

	private IIMService imService;

	/**
	 * 轮询拉取的工作
	 */
	private Runnable innerPollingRunnable;

	/**
	 * Clears the in-flight flag if no callback arrives within 25000 ms, so a lost response cannot
	 * block later pulls indefinitely.
	 */
	private Runnable innerPollingTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			ImLogger.info(getLogTag() + "mInnerPollingTimeoutRunnable run");
			innerPollingInProgress = false;
		}
	};

	/**
	 * 轮询拉取中，没结果返回，不重复发
	 */
	private boolean innerPollingInProgress = false;

	/**
	 * 轮询的游标
	 */
	private long cursor = 0;

	/**
	 * 手动resume时，指定的startIndex
	 */
	private long startCursor = -1;

	/**
	 * Set by pause and cleared by resume or reset; while true, receiveMsg ignores pages, the
	 * polling loop ends, and poll results are discarded.
	 */
	private boolean paused = false;

	/**
	 * The handler and IIMService are read once here; imService may be null, which performInnerPull
	 * checks before each pull.
	 */
	public BroadcastModel(String conversationId, int inboxType) {
		this.conversationId = conversationId;
		this.inboxType = inboxType;
		this.logTag = "BroadcastModel[" + this.conversationId + "] ";

		BroadcastConfig config = BroadcastConfig.getInstance();
		this.handler = config.handler;

		this.imService = ModuleManager.INSTANCE.getService(IIMService.class);
	}

	public void addReceiver(BroadcastMsgReceiver receiver) {
		if (receiver != null)
			this.receivers.add(receiver);
	}

	public void removeReceiver(BroadcastMsgReceiver receiver) {
		if (receiver != null)
			this.receivers.remove(receiver);
	}

	public void clearReceivers() {
		this.receivers.clear();
	}

	public boolean hasReceivers() {
		return !this.receivers.isEmpty();
	}

	/**
	 * 处理服务器push，或者轮询拉取下来的消息信息
	 */
	public synchronized void receiveMsg(BroadcastPageData pageData) {
		if (paused) {
			ImLogger.info(getLogTag() + "receiveMsg, paused", false);
			return;
		}

		if (pageData == null) {
			ImLogger.warn(getLogTag() + "receiveMsg, pageData is null");
			return;
		}

		// TextUtils.equals treats two null ids as equal, so a null conversationId accepts pages
		// whose id is also null.
		if (!TextUtils.equals(this.conversationId, pageData.conversationId)) {
			ImLogger.warn(getLogTag() + "receiveMsg, not this conversationId, mConversationId:" + this.conversationId + ", pageData:" + ImUtils.toJson(pageData));
			return;
		}

		if (pageData.messageList == null || pageData.messageList.isEmpty()) {
			ImLogger.warn(getLogTag() + "receiveMsg, messageList empty, pageData:" + ImUtils.toJson(pageData));
			return;
		}

		notifyReceiveData(pageData);
	}

	/**
	 * 下发删除调用消息
	 */
	public synchronized void deleteBroadcastMsg(String id, long index) {
		// Deletions bypass the pause check and the throttle cache, reaching receivers immediately.
		for (BroadcastMsgReceiver receiver : receivers) {
			if (receiver != null)
				receiver.onDeleteBroadcastMsg(id, index);
		}
	}

	/**
	 * 将消息下发给订阅者
	 */
	private void notifyReceiveData(BroadcastPageData pageData) {
		if (this.receivers.isEmpty()) {
			ImLogger.warn(getLogTag() + "notifyReceiveData, mReceiverSet empty");
			return;
		}

		if (pageData == null) {
			ImLogger.warn(getLogTag() + "notifyReceiveData, pageData is null");
			return;
		}

		// throttleDelay is in seconds: a value of 2 posts the flush after 2000 ms.
		if (handler != null && BroadcastConfig.throttleDelay > 0) {
			ImLogger.info(getLogTag() + "notifyReceiveData, add to cache, size:" + (pageData.messageList == null ? null : pageData.messageList.size()), false);
			// Only the first page in a window schedules the flush. Pages arriving before it runs
			// are merged into the cache and delivered together after throttleDelay seconds.
			if (!cachePending) {
				cachePending = true;
				handler.postDelayed(flushCacheRunnable, BroadcastConfig.throttleDelay * 1000);
			}

			// The first page becomes the cache object itself, so later merges modify that caller's
			// pageData and its list in place.
			if (cachedPageData == null) {
				cachedPageData = pageData;
			} else {
				// Keeps the largest nextCursor: cached 10 plus incoming 15 gives 15, while
				// incoming 8 leaves 10.
				if (pageData.nextCursor > cachedPageData.nextCursor)
					cachedPageData.nextCursor = pageData.nextCursor;
				List<BroadcastMessage> broadcastMessageList = pageData.messageList;
				if (broadcastMessageList != null) {
					if (cachedPageData.messageList == null)
						cachedPageData.messageList = broadcastMessageList;
					else {
						concatList(cachedPageData.messageList, broadcastMessageList);
					}
				}
			}
			return;
		} else {
			ImLogger.info(getLogTag() + "notifyReceiveData, notify directly, size:" + (pageData.messageList == null ? null : pageData.messageList.size()), false);
			triggerReceiver(ModelConverter.toMsgPageData(pageData));
		}
	}

	/**
	 * Removes from left any element equal to one in right and then appends right, so a repeated
	 * message moves to the end; the removal runs only when both lists are non-empty and under 200
	 * entries, and left must be modifiable.
	 */
	private void concatList(List<BroadcastMessage> left, List<BroadcastMessage> right) {
		if (left == null || right == null) return;

		if (!left.isEmpty() && left.size() < 200 && !right.isEmpty() && right.size() < 200) {
			if (left.removeAll(right)) {
				ImLogger.info(getLogTag() + "concatList, removed duplicate message");
			}
		}
		left.addAll(right);
	}

	/**
	 * 处理缓存中的消息，会尝试多条消息排序下
	 */
	private synchronized void handleCacheData() {
		if (cachedPageData != null && cachedPageData.messageList != null) {
			ImLogger.info(getLogTag() + "handleCacheData, notify, size:" + cachedPageData.messageList.size(), false);
			// Sorting comes first so that get(0) holds the smallest index, which becomes the
			// merged page's cursor; at 200 or more messages the sort is skipped and get(0) is the
			// earliest arrival.
			trySort(cachedPageData.messageList);
			cachedPageData.cursor = BroadcastConfig.computeCursor(cachedPageData.messageList.get(0));
			triggerReceiver(ModelConverter.toMsgPageData(cachedPageData));
		} else {
			ImLogger.info(getLogTag() + "handleCacheData, but cached data empty");
		}

		// Clearing both fields, even when the cache was empty, lets the next incoming page
		// schedule a new flush.
		cachedPageData = null;
		cachePending = false;
	}

	/**
	 * 超过阈值，不排序
	 */
	private void trySort(List<BroadcastMessage> messageList) {
		if (messageList == null) return;

		// Uses the same 200-entry limit as concatList.
		if (messageList.size() < 200) {
			try {
				Collections.sort(messageList, messageComparator);
			} catch (Throwable e) {
				ImLogger.error(e);
			}
		} else {
			ImLogger.warn(getLogTag() + "trySort abort, list size beyond " + 200);
		}
	}

	private String getLogTag() {
		return this.logTag;
	}

	private void triggerReceiver(IMMsgPageData pageData) {
		if (pageData == null) {
			ImLogger.warn(getLogTag() + "triggerReceiver, pageData is null");
			return;
		}

		// Only while the polling loop exists are stale messages filtered and cursor advanced;
		// push-only delivery leaves cursor unchanged.
		if (isPolling()) {
			pageData.messageList = removeDuplicate(pageData.messageList);
			// cursor only moves forward, so an older page cannot rewind it.
			if (pageData.nextCursor > cursor) {
				cursor = pageData.nextCursor;
			}
		}

		for (BroadcastMsgReceiver item : this.receivers) {
			if (item != null)
				item.onReceiveBroadcastMsg(pageData);
		}
	}

	/**
	 * 实际的拉取工作在这里
	 */
	private void performInnerPull() {
		if (imService == null) {
			ImLogger.warn(getLogTag() + "performInnerPull, mImService is null");
			return;
		}

		if (innerPollingInProgress) {
			ImLogger.info(getLogTag() + "performInnerPull, mInnerPollingInProgress, abort");
			return;
		}

		// A startCursor of -1 means none was set; any other value is used once and then reset, so
		// later pulls continue from cursor.
		final long queryCursor;
		if (startCursor == -1) {
			queryCursor = cursor;
		} else {
			queryCursor = startCursor;
		}
		startCursor = -1;

		ImLogger.info(getLogTag() + "performInnerPull, cid:" + conversationId + ", cursor:" + queryCursor + ", limit:" + BroadcastConfig.pollingLimit, false);

		// The flag is set before the request so loop ticks during the request return early, and
		// the timeout is the fallback if neither callback runs.
		innerPollingInProgress = true;
		handler.postDelayed(innerPollingTimeoutRunnable, 25000);

		imService.broadcastRecvNewMessage(inboxType, ImUtils.toLongId(conversationId), queryCursor, BroadcastConfig.pollingLimit, new IMRequestListener<IMMsgPageData>() {
			@Override
			public void onSuccess(IMMsgPageData data) {
				innerPollingInProgress = false;
				handler.removeCallbacks(innerPollingTimeoutRunnable);
				// The flag is cleared first, so pausing mid-request does not leave later pulls
				// blocked, and the result itself is dropped.
				if (paused) return;
				triggerReceiver(data);
			}

			@Override
			public void onFailure(IMErrorInfo error) {
				innerPollingInProgress = false;
				handler.removeCallbacks(innerPollingTimeoutRunnable);
				ImLogger.warn(getLogTag() + "broadcastRecvNewMessage error:" + ImUtils.toJson(error));
			}
		});
	}

	/**
	 * 去除index小于当前cursor的消息
	 */
	private List<IMMessage> removeDuplicate(List<IMMessage> messageList) {
		// Assumes the list is ascending by index and returns the tail starting at the first
		// message with index >= cursor: with cursor 10 and indices [8, 9, 10, 11] it returns [10,
		// 11] as a subList view; null entries are never chosen as the start.
		if (messageList == null || messageList.isEmpty()) return messageList;

		int firstValidPos = -1;
		int n = messageList.size();

		for (int i = 0; i < n; i ++) {
			IMMessage message = messageList.get(i);
			if (message != null && message.index >= cursor) {
				firstValidPos = i;
				break;
			}
		}

		if (firstValidPos == -1) {
			ImLogger.warn(getLogTag() + "removeDuplicate, all duplicate");
			return new ArrayList<>();
		}

		if (firstValidPos == 0) return messageList;

		ImLogger.warn(getLogTag() + "removeDuplicate, duplicate before pos:" + firstValidPos);

		return messageList.subList(firstValidPos, n);
	}

	public void setCursor(long cursor) {
		this.cursor = cursor;
	}

	/**
	 * Clears the pause and cursor but does not restart polling; startPolling or resume must be
	 * called for that.
	 */
	public void reset() {
		this.setCursor(0);
		paused = false;
	}

	public long getCursor() {
		return this.cursor;
	}

	private boolean isPolling() {
		return innerPollingRunnable != null;
	}

	/**
	 * 启动定时拉取
	 */
	public void startPolling() {
		ImLogger.info(getLogTag() + "startPolling, mInnerPollingRunnable:" + innerPollingRunnable);

		// Repeated calls do nothing while a loop exists, so only one loop runs at a time.
		if (innerPollingRunnable == null) {
			innerPollingRunnable = new Runnable() {
				@Override
				public void run() {
					// The loop re-posts itself every poll interval of the socket's state, even when a pull is skipped
					// because one is in flight. Returning here while paused ends the loop.
					if (paused) return;
					performInnerPull();
					// Intervals are in seconds, and the socket's connection state is checked again
					// on each tick.
					handler.postDelayed(innerPollingRunnable, 1000 * (WebSocketManager.isConnected()
							? BroadcastConfig.pollingInterval : BroadcastConfig.pollingIntervalWhenWsDisconnected));
				}
			};

			handler.post(innerPollingRunnable);
		}
	}

	/**
	 * 手动指定cursor，继续拉取
	 */
	public void resume(long cursor) {
		ImLogger.info(getLogTag() + "resume, startCursor:" + cursor);

		// The next performInnerPull consumes this value.
		this.startCursor = cursor;
		paused = false;
		startPolling();
	}

	/**
	 * 暂停轮询
	 */
	public void pause() {
		ImLogger.info(getLogTag() + "pause");

		paused = true;
		stopPolling();
		// Discards any pages waiting in the throttle cache.
		cachedPageData = null;
	}

	/**
	 * 结束拉取
	 */
	public void stopPolling() {
		ImLogger.info(getLogTag() + "stopPolling, mInnerPollingRunnable:" + innerPollingRunnable);

		if (innerPollingRunnable != null) {
			handler.removeCallbacks(innerPollingRunnable);
			innerPollingRunnable = null;
		}
	}

	/**
	 * 回收数据和任务
	 */
	public void release() {
		ImLogger.info(getLogTag() + "release");
		// Receivers are cleared first, so deliveries that are already in progress after this point
		// find no subscribers.
		clearReceivers();
		stopPolling();
	}

}
