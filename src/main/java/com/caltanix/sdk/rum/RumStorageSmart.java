/*
 * Keeps RUM records in a deque that is written to a private file after each change, and uploads
 * them one at a time, head first. init loads the saved queue on a single-thread submit pool.
 * addQueue appends and saves, and sendQueueFirst starts sending. A record is removed only after
 * the server accepts it, and the success listener then sends the next one. The isSending flag
 * guards sendFirstImpl; it is cleared on success, when offline, and before each retry. Failures
 * are retried after short waits on a second pool, then at five-minute intervals through a
 * main-looper handler until a send succeeds.
 */
package com.caltanix.sdk.rum;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DateReqestNetworkUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RumStorageSmart {

    private static final String TAG = RumStorageSmart.class.getSimpleName();

    private static final String QUEUE_FILENAME = "RumStorageQueue";
    //上传信息最大失败次数
    private static final int MAX_RETRY = 5;
    //上传信息延缓时间
    private static final long RETRY_INTERVAL = 1000 * 60 * 5;

    /**
     * This counter is static, so all instances share it, and only a successful response resets it;
     * once it passes MAX_RETRY, each later failure waits RETRY_INTERVAL.
     */
    private static AtomicInteger retryTimes = new AtomicInteger(0);
    /**
     * The message code that the handler uses for the delayed retry.
     */
    private static final int SEND_RETRY = 101;

    private ExecutorService submitPool;
    private ExecutorService sendPool;
    private Deque<String> storageQueue;
    private AtomicBoolean isSending;
    private String appTag;//请求参数
    private String appKey;//请求参数
    private String endpoint;//请求地址

    private Handler mHandler;
    private Context mContext;

    public RumStorageSmart(Context context, String appTag, String appKey, String endpoint) {
        this.appTag = appTag;
        this.appKey = appKey;
        this.endpoint = endpoint;
        this.mContext = context;

        int cpuCount = Runtime.getRuntime().availableProcessors();

        // Both pools are fixed-size with unbounded work queues. Tasks are never refused for
        // capacity, only after release() shuts the pools down.
        // The submit pool has one thread, so init, the adds and the sends run in the order they
        // were made.
        submitPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        // Sized at twice the core count plus one, so 4 cores give 9 threads; the only tasks it
        // gets are the post-failure waits and retries.
        sendPool = new ThreadPoolExecutor(cpuCount * 2 + 1, cpuCount * 2 + 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

        init();

        // Created after init is queued; only the error path posts to it, and handleMessage runs
        // sendRetryImpl on the main thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SEND_RETRY:
                        sendRetryImpl();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public void init() {
        enterSubmitPool(new Runnable() {
            @Override
            public void run() {
                // Runs on the submit pool before any addQueue task.
                isSending = new AtomicBoolean();
                // readQueueOrCreate always leaves storageQueue non-null.
                readQueueOrCreate();
            }
        });
    }

    public void addQueue(final String element) {
        enterSubmitPool(new Runnable() {
            @Override
            public void run() {
                // Every add rewrites the whole queue to the file, so the file matches memory after
                // each change; a failed write is only printed.
                if (storageQueue != null) {
                    synchronized (storageQueue) {
                        storageQueue.add(element);

                        try {
                            ObjectStorageUtils.writeState(storageQueue, mContext, QUEUE_FILENAME);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs on the submit pool, so it follows init and every add made before it. A call made while
     * a record is in flight does nothing.
     */
    public void sendQueueFirst() {
        enterSubmitPool(new Runnable() {
            @Override
            public void run() {
                sendFirstImpl();
            }
        });
    }

    /**
     * 通过线程池处理入队操作
     */
    private void enterSubmitPool(Runnable runnable) {
        try {//线程执行过量造成内存溢出
            // After release, or with no pool, the task is dropped without notice.
            if (submitPool != null && !submitPool.isShutdown()) {
                submitPool.submit(runnable);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过线程池处理发送操作
     */
    private void enterSendPool(Runnable runnable) {
        try {//线程执行过量造成内存溢出
            if (sendPool != null && !sendPool.isShutdown()) {
                sendPool.submit(runnable);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除本地存储的文件
     */
    public boolean deleteQueue() {
        // Only the file is removed; the in-memory queue stays, and the next add or removal writes
        // it out again.
        if (mContext != null) {
            return mContext.deleteFile(QUEUE_FILENAME);
        }
        return false;
    }

    private void sendFirstImpl() {
        if (storageQueue != null) {
            synchronized (storageQueue) {
                // getAndSet checks and claims the flag in one step, so a call made while a record
                // is out does nothing.
                if(!storageQueue.isEmpty() && !isSending.getAndSet(true)){
                    // peek leaves the record in the queue; sendNextImpl removes it only after
                    // success.
                    String element = storageQueue.peek();
                    String[] msgArray = TextUtils.split(element.replaceAll("\n\n", "\n"), "\n");
                    sendRequest(msgArray.length, element);
                }
            }
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "core")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("storageQueue: null ")
                    .build());
        }
    }

    /**
     * Called from the success listener; under the queue lock it drops the sent head, saves the
     * queue, clears the flag and starts the next record.
     */
    private void sendNextImpl() {
        if (storageQueue != null) {
            synchronized (storageQueue) {
                if (!storageQueue.isEmpty()) {
                    storageQueue.removeFirst();
                    try {
                        ObjectStorageUtils.writeState(storageQueue, mContext, QUEUE_FILENAME);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isSending.set(false);
                    sendFirstImpl();
                }
            }
        }
    }

    /**
     * The failed record is still at the head, so clearing the flag first makes sendFirstImpl send
     * that same record again; the null check covers calls made before init has run.
     */
    private void sendRetryImpl() {
        if (isSending != null) {
            isSending.set(false);
        }
        sendFirstImpl();
    }

    /**
     * If the file is missing or reading it throws or gives null, the queue starts empty; the
     * stored object is cast to a Deque without checks.
     */
    private synchronized void readQueueOrCreate() {
        if (mContext != null && mContext.getFileStreamPath(QUEUE_FILENAME).exists()) {
            try {
                storageQueue = (Deque<String>) ObjectStorageUtils.readState(mContext, QUEUE_FILENAME);
                return;
            } catch (Exception e) {
                storageQueue = null;
                e.printStackTrace();
            }
        }

        if (storageQueue == null) {
            storageQueue = new LinkedBlockingDeque<>();
        }
    }

    /**
     * 提交网络数据
     *
     * @param count  消息条数
     * @param record 数据字串
     */
    private void sendRequest(int count, final String record) {

        // The signature is built from the same millisecond timestamp that goes into the URL.
        String timeStamp = String.valueOf(System.currentTimeMillis());//提交时间
        String signature = ContextUtils.makeSignature(appTag, timeStamp, appKey);//安全校验

        if (endpoint == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "core")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("RUM events flushed, endpoint==null")
                    .build());
            // No request is made, and the record stays at the head of the queue.
            return;
        }

        StringBuilder urlBuilder = new StringBuilder(endpoint)
                .append("?")
                .append("tag=").append(appTag)
                .append("&").append("timestamp=").append(timeStamp)
                .append("&").append("num=").append(count)
                .append("&").append("signature=").append(signature);

        CGStringRequest request = new CGStringRequest(urlBuilder.toString(), record.replaceAll("\n\n", "\n"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        VerificationUtils.FunctionSendToPc("result", "RUM element flushed success:" + record, 1);
                        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "RUM element flushed success:" + record);
                        // A success resets the shared failure count, so the next failure again
                        // gets quick retries.
                        if (retryTimes.get() != 0) {
                            retryTimes.set(0);
                        }

                        // Sending continues head by head until the queue is empty.
                        sendNextImpl();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.fillInStackTrace();
                        VerificationUtils.FunctionSendToPc("result", "RUM element flushed, request error:" + error.toString(), 0);
                        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "RUM element flushed, request error:" + error.toString());
                        //上传信息保存重试逻辑
                        int retry = retryTimes.incrementAndGet();
                        if (retry <= MAX_RETRY) {
                            // Answers arrive on the main thread, so the wait and the retry run on
                            // the send pool.
                            enterSendPool(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(100L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "core")
                                            .logLevel(CGLog.LogLevel.d)
                                            .logs(String.format("poor net retry, this %s  times!", retry))
                                            .build());
                                    sendRetryImpl();
                                }
                            });
                        } else {
                            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "core")
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("overside max retry times, retry at 5 min")
                                    .build());
                            // hasMessages keeps at most one delayed retry pending.
                            if (mHandler != null && !mHandler.hasMessages(SEND_RETRY)) {
                                mHandler.sendEmptyMessageDelayed(SEND_RETRY, RETRY_INTERVAL);
                            }
                        }
                    }
                });
        if (SystemUtil.isNetworkConnected()) {
            DateReqestNetworkUtils.add(request);
        } else {
            // When offline, the record stays at the head and no retry is scheduled, so the next
            // sendQueueFirst tries it again.
            isSending.set(false);
        }
    }

    /**
     * shutdown still lets queued tasks finish but refuses new ones; a request already in flight
     * can still call sendNextImpl from its listener.
     */
    public void release() {
        if (submitPool != null) {
            submitPool.shutdown();
        }
        if (sendPool != null) {
            sendPool.shutdown();
        }
        if (mHandler != null && mHandler.hasMessages(SEND_RETRY)) {
            mHandler.removeMessages(SEND_RETRY);
        }
    }
}
