/*
 * Runs a background search for one category of files and streams the matches to the UI. onCreate
 * builds the view and then picks the server, either the local singleton or the current remote one.
 * The first window focus starts a worker thread that runs startSearchCategory. The traversal
 * callback batches found files and posts them through mHandler, whose onFoundFiles and onSearchEnd
 * hooks run on the main thread. onDestroy raises shouldStopSearch, which breakPoint reports back
 * to the traversal.
 */
package cn.fentelin.ufile.activity.category;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.BaseActivity;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.unetworking.transport.callback.TraverseCallback;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.BreakPoint;

import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivityCategoryBase extends BaseActivity
{
	/**
	 * Assigned in initValue during onCreate, which runs before any window focus can start the
	 * search that reads it.
	 */
	protected AbsServer server;
	/**
	 * Makes onWindowFocusChanged start a search only on the first gain of focus; later focus
	 * changes do nothing.
	 */
	protected boolean attached = false;

	/**
	 * 采样速率，两个匹配文件的发送时间间隔不能小于1000ms
	 */
	private static final int UPDATE_INTERVAL = 1000;
	protected final int WHAT_FILE_FOUND = 3823;
	protected final int WHAT_SEARCH_END = 3231;
	/**
	 * Written on the main thread in onDestroy and read on the search thread through breakPoint,
	 * hence volatile.
	 */
	protected volatile boolean shouldStopSearch = false;
	private long mLastUpdateTime = 0L;

	/**
	 * Root for a remote search; if it is null, startSearchCategory falls back to the server's root
	 * directory. It is ignored when the server is local.
	 */
	protected SmartPath currentSmartPath;

	/**
	 * 遍历查找当前分类的文件
	 */
	void startSearchCategory()
	{
		// The local server is searched under its internal root and then, if an SD card is present,
		// under the SD card root, one after the other on the same thread. Both searches share
		// breakPoint and traverseCallback.
		if (server instanceof MyLocalHostServer)
		{
			MyLocalHostServer localServer = (MyLocalHostServer) server;
			server.traverseSubFiles(localServer.getInternalRootDir(), getFileFilter(), breakPoint, traverseCallback);
			if (localServer.isHasSdcard())
			{
				server.traverseSubFiles(localServer.getSdcardRootDir(), getFileFilter(), breakPoint, traverseCallback);
			}
		}
		else
		{
			if (currentSmartPath == null) currentSmartPath = server.getRootDir();
			server.traverseSubFiles(currentSmartPath, getFileFilter(), breakPoint, traverseCallback);
		}
	}

	public void setCurrentSmart(SmartPath smartPath)
	{
		currentSmartPath = smartPath;
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		shouldStopSearch = true;
	}

	abstract AbsFileFilter getFileFilter();

	abstract void onFoundFiles(List<AbsFile> files);

	/**
	 * 扫描完毕时的回调
	 */
	abstract void onSearchEnd(List<AbsFile> files);

	/**
	 * Created during field initialization, so it binds to the looper of the thread constructing
	 * the activity, the main thread; this is how the worker thread hands results to the UI hooks.
	 */
	@SuppressLint("HandlerLeak") protected Handler mHandler = new Handler()
	{
		@Override public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case WHAT_FILE_FOUND:
				onFoundFiles((List<AbsFile>) msg.obj);
				break;

			case WHAT_SEARCH_END:
				onSearchEnd((List<AbsFile>) msg.obj);
				break;
			}
			super.handleMessage(msg);
		}
	};

	final BreakPoint breakPoint = new BreakPoint()
	{
		@Override public boolean checkShouldBreak()
		{
			return shouldStopSearch;
		}
	};


	final TraverseCallback traverseCallback = new TraverseCallback()
	{

		private List<AbsFile> mFoundCategoryFiles = new ArrayList<>();

		@Override public void onTraverseBegin()
		{
			mLastUpdateTime = System.currentTimeMillis();
			mFoundCategoryFiles.clear();
		}

		@Override public void onTraversedAbsFile(AbsFile absFile)
		{
			mFoundCategoryFiles.add(absFile);

			// 同步
			if ((System.currentTimeMillis() - mLastUpdateTime) > UPDATE_INTERVAL)
			{
				// A batch is sent only when more than UPDATE_INTERVAL ms have passed since the
				// last one. With the last flush at t=0, a match at t=800 waits in the list, while
				// a match at t=1200 sends everything gathered so far and restarts the clock.
				notifyFoundFiles();
				mLastUpdateTime = System.currentTimeMillis();
			}
		}

		@Override public void onTraverseEnd()
		{
			notifyFoundFiles();
			// Posted after the final flush on the same handler, so onSearchEnd runs after every
			// batch has reached onFoundFiles.
			mHandler.obtainMessage(WHAT_SEARCH_END, new ArrayList<AbsFile>()).sendToTarget();
		}

		void notifyFoundFiles()
		{
			// Copy then clear, so the list handed to the UI is never touched again by the
			// traversal side.
			List<AbsFile> fineFiles = new ArrayList<>();
			fineFiles.addAll(mFoundCategoryFiles);
			mFoundCategoryFiles.clear();

			Message message = mHandler.obtainMessage();
			message.what = WHAT_FILE_FOUND;
			message.obj = fineFiles;
			message.sendToTarget();
		}
	};


	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getContentViewResId());
		StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
		initActionBar();
		initView();
		initValue();
	}

	abstract int getContentViewResId();

	private void initActionBar()
	{
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_category, new LinearLayout(this), false);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(customView);

			ImageView ivBack = (ImageView) customView.findViewById(R.id.iv_action);
			ivBack.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					finish();
				}
			});

			TextView tvTitle = (TextView) customView.findViewById(R.id.tv_title);
			tvTitle.setText(getTitleResId());

			ImageView ivSearch = (ImageView) customView.findViewById(R.id.iv_search);
			ivSearch.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					finish();
				}
			});
		}
	}

	abstract int getTitleResId();

	void initValue()
	{
		if (MySubjects.getInstance().getServerSubject().isCurrentLocal())
		{
			server = MyLocalHostServer.getInstance();
		}
		else
		{
			server = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
		}
	}

	abstract void initView();

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (!attached && hasFocus)
		{
			attached = true;
			// A plain new thread keeps the traversal off the UI; it ends when the traversal
			// finishes or breakPoint reports a stop.
			new Thread(new Runnable()
			{
				@Override public void run()
				{
					startSearchCategory();
				}
			}).start();
		}
	}
}
