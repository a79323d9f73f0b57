/*
 * Provides process-wide executors, built once in the static initializer, and static helpers that
 * submit work to them. parallelExecutor runs plain Runnables, networkExecutor runs AsyncTasks and
 * scheduledExecutor runs delayed work. When either thread pool is saturated, its rejection handler
 * reroutes the task to executeSerial, so overflow is logged and handed to AsyncTask instead of
 * being thrown. Each helper catches exceptions during submission and logs them instead of passing
 * them to the caller.
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared thread pools for running tasks in parallel, delayed or serially.
 */
public class TaskExecutors {

    /**
     * Sizes both pools: core threads are 5 when there are more than 4 processors and 2 otherwise,
     * and the maximum is cpuCount * 2 + 1. For 8 cores that is 5 and 17; for 4 cores it is 2 and
     * 9.
     */
    public static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Work queue of networkExecutor, bounded to 128 entries.
     */
    public static final BlockingQueue<Runnable> fallbackQueue = new LinkedBlockingQueue<>(128);
    public static final List<Runnable> pendingTasks = new ArrayList<>(128);
    public static final ThreadFactory threadNetworkFactory;
    public static final RejectedExecutionHandler networkHandler;
    public static final ThreadPoolExecutor parallelExecutor;
    public static ThreadPoolExecutor networkExecutor;
    public static final ScheduledExecutorService scheduledExecutor;

    static {
        // Because the queue is bounded, threads beyond the core count start only once 128 tasks
        // are waiting. The handler runs only when the queue is full and every allowed thread is
        // busy.
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(128);
        ThreadFactory threadFactory = new ThreadFactory() {
            public final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "Acme AsyncTask #" + counter.getAndIncrement());
            }
        };

        threadNetworkFactory = new ThreadFactory() {
            public final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "Acme Network AsyncTask #" + counter.getAndIncrement());
            }
        };

        RejectedExecutionHandler handler = new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                //Runs the given command in serial
                SynoTorLog.error("Task " + r.toString() + " rejected from " + executor.toString() + " - running serial instead");
                executeSerial(r);
            }
        };
        networkHandler = new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // Overflow from networkExecutor runs on AsyncTask's serial executor instead of
                // being lost.
                SynoTorLog.debug("Task " + r.toString() + " rejected from " + executor.toString());
                executeSerial(r);
            }
        };

        // Idle threads above the core count exit after 30 seconds.
        parallelExecutor = new ThreadPoolExecutor
                (cpuCount > 4 ? 5 : 2, cpuCount * 2 + 1, 30, TimeUnit.SECONDS, workQueue, threadFactory, handler);
        networkExecutor = new ThreadPoolExecutor
                (cpuCount > 4 ? 5 : 2, cpuCount * 2 + 1, 30, TimeUnit.SECONDS, fallbackQueue, threadNetworkFactory, networkHandler);
        // Fixed at five core threads using the default thread factory; executeDelayed never
        // enables core timeout on it, so these threads are not timed out like the other pools.
        scheduledExecutor = Executors.newScheduledThreadPool(5);

    }

    /**
     * Enabling core timeout on every call lets even core threads exit after 30 idle seconds.
     * executeOnExecutor throws if the task was already started or finished; that exception is
     * logged here.
     */
    public static void executeParallelTask(AsyncTask<Void, Void, Void> task) {
        try {
            networkExecutor.allowCoreThreadTimeOut(true);
            task.executeOnExecutor(networkExecutor);
        } catch (Exception e) {
            SynoTorLog.error("failed to executeParallelAsyncTask " + e.getMessage());
        }
    }

    /**
     * A full pool normally does not throw here, because its handler already reroutes the task to
     * executeSerial.
     */
    public static void executeParallel(Runnable runnable) {
        try {
            parallelExecutor.allowCoreThreadTimeOut(true);
            parallelExecutor.execute(runnable);
        } catch (RejectedExecutionException e) {
            SynoTorLog.warn("failed to executeParallel, try to execute Serial " + e.getMessage());
            executeSerial(runnable);
        } catch (Exception e) {
            SynoTorLog.error("failed to executeParallel " + e.getMessage());
        }
    }

    /**
     * delay is in milliseconds.
     */
    public static void executeDelayed(Runnable runnable, long delay) {
        try {
            scheduledExecutor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            SynoTorLog.error("failed to executeParallelDelay " + e.getMessage());
        }
    }

    public static void executeSerial(Runnable runnable) {
        try {
            //In case of error or exception use AsyncTask SerialExecutor
            AsyncTask.execute(runnable);
        } catch (Exception e) {
            SynoTorLog.error("failed to executeSerial " + e.getMessage());
        }
    }
}
