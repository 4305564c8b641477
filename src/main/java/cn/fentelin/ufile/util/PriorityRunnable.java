/*
 * Wraps a Runnable with a priority level and its creation time, so an executor can order pending
 * work. The two factories build runners that start an AbsTask and then pass it to
 * TaskUtil.sortWhenFinished. Resume runners are marked HIGH and start runners NORMAL.
 */
package cn.fentelin.ufile.util;

import cn.fentelin.unetworking.transport.transmit.AbsTask;

public class PriorityRunnable implements Runnable {
	public static final int HIGH = 3;
	public static final int NORMAL = 2;
	public static final int LOW = 1;

	public final int priority;

	private final Runnable runnable;

	/**
	 * Set to the wall-clock time at construction; it is public and not final, so other code may
	 * overwrite it.
	 */
	public long estTime;

	@Override
	public final void run() {//调用包装的runnable的run()方法
		runnable.run();
	}

	public PriorityRunnable(int priority, Runnable runnable) {
		this.priority = priority;//优先级
		this.runnable = runnable;//线程体
		estTime = System.currentTimeMillis();//当前时间
	}

	//指定运行优先级的resume
	public static PriorityRunnable createResumeRunnable(final AbsTask task) {
		return new PriorityRunnable(HIGH, new Runnable() {
			@Override
			public void run() {//启动或恢复任务
				task.start();
				TaskUtil.getInstance().sortWhenFinished(task);
			}
		});
	}

	//指定运行优先级的start
	public static PriorityRunnable createStartRunnable(final AbsTask task) {
		return new PriorityRunnable(NORMAL, new Runnable() {
			@Override
			public void run() {//启动或恢复任务
				task.start();
				TaskUtil.getInstance().sortWhenFinished(task);
			}
		});
	}
}
