/*
 * Wraps a copied task for a new attempt. `start` checks both servers, then calls `transmit` once
 * in resume mode, without the retry loop of `dotransmit`.
 */
package cn.fentelin.ufile.model.transmitting;

public class FailedTask extends MyAbsTask{
    public FailedTask(MyAbsTask task) {
        super(task);
    }

    @Override
    public void reset() {
        pauseFlag = false;
        status = 0;
    }

    @Override
    public void start() {
        if (srcServer == null || destServer == null) {
            setStatus(105);
            return;
        }
        initialTime = System.currentTimeMillis();
        prepare();
        setStatus(srcServer.transmit(this, true));
    }
}
