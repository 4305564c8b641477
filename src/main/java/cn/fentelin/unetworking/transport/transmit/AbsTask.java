package cn.fentelin.unetworking.transport.transmit;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.io.IOException;
import java.util.Map;
import java.util.Queue;

/**
 * One transfer of a file or folder (fileName in srcFolder on the source server, into desFolder on
 * the destination server). Status: 0 idle, 1 prepared, 2 calculating size, 3 transmitting,
 * 6 pausing, 7 paused, 8 finished, 100-199 failed.
 */
public abstract class AbsTask {

    public interface ProgressListener {
        void progressUpdate(int progress);

        void onFinished(int errorCode);
    }

    protected String srcServerStr, srcServerId, destServerStr, destServerId;
    protected SmartPath srcFolder, desFolder;
    protected String fileName, fileId;
    /**
     * Size of the file, or of all files in the folder once the transfer has counted them.
     */
    protected long fileSize;
    protected boolean isDir;

    protected volatile boolean pauseFlag;
    protected long initialTime, startTime, finishTime, duration;
    protected long totalTransmittedSize;
    /**
     * Bytes of the folder's files that have been completely sent.
     */
    protected long completedFilesSize;
    protected volatile int status;
    /**
     * Files and folders of a folder task still to send, kept for a resume.
     */
    protected Queue<AbsFile> subFileToTransQueue;
    /**
     * Source folders mapped to where they went on the destination.
     */
    protected Map<SmartPath, SmartPath> pathMap;
    protected String sessionId;
    protected long sessionTime;
    protected boolean statusApply;
    protected ProgressListener progressListener;

    /**
     * false for a download that only opens the file (it is not kept in the finished list).
     */
    public boolean isUserDownload = true;
    public String errorMsg;

    public abstract void start();

    /**
     * @return bytes per millisecond
     */
    public abstract long getInstantaneousSpeed();

    public void prepare() {
        setStatus(1);
    }

    public void calculateSize() throws IOException {
        setStatus(2);
    }

    public void startDataTransfer() {
        startTime = System.currentTimeMillis();
        setStatus(3);
    }

    public void setStatus(int status) {
        this.status = status;
        if (status == 8) {
            finishTime = System.currentTimeMillis();
            duration = finishTime - startTime;
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatusApply(boolean statusApply) {
        this.statusApply = statusApply;
    }

    public boolean isSuccess() {
        return status == 8;
    }

    public boolean isFailed() {
        return status >= 100 && status < 200;
    }

    public boolean isPaused() {
        return pauseFlag || status == 7;
    }

    /**
     * Asks the running transfer to stop; it ends with status 7 at its next check.
     */
    public void pause() {
        pauseFlag = true;
    }

    public boolean checkPauseFlag() {
        return pauseFlag;
    }

    /**
     * @return percent of the bytes sent
     */
    public int getProgress() {
        if (fileSize <= 0) {
            return isSuccess() ? 100 : 0;
        }
        return (int) (totalTransmittedSize * 100 / fileSize);
    }

    /**
     * @return percent of the bytes of completely sent files
     */
    public int getCompletedFilesProgress() {
        if (fileSize <= 0) {
            return isSuccess() ? 100 : 0;
        }
        return (int) (completedFilesSize * 100 / fileSize);
    }

    public void addTransmittedSizeBy(long size) {
        totalTransmittedSize += size;
        if (progressListener != null) {
            progressListener.progressUpdate(getProgress());
        }
    }

    public void addFolderTransmittedSizeBy(long size) {
        completedFilesSize += size;
    }

    public void setSize(long size) {
        fileSize = size;
    }

    public void setTotalTransmittedSize(long size) {
        totalTransmittedSize = size;
    }

    public long getTotalTransmittedSize() {
        return totalTransmittedSize;
    }

    public void setCompletedFilesSize(long size) {
        completedFilesSize = size;
    }

    public long getCompletedFilesSize() {
        return completedFilesSize;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public String getSrcServerStr() {
        return srcServerStr;
    }

    public String getSrcServerId() {
        return srcServerId;
    }

    public String getDestServerStr() {
        return destServerStr;
    }

    public String getDestServerId() {
        return destServerId;
    }

    /**
     * A copy, so a caller appending to it leaves the task's folder as it is.
     */
    public SmartPath getSrcFolder() {
        return srcFolder.copy();
    }

    public SmartPath getDesFolder() {
        return desFolder.copy();
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileId() {
        return fileId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean isDir() {
        return isDir;
    }

    public long getInitialTime() {
        return initialTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getFinishedTime() {
        return finishTime;
    }

    public long getDuration() {
        return duration;
    }

    public Queue<AbsFile> getSubFileToTransQueue() {
        return subFileToTransQueue;
    }

    public Map<SmartPath, SmartPath> getPathMap() {
        return pathMap;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getSessionTime() {
        return sessionTime;
    }
}
