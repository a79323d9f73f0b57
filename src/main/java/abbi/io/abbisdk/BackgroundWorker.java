/*
 * Runs Runnables on one named HandlerThread, and rebuilds that thread when it has died or its
 * looper refuses a post. createThread builds the thread and its Handler. The synchronized run
 * methods check that both exist, recreate a dead thread, then post. With dedupeMessages on, an
 * empty marker message is queued after each post, and new tasks are dropped while that marker is
 * still waiting. After quitWorkerThread, the next accepted post starts a new thread.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Background worker for handling tasks in a separate thread.
 * This allows posting jobs to worker threads.
 *
 */
public class BackgroundWorker {

    public HandlerThread workerThread;
    public final String threadName;
    public Handler workerHandler;
    /**
     * Code of the empty marker message. The Handler has no callback, so the marker does nothing
     * but sit in the queue until the looper reaches it.
     */
    private static final int DEDUP_MSG_ID = 999;
    public boolean dedupeMessages = false;

    /**
     * The second argument sets dedupeMessages, and it is assigned only after the thread has been
     * created.
     */
    public BackgroundWorker(String threadName, boolean debugMessages) {
        this.threadName = threadName;
        createThread();
        this.dedupeMessages = debugMessages;
    }

    public BackgroundWorker(String threadName) {
        this.threadName = threadName;
        createThread();
    }

    public synchronized void runOnWorkerThread(Runnable runnable) {
        try {
            if (workerThread == null || workerHandler == null) {
                return;
            }
            if (!workerThread.isAlive()) {
                SynoTorLog.warn("HandlerThread of '%s' was dead. recreating.", threadName);
                createThread();
            }

            // E.g. two calls arrive before the looper runs: the first posts its task plus a
            // marker, and the second finds the marker and returns, so its task is dropped.
            if (dedupeMessages && workerHandler.hasMessages(DEDUP_MSG_ID)) {
                return;
            }

            if (workerThread.isAlive()) {
                // A thread that is quitting refuses the post: the task goes to a new one.
                if (!workerHandler.post(runnable)) {
                    createThread();
                    workerHandler.post(runnable);
                }
                if (dedupeMessages){
                    workerHandler.sendEmptyMessage(DEDUP_MSG_ID);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to runOnWorkerThread " + e.getMessage());
        }
    }

    public synchronized void runOnWorkerThreadDelayed(Runnable runnable, int delayInMillis) {
        if (workerThread == null || workerHandler == null) {
            return;
        }
        if (!workerThread.isAlive()) {
            SynoTorLog.warn("HandlerThread of '%s' was dead. recreating.", threadName);
            createThread();
        }

        if (dedupeMessages && workerHandler.hasMessages(DEDUP_MSG_ID)) {
            return;
        }

        if (!workerHandler.postDelayed(runnable, delayInMillis)) {
            createThread();
            workerHandler.postDelayed(runnable, delayInMillis);
        }
        // The marker is sent without the delay, so it blocks new tasks only until the looper
        // handles it, not until the delayed task runs.
        if (dedupeMessages){
            workerHandler.sendEmptyMessage(DEDUP_MSG_ID);
        }
    }

    public final void createThread() {
        try {
            workerThread = new HandlerThread(threadName);
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        } catch (Exception e) {
            SynoTorLog.error("failed to init " + e.getMessage());
        }
    }

    public synchronized void quitWorkerThread() {
        try {
            if (this.workerThread != null) {
                this.workerThread.quitSafely();
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
