/*
 * Runs background tasks on a fixed thread pool and hands each finished task to the callbacks
 * registered for it. Every pool thread runs this same loop. It takes queued JsonTask work before
 * other tasks, and it waits on the second queue's monitor when both queues are empty, which
 * newExcuteTask wakes. Callbacks live in shared static maps keyed by the task's random ID, and
 * other tasks with the same token run once and notify every registered caller. Delivery happens on
 * the worker or, for main-thread tasks, through a Handler on the main looper; init must run first
 * because the queues and maps are created there.
 */
package com.cyririo.fgo.fgowiki;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecuteTaskManager implements Runnable {
    /**
     * Uses at least four threads, or one per processor if there are more: 2 cores give 4, and 8
     * cores give 8.
     */
    private static final int DEFAULT_THREAD_NUM = Math.max(4, Runtime.getRuntime().availableProcessors()); // 默认线程数量
    private static final int COMMON_EXCUTE_TASK_TYPE = 0;

    private static ExecutorService threadPool = null; // 线程池
    private static ConcurrentLinkedQueue<ExecuteTask> dataExecuteTask = null; // 数据任务队列
    private static ConcurrentLinkedQueue<ExecuteTask> bitmapExecuteTask = null; // 图片任务队列
    /**
     * Holds the callback for each JsonTask, keyed by its hash-code ID.
     */
    private static ConcurrentHashMap<Integer, Object> dataListenerList = null; // 数据事件队列
    /**
     * Holds the callbacks for other tasks, keyed by token plus an offset for each extra caller.
     */
    private static ConcurrentHashMap<Integer, Object> bitmapLisenerList = null; // 图片事件队列
    /**
     * Holds the highest offset in use per token: 0 for one caller, 2 for three.
     */
    private static ConcurrentHashMap<Integer, Integer> bitmapLisenerExtra = null; //图片事件队列的key偏移量

    //后台线程执行事件的回调机制
    private static final Handler handler = new Handler(Looper.getMainLooper()) {
        // Runs on the main thread and routes posted tasks, finished or failed, to doCommonHandler.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COMMON_EXCUTE_TASK_TYPE:
                    if (msg != null && msg.obj != null
                            && msg.obj instanceof ExecuteTask) {
                        ExecuteTaskManager.getInstance().doCommonHandler((ExecuteTask) msg.obj);
                    }
                    break;
            }
        }
    };

    private static ExecuteTaskManager instance = null;
    /**
     * volatile because pool threads read it in their loop while other threads clear it.
     */
    public volatile boolean isRunning = false;
    private boolean isHasInit = false;
    private int threadNum = DEFAULT_THREAD_NUM;

    public Handler getHandler() {
        return handler;
    }

    private ExecuteTaskManager() {
    }

    /**
     * 单例模式获取返回实例
     */
    public static ExecuteTaskManager getInstance() {
        // Lazily creates the single instance, re-checking inside the class lock so two threads
        // cannot both create one.
        if (instance == null) {
            synchronized (ExecuteTaskManager.class) {
                if (instance == null) {
                    instance = new ExecuteTaskManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化任务管理器
     */
    public void init() {
        this.init(ExecuteTaskManager.this.threadNum);
    }

    /**
     * 初始化任务管理器
     */
    public synchronized void init(int threadNum) {
        // Repeated calls do nothing until doDestory resets isHasInit; a non-positive count keeps
        // the current thread count.
        if (!isHasInit) {
            isRunning = true;
            if (threadNum > 0) {
                this.threadNum = threadNum;
            }
            threadPool = Executors.newFixedThreadPool(this.threadNum);
            dataExecuteTask = new ConcurrentLinkedQueue<>();
            bitmapExecuteTask = new ConcurrentLinkedQueue<>();
            dataListenerList = new ConcurrentHashMap<Integer, Object>();
            bitmapLisenerList = new ConcurrentHashMap<Integer, Object>();
            bitmapLisenerExtra = new ConcurrentHashMap<Integer, Integer>();
            // 循环创建处理线程
            for (int i = 0; i < this.threadNum; i++) {
                // Submits this same Runnable once per thread, so each pool thread runs the run()
                // loop until isRunning is cleared.
                threadPool.execute(this);
            }
            // 初始化化完成
            isHasInit = true;
        }
        return;
    }

    //暂停任务
    public void clearTask() {
        // Drops only pending non-JSON tasks and their callbacks; JsonTask work is untouched.
        bitmapExecuteTask.clear();
        bitmapLisenerList.clear();
    }

    // 注销当前任务管理器,一般在程序完全退出时执行
    public void doDestory() {
        // Clearing isRunning ends each loop at its next check, and shutdownNow interrupts threads
        // waiting for work; afterwards init can build everything again.
        isRunning = false;
        isHasInit = false;
        if (dataExecuteTask != null) {
            dataExecuteTask.clear();
            dataExecuteTask = null;
        }
        if (bitmapExecuteTask != null) {
            bitmapExecuteTask.clear();
            bitmapExecuteTask = null;
        }
        if (dataListenerList != null) {
            dataListenerList.clear();
            dataListenerList = null;
        }
        if (bitmapLisenerList != null) {
            bitmapLisenerList.clear();
            bitmapLisenerList = null;
        }
        if (threadPool != null) {
            threadPool.shutdownNow();
            threadPool = null;
        }
    }

    public void newExcuteTask(ExecuteTask task) {
        if (task != null) {
            if (task instanceof JsonTask) {
                dataExecuteTask.offer(task);
            } else {
                bitmapExecuteTask.offer(task);
            }
            // Both queues share this one monitor for waiting, so every add wakes idle workers
            // whichever queue it went to.
            synchronized (bitmapExecuteTask) {
                bitmapExecuteTask.notifyAll();
            }
        }
    }

    /**
     * 加入任务并登记回调。同一图片任务只执行一次，
     * 后加入的回调按key偏移量保存，任务完成后逐个回调
     */
    public void getData(ExecuteTask task, GetExcuteTaskCallback callback) {
        // Nothing is registered for a null task or callback; exceptions inside are only logged.
        if (task != null && callback != null) {
            try {
                if (task instanceof JsonTask) {
                    // A JsonTask is keyed by its hash code and always queued, with no merging of
                    // duplicates.
                    task.setRandomID(task.hashCode());
                    dataListenerList.put(task.getRandomID(), callback);
                    newExcuteTask(task);
                } else {
                    task.setRandomID(task.getToken());
                    if (bitmapLisenerList.containsKey(task.getRandomID())) {
                        // A repeat request for a token already held is not queued again: with
                        // token 100 held, the second caller is stored at 101 and the third at 102,
                        // while the extra map goes 0, 1, 2.
                        int offset = bitmapLisenerExtra.get(task.getRandomID()) + 1;
                        bitmapLisenerList.put(task.getRandomID() + offset, callback);
                        bitmapLisenerExtra.put(task.getRandomID(), offset);
                    } else {
                        bitmapLisenerList.put(task.getRandomID(), callback);
                        bitmapLisenerExtra.put(task.getRandomID(), 0);
                        newExcuteTask(task);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 移除一个挂在队列中的任务
    public void removeExcuteTask(ExecuteTask task) {
        if (task != null) {
            if (task instanceof JsonTask) {
                dataExecuteTask.remove(task);
                dataListenerList.remove(task.getRandomID());
            } else {
                boolean queued = bitmapExecuteTask.remove(task);
                bitmapLisenerList.remove(task.getRandomID());
                // Extra callbacks are cleared only if the task was still queued; the first
                // callback is removed either way.
                Integer extra = queued ? bitmapLisenerExtra.remove(task.getRandomID()) : null;
                for (int offset = 1; extra != null && offset <= extra.intValue(); offset++) {
                    bitmapLisenerList.remove(task.getRandomID() + offset);
                }
            }
        }
    }

    @Override
    public void run() {
        while (isRunning) {
            // JSON tasks are taken first, so other tasks run only when no JsonTask is waiting.
            ExecuteTask task = dataExecuteTask.poll();
            if (task == null) {
                task = bitmapExecuteTask.poll();
            }
            if (task != null) {
                try {
                    doExcuteTask(task);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the task gets status -1 and its callbacks still run, on the main
                    // thread when the task asks for it.
                    task.setStatus(-1);// 出错
                    if (task.isMainThread()) {
                        Message msg = Message.obtain();
                        msg.what = COMMON_EXCUTE_TASK_TYPE;
                        msg.obj = task;
                        handler.sendMessage(msg);
                    } else {
                        doCommonHandler(task);
                        if (task instanceof JsonTask) {
                            dataListenerList.remove(task.getRandomID());
                        } else if (bitmapLisenerExtra.containsKey(task.getRandomID())) {
                            for (int offset = 0; offset <= bitmapLisenerExtra.get(task.getRandomID()).intValue(); offset++) {
                                bitmapLisenerList.remove(task.getRandomID() + offset);
                                LogUtils.i("remove task " + offset);
                            }
                            bitmapLisenerExtra.remove(task.getRandomID());
                        }
                    }
                }
            } else {
                try {
                    synchronized (bitmapExecuteTask) {
                        // Re-checks both queues under the monitor, so an add that notified before
                        // this wait is not missed.
                        if (dataExecuteTask.isEmpty() && bitmapExecuteTask.isEmpty()) {
                            bitmapExecuteTask.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 执行任务
     *
     * @param task 此任务<功能详细描述>
     */
    private void doExcuteTask(ExecuteTask task) {
        // doTask runs on the worker; its result counts only if it is the same task and has a
        // non-zero random ID, otherwise all its callbacks are dropped without being called.
        ExecuteTask result = task.doTask();
        if (result != null && task == result && result.getRandomID() != 0) {
            // Main-thread tasks are posted to the main-looper handler; others call back directly
            // on this worker.
            if (result.isMainThread()) {
                // 派发到类似于handler的线程中处理
                Message msg = Message.obtain();
                msg.what = COMMON_EXCUTE_TASK_TYPE;
                msg.obj = result;
                handler.sendMessage(msg);
            } else {
                doCommonHandler(task);
            }
        } else {
            if (task instanceof JsonTask) {
                dataListenerList.remove(task.getRandomID());
            } else {
                for (int offset = 0; offset <= bitmapLisenerExtra.get(task.getRandomID()).intValue(); offset++) {
                    bitmapLisenerList.remove(task.getRandomID() + offset);
                }
                bitmapLisenerExtra.remove(task.getRandomID());
            }
        }
    }

    /**
     * Calls each registered callback once and then unregisters it.
     */
    private void doCommonHandler(ExecuteTask task) {

        if (task != null) {
            if (task instanceof JsonTask) {
                if (dataListenerList.containsKey(task.getRandomID())) {
                    try {
                        ((GetExcuteTaskCallback) dataListenerList.get(task
                                .getRandomID())).onDataLoaded(task);
                        dataListenerList.remove(task.getRandomID());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (bitmapLisenerExtra.containsKey(task.getRandomID())) {
                    try {
                        // Calls offsets 0 up to the stored extra, e.g. keys 100, 101 and 102, each
                        // in its own try so one failing callback does not stop the rest.
                        for (int offset = 0; offset <= bitmapLisenerExtra.get(task.getRandomID()).intValue(); offset++) {
                            try {
                                ((GetExcuteTaskCallback) bitmapLisenerList.get(task
                                        .getRandomID() + offset)).onDataLoaded(task);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            bitmapLisenerList.remove(task
                                    .getRandomID() + offset);
                        }
                        bitmapLisenerExtra.remove(task.getRandomID());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 线程执行后的回调函数
     */
    public interface GetExcuteTaskCallback {
        /**
         * Receives the finished task, including one with status -1 after a failure.
         */
        public void onDataLoaded(ExecuteTask task);
    }
}
