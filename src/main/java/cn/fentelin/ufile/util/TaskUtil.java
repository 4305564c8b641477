/*
 * Tracks file-transfer tasks in three directions (upload, download and server-to-server) and runs
 * them on one thread pool per direction. insertTask, reInsertTask, resumeTask and retryTask add a
 * task to that direction's running list and submit a runnable to its pool. The pool's priority
 * queue decides which waiting runnable starts next. When a task finishes, sortWhenFinished hops to
 * the main thread, moves successful tasks into the finished list, writes them to the database and
 * re-sorts both lists. Each direction's pause tag is set by pause, cleared by resume and
 * recomputed by refreshPausedState; the UI reads the same live lists through the getters.
 */
package cn.fentelin.ufile.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.fentelin.ufile.model.transmitting.CompletedTask;
import cn.fentelin.ufile.model.transmitting.FailedTask;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.ufile.model.transmitting.PausedTask;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TaskUtil {
    private static final String TAG = "TaskUtil";

    //正在运行的用来排序的任务列表的比较器
    private static final Comparator<AbsTask> runningTaskComparator = new Comparator<AbsTask>() {

        @Override
        public int compare(AbsTask o1, AbsTask o2) {
            // Higher priority sorts first. For example, a task whose status is 8 (priority 4)
            // comes before one whose status is 1 (priority 2).
            int priority1 = getPriorityForTask(o1);
            int priority2 = getPriorityForTask(o2);
            if (priority1 > priority2)
                return -1;
            else if (priority1 < priority2)
                return 1;
            return 0;
        }
    };
    //已完成的任务列表的比较器
    private static final Comparator<AbsTask> completedTaskComparator = new Comparator<AbsTask>() {
        public int compare(AbsTask o1, AbsTask o2) {
            // Newest first: a task that finished at time 2000 is placed before one that finished
            // at 1000.
            long time1 = o1.getFinishedTime();
            long time2 = o2.getFinishedTime();
            if (time1 > time2)
                return -1;
            else if (time1 < time2)
                return 1;
            return 0;
        }
    };
    /**
     * Written once inside the synchronized block of getInstance; volatile lets other threads see
     * the fully built instance on the unsynchronized first check.
     */
    private static volatile TaskUtil instance;
    /**
     * Each pool uses this value as both its core and its maximum thread count, so at most five
     * tasks per direction run at once.
     */
    private static final int THREAD_POOL_UP_NUM = 5;
    private static final int THREAD_POOL_DOWN_NUM = 5;
    private static final int THREAD_POOL_SERVER_TO_SERVER_NUM = 5;
    //优先级线程池比较器
    private static final Comparator<Runnable> myComparator = new Comparator<Runnable>() {
        public int compare(Runnable o1, Runnable o2) {
            // Only two PriorityRunnable objects are ordered; any other pair compares equal, so a
            // plain Runnable has no place in the order.
            if (o1 instanceof PriorityRunnable && o2 instanceof PriorityRunnable) {
                PriorityRunnable r1 = (PriorityRunnable) o1;
                PriorityRunnable r2 = (PriorityRunnable) o2;
                // The larger priority is taken from the queue first. On a tie the smaller estTime
                // goes first, for example estTime 100 before 300.
                int result = r2.priority - r1.priority;
                if (result == 0) {
                    return (int) (r1.estTime - r2.estTime);
                }
                return result;
            } else {
                return 0;
            }
        }

    };
    //上传线程池
    private PausableThreadPool uploadService = null;
    //下载线程池
    private PausableThreadPool downloadService = null;
    //服务器之间相互传输的线程池
    private PausableThreadPool serverToServerService = null;
    //下载暂停的标记
    private boolean downloadPauseTag = false;
    //上传暂停的标记
    private boolean uploadPauseTag = false;
    //远程传输暂停的标记
    private boolean serverToServerPauseTag = false;
    //正在上传的任务列表
    private List<MyAbsTask> uploadingTaskList = new ArrayList<>();
    //正在下载的任务列表
    private List<MyAbsTask> downloadingTaskList = new ArrayList<>();
	
	 //正在打开（非下载）的任务列表
    private List<MyAbsTask> openTaskList = new ArrayList<>();
    //远程传输的正在运行的任务列表
    private List<MyAbsTask> serverRunningTaskList = new ArrayList<>();
    //已经上传传输的任务列表
    private List<MyAbsTask> uploadedTaskList = new ArrayList<>();
    //已经下载传输的任务列表
    private List<MyAbsTask> downloadedTaskList = new ArrayList<>();
    //远程传输已经完成的任务列表
    private List<MyAbsTask> serverFinishedTaskList = new ArrayList<>();

    /**
     * PriorityBlockingQueue is unbounded, so the capacity argument only sizes its first array.
     * Submissions beyond the five running threads wait in the queue in myComparator order.
     */
    private TaskUtil() {
        uploadService = new PausableThreadPool(THREAD_POOL_UP_NUM, THREAD_POOL_UP_NUM,
                0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(THREAD_POOL_UP_NUM, myComparator));
        downloadService = new PausableThreadPool(THREAD_POOL_DOWN_NUM, THREAD_POOL_DOWN_NUM,
                0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(THREAD_POOL_DOWN_NUM, myComparator));
        serverToServerService = new PausableThreadPool(THREAD_POOL_SERVER_TO_SERVER_NUM, THREAD_POOL_SERVER_TO_SERVER_NUM,
                0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(THREAD_POOL_SERVER_TO_SERVER_NUM, myComparator));
    }

    /**
     * Double-checked lazy creation; the lock is taken on ServerContainer.class, not on this class.
     */
    public static TaskUtil getInstance() {
        if (instance == null) {
            // The second null check stops two threads that both passed the first check from each
            // building an instance.
            synchronized (ServerContainer.class) {
                if (instance == null) {
                    instance = new TaskUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 根据方向得到任务的线程池的暂停状态
     *
     * @param direction 任务的方向，0 上传，1 下载，2 服务器之间传输
     * @return true 暂停  false 没有被暂停
     */
    public boolean isPaused(int direction) {
        // Reports only the stored tag, which pause, resume and refreshPausedState keep up to date;
        // any other direction value yields false.
        switch (direction) {
            case MyAbsTask.UPLOAD:
                return uploadPauseTag;
            case MyAbsTask.DOWNLOAD:
                return downloadPauseTag;
            case MyAbsTask.SERVER_TO_SERVER:
                return serverToServerPauseTag;
            default:
                return false;
        }
    }

    /**
     * 对应方向的传输线程池（线程池中包括多个任务）暂停传输
     *
     * @param direction 任务的方向，0 上传，1 下载，2 服务器之间传输
     */
    public void pause(int direction) {
        switch (direction) {
            case MyAbsTask.UPLOAD:
                pauseUpload();
                break;
            case MyAbsTask.DOWNLOAD:
                pauseDownload();
                break;
            case MyAbsTask.SERVER_TO_SERVER:
                pauseServerToServer();
                break;
        }
    }

    /**
     * 对应方向的传输线程池恢复传输
     *
     * @param direction 任务的方向，0 上传，1 下载，2 服务器之间传输
     */
    public void resume(int direction) {
        switch (direction) {
            case MyAbsTask.UPLOAD:
                resumeUpload();
                break;
            case MyAbsTask.DOWNLOAD:
                resumeDownload();
                break;
            case MyAbsTask.SERVER_TO_SERVER:
                resumeServerToServer();
                break;
        }
    }

    //暂停上传线程池
    private void pauseUpload() {
        // The tag is set before the loop, so isPaused already returns true while the tasks are
        // still being paused.
        uploadPauseTag = true;
        if (uploadingTaskList != null && uploadingTaskList.size() > 0) {
            for (MyAbsTask task : uploadingTaskList)
                task.pause();
        }
    }

    //上传线程池的恢复（清空等待队列）
    private void resumeUpload() {
        // Clearing the queue discards runnables that were submitted but had not started; tasks
        // already running are not touched here.
        uploadPauseTag = false;
        uploadService.getQueue().clear();

    }

    //下载线程池的暂停（列表中所有的task也会进行相应的暂停）
    private void pauseDownload() {
        // Only tasks in downloadingTaskList are paused; tasks kept in openTaskList keep running.
        downloadPauseTag = true;
        if (downloadingTaskList != null && downloadingTaskList.size() > 0) {
            for (MyAbsTask task : downloadingTaskList)
                task.pause();
        }
// Builds a line of the running tasks' file names, each followed by "||", for the error log.
StringBuilder builder = new StringBuilder();
        for (MyAbsTask task : downloadingTaskList)
        {
            builder.append(task.getFileName() + "||");
        }
        Log.e(TAG,"pauseDownload: " + builder.toString());
    }

    //下载线程池的恢复（清空等待队列）
    private void resumeDownload() {
        downloadPauseTag = false;
        // Clearing the queue removes download runnables that were waiting for a free thread; the
        // running list itself is left as it is.
        downloadService.getQueue().clear();
        StringBuilder builder = new StringBuilder();
        for (MyAbsTask task : downloadingTaskList)
        {
            builder.append(task.getFileName() + "||");
        }
        Log.e(TAG,"pauseDownload: " + builder.toString());

    }

    //服务器之间传输线程池的暂停（列表中所有的task也会进行相应的暂停）
    private void pauseServerToServer() {
        // Sets the tag and pauses every task in the running server-to-server list; an empty list
        // only sets the tag.
        serverToServerPauseTag = true;
        if (serverRunningTaskList != null && serverRunningTaskList.size() > 0) {
            for (MyAbsTask task : serverRunningTaskList)
                task.pause();
        }
    }

    //服务器之间传输线程池的恢复（清空等待队列）
    private void resumeServerToServer() {
        // Clears the tag, then drops every server-to-server runnable still waiting in the pool's
        // queue.
        serverToServerPauseTag = false;
        serverToServerService.getQueue().clear();
    }

    /**
     * 根据方向得到正在运行的任务列表
     *
     * @param direction 任务的方向，0 上传，1 下载，2 服务器之间传输
     */
    public List<MyAbsTask> getRunningTaskList(int direction) {
        // Returns the live list, so callers see, and can change, the same data that sorting and
        // insertion update. An unknown direction gets a new empty list, so additions to it are
        // lost.
        switch (direction) {
            case MyAbsTask.UPLOAD:
                return uploadingTaskList;
            case MyAbsTask.DOWNLOAD:
                return downloadingTaskList;
            case MyAbsTask.SERVER_TO_SERVER:
                return serverRunningTaskList;
            default:
                return new ArrayList<>();
        }
    }

    /**
     * 根据方向得到已完成的任务列表
     *
     * @param direction 任务的方向，0 上传，1 下载，2 服务器之间传输
     */
    public List<MyAbsTask> getFinishedTaskList(int direction) {
        // Same live-list rule as getRunningTaskList; an unknown direction gets a fresh empty list.
        switch (direction) {
            case MyAbsTask.UPLOAD:
                return uploadedTaskList;
            case MyAbsTask.DOWNLOAD:
                return downloadedTaskList;
            case MyAbsTask.SERVER_TO_SERVER:
                return serverFinishedTaskList;
            default:
                return new ArrayList<>();
        }
    }

    /**
     * 根据方向对任务进行排序，成功的任务移入已完成列表
     *
     * @param direction 任务的方向，0 上传，1 下载，2 服务器之间传输
     */
    public void sortTasks(int direction) {
        // A direction outside the three known values does nothing.
        switch (direction) {
            case MyAbsTask.UPLOAD:
                sortUploadTasks();
                break;
            case MyAbsTask.DOWNLOAD:
                sortDownloadTasks();
                break;
            case MyAbsTask.SERVER_TO_SERVER:
                sortServerToServerTasks();
                break;
        }
    }

    //任务线程结束后在主线程排序：成功的任务移入已完成列表并写入数据库，不依赖任务页面是否显示
    void sortWhenFinished(final AbsTask task) {
        // Posting to the main looper makes the list changes in sortTasks happen on the main
        // thread, not on the pool thread that finished the task. The task must be a MyAbsTask or
        // the cast fails inside the posted runnable.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sortTasks(((MyAbsTask) task).getDirection());
            }
        });
    }

    //对服务器之间传输的任务进行排序
    public void sortServerToServerTasks() {
        // Successful tasks are gathered first and removed afterwards, because removing them inside
        // the for-each loop would throw ConcurrentModificationException.
        List<MyAbsTask> finishedTasks = new ArrayList<>();
        for (MyAbsTask task : serverRunningTaskList) {
            if (task.isSuccess()) {
                finishedTasks.add(task);
                // Every successful task is written to the database at the moment it leaves the
                // running list.
                TaskDBHelper.getInstance(null).insertFinishedTask(task);
            }
        }
        if (finishedTasks.size() > 0) {
            serverRunningTaskList.removeAll(finishedTasks);
            // New arrivals go to the front; the sort just below then orders the whole finished
            // list by finished time, newest first.
            serverFinishedTaskList.addAll(0, finishedTasks);
        }

        // Collections.sort is stable, so running tasks with equal priority keep their current
        // relative order.
        Collections.sort(serverRunningTaskList, runningTaskComparator);
        Collections.sort(serverFinishedTaskList, completedTaskComparator);
    }

    //对下载的任务进行排序
    private void sortDownloadTasks() {

        List<MyAbsTask> finishedTaskList = new ArrayList<>();
        List<MyAbsTask> openList = new ArrayList<>();

        // A successful task with isUserDownload false is only dropped from the running list. It is
        // neither stored in the database nor moved to the finished list.
        for (MyAbsTask task : downloadingTaskList) {
            // Only successful tasks are handled; failed, paused or still-running tasks stay in the
            // running list.
            if (task.isSuccess()) {
                if (task.isUserDownload) {
                    finishedTaskList.add(task);
                    TaskDBHelper.getInstance(null).insertFinishedTask(task);
                } else {
                    openList.add(task);
                }
            }
        }
        // Logs the pool and its queue length whenever tasks that were not user downloads are
        // removed.
        if (openList.size() > 0) {
            downloadingTaskList.removeAll(openList);
            Log.e(TAG,"resumeTask:checkPauseFlag " + downloadService.toString() + "||" + downloadService.getQueue().size());
        }
        if (finishedTaskList.size() > 0) {
            downloadingTaskList.removeAll(finishedTaskList);
            downloadedTaskList.addAll(0, finishedTaskList);
        }

        // Running downloads are ordered by status priority, and finished downloads by finished
        // time, newest first.
        Collections.sort(downloadingTaskList, runningTaskComparator);
        Collections.sort(downloadedTaskList, completedTaskComparator);
    }

    //对上传的任务进行排序
    private void sortUploadTasks() {
        // Same flow as sortServerToServerTasks: successful uploads are stored, moved to the front
        // of uploadedTaskList, and then both lists are re-sorted.
        List<MyAbsTask> finishedTaskList = new ArrayList<>();
        for (MyAbsTask task : uploadingTaskList) {
            if (task.isSuccess()) {
                finishedTaskList.add(task);
                TaskDBHelper.getInstance(null).insertFinishedTask(task);
            }
        }
        if (finishedTaskList.size() > 0) {
            uploadingTaskList.removeAll(finishedTaskList);
            uploadedTaskList.addAll(0, finishedTaskList);
        }

        Collections.sort(uploadingTaskList, runningTaskComparator);
        Collections.sort(uploadedTaskList, completedTaskComparator);
    }

    /**
     * 将列表中有相应Task替换成dstTask
     */
    public boolean replaceTask(MyAbsTask srcTask, MyAbsTask dstTask) {
        // Which list is searched depends on the source task's direction; an unknown direction
        // returns false.
        int direction = srcTask.getDirection();
        int index;
        switch (direction) {
            case MyAbsTask.UPLOAD:
                // indexOf and remove(Object) both use equals and both act on the first matching
                // element. Because of that, dstTask is placed at exactly the slot srcTask held.
                // For example, if srcTask is at index 2 in a list of five, dstTask ends up at
                // index 2.
                index = uploadingTaskList.indexOf(srcTask);
                if (index >= 0) {
                    uploadingTaskList.remove(srcTask);
                    uploadingTaskList.add(index, dstTask);
                    return true;
                }
                break;
            case MyAbsTask.DOWNLOAD:
                index = downloadingTaskList.indexOf(srcTask);
                if (index >= 0) {
                    downloadingTaskList.remove(srcTask);
                    downloadingTaskList.add(index, dstTask);
                    return true;
                }
                break;
            case MyAbsTask.SERVER_TO_SERVER:
                index = serverRunningTaskList.indexOf(srcTask);
                if (index >= 0) {
                    serverRunningTaskList.remove(srcTask);
                    serverRunningTaskList.add(index, dstTask);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * 得到正在传输的任务的数目
     */
    public int getAllTransformSize() {
        // Counts the three running lists only; tasks held in openTaskList are not included.
        return uploadingTaskList.size() + downloadingTaskList.size() + serverRunningTaskList.size();
    }


    /**
     * 根据任务的状态得到该任务的优先级
     */
    private static int getPriorityForTask(AbsTask task) {
        // Any status not listed below keeps priority 0, the same value as status 0.
        int priority = 0;
        int state = task.getStatus();
        // Mapping: 8 gives 4; 100 to 106, 108 and 199 give 3; 1 to 3 give 2; 7 gives 1. Larger
        // numbers sort first in the running lists.
        switch (state) {
            case 0: {
                priority = 0;
                break;
            }
            case 1:
            case 2:
            case 3:
                priority = 2;
                break;
            case 7:
                priority = 1;
                break;
            case 8:
                priority = 4;
                break;
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 108:
            case 199:
                priority = 3;
                break;
        }
        return priority;
    }

    /**
     * Returns the live list that insertTask fills with download tasks whose isUserDownload is
     * false.
     */
    public List<MyAbsTask> getOpenTaskList() {
        return openTaskList;
    }

    /**
     * 向对应的服务中插入任务，即开始执行线程
     */
    public void insertTask(MyAbsTask task) {
        // A download task with isUserDownload false is tracked in openTaskList instead of
        // downloadingTaskList. It still runs on the download pool.
        int direction = task.getDirection();
        // A task is added to its list before its runnable is queued, so it shows up in the running
        // list even while it waits for a thread. An unknown direction neither records nor runs it.
        switch (direction) {
            case MyAbsTask.UPLOAD:
                uploadingTaskList.add(task);
                uploadService.execute(PriorityRunnable.createStartRunnable(task));
                break;
            case MyAbsTask.DOWNLOAD:
                // Both branches still submit to downloadService, so open tasks share the five
                // download threads.
                if(!task.isUserDownload){
                    openTaskList.add(task);
                }else{
                    downloadingTaskList.add(task);
                }
                downloadService.execute(PriorityRunnable.createStartRunnable(task));
                break;
            case MyAbsTask.SERVER_TO_SERVER:
                serverRunningTaskList.add(task);
                serverToServerService.execute(PriorityRunnable.createStartRunnable(task));
                break;
        }
    }

    /**
     * 向对应的服务中插入完成任务的Task
     */
    public void reInsertTask(MyAbsTask task) {
        // Moves a finished task back to running. It is removed from the finished list, wrapped in
        // a new CompletedTask, reset and started. The original object is not put back into any
        // list.
        int direction = task.getDirection();
        CompletedTask newTask = null;
        switch (direction) {
            case MyAbsTask.UPLOAD:
                uploadedTaskList.remove(task);
                // The wrapper, not the original task, is added to the running list and run; later
                // lookups must use newTask.
                newTask = CompletedTask.create(task);
                newTask.reset();
                uploadingTaskList.add(newTask);
                uploadService.execute(PriorityRunnable.createStartRunnable(newTask));
                break;
            case MyAbsTask.DOWNLOAD:
                downloadedTaskList.remove(task);
                newTask = CompletedTask.create(task);
                newTask.reset();
                downloadingTaskList.add(newTask);
                downloadService.execute(PriorityRunnable.createStartRunnable(newTask));
                break;
            case MyAbsTask.SERVER_TO_SERVER:
                serverFinishedTaskList.remove(task);
                newTask = CompletedTask.create(task);
                newTask.reset();
                serverRunningTaskList.add(newTask);
                serverToServerService.execute(PriorityRunnable.createStartRunnable(newTask));
                break;
        }
    }

    /**
     * 向对应的服务中插入暂停任务的Task
     */
    public void resumeTask(MyAbsTask task) {
        // The paused task is swapped for a reset PausedTask wrapper at the same list position and
        // a resume runnable is queued. If replaceTask finds nothing, the wrapper is neither listed
        // nor run.
        PausedTask newTask = null;
        newTask = new PausedTask(task);
        newTask.reset();
        downloadService.toString();
        // replaceTask must run before execute, so that when the wrapper finishes, sortTasks finds
        // it in the running list.
        if (replaceTask(task, newTask)) {
            int direction = task.getDirection();
            switch (direction) {
                case MyAbsTask.UPLOAD:
                    uploadService.execute(PriorityRunnable.createResumeRunnable(newTask));
                    break;
                case MyAbsTask.DOWNLOAD:
                    downloadService.execute(PriorityRunnable.createResumeRunnable(newTask));
                    break;
                case MyAbsTask.SERVER_TO_SERVER:
                    serverToServerService.execute(PriorityRunnable.createResumeRunnable(newTask));
                    break;
            }
        }
    }


    /**
     * 向对应的服务中插入失败任务的Task
     */
    public void retryTask(MyAbsTask task) {
        // Same flow as resumeTask, with a FailedTask wrapper. If the task is no longer in its
        // running list, nothing is retried.
        FailedTask newTask = null;
        newTask = new FailedTask(task);
        newTask.reset();
        if (replaceTask(task, newTask)) {
            int direction = task.getDirection();
            switch (direction) {
                case MyAbsTask.UPLOAD:
                    uploadService.execute(PriorityRunnable.createResumeRunnable(newTask));
                    break;
                case MyAbsTask.DOWNLOAD:
                    downloadService.execute(PriorityRunnable.createResumeRunnable(newTask));
                    break;
                case MyAbsTask.SERVER_TO_SERVER:
                    serverToServerService.execute(PriorityRunnable.createResumeRunnable(newTask));
                    break;
            }
        }
    }

    /**
     * 根据方向和列表中任务的状态得到并更新线程池的暂停状态
     *
     * @param direction 任务的方向，0 上传，1 下载，2 服务器之间传输
     * @return true 暂停  false 没有被暂停
     */
    public boolean refreshPausedState(int direction) {
        // Recomputes the tag from the tasks: it is true only when every task in the list reports
        // isPaused.
        switch (direction) {
            case MyAbsTask.UPLOAD:
                // An empty list returns false and leaves the stored tag unchanged, so isPaused may
                // still report the earlier value.
                if(uploadingTaskList == null || uploadingTaskList.size() == 0){
                    return false;
                }
                // Starts as true and becomes false at the first task that is not paused. For
                // example, three tasks where one is running give false.
                uploadPauseTag = true;
                for(AbsTask task :uploadingTaskList){
                    if(!task.isPaused()){
                    uploadPauseTag = false;
                    }
                }
                return uploadPauseTag;
            case MyAbsTask.DOWNLOAD:
                if(downloadingTaskList == null || downloadingTaskList.size() == 0){
                    return false;
                }
                downloadPauseTag = true;
                for(AbsTask task :downloadingTaskList){
                    if(!task.isPaused()){
                        downloadPauseTag = false;
                    }
                }
                return downloadPauseTag;
            case MyAbsTask.SERVER_TO_SERVER:
                if(serverRunningTaskList == null || serverRunningTaskList.size() == 0){
                    return false;
                }
                serverToServerPauseTag = true;
                for(AbsTask task :serverRunningTaskList){
                    if(!task.isPaused()){
                        serverToServerPauseTag = false;
                    }
                }
                return serverToServerPauseTag;
            default:
                return false;
        }
    }
}
