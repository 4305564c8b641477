/*
 * Base for this app's transfer tasks. It holds the source and destination servers and a direction
 * code, next to the identity fields of `AbsTask`. `start` calls `prepare` and then `dotransmit`,
 * which asks the source server to transmit and retries on failure. `checkPauseFlag` also reports a
 * pause when the network forbids transfer, which stops the retry loop. `getInstantaneousSpeed`
 * keeps its own sampling state between calls.
 */
package cn.fentelin.ufile.model.transmitting;

import android.util.Log;

import cn.fentelin.ufile.util.NetworkUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

import java.util.ArrayDeque;
import java.util.HashMap;

public abstract class MyAbsTask extends AbsTask {
    private static final String TAG = "MyAbsTask";
    /**
     * Live server objects; they are kept apart from the saved server strings and ids. `start`
     * needs both to be non-null.
     */
    protected AbsServer srcServer, destServer;
    /**
     * Values for `direction`. Constructors store the caller's number without checking it against
     * these values.
     */
    public static final int UPLOAD = 0;
    public static final int DOWNLOAD = 1;
    public static final int SERVER_TO_SERVER = 2;
    protected int direction;
    /**
     * The folders are duplicated with `copy()`, but the server objects are shared with `task`. The
     * queue and path map start empty, and progress fields are left to subclasses.
     */
    protected MyAbsTask(MyAbsTask task) {
        srcServerStr = task.srcServerStr;
        srcServerId = task.srcServerId;
        destServerStr = task.destServerStr;
        destServerId = task.destServerId;
        srcFolder = task.srcFolder.copy();
        desFolder = task.desFolder.copy();
        fileName = task.fileName;
        fileId = task.fileId;
        this.fileSize = task.fileSize;
        this.isDir = task.isDir;
        this.direction = task.direction;
        this.srcServer = task.getSrcServer();
        this.destServer = task.getDestServer();
        subFileToTransQueue = new ArrayDeque<>();
        pathMap = new HashMap<>();
    }

    /**
     * Each folder `SmartPath` is built from a name path and an id path.
     */
    protected MyAbsTask(String srcServerStr, String srcServerId, String desServerStr, String destServerId, String srcFolderNamePath, String srcFolderIdPath, String destFolderNamePath, String destFolderIdPath, String fileName, String fileId, long fileSize, boolean isDir, int direction) {
        this.srcServerStr = srcServerStr;
        this.srcServerId = srcServerId;
        this.destServerStr = desServerStr;
        this.destServerId = destServerId;
        this.srcFolder = new SmartPath(srcFolderNamePath, srcFolderIdPath, true);
        this.desFolder = new SmartPath(destFolderNamePath, destFolderIdPath, true);
        this.fileName = fileName;
        this.fileId = fileId;
        this.fileSize = fileSize;
        this.isDir = isDir;
        this.direction = direction;
        subFileToTransQueue = new ArrayDeque<>();
        pathMap = new HashMap<>();
    }

    public int getDirection() {
        return this.direction;
    }

    public AbsServer getSrcServer() {
        return this.srcServer;
    }

    public AbsServer getDestServer() {
        return this.destServer;
    }

    public void setSrcServer(AbsServer server) {
        this.srcServer = server;
    }

    public void setDestServer(AbsServer server) {
        this.destServer = server;
    }

    /**
     * Sampling state for `getInstantaneousSpeed`. A `lastModifyTime` of 0 means nothing has been
     * sampled yet.
     */
    protected long lastModifyTime = 0;
    protected long lastSize = 0;
    protected long lastSpeed = 0;
    /**
     * Minimum gap in milliseconds between two recomputations of the speed.
     */
    private int CAL_SPEED_INTERVAL = 1000;
    @Override
    public synchronized long getInstantaneousSpeed() {
        // The first call takes `initialTime` and the current size as its baseline.
        if (lastModifyTime == 0) {
            lastModifyTime = initialTime;
            lastSize = totalTransmittedSize;
        }
        long now, current;
        long ts;
        now = System.currentTimeMillis();
        current = totalTransmittedSize;
        // A cached positive speed is reused within the interval. A speed of 0 is never cached, so
        // it is recomputed on every call.
        if (lastSpeed > 0 && (now - lastModifyTime) < CAL_SPEED_INTERVAL) {
            return lastSpeed;
        }

        ts = now - lastModifyTime; //ms
        // Negative gaps from clock changes or shrinking sizes are clamped to 0. With `ts` at 0,
        // the previous speed is returned.
        if (ts < 0) {
            ts = 0;
        }

        long ds = current - lastSize;
        if (ds < 0) {
            ds = 0;
        }

        long speed = lastSpeed;
        if (ts > 0) {
            speed = ds / ts; //byte/ms
        }
        lastModifyTime = now;
        lastSize = current;
        lastSpeed = speed;
        Log.i("SPEED", String.valueOf(speed) + " " + String.valueOf(ts) + " " + String.valueOf(ds));
        return speed;
    }

    @Override
    public boolean checkPauseFlag() {
        // This becomes true either when the task is paused or when `NetworkUtil` refuses transfer.
        // Either case ends the loop in `dotransmit`.
        return pauseFlag || !NetworkUtil.shouldAllowTransmit();
    }

    @Override
    public void start() {
        if (srcServer == null || destServer == null) {
            // 105 is set when either server is missing, and nothing is transmitted.
            setStatus(105);
            return;
        }
        initialTime = System.currentTimeMillis();
        prepare();
        // `dotransmit(false)` starts the transfer fresh instead of resuming.
        status = dotransmit(false);
        setStatus(status);
    }

    // Retries the transfer up to 4 times while it neither is paused nor ends in status 6, 7 or 8
    protected int dotransmit(boolean resume) {
        // Starting at 3, which is not a stop code, lets the loop run at least once unless the task
        // is already paused. It makes four `transmit` attempts at most, and each failed attempt
        // that is not paused waits 8 seconds.
        int status = 3;
        int retry=0;
        while (!checkPauseFlag() && status != 8
                && status != 7 && status != 6 && retry < 4) {
            retry++;
            status = srcServer.transmit(this,resume);
            if (!checkPauseFlag() && status != 8
                    && status != 7 && status != 6) {
                try {
                    Log.e(TAG, "transmit restart count " + retry);
                    Thread.sleep(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return status;
    }

    /**
     * The default does nothing; subclasses clear their own progress fields.
     */
    public void reset() {
    }
}
