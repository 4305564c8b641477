/*
 * Keeps a snapshot of an interrupted task. The snapshot holds its timings, sizes, queued sub-files
 * and session id and time, with status 7, so that `start` can continue it with `dotransmit(true)`
 * (resume mode).
 */
package cn.fentelin.ufile.model.transmitting;

public class PausedTask extends MyAbsTask {

    public PausedTask(MyAbsTask task) {
        super(task);
        pauseFlag = false;
        direction = task.getDirection();
        initialTime = task.getInitialTime();
        startTime = task.getStartTime();
        finishTime = task.getFinishedTime();
        duration = task.getDuration();
        totalTransmittedSize = task.getTotalTransmittedSize();
        completedFilesSize = task.getCompletedFilesSize();
        status = 7;
        // The copy constructor has already made a new empty deque, so the snapshot has its own
        // queue holding the same entries.
        subFileToTransQueue.addAll(task.getSubFileToTransQueue());
        this.sessionId = task.getSessionId();
        this.sessionTime = task.getSessionTime();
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
        status = dotransmit(true);
        setStatus(status);
    }
}
