/*
 * Uploads collected event maps as JSON arrays by HTTP POST, using a single handler thread to order
 * the work and a two-thread pool to send it. A public collect call posts the map to the handler
 * thread, which either starts an UploadTask at once or, while more than THREAD_SIZE tasks are
 * pending, buffers the map in a cache pool that is later sent as one batch. A failed task goes
 * back to the handler with a growing delay and is run again until MAX_TRY_TIME failures. mLock
 * guards the pending-task list, the cache pool and the exit checks, shared by the handler thread
 * and the pool threads. exit() flushes the buffer and stops both threads, and executeTask can
 * change retry, timeout and URL settings at run time.
 */
package com.alvilin.plugincenter.misc.statistic.collect;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alvilin.plugincenter.misc.statistic.Collector;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collector implement
 * 负责数据上传
 */
public class CollectorImp extends Collector {
    /**
     * Static and replaceable through updateParams, so a new value applies to every instance and to
     * the next POST, since each attempt reads it when it builds its request.
     */
    private static String COLLECT_URL = "https://stats.example/collect";
    private static final String TAG = "CollectorImp";
    //线程池大小
    private static final int THREAD_SIZE = 2;
    private static final int CACHE_POOL_SIZE = 10;
    private ExecutorService mThreadPool; //线程池
    /**
     * Holds tasks that have been submitted but have not finished their current attempt; its size
     * decides whether new events are buffered.
     */
    private LinkedList<Runnable> mTasks; //post事件到服务器的任务队列
    //message
    private static final int MSG_RETRY_TASK = 1;  //重试
    private static final int MSG_COLLECT_ORIGINAL_DATA = 2;
    /**
     * Guards mTasks, mEventCachePool and the mIsExit checks made when queueing work.
     */
    private Object mLock = new Object();
    private boolean mIsExit = false; //是否退出
    //config
    private static int MAX_TRY_TIME = 3;  //最大失败次数
    private static int TRY_DELAY = 3000; //重试延时毫秒数
    private static int UPLOAD_TIMEOUT = 15000;
    //event cache pool
    private ArrayList<Map<String, Object>> mEventCachePool; //事件缓冲池
    //key
    private static final String KEY_CID = "cid";
    private static final String KEY_DATA = "data";
    /**
     * Evaluated once when the class loads; when true, each upload logs its full JSON payload.
     */
    private static boolean sDebug = isDebug(); //debug开关
    //thread
    private Handler mHandler;
    public Context mContext;

    public CollectorImp(Context context) {
        super(context);
        mContext = context.getApplicationContext();
        mThreadPool = Executors.newFixedThreadPool(THREAD_SIZE);
        mTasks = new LinkedList<Runnable>();
        mEventCachePool = new ArrayList<Map<String, Object>>();
        // Collection and retry messages are all handled one at a time on this single thread.
        HandlerThread thread = new HandlerThread("event_thread");
        thread.start();
        mHandler = new Handler(thread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case MSG_RETRY_TASK:
                            //重试
                            retryUpload(msg);
                            break;
                        case MSG_COLLECT_ORIGINAL_DATA:
                            collectOriginalData(msg);
                            break;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
    }

    /**
     * 失败重传策略
     */
    private void retryUpload(Message message) {
        // The same task object is queued again, so it keeps its mFailedTime count; after exit the
        // retry is dropped.
        if (message.obj instanceof UploadTask) {
            synchronized (mLock) {
                if (!mIsExit)  {
                    mTasks.add((UploadTask)message.obj);
                    mThreadPool.execute((UploadTask)message.obj);
                }
            }
        }
    }

    /**
     * @param msg
     * @param obj
     * @param delay 延时
     */
    private void postMessage(int msg, Object obj, int delay) {
        // mHandler is null after exit(), which makes posting a no-op.
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(msg, obj);
            mHandler.sendMessageDelayed(message, delay);
            Log.d(TAG, "post message : " + msg + "  delay  " + delay);
        }
    }

    /**
     * 采集原始埋点数据
     */
    @Override
    public Map<String, Object> collectOriginalData(Map<String, Object> map) {
        //直接采集
        postMessage(MSG_COLLECT_ORIGINAL_DATA, map, 0);
        // The map is returned at once, but the event thread later removes its "cid" entry from
        // this same map.
        return map;
    }

    /**
     * 采集原始埋点数据
     */
    private void collectOriginalData(Message message) {
        if (message.obj instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) message.obj;
            Log.d(TAG, "collectOriginalData : " + map);
            synchronized (mLock) {
                // With THREAD_SIZE 2, three or more pending tasks send the event to the cache
                // pool; with two pending, a third task is started.
                if (mTasks.size() > THREAD_SIZE) {
                    //如果任务队列已经满了，则先存放到缓冲池里，等空闲的时候再取出来运行
                    putDataToCachePool(map);
                } else {
                    UploadTask uploadTask = new UploadTask(map);
                    // A map without a String "cid" gives no JSON, so the task is invalid and the
                    // event is dropped.
                    if (uploadTask.isValid()) {
                        mTasks.add(uploadTask);
                        mThreadPool.execute(uploadTask);
                    }
                }
            }
            // Read after the lock is released, so it only reports roughly how many tasks are
            // pending.
            Log.d(TAG, "task size : " + mTasks.size());
        }
    }

    /**
     * 将收集到的数据放到数据缓冲池，达到一定数量再批量上传到服务器
     */
    private void putDataToCachePool(Map<String, Object> data) {
        // Callers hold mLock. Example: the tenth buffered event reaches CACHE_POOL_SIZE and the
        // whole pool goes out as one task with ten entries.
        mEventCachePool.add(data);
        if (mEventCachePool.size() >= CACHE_POOL_SIZE) {
            uploadCachePool();
        }
    }

    /**
     * 退出
     */
    @Override
    public void exit() {
        // Set before the flush so that failing tasks stop scheduling retries.
        mIsExit = true;
        try {
            synchronized (mLock) {
                // Buffered events are sent as a final batch before the pool shuts down.
                uploadCachePool();
            }
            // Tasks already submitted still run, but no new ones are accepted.
            mThreadPool.shutdown();
            if (mHandler != null) {
                // Drops pending collection and retry messages, then stops the event thread.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.getLooper().quit();
                mHandler = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.v(TAG, "exit collector :" + this);
    }

    //执行任务接口
    public Map<String, Object> executeTask(String key, Map<String, Object> context) {
        // Only this key has an effect; the context map is returned unchanged either way.
        if ("set_online_params".equals(key)) {
            updateParams((String) context.get("online_params"));
        }
        return context;
    }

    /**
     * 更新配置
     * @param json
     */
    private void updateParams(String json) {
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                // Missing keys give -1 and non-positive values are ignored, so only positive
                // values override. Example: {"try_time":5} sets MAX_TRY_TIME to 5 and leaves the
                // delay and timeout as they were.
                int tryTime = jsonObject.optInt("try_time", -1);
                if (tryTime > 0) {
                    MAX_TRY_TIME = tryTime;
                }
                int tryDelay = jsonObject.optInt("try_delay", -1);
                if (tryDelay > 0) {
                    TRY_DELAY = tryDelay;
                }
                int timeout = jsonObject.optInt("upload_timeout", -1);
                if (timeout > 0) {
                    UPLOAD_TIMEOUT = timeout;
                }
                //修改上报地址
                String domain = jsonObject.optString("collect_domain", "");
                // An empty or missing domain keeps the current URL.
                if (!TextUtils.isEmpty(domain)) {
                    COLLECT_URL = domain;
                    Log.d(TAG, "change collect domain to : " + COLLECT_URL);
                }
                Log.d(TAG, "online config try_time:" + MAX_TRY_TIME + "  try_delay:  " + TRY_DELAY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将事件池里的事件转成json数组
     *
     * @param pool
     * @return
     */
    private JSONArray dataPool2JSONArray(ArrayList<Map<String, Object>> pool) {
        JSONArray array = null;
        // Maps are skipped until the first one that has a valid cid starts the array; the result
        // is null if the pool is empty or no map has a cid.
        for (Map<String, Object> map : pool) {
            if (array == null) {
                array = data2JSONArray(map);
            } else {
                array.put(data2JSONObject(map));
            }
        }

        return array;
    }

    /**
     * 将事件数据转换为json
     *
     * @param map
     * @return
     */
    private JSONArray data2JSONArray(Map<String, Object> map) {
        JSONObject object = data2JSONObject(map);
        JSONArray data = null;
        if (object != null) {
            data = new JSONArray();
            data.put(object);
        }
        return data;
    }

    /**
     * data 转成json
     *
     * @param map
     * @return
     */
    private JSONObject data2JSONObject(Map<String, Object> map) {
        // Removing cid first means it is left out of the nested data object. Example: {cid:"a",
        // x:1} becomes {"cid":"a","data":{"x":1}}.
        String cid = removeStringFromMap(KEY_CID, map);
        try {
            if (!TextUtils.isEmpty(cid)) {
                JSONObject obj = new JSONObject();
                obj.put(KEY_CID, cid);
                JSONObject dataObj = new JSONObject();
                for (String key : map.keySet()) {
                    dataObj.put(key, map.get(key));
                }
                obj.put(KEY_DATA, dataObj);
                return obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从map中移除key对应的值，是字符串则返回，否则返回null
     *
     * @param key
     * @param map
     */
    private String removeStringFromMap(String key, Map<String, Object> map) {
        // The entry is removed even when it is not a String, and null is then returned.
        Object object = map.remove(key);
        String cid = null;
        if (object instanceof String) {
            cid = (String) object;
        }
        return cid;
    }

    /**
     * 上传数据块数据
     */
    private void uploadCachePool() {
        // Callers hold mLock. The pool is swapped for a new list, so later events start a fresh
        // batch; a batch with no valid cid is dropped.
        if (!mEventCachePool.isEmpty()) {
            UploadTask uploadTask = new UploadTask(mEventCachePool);
            if (uploadTask.isValid()) {
                mTasks.add(uploadTask);
                mThreadPool.execute(uploadTask);
            }
            mEventCachePool = new ArrayList<>();
        }
    }


    private class UploadTask implements Runnable {
        JSONArray mDataPool;
        int mFailedTime = 0; //上传失败次数

        UploadTask(ArrayList<Map<String, Object>> pool) {
            // Conversion happens here in the constructor, so each retry resends the same JSON even
            // if the source maps change later.
            mDataPool = dataPool2JSONArray(pool);
        }

        UploadTask(Map<String, Object> data) {
            mDataPool = data2JSONArray(data);
        }


        @Override
        public void run() {
            try {
                //上传数据
                boolean isSuccess = postDataToServer();
                synchronized (mLock) {
                    //再检查缓冲池
                    mTasks.remove(this);
                    if (!isSuccess) {
                        mFailedTime++;
                        if (!mIsExit) {
                            // With the default MAX_TRY_TIME of 3, a task is attempted at most
                            // three times: retries follow the first and second failures, and the
                            // third failure ends it.
                            if (!isFailed()) {
                                postMessage(MSG_RETRY_TASK, this, getLoopDuration());
                                Log.d(TAG, "upload : " + this + "  failed  ");
                            }
                        }
                    }

                    // Once the load has dropped to THREAD_SIZE or fewer pending tasks, buffered
                    // events are sent as one batch.
                    if (mTasks.size() <= THREAD_SIZE) {
                        uploadCachePool();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int getLoopDuration() {
            // The delay grows linearly: with TRY_DELAY 3000 it is 3000 ms after the first failure
            // and 6000 ms after the second.
            return TRY_DELAY * mFailedTime;
        }

        /**
         * 任务是否有效
         *
         * @return
         */
        boolean isValid() {
            return mDataPool != null;
        }

        /**
         * 是否已经上传失败
         *
         * @return
         */
        boolean isFailed() {
            return mFailedTime >= MAX_TRY_TIME;
        }

        /**
         * 将收集到的事件数据 post 到服务器
         *
         * @return 如果post成功，则返回true
         */
        private boolean postDataToServer() {
            if (sDebug) {
                Log.v(TAG, "run task " + mDataPool);
            }
            InputStream is = null;

            // A fresh client is built for each attempt, so changed timeouts and URLs take effect
            // on the next try.
            HttpClient httpClient = createHttpClient();
            try {
                HttpPost httpPost = new HttpPost(COLLECT_URL);
                StringEntity strEntity = new StringEntity(mDataPool.toString(), "UTF-8");
                strEntity.setContentType("application/json");

                httpPost.setEntity(strEntity);
                HttpResponse response = httpClient.execute(httpPost);
                //获取结果
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return true;
                } else {
                    // The body is consumed so the connection can be released.
                    response.getEntity().consumeContent();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                closeIO(is);
            }
            Log.v(TAG, "post string to server failed");
            return false;
        }

        private HttpParams createHttpParams() {
            final HttpParams params = new BasicHttpParams();
            // Stale connection checking is off; the connect and read timeouts both use
            // UPLOAD_TIMEOUT, 15000 ms by default.
            HttpConnectionParams.setStaleCheckingEnabled(params, false);
            HttpConnectionParams.setConnectionTimeout(params, UPLOAD_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, UPLOAD_TIMEOUT);
            HttpConnectionParams.setSocketBufferSize(params, 8192);
            return params;
        }

        /**
         * 创建http客户端
         *
         * @return
         */
        private DefaultHttpClient createHttpClient() {
            final SchemeRegistry supportedSchemes = new SchemeRegistry();

            final SocketFactory sf = PlainSocketFactory.getSocketFactory();
            // Plain http is served on port 80 and https on 443 with the default SSL socket
            // factory; redirects are followed.
            supportedSchemes.register(new Scheme("http", sf, 80));
            supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            final HttpParams httpParams = createHttpParams();
            HttpClientParams.setRedirecting(httpParams, true);

            final ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
            return new DefaultHttpClient(ccm, httpParams);
        }

        private void closeIO(Closeable io) {
            if (io != null) {
                try {
                    io.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 是否是debug
     *
     * @return
     */
    private static boolean isDebug() {
        boolean isDebug = false;
        try {
            // Debug mode is on when an entry named "Debug" exists at the root of external storage;
            // any error leaves it off.
            File debugFlagFile = new File(Environment.getExternalStorageDirectory(), "Debug");
            if (debugFlagFile.exists())
                isDebug = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDebug;
    }
}
