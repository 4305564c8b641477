package cn.fentelin.ufile.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The transfer pool of one direction. TaskUtil pauses its tasks, not its threads, and clears its
 * queue on resume.
 */
public class PausableThreadPool extends ThreadPoolExecutor {

    public PausableThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                              BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }
}
