/*
 * Lets the user browse folders on the current remote server and pick one as the destination for
 * the first selected file. Each listing runs on a worker thread, which drops names containing "$",
 * stores the rest in tempFileList and posts a message. mHandler then copies that list into
 * fileList on the main thread, sorts it, refreshes the adapter and scrolls. The current folder is
 * the relative SmartPath dirs appended to the server root, and every new listing first interrupts
 * the previous cmdThread. Confirming the copy hands the path to the copy-to subject and notifies
 * it, while creating a folder triggers a fresh listing that scrolls to the new entry.
 */
package cn.fentelin.ufile.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.adapter.AdapterCopyToFolder;
import cn.fentelin.ufile.dialog.DialogEditText;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.CancelableThread;
import cn.fentelin.ufile.util.DensityUtil;
import cn.fentelin.ufile.util.FileSorter;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.MyAnimationDrawable;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityCopyToServer extends BaseActivity implements View.OnClickListener {
	public static final String TAG_PATHID = "pathId";
	private static final String TAG = "ActivityCopyToServer";
	public static final int RESULT_COPY_TO_PATH = 20002;
	/**
	 * Self-reposting message that replays the loading animation every ANIMATION_DURATION ms;
	 * hideLoading and onDestroy remove it to stop the loop.
	 */
	private static final int PLAY_ANIMATION = 9999;
	/**
	 * Message codes posted from worker threads to mHandler, which tells them apart by msg.what.
	 */
	private final static int CMD_LIST = 3;
	private final static int ANIMATION_DURATION = 1700;
	private final static int CMD_LIST_UPPER_FOLDER = 4;
	private final static int HIDE_POP_BUTTONS = 9898;
	private static final int HIDE_BUTTON_DELAY = 2000;
	private final static int CMD_CREATE = 5;
	/**
	 * Bundle keys carry a folder's name and id, and the creation result, from worker threads to
	 * mHandler.
	 */
	private static final String KEY_FOLDER_ID = "KEY_FOLDER_ID";
	private static final String KEY_FOLDER_NAME = "KEY_FOLDER_NAME";
	private static final String KEY_CREATE_RESULT = "KEY_CREATE_RESULT";

	private RelativeLayout layout_files;// 包括ListView & POP buttons的layout
	private FrameLayout layout_loading;// loading div
	private ListView lv_folder;
	private Button btn_create_dir,
			btn_copy_to;
	private List<AbsFile> fileList = new ArrayList<AbsFile>();
	/**
	 * Volatile because a worker thread replaces it and the main-thread handler then reads it.
	 */
	private volatile List<AbsFile> tempFileList = new ArrayList<AbsFile>();
	private AdapterCopyToFolder adapterFolders;
	private AbsRemoteServer mServer;
	private ImageView iv_back, iv_top, iv_home, iv_loading;
	// 路径相关
	private SmartPath dirs;// 相对于根目录来讲的相对路径，如”folder1/folder2“
	/**
	 * Name path of the server root, compared with the listing path to decide whether the back
	 * arrow is shown.
	 */
	private String rootPath;
	private HorizontalScrollView hs_dir;// 路径列表
	private TextView tv_dir;// 路径列表
	/**
	 * Written on the main thread and compared from the worker inside fillInTempFileArray, hence
	 * volatile.
	 */
	private volatile Thread cmdThread;
	// 第一次滚动，如果可以，加载当前显示界面的所有图片
	boolean firstScrollFlag = true;

	
	/** 要复制及被复制的文件 */
	private AbsFile fileToCopy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_copy_server_file);
		StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.action_bar_blue),false);

		/* Get the file to be copied */
		fileToCopy = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);

		// Order matters: showFileList needs mServer and dirs from initServer, iv_back from
		// initActionBar and the list views from initViews.
		initServer();
		initActionBar();
		initViews();
		showFileList();
	}

	@Override
	protected void onDestroy() {
		// Stops the animation loop so it does not keep reposting after the page is gone.
		mHandler.removeMessages(PLAY_ANIMATION);
		super.onDestroy();
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// 设置一个View，作为actionbar的主界面
			View actionBarLayout = LayoutInflater.from(this).inflate(R.layout.action_bar_move_copy, new LinearLayout(this), false);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(actionBarLayout);

			// 标题
			((TextView) actionBarLayout.findViewById(R.id.tv_title)).setText(R.string.copy_to_title);
			// 返回
			iv_back = (ImageView) actionBarLayout
					.findViewById(R.id.iv_action);
			iv_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openUpperDirectory();
				}
			});
			// 取消
			((TextView) actionBarLayout.findViewById(R.id.tv_cancel))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							finish();
						}
					});

		}
	}

	private void initViews() {
		layout_loading = (FrameLayout) findViewById(R.id.layout_loading);
		iv_loading = (ImageView) findViewById(R.id.iv_loading);
		layout_files = (RelativeLayout) findViewById(R.id.layout_files);
		iv_top = (ImageView) findViewById(R.id.iv_top);
		iv_home = (ImageView) findViewById(R.id.iv_home_dir);
		iv_top.setOnClickListener(this);
		iv_home.setOnClickListener(this);
		lv_folder = (ListView) findViewById(R.id.lv_folders);
		// Overrides notifyDataSetChanged to reset firstScrollFlag, so each new list loads
		// thumbnails for its visible rows once.
		adapterFolders = new AdapterCopyToFolder(this, fileList) {// listview
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
				ActivityCopyToServer.this.firstScrollFlag = true;
			};
		};
		lv_folder.setAdapter(adapterFolders);
		lv_folder.setOnItemClickListener(new SimpleItemClickListener());
		lv_folder.setOnScrollListener(new AbsListView.OnScrollListener() {
			int imgStart;
			int imgEnd;
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Pop buttons show only in view mode once scrolling stops; any other state hides
				// them.
				if (MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_VIEW
						&& scrollState == SCROLL_STATE_IDLE) {
					// The "top" button appears only when the first row is scrolled out of view.
					showPopButtons(lv_folder.getFirstVisiblePosition() > 0);

					// 加载图片
					ActivityCopyToServer.this.loadImages(imgStart, imgEnd);
				} else {
					hidePopButtons();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				imgStart = firstVisibleItem;
				// One past the last visible row; loadImages runs to end inclusive and its bounds
				// check drops out-of-range indices.
				imgEnd = firstVisibleItem + visibleItemCount;
				// 如果是自始至终都没有滚动过，让下面这段代码只是在起初的时候执行执行一次就行啦！
				if (firstScrollFlag) {
					// Loads the first screen's images even if the user never scrolls; it waits
					// until rows are actually visible.
					if (visibleItemCount > 0) {
						// 后台开始下载
						ActivityCopyToServer.this.loadImages(imgStart, imgEnd);
						firstScrollFlag = false;
					}
				}

			}
		});
		btn_create_dir = (Button) findViewById(R.id.btn_create_dir);
		btn_create_dir.setOnClickListener(this);
		btn_copy_to = (Button) findViewById(R.id.btn_copy);
		btn_copy_to.setOnClickListener(this);
		hs_dir = (HorizontalScrollView) findViewById(R.id.hs_dir);
		tv_dir = (TextView) findViewById(R.id.tv_dir);
	}

	private void initServer() {
		mServer = MySubjects.getInstance().getServerSubject()
				.getCurrentRemoteServer();
		rootPath = mServer.getRootDir().namePath();// 根路径，不能返回到根路径的上一层.
		// An empty dirs means the listing is at the server root.
		dirs = new SmartPath();
	}

	private void showLoading() {
		mHandler.sendEmptyMessage(PLAY_ANIMATION);
		layout_loading.setVisibility(View.VISIBLE);
		layout_files.setVisibility(View.GONE);
	}

	private void hideLoading() {
		mHandler.removeMessages(PLAY_ANIMATION);
		layout_files.setVisibility(View.VISIBLE);
		layout_loading.setVisibility(View.GONE);
	}

	private void showDir() {
		tv_dir.setText(dirs.namePath());
		// Posted so the scroll runs after the new text is laid out, keeping the deepest folder
		// name in view.
		hs_dir.post(new Runnable() {
			@Override
			public void run() {
				hs_dir.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});

	}

	private SmartPath getServerPath() {
		// appendSelf is applied to the result of copy(), not to getRootDir() itself.
		SmartPath longPath = mServer.getRootDir().copy();
		longPath.appendSelf(dirs);
		return longPath;
	}

	/**
	 * 显示dirs下的文件夹列表
	 */
	public void showFileList() {
		if (mServer != null) {
			fileList.clear();
			showLoading();
			// Interrupts the previous listing; if it still finishes, fillInTempFileArray ignores
			// its result because it is no longer cmdThread.
			forceQuitThread();
			// Resolved before the thread starts, so this listing uses the folder chosen at the
			// time of the call.
			final SmartPath path = getServerPath();
			String parentPathString = path.namePath();
			// At depth 0 the path equals rootPath, so the back arrow hides and the action-bar back
			// cannot go above the root.
			if (!TextUtils.isEmpty(parentPathString)
					&& !parentPathString.equals(rootPath)) {
				iv_back.setVisibility(View.VISIBLE);
			} else {
				iv_back.setVisibility(View.GONE);
			}

			cmdThread = new CancelableThread(
					new CancelableThread.CancelableRunnable() {
						public void run() {
							AbsFile[] allListFiles = mServer.listFiles(path, null);
							fillInTempFileArray(allListFiles);
							// 退出
							if (!isCancelled()) {
								Message msg = mHandler.obtainMessage();
								msg.what = CMD_LIST;
								msg.sendToTarget();
							}
						}
					});
			cmdThread.start();
			// The path text updates right away while the listing is still loading.
			showDir();
		}

	}

	/**
	 * 显示文件，并定位到寻找的文件
	 * 
	 * @param locateFileInfo 要定位的文件名及文件ID
	 */
	public void showFileList(final Pair<String, String> locateFileInfo) {
		if (mServer != null) {
			fileList.clear();
			showLoading();
			forceQuitThread();
			cmdThread = new CancelableThread(
					new CancelableThread.CancelableRunnable() {
						public void run() {
							SmartPath path = getServerPath();
							AbsFile[] allListFiles = mServer.listFiles(path, null);
							fillInTempFileArray(allListFiles);
							// 退出
							if (!isCancelled()) {
								Message msg = mHandler.obtainMessage();
								msg.what = CMD_LIST;
								// A non-null msg.obj tells the handler to scroll to this name and
								// id instead of to the top.
								msg.obj = locateFileInfo;
								msg.sendToTarget();
							}
						}
					});
			cmdThread.start();
			showDir();
		}

	}

	/**
	 * 到文件夹内部
	 * 
	 * @param item 要打开的文件夹
	 */
	public void openFolder(AbsFile item) {

		dirs.appendSelf(item.getFileName(), item.getFileId(), false);

		showFileList();
	}

	/**
	 * 打开上一层文件夹
	 */
	public boolean openUpperDirectory() {
		if (dirs.getDepth() > 0) {
			// The name and id of the folder being left are passed to the handler, so the parent
			// listing scrolls back to that folder.
			final Pair<String, String> folder = dirs.removeLast();
			fileList.clear();
			showLoading();
			forceQuitThread();
			final SmartPath path = getServerPath();
			String parentPathString = path.namePath();
			if (!TextUtils.isEmpty(parentPathString)
					&& !parentPathString.equals(rootPath)) {
				iv_back.setVisibility(View.VISIBLE);
			} else {
				iv_back.setVisibility(View.GONE);
			}

			cmdThread = new CancelableThread(
					new CancelableThread.CancelableRunnable() {
						public void run() {

							AbsFile[] allListFiles = mServer.listFiles(path, null);
							fillInTempFileArray(allListFiles);
							// 退出
							if (!isCancelled()) {
								Message msg = mHandler.obtainMessage();
								msg.what = CMD_LIST_UPPER_FOLDER;
								Bundle data = new Bundle();
								data.putString(KEY_FOLDER_NAME, folder.first);
								data.putString(KEY_FOLDER_ID, folder.second);
								msg.setData(data);// 用于确定要滚动到的位置
								msg.sendToTarget();
							}
						}
					});
			cmdThread.start();
			showDir();
			// True tells onKeyDown that back was consumed; at the root it returns false and the
			// page closes.
			return true;
		}
		return false;
	}

	/**
	 * 将文件名不含"$"的文件填入临时列表
	 */
	private void fillInTempFileArray(AbsFile[] array) {
		List<AbsFile> list = new ArrayList<AbsFile>();
		// 降数组填入临时数组中
		for (int index = 0; index < array.length; index++) {
			if (!array[index].getFileName().contains("$")) {
				list.add(array[index]);
			}
		}
		// Only the thread currently stored in cmdThread may publish, so a stale listing cannot
		// replace a newer one's results.
		if (Thread.currentThread() == cmdThread) {
			tempFileList = list;
		}
	}

	/**
	 * 隐藏按钮
	 */
	public void hidePopButtons() {
		iv_top.setVisibility(View.GONE);
		iv_home.setVisibility(View.GONE);
	}

	/**
	 * 显示按钮
	 */
	public void showPopButtons(boolean filesVisible) {
		// Cancels any pending hide so that each call restarts the two-second countdown.
		mHandler.removeMessages(HIDE_POP_BUTTONS);
		iv_top.setVisibility(filesVisible ? View.VISIBLE : View.GONE);
		// Home is offered only below the root, where dirs has at least one segment.
		boolean canBackRoot = dirs.getDepth() > 0;
		iv_home.setVisibility(canBackRoot ? View.VISIBLE : View.GONE);
		// 两秒后自动消失.
		mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS, HIDE_BUTTON_DELAY);
	}

	/**
	 * 回到顶端
	 */
	public void scrollTop() {
		lv_folder.post(new Runnable() {
			@Override
			public void run() {
				// Scrolls to row 0 with a 10 ms animation.
				lv_folder.smoothScrollToPositionFromTop(0, 0, 10);
			}
		});
	}

	/**
	 * 滚动到fileName和fileId指定的位置
	 * 
	 * @param fileName 文件名
	 * @param fileId 文件ID
	 */
	public void scrollToFile(String fileName, String fileId) {
		if (fileName != null) {
			int fileIndex = getFileIndex(fileName, fileId);
			if (fileIndex >= 0) {
				lv_folder.smoothScrollToPositionFromTop(fileIndex, 0, 10);
			}
		}

	}

	public void scrollToItem(int index) {
		if (index >= 0) {
			lv_folder.smoothScrollToPositionFromTop(index, 0, 10);
		}
	}

	/**
	 * @return 文件在列表中的位置，找不到时为-1
	 */
	private int getFileIndex(String fileName, String fileId) {
		// Starts at -1 and increments before each comparison, so the first element yields 0; both
		// name and id must match.
		int fileIndex = -1;
		boolean found = false;
		for (AbsFile absFile : fileList) {
			fileIndex++;
			if (absFile.getFileName().equals(fileName)) {
				if (absFile.getFileId().equals(fileId)) {
					found = true;
					break;
				}
			}
		}
		return found ? fileIndex : -1;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_copy://copy operation
			SmartPath longPath = getServerPath();

			// 复制到的路径与当前选择的文件路径相同则不可被复制到该路径下
			if (fileToCopy.getFolder().equals(longPath)) {
				Toast.makeText(this, R.string.same_folder,
						Toast.LENGTH_SHORT).show();
				return;
			}

			// The page closes first, then the chosen absolute path is stored on the copy-to
			// subject and its observers are notified.
			this.finish();
			MySubjects.getInstance().getCopyToSubject().setPath(longPath);
			MySubjects.getInstance().getCopyToSubject().Notify();
			break;
		case R.id.iv_top:
			scrollTop();
			break;
		case R.id.iv_home_dir:
			// Clearing dirs returns to the server root before listing again.
			dirs.clear();
			showFileList();
			break;
		case R.id.btn_create_dir:
			DialogEditText.Builder builder = new DialogEditText.Builder(this, R.style.customizedEditTextDialog);
			builder.setTitle(R.string.create_folder)
					.hideSubTitle()
					.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
					.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
					.setHintRes(R.string.type_in_folder_name)
					.setConfirmCallback(new CreateFolderCallback()).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on a plain Thread that does not check cancellation, so a CMD_CREATE message is always
	 * posted once the call returns.
	 */
	class CreateFolderCallback implements DialogEditText.ConfirmCallback {
		@Override
		public void confirm(final CharSequence txt) {
			showLoading();
			forceQuitThread();
			cmdThread = new Thread(new Runnable() {

				@Override
				public void run() {
					boolean success = true;
					SmartPath path = ActivityCopyToServer.this.mServer.getRootDir().copy();
					path.appendSelf(dirs);
					// A null pair means failure; otherwise it holds the created folder's name and
					// id.
					Pair<String, String> pair = mServer.createFolder(path, txt.toString(), null);
					success = pair != null;
					Message msg = mHandler.obtainMessage();
					msg.what = CMD_CREATE;
					Bundle data = new Bundle();
					data.putBoolean(KEY_CREATE_RESULT, success);
					// On failure the typed name fills both keys, but the handler only uses them on
					// success.
					data.putString(KEY_FOLDER_NAME, success ? pair.first : txt.toString());
					data.putString(KEY_FOLDER_ID, success ? pair.second : txt.toString());
					msg.setData(data);
					msg.sendToTarget();
				}
			});
			cmdThread.start();
		}
	}

	/**
	 * Runs on the thread that created the activity, so every view and fileList update in it
	 * happens on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case PLAY_ANIMATION:
				MyAnimationDrawable.animateRawManuallyFromXML(R.drawable.loading, iv_loading,
						null, null);
				sendEmptyMessageDelayed(PLAY_ANIMATION, ANIMATION_DURATION);
				break;
			case CMD_LIST:
				hideLoading();
				if (fileList.size() > 0) {
					fileList.clear();
				}
				// fileList is only changed here, on the main thread; the worker touches
				// tempFileList alone.
				fileList.addAll(tempFileList);
				// 执行文件的排序
				Collections.sort(fileList, new FileSorter());
				adapterFolders.notifyDataSetChanged();
				@SuppressWarnings("unchecked")
				Pair<String, String> locateFileInfo = msg.obj != null ? (Pair<String, String>) msg.obj
						: null;
				if (locateFileInfo == null) {
					// With no target, the list jumps to the top, the top button is hidden and home
					// shows briefly if below root.
					lv_folder.setSelection(0);
					showPopButtons(false);
				}else {
					scrollToFile(locateFileInfo.first, locateFileInfo.second);
				}
				break;
			case CMD_LIST_UPPER_FOLDER:
				hideLoading();
				if (fileList.size() > 0) {
					fileList.clear();
				}
				fileList.addAll(tempFileList);
				// 执行文件的排序
				Collections.sort(fileList, new FileSorter());
				adapterFolders.notifyDataSetChanged();
				String folderName = msg.getData().getString(KEY_FOLDER_NAME);
				String folderId = msg.getData().getString(KEY_FOLDER_ID);
				// A missing folder gives -1, which scrollToItem ignores; the top button shows only
				// when the folder is past row 0.
				int itemIndex = getFileIndex(folderName, folderId);
				// 滚动到指定文件夹
				scrollToItem(itemIndex);
				showPopButtons(itemIndex > 0);
				break;
			case CMD_CREATE:
				hideLoading();
				boolean success = msg.getData().getBoolean(KEY_CREATE_RESULT);
				String folderName1 = msg.getData().getString(KEY_FOLDER_NAME);
				String folderId1 = msg.getData().getString(KEY_FOLDER_ID);
				
				if(success){
					// Lists the folder again with the new folder's name and id, so the view
					// scrolls to it.
					showFileList(new Pair<String, String>(folderName1, folderId1));// 刷新列表并定位到新建的文件夹
					Toast.makeText(ActivityCopyToServer.this,
							R.string.create_folder_success, Toast.LENGTH_SHORT)
							.show();
				}else{
					Toast.makeText(ActivityCopyToServer.this,
							R.string.create_folder_failed, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case HIDE_POP_BUTTONS:
				hidePopButtons();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back walks up one folder at a time; at the root the page closes as usual.
			return openUpperDirectory() || super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * 从start到end辅助加载图片
	 * 
	 * @param start
	 * @param end
	 */
	protected void loadImages(int start, int end) {
		// end is inclusive, so one row past the visible range is also tried and filtered by the
		// bounds check.
		for (int i = start; i <= end; i++) {
			if (i >= 0 && i < fileList.size()) {
				AbsFile absFile = fileList.get(i);
				if (FileUtil.getFileExtension(absFile) == 11) {
					RequestImageEntity entity = new RequestImageEntity();
					entity.server = absFile.getAttachedServer();
					entity.path = absFile.getFullPath();
					ImageView view = (ImageView) lv_folder
							.findViewWithTag(entity.getIdentifier());
					if (view != null) {
						entity.imageView = view;
						// Requests twice 40 dp, converted to pixels, for width and height.
						entity.reqHeight = DensityUtil.dip2px(this, 40.0F) * 2;
						entity.reqWidth = DensityUtil.dip2px(this, 40.0F) * 2;
						entity.loadingResId = R.drawable.loading_small;
						ImageLoader.getInstance().bindBitmap(entity);
					}
				}
			}
		}
	}

	class SimpleItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			AbsFile item = (AbsFile) adapterView.getAdapter().getItem(position);
			// Taps on files are ignored; only folders can be opened.
			if (item.isDirectory()) {
				boolean tag = true;
				List<AbsFile> fs = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();

				/* a folder that is itself one of the selected files cannot be opened as a copy target */
				for (int i = 0; i < fs.size(); i++) {
					// Compares full paths with every selected file, so a selected folder cannot be
					// entered as its own destination.
					if (item.getFullPath().equals(fs.get(i).getFullPath())) {
						tag = false;
						Toast.makeText(ActivityCopyToServer.this,
								R.string.cannot_copy_into_self,
								Toast.LENGTH_SHORT).show();
						break;
					}
				}

				if (tag) {
					openFolder(item);
				}
			}
		}

	}

	/**
	 * 强制退出该页的动作
	 */
	private void forceQuitThread() {
		// Only interrupts and does not wait, so the old thread may still finish its network call;
		// its result is then discarded.
		if (cmdThread != null && cmdThread.isAlive()) {
			cmdThread.interrupt();
		}
	}
}
