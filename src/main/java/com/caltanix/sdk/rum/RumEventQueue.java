/*
 * Buffers RUM event strings in memory, groups them into batches and posts them to a configured
 * endpoint. When the network is up and the entry count reaches the threshold, add calls
 * forceFlush. forceFlush takes a snapshot of the queue and empties it. flush then packs entries
 * into batches capped by byte size and line count, and sendRumData signs and posts each batch.
 * Batches that cannot be sent, or whose request fails, go back to the front of the same queue
 * through putBack. save and restore move the whole queue to and from local storage as one
 * newline-joined string under a single key.
 */
package com.caltanix.sdk.rum;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DateReqestNetworkUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

public class RumEventQueue {

    private static final String LOG_TAG = RumEventQueue.class.getSimpleName();
    private final static String KEY_RUM_EVENTS = "Rum";
    private static final int QUEUE_LIMIT = 512; // 队列容量上限
    private static final int EVERY_SEND_LIMIT_MAX_SIZE = 500 * 1024; // 每次发送的最大数据量
    private static final int REQUEST_BATCH_SIZE = 99; // 每次发送的最大消息条数
    /**
     * All settings here are static, so each new instance overwrites the values that every instance
     * and getAppId and getRumVersion see.
     */
    private static int threshold; // 消息条数达到此阈值时触发发送

    private static String rumVersion; // RUM版本号
    private static String endpoint; // 数据发送地址
    private static String appTag; // 数据发送参数
    private static String appId; // 应用ID
    private static String appKey; // 应用密钥, 用于加密签名

    /**
     * An entry can hold several messages joined by newlines, and the 512 limit counts entries, not
     * messages.
     */
    private final Deque<String> rumEventDeque;

    public RumEventQueue(String appId, String appTag, String appKey, String rumVersion, String endpoint, int threshold) {
        RumEventQueue.appId = appId;
        RumEventQueue.appTag = appTag;
        RumEventQueue.appKey = appKey;
        RumEventQueue.rumVersion = rumVersion;
        RumEventQueue.endpoint = endpoint;
        RumEventQueue.threshold = threshold;
        rumEventDeque = new LinkedBlockingDeque<>();
    }

    public void restore() {
        // The restored string is queued as a single entry, and flush later counts its lines and
        // splits it if it is over the byte limit; storage is wiped only when something was found.
        String raw = LocalStorageUtils.retrieve(ContextUtils.getCurrentActivity(), KEY_RUM_EVENTS, null);
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "RUM restore: " + raw);
        if (raw != null) {
            add(raw);
            LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), KEY_RUM_EVENTS);
        }
    }

    public void save() {
        synchronized (rumEventDeque) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM save size: " + rumEventDeque.size());
            if (rumEventDeque.size() == 0) {
                return;
            }
            StringBuilder rumMsgsAll = new StringBuilder();
            int count = 0;
            // Entries are joined with single newlines, so after a restore the whole saved queue
            // comes back as one multi-line entry.
            for (String rumMsg : rumEventDeque) {
                count++;
                if (count == 1) {
                    rumMsgsAll.append(rumMsg);
                } else {
                    rumMsgsAll.append("\n").append(rumMsg);
                }
            }
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "RUM save: " + rumMsgsAll);
            LocalStorageUtils.save(ContextUtils.getCurrentActivity(), KEY_RUM_EVENTS, rumMsgsAll.toString());
            // Clearing after the write keeps the same events from being both stored and later
            // flushed from memory.
            rumEventDeque.clear();
        }
    }

    /**
     * 添加单条或多条消息, 消息字串通常带"\n"分隔
     *
     * @param event 单条或多条消息字串
     */
    public void add(String event) {
        // The size check runs before the lock is taken, and an event refused at 512 entries is
        // dropped without notice.
        if (rumEventDeque.size() >= QUEUE_LIMIT) {
            return;
        }

        synchronized (rumEventDeque) {
            rumEventDeque.add(event);
            // 网络不可用时仅做队列缓存
            if (!SystemUtil.isNetworkConnected()) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM queue save[network disconnect]: " + rumEventDeque.size());
                return;
            }
            // 否则触发发送
            if (rumEventDeque.size() >= threshold) {
                // forceFlush takes this same monitor again, which Java's reentrant locking allows.
                forceFlush();
            }
        }
    }

    /**
     * 返回上一次发送失败的消息到RUM缓存队列
     *
     * @param event 单条的RUM数据
     * @return true: 返回成功; false: 返回失败 (队列已满)
     */
    private boolean putBack(String event) {
        synchronized (rumEventDeque) {
            // Callers ignore the result, so data refused here at the 512-entry limit is lost.
            if (rumEventDeque.size() >= QUEUE_LIMIT) {
                return false;
            }
            // Put at the head so returned data goes out before newer events.
            rumEventDeque.addFirst(event);
            return true;
        }
    }

    /**
     * 强制触发数据发送。
     */
    public void forceFlush() {
        // The entries are copied and then cleared, so the send works on a snapshot, no entry is
        // sent twice and new events start in an empty queue.
        synchronized (rumEventDeque) {
            Deque<String> deque = new LinkedBlockingDeque<>(rumEventDeque);
            rumEventDeque.clear();
            // The lock is still held during flush, so putBack calls made inside it land in the
            // now-empty live queue, not in the snapshot.
            flush(deque);
        }
    }

    public void flush(Deque<String> deque) {
        // 逐条消息进行拼装并发送, 每次发送后拼装消息清空
        StringBuilder rumMsgStr = new StringBuilder();
        int count = 0;
        for (String rumEventStr : deque) {
            // Blank lines are collapsed before counting, so "a\n\nb" becomes "a\nb" and counts as
            // 2 messages.
            String[] msgArray = TextUtils.split(rumEventStr.replaceAll("\n\n", "\n"), "\n");
            int msgCount = msgArray.length;
            // Sizes are measured in bytes of the platform default charset, not in characters.
            int readySize = rumEventStr.getBytes().length;
            int resultSize = rumMsgStr.toString().getBytes().length;
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                    String.format("readySize:%d , msgCount:%d", readySize, msgCount));

            // 单条消息太大, 丢弃当前消息避免持续溢出
            if (readySize > EVERY_SEND_LIMIT_MAX_SIZE) {
                // 多行说明在上一次聚合发送失败后被返还, 需拆分返回到缓存队列
                if (msgCount > 1) {
                    // Each line goes back through addFirst, so the lines return in reverse order;
                    // an oversized single-line entry is skipped and lost.
                    for (String s : msgArray) {
                        putBack(s);
                    }
                }
                continue;
            }
            // 如果将要拼装的内容大于等于最大消息体积, 则先发送已有的消息
            if (EVERY_SEND_LIMIT_MAX_SIZE <= (resultSize + readySize)) {
                sendRumData(count, rumMsgStr.toString());
                // 拼装消息清空
                rumMsgStr = new StringBuilder();
                count = 0;
            }
            // 继续拼装消息
            count += msgCount;
            // 拼装内容为空时不在前面添加"\n"
            if (rumMsgStr.length() == 0) {
                rumMsgStr.append(rumEventStr);
            } else {
                rumMsgStr.append("\n").append(rumEventStr);
            }
            // 如果消息大于等于最大条数, 则发送并清空已拼装消息
            if (count >= REQUEST_BATCH_SIZE) {
                sendRumData(count, rumMsgStr.toString());
                // 拼装消息清空
                rumMsgStr = new StringBuilder();
                count = 0;
            }
        }
        // 发送最后拼装剩余消息
        if (count != 0) {
            sendRumData(count, rumMsgStr.toString());
        }
    }

    /**
     * 获取AppId
     */
    public static String getAppId() {
        return appId;
    }

    /**
     * 获取当前RUM版本号
     */
    public static String getRumVersion() {
        return rumVersion;
    }

    /**
     * 提交网络数据
     *
     * @param count 消息条数
     * @param data  数据字串
     */
    private void sendRumData(int count, final String data) {

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("RUM events flushed, sendRumData : %s", data));

        // The signature is built from the same millisecond timestamp that goes into the URL.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String signature = ContextUtils.makeSignature(appTag, timeStamp, appKey);

        if (endpoint == null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM events flushed, endpoint==null");
            // With no endpoint, the whole batch, which may span many lines, returns to the queue
            // head as one entry.
            putBack(data);
            return;
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM events flushed, endpoint=" + endpoint);

        StringBuilder urlBuilder = new StringBuilder(endpoint)
                .append("?")
                .append("tag=").append(appTag)
                .append("&").append("timestamp=").append(timeStamp)
                .append("&").append("num=").append(count)
                .append("&").append("signature=").append(signature);

        // num carries the line count from flush; the body also has its double newlines collapsed.
        CGStringRequest request = new CGStringRequest(urlBuilder.toString(), data.replaceAll("\n\n", "\n"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM events flushed, request success: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.fillInStackTrace();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM events flushed, request error: " + error.toString());
                // 上传失败的数据存放回缓存队列, 等待下次发送
                putBack(data);
            }
        });

        // When offline, the batch is put back at once instead of being queued for sending.
        if (SystemUtil.isNetworkConnected()) {
            DateReqestNetworkUtils.add(request);
        } else {
            putBack(data);
        }

    }
}
