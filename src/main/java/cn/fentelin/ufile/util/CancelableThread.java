package cn.fentelin.ufile.util;

/**
 * A thread whose work can be marked cancelled: the work still runs to its end, but asks
 * isCancelled() before posting its result. cancel() and interrupt() both mark it.
 */
public class CancelableThread extends Thread {
    private volatile boolean cancelled = false;

    public CancelableThread(CancelableRunnable runnable) {
        super(runnable);
        runnable.thread = this;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void interrupt() {
        cancelled = true;
        super.interrupt();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public static abstract class CancelableRunnable implements Runnable {
        private CancelableThread thread;

        public boolean isCancelled() {
            return thread != null && thread.isCancelled();
        }
    }
}
