/*
 * Shows a full-screen photo slider over a static list of thumbnails that is filled from
 * FragmentFiles and shared by every instance of this screen. It lets the user page back and forth,
 * run a timed slideshow, share the current photo and save it to the camera album. It can also cast
 * the photo to a UPnP renderer reached through a bound ClingUpnpService. Background threads and
 * forwarded playback broadcasts report back only through mHandler, so all view and state changes
 * run on the main thread. An instance opened without the thumbnail icon broadcasts ACTION_CLOSE,
 * and every other instance then finishes.
 */
package cn.fentelin.ufile.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.fragment.FragmentCategoryPhotos;
import cn.fentelin.ufile.fragment.FragmentFiles;
import cn.fentelin.ufile.model.ImageItemFile;
import cn.fentelin.ufile.model.ImageShowModel;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.model.PhotoThumbnail;
import cn.fentelin.ufile.popup.PopSelectPushDevice;
import cn.fentelin.ufile.view.CtrlPanelLayout;
import cn.fentelin.ufile.view.FlickerTextView;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.LocalServer;
import cn.fentelin.upnp.control.ClingPlayControl;
import cn.fentelin.upnp.control.callback.ControlCallback;
import cn.fentelin.upnp.entity.ClingDevice;
import cn.fentelin.upnp.entity.IResponse;
import cn.fentelin.upnp.listener.BrowseRegistryListener;
import cn.fentelin.upnp.service.ClingUpnpService;
import cn.fentelin.upnp.service.manager.ClingManager;
import cn.fentelin.upnp.util.Utils;
import cn.fentelin.widgets.viewgroups.ViewImageDisplay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.model.meta.Device;

/**
 * Tracks the current page (curIndex, currPath), the server the photos come from, and currModel. In
 * push mode every page change casts the new photo to the selected renderer.
 */
public class ActivityPhotoSlide extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "ActivityPhotoSlide";
	/**
	 * Maps each of the four playback actions to handler codes 161 to 164, so the state change is
	 * handled on the main thread by mHandler. Any other action is ignored.
	 */
	private class TransportStateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e(TAG, "Receive playback intent:" + action);
			if (ACTION_PLAYING.equals(action)) {
				mHandler.sendEmptyMessage(161);
			} else if (ACTION_PAUSED_PLAYBACK.equals(action)) {
				mHandler.sendEmptyMessage(162);
			} else if (ACTION_STOPPED.equals(action)) {
				mHandler.sendEmptyMessage(163);
			}else if (ACTION_TRANSITIONING.equals(action)) {
				mHandler.sendEmptyMessage(164);
			}
		}
	}
	/**
	 * Kept so that onDestroy unregisters the same instance that registerReceivers registered.
	 */
	private BroadcastReceiver mTransportStateBroadcastReceiver;
	
	public static final String THUMBNAIL = "THUMBNAIL";																			// 当前展示的缩略图。
	public static final String THUMBNAIL_INDEX = "THUMBNAIL_INDEX";																// 点击了第几个缩略图
	public static final String THUMBNAIL_LIST = "THUMBNAIL_LIST";																// 展示的列表。
	public static final String SHOULD_SHOW_ICON = "SHOULE_SHOW_ICON";															// 是否显示缩略图图标
	/**
	 * Filled together with imageShowModels in initData and read by page position of vip. It is
	 * static, so a second instance sees the same list; onDestroy empties it unless the instance
	 * was closed by ACTION_CLOSE.
	 */
	public static ArrayList<PhotoThumbnail> thumbnailList = new ArrayList<PhotoThumbnail>();
	public static ArrayList<ImageShowModel> imageShowModels = new ArrayList<ImageShowModel>();
	public static final String SERVER_STR = "SERVER_STR";																	// 传过来的服务器信息。
	public static final String TAG_TYPE = "type";																		//搜索/临时磁盘进来
	public static final int TYPE_SERVICE = 0;																			//正常
	public static final int TYPE_LOCAL = 1;																				//临时磁盘
	private static final String KEY_RESTORE_INDEX = "KEY_RESTORE_INDEX";
	private static final String IMAGE_INFO_FORMAT = "%d/%d";
	/**
	 * Folder under the local host server's internal root that receives copies of remote photos
	 * before sharing. A file of the same name is overwritten on each share.
	 */
	private static final String SHARE_TEMP_FOLDER = "UFILE-SHARES";

	private static final int MSG_HIDE_BAR = 0x7462;

	/**
	 * The slideshow advances one page every 5000 ms; the bars hide 3000 ms after the last
	 * interaction.
	 */
	private static final int PLAY_INTERVAL = 5000;
	private static final int MSG_PLAY = 0x832;
	private static final int MSG_SAVE = 0x732;
	private static final int HIDE_BAR_DELAY = 3000;

	private ViewGroup bar_top;
	private ViewGroup bar_bottom;
	private ImageView iv_back;
	private ImageView iv_thumbnail;
	private TextView tv_index;
	private ImageView iv_play;
	private TextView tv_play;
	private FrameLayout layout_previous;
	private FrameLayout layout_share;
	private FrameLayout layout_save;
	private FrameLayout layout_play;
	private FrameLayout layout_next;
	private ViewImageDisplay vip;

	/**
	 * The bars start hidden; tapping vip toggles them and MSG_HIDE_BAR clears this flag.
	 */
	private boolean isShowBars = false;
	private boolean isInPlay = false;
	private int curIndex;
	private boolean shouldShowICON = true;
	private SmartPath currPath;
	private AbsServer curServer;
	private final int MODEL_NORMAL = 0;
	private final int MODEL_PUSH = 1;
	private int currModel=MODEL_NORMAL;
	private CloseActivityReceiver receiver;
	/**
	 * Set only by CloseActivityReceiver, so onDestroy can tell a broadcast close from a normal
	 * one.
	 */
	private boolean closedByOther = false;
	private ClingPlayControl mClingPlayControl = new ClingPlayControl();
	private BrowseRegistryListener mBrowseRegistryListener = new BrowseRegistryListener();
	PopSelectPushDevice pop;
	/**
	 * Becomes true once bindService has been called; onDestroy unbinds only in that case.
	 */
	boolean initCastScreen=false;
	/**
	 * Message code for the result posted by the push thread.
	 */
	private final int WHAT_GET_URL = 101;
	
	private ImageView pushTvImg;																									//推送
	private FlickerTextView exitText;
	/**
	 * Holds the last toast from showToast, so it can be cancelled before the next one and messages
	 * don't pile up.
	 */
	private Toast preToast;
	
	/**
	 * Asks the media scanner to index the saved file so gallery apps list it; called by mHandler
	 * only after a successful save.
	 */
	private void sendScanMediaBroadCast(String filePath){
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); 
	    Uri uri = Uri.fromFile(new File(filePath)); 
	    intent.setData(uri); 
	    sendBroadcast(intent); 
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_photo_slide);
		initView();
		initListener();
		initData(getIntent());
		//播放控制相关
		registerReceivers();
		bindServices();
		receiver = new CloseActivityReceiver();																				//关闭其他ActivityPhotoSlide
		ContextCompat.registerReceiver(this, receiver, new IntentFilter(ACTION_CLOSE), ContextCompat.RECEIVER_NOT_EXPORTED);
		// Fetched last; onDestroy clears its binder.
		ctrlPanelLayout = CtrlPanelLayout.getInstance(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FragmentCategoryPhotos.isShowOne = true;
		// A slide closed by the one opened from its thumbnails leaves the lists to that one.
		if (!closedByOther) {
			thumbnailList.clear();
			imageShowModels.clear();
		}
		if (receiver != null) {
			unregisterReceiver(receiver);
		}

		// Drops any pending slideshow tick so the handler does not scroll the view after
		// destruction.
		mHandler.removeMessages(MSG_PLAY);
		//播放控制相关
		unregisterReceiver(mTransportStateBroadcastReceiver);
		if (initCastScreen) {
			// Unbinds only if bindServices ran, matching the bind in onCreate.
			unbindService(mUpnpServiceConnection);
		}
		
		ctrlPanelLayout.setLocalBinder(null);
	}

	private void initListener() {
		// Acts only on a nonzero state. It updates currPath and re-casts in push mode. It then
		// rewrites the counter and disables Previous on the first page and Next on the last. With
		// a single photo, index 0 is both first and last, so both buttons are disabled.
		vip.setOnItemChangeListener(new ViewImageDisplay.OnItemChangeListener() {

			@Override
			public void onItemChange(int state, int index) {
				if (state != 0) {
					currPath = thumbnailList.get(index).getPath();
					if (currModel==MODEL_PUSH) {
						stopPush();
						push(currPath);
					}
					tv_index.setText(String.format(IMAGE_INFO_FORMAT, index + 1, thumbnailList.size()));
					layout_previous.setEnabled(true);
					layout_next.setEnabled(true);
					if (index == 0) {
						layout_previous.setEnabled(false);
					}
					if (index == thumbnailList.size() - 1) {
						layout_next.setEnabled(false);
					}
				}

			}

		});
	}

    /**
     * Sends stop to the renderer with empty callbacks, so neither success nor failure is acted on.
     */
    private void stopPush(){
    	if (mClingPlayControl != null) {
        	mClingPlayControl.stop(new ControlCallback() {
				@Override
				public void success(IResponse response) {
				}
				@Override
				public void fail(IResponse response) {
				}
			});
        }
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		initData(intent);
	}

	/**
	 * Requires curIndex to fall inside thumbnailList, because the get call on the current path
	 * reads that position directly.
	 */
	private void initData(Intent intent) {
		curServer = AbsServer.loadFromString(this, intent.getStringExtra(SERVER_STR));
		// The fragment's lists are copied only when this screen's lists are empty.
		if (thumbnailList.size() == 0) {
			thumbnailList.addAll(FragmentFiles.photoThumbnails);
			imageShowModels.addAll(FragmentFiles.imageShowModels);
		}
		Log.e("ActivityPhotoSlide", thumbnailList.size() + ":::" + imageShowModels.size());
		curIndex = intent.getIntExtra(THUMBNAIL_INDEX, 0);
		shouldShowICON = intent.getBooleanExtra(SHOULD_SHOW_ICON, true);
		// For THUMBNAIL_INDEX 4 with 10 photos, the counter reads "5/10".
		tv_index.setText(String.format(IMAGE_INFO_FORMAT, curIndex + 1, thumbnailList.size()));
		vip.setImageShowModels(imageShowModels);
		vip.setData(curServer, thumbnailList, curIndex);
		currPath= thumbnailList.get(curIndex).getPath();
		if (shouldShowICON) {
			iv_thumbnail.setVisibility(View.VISIBLE);
		} else {
			iv_thumbnail.setVisibility(View.GONE);
			// Without the icon, every other open slide screen is told to finish through
			// CloseActivityReceiver.
			Intent closeIntent = new Intent(ACTION_CLOSE);
			sendBroadcast(closeIntent);
		}
		// Reapplies the current bar state, so a new intent keeps the bars as they were.
		bar_top.setVisibility(isShowBars ? View.VISIBLE : View.GONE);
		bar_bottom.setVisibility(isShowBars ? View.VISIBLE : View.GONE);

	}
	
	private void initView() {
		
		bar_top = (ViewGroup) findViewById(R.id.bar_top);
		bar_bottom = (ViewGroup) findViewById(R.id.bar_bottom);

		iv_thumbnail = (ImageView) findViewById(R.id.iv_thumbnail);
		iv_thumbnail.setOnClickListener(this);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		tv_index = (TextView) findViewById(R.id.tv_index);
		vip = (ViewImageDisplay) findViewById(R.id.vip);
		vip.setOnClickListener(this);
		
		//推送
		pushTvImg=(ImageView) findViewById(R.id.img_push_tv);
		pushTvImg.setOnClickListener(this);
		// The push button is hidden for TYPE_LOCAL. This is checked against the launch intent here
		// only, not again in onNewIntent.
		if (getIntent().getIntExtra(TAG_TYPE, 0)==TYPE_LOCAL) {
			pushTvImg.setVisibility(View.GONE);
		}
		 
		exitText=(FlickerTextView) findViewById(R.id.img_push_exit);
		exitText.setOnClickListener(this);
		
		layout_previous = (FrameLayout) findViewById(R.id.layout_previous);
		layout_share = (FrameLayout) findViewById(R.id.layout_share);
		layout_save = (FrameLayout) findViewById(R.id.layout_save);
		layout_play = (FrameLayout) findViewById(R.id.layout_play);
		layout_next = (FrameLayout) findViewById(R.id.layout_next);
		layout_previous.setOnClickListener(this);
		layout_share.setOnClickListener(this);
		layout_save.setOnClickListener(this);
		layout_play.setOnClickListener(this);
		layout_next.setOnClickListener(this);
		iv_play = (ImageView) findViewById(R.id.iv_play);
		tv_play = (TextView) findViewById(R.id.tv_play);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_thumbnail:
			// The thumbnail screen gets the server as a saved string and a copy of this list
			// through its own static field.
			Intent intent=new Intent(getApplicationContext(),ActivityPhotoThumbnail.class);
			intent.putExtra(SERVER_STR, curServer.saveToString());														//将服务器传给缩略图页面
			ActivityPhotoThumbnail.thumbnailList.clear();
			ActivityPhotoThumbnail.thumbnailList.addAll(thumbnailList);
			startActivity(intent);
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.vip:
			// Toggles the bars; performHideBarDelay then arms the auto-hide only if they are now
			// shown.
			isShowBars = !isShowBars;
			bar_top.setVisibility(isShowBars ? View.VISIBLE : View.GONE);
			bar_bottom.setVisibility(isShowBars ? View.VISIBLE : View.GONE);
			performHideBarDelay();
			break;
		case R.id.layout_previous:
			performHideBarDelay();
			// Scrolls only if a previous page exists, so the first page stays put.
			if (vip.getCurPosition() > 0) {
				vip.scrollToPreviousScreen();
			}
			break;
		case R.id.layout_share:
			performHideBarDelay();
			shareImage();
			break;
		case R.id.layout_save:
			performHideBarDelay();
			saveImage();
			break;
		case R.id.layout_play:
			performHideBarDelay();
			// The first slideshow tick fires PLAY_INTERVAL after the press; each MSG_PLAY then
			// schedules the next one until this branch removes it.
			isInPlay = !isInPlay;
			if (isInPlay) {
				mHandler.sendEmptyMessageDelayed(MSG_PLAY, PLAY_INTERVAL);
			} else {
				mHandler.removeMessages(MSG_PLAY);
			}
			tv_play.setText(isInPlay ? R.string.image_display_pause : R.string.image_display_play);
			iv_play.setImageResource(isInPlay ? R.drawable.image_display_pause_selector : R.drawable.image_display_play_selector);
			break;
		case R.id.layout_next:
			performHideBarDelay();
			int count = vip.getCount();
			if (vip.getCurPosition() < count - 1) {
				vip.scrollToNextScreen();
			}
			break;
		case R.id.img_push_tv:																								//推送按钮
		    // The popup is built on first press and reads the device list from localBinder at that
		    // moment. If the service is not yet connected, it starts with no devices.
		    if (pop == null) {
				initPop();
			}
			pop.show(localBinder);
			break;
		case R.id.img_push_exit:																							//推送退出（定义了类似闪烁的文字）
			// Leaves push mode: stops the renderer, hides the flashing exit text and returns to
			// normal viewing.
			stopPush();
			exitText.setVisibility(View.GONE);
			currModel=MODEL_NORMAL;
			break;
		default:
			break;
		}
	}

	/**
	 * For a non-local server, it copies the photo's bytes from the image loader's disk LRU cache
	 * into the share folder. The cache key is the server identifier, name path and id path joined
	 * by "&", and a miss shows the failure toast. A local server shares the file at its own path.
	 * From Android N, file URIs in intents are rejected, so a FileProvider content URI with a read
	 * grant is sent instead.
	 */
	private void shareImage() {
		int curPosition = vip.getCurPosition();
		SmartPath smartPath = thumbnailList.get(curPosition).getPath();
		File shareFile;
		if (!(curServer instanceof LocalServer)) {
			String internalRootDir = MyLocalHostServer.getInstance().getInternalRootDir().namePath();
			File tempFolder = new File(internalRootDir, SHARE_TEMP_FOLDER);
			// Continues only if the folder already exists or mkdir created it.
			if (tempFolder.exists() || tempFolder.mkdir()) {
				shareFile = new File(tempFolder, smartPath.getLastName());
			} else {
				Toast.makeText(this, R.string.image_display_share_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				// 从缓存中获取图片
				String key = curServer.getServerIdentifier() + "&" + smartPath.namePath() + "&" + smartPath.idPath();
				is = ImageLoader.getInstance().getImageDiskLRUCache().getDiskCacheInputStream(key);
				if (is == null) {
					throw new IOException();
				}
				// false truncates any earlier copy with the same name.
				fos = new FileOutputStream(shareFile, false);
				byte[] buf = new byte[1024];
				int len;
				while ((len = is.read(buf)) != -1) {
					fos.write(buf, 0, len);
				}
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.image_display_share_failed, Toast.LENGTH_SHORT).show();
				return;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e2) {
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e2) {
					}
				}
			}
		} else {
			shareFile = new File(smartPath.namePath());
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Uri fileUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			fileUri = FileProvider.getUriForFile(this, "cn.fentelin.ufile.provider", shareFile);
		} else {
			fileUri = Uri.fromFile(shareFile);
		}
		intent.putExtra(Intent.EXTRA_STREAM, fileUri);
		intent.setType("image/*");
		startActivity(Intent.createChooser(intent, shareFile.getName()));
	}

	private void saveImage() {
		// Re-enabled only when MSG_SAVE arrives, so a second save cannot start while one is
		// running.
		layout_save.setEnabled(false);
		int curPosition = vip.getCurPosition();
		final SmartPath smartPath = thumbnailList.get(curPosition).getPath();
		// Streams the photo from curServer into "name.tmp" in the album, then replaces any
		// existing file by rename. Success posts MSG_SAVE with arg1 1 and the path in obj; an
		// IOException posts arg1 0. The finally block removes a leftover temp file and closes the
		// connection and stream.
		new Thread(new Runnable() {
			@Override
			public void run() {
				OutputStream os = null;
				Object source = null;
				BytesReader is = null;
				File tmpFile = null;
				try {
					String localAlbumPath = getLocalAlbumFolderPath();
					if(TextUtils.isEmpty(localAlbumPath)){
						throw new IOException("album not exists");
					}
					String path = localAlbumPath+File.separator+smartPath.getLastName();
					File file = new File(path);
					tmpFile = new File(path + ".tmp");
					os = new FileOutputStream(tmpFile);
					// The source object from prepareForTransmitting is passed to
					// openFileInputStream and must be given back to closeConnection.
					source = curServer.prepareForTransmitting();
					is = curServer.openFileInputStream(smartPath,0, source);
					if(is == null || !is.isValid()){
						throw new IOException("invalid input");
					}
					byte[] buf = new byte[1024];
					int len;
					while ((len = is.read(buf)) != -1) {
						os.write(buf, 0, len);
					}
					// Closed before the rename so all bytes are on disk; the second close in
					// finally does nothing more.
					os.close();
					if (file.exists()) {
						file.delete();
					}
					if (!tmpFile.renameTo(file)) {
						throw new IOException("rename failed");
					}
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_SAVE;
					msg.arg1 = 1;
					msg.obj = path;
					msg.sendToTarget();
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_SAVE;
					msg.arg1 = 0;
					msg.sendToTarget();
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (tmpFile != null && tmpFile.exists()) {
						tmpFile.delete();
					}
					if (source != null) {
						curServer.closeConnection(source);
					}
					if (is != null) {
						is.closeFileConnection();
					}
				}
			}
		}).start();
	}

	/**
	 * Created on the main thread, so every result from the save and push threads and every
	 * forwarded playback action is applied there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SAVE:
				// arg1 1 means the file was written; obj carries its path for the media scan.
				if (msg.arg1 > 0) {
					String path = (String) msg.obj;
					sendScanMediaBroadCast(path);
					Toast.makeText(ActivityPhotoSlide.this, R.string.image_display_save_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ActivityPhotoSlide.this, R.string.image_display_save_failed, Toast.LENGTH_SHORT).show();
				}
				layout_save.setEnabled(true);
				break;
			case MSG_PLAY:
				// Reschedules itself, so the slideshow runs until the play toggle or onDestroy
				// removes MSG_PLAY.
				vip.scrollToNextScreen();
				sendEmptyMessageDelayed(MSG_PLAY, PLAY_INTERVAL);
				break;
			case MSG_HIDE_BAR:
				isShowBars = false;
				bar_top.setVisibility(isShowBars ? View.VISIBLE : View.GONE);
				bar_bottom.setVisibility(isShowBars ? View.VISIBLE : View.GONE);
				break;
			case 161:
				Log.i(TAG, "Execute PLAY_ACTION");
				showToast(getResources().getString(R.string.on_the_screen));
				// The forwarded states store 1 for playing, 2 for paused and 3 for stopped in
				// mClingPlayControl.
				mClingPlayControl.setCurrentState(1);
				break;
			case 162:
				Log.i(TAG, "Execute PAUSE_ACTION");
				mClingPlayControl.setCurrentState(2);
				break;
			case 163:
				Log.i(TAG, "Execute STOP_ACTION");
				mClingPlayControl.setCurrentState(3);
				break;
			case 164:
				Log.i(TAG, "Execute TRANSITIONING_ACTION");
				showToast(getResources().getString(R.string.connecting));
				break;
			case 165:
				Log.e(TAG, "Execute ERROR_ACTION");
				showToast(getResources().getString(R.string.failed_cast_screen));
				exitText.setVisibility(View.GONE);
				break;
			case WHAT_GET_URL:																																//推送时调用。
				// A nonzero result from initVideoMessage means no playable address was produced,
				// so push mode is left.
				if (msg.arg1!=0) {
					showToast(getResources().getString(R.string.not_support_cast_screen));
					stopPush();
					exitText.setVisibility(View.GONE);
					currModel=MODEL_NORMAL;
					return;
				}else{
					Map<String,String> resultMap= (Map<String, String>) msg.obj;
					String auth=resultMap.get("Authorization");
					// push posts this message only when curServer is an AbsRemoteServer. When the
					// map carries an Authorization entry, casting goes on only for protocol type
					// 1400.
					if (auth!=null) {
						if (((AbsRemoteServer)curServer).getProtocol().getType()!=1400) {
							showToast(getResources().getString(R.string.not_support_cast_screen));
							stopPush();
							exitText.setVisibility(View.GONE);
							currModel=MODEL_NORMAL;
							return;
						}
					}
					String webUrl=resultMap.get("uri");
					String name= resultMap.get("name");
					// Plays only if still in push mode, since the user may have pressed exit while
					// the thread ran.
					if (currModel==MODEL_PUSH) {
						pushTvPlay(webUrl, name);
					} 
				}
				
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Each interaction restarts the 3000 ms countdown; with the bars hidden, any pending hide is
	 * simply removed.
	 */
	private void performHideBarDelay() {
		mHandler.removeMessages(MSG_HIDE_BAR);
		if (isShowBars) {
			mHandler.sendEmptyMessageDelayed(MSG_HIDE_BAR, HIDE_BAR_DELAY);
		}
	}

	/**
	 * Returns DCIM/Camera in public external storage, creating it if missing. It returns null when
	 * it cannot be created, which saveImage turns into a failed save.
	 */
	private String getLocalAlbumFolderPath() {
		File photoFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		String photoFolderPath = photoFolder.getAbsolutePath();
		File albumFolder = new File(photoFolderPath, "Camera");
		if (!albumFolder.exists() && !albumFolder.mkdir()) {
			return null;
		}
		return albumFolder.getAbsolutePath();
	}
	/**
	 * Finishes this instance and flags it, so onDestroy leaves the shared lists filled.
	 */
	class CloseActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			closedByOther = true;
			finish();
		}
	}
	/**
	 * The same action is both sent and received by this screen, with no package set on the intent.
	 */
	private static final String ACTION_CLOSE = "ACTION_CLOSE";

	//推送
	private void initPop(){
		// Fills the popup with the devices the bound service knows at creation time.
		pop=new PopSelectPushDevice(this,PopSelectPushDevice.ANCHOR_RIGHT_1);
		if (localBinder!=null) {
			List<ClingDevice> list=localBinder.getDevices();
			for (int ii = 0; ii < list.size(); ii++) {
				pop.addDevice(list.get(ii));
			}
		}
		
		pop.setOnDeviceSelectListener(new PopSelectPushDevice.OnDeviceSelectListener() {
			@Override
			public void select(ClingDevice dev) {
				// A null device or one with no underlying device is ignored. Otherwise it is
				// stored as the selected device in ClingManager, push mode starts and the current
				// photo is cast at once.
				if (Utils.isNull(dev)) {
					return;
				}
				// 设置当前选择的设备
				ClingManager.getInstance().setSelectedDevice(dev);
				Device device = dev.getDevice();
				if (Utils.isNull(device)) {
					return;
				}
				pop.dismiss();
				if (device.getDetails() != null ) {
					device.getDetails().getFriendlyName();
				}
				currModel=MODEL_PUSH;
				exitText.setVisibility(View.VISIBLE);
				if (currPath!=null) {
					push(currPath);
				}
			}
		});
	}
    /**
     * A null path shows a toast. For a remote server, a thread presets "name" in the map and lets
     * initVideoMessage fill it and return a result code. The map and code are then posted as
     * WHAT_GET_URL, whose handler reads "uri" and "Authorization". Other servers cast nothing.
     */
    private void push(final SmartPath smartPath){
    	
    	if (smartPath==null) {
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
			return;
		}
    	
    	if (curServer instanceof AbsRemoteServer) {																									 
    		new Thread(new Runnable() {
			@Override
			public void run() {																											    //网络资源在子线程一下
					Map<String,String> resultMap=new HashMap<String, String>();
					resultMap.put("name", smartPath.getLastName());
					ImageItemFile imageItemFile=new ImageItemFile(smartPath);
					int result=((AbsRemoteServer)curServer).initVideoMessage(resultMap,imageItemFile);
					Message msg=Message.obtain();
					msg.what=WHAT_GET_URL;
					msg.arg1=result;
					msg.obj=resultMap;
					mHandler.sendMessage(msg);
				}
			}).start();	  
		}
    }
    /**
     * Does nothing until the service has connected and localBinder is set.
     */
    private void pushTvPlay(String webUrl,String name){
		if (localBinder!=null) {
    		localBinder.playNew(webUrl, name, 3);
		}
    }
    /**
     * Stores the binder on connect; a disconnect only logs, leaving localBinder unchanged.
     */
    private ServiceConnection mUpnpServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.e(TAG, "mUpnpServiceConnection onServiceConnected");
			localBinder = (ClingUpnpService.LocalBinder) service;
		}
		public void onServiceDisconnected(ComponentName className) {
			Log.e(TAG, "mUpnpServiceConnection onServiceDisconnected");
		}
	};
	/****************************播放控制相关********************************/
	private ClingUpnpService.LocalBinder localBinder;
	public static final String ACTION_PLAYING = "cn.fentelin.ufile.action.playing";
    public static final String ACTION_PAUSED_PLAYBACK = "cn.fentelin.ufile.action.paused_playback";
    public static final String ACTION_STOPPED = "cn.fentelin.ufile.action.stopped";
    public static final String ACTION_TRANSITIONING = "cn.fentelin.ufile.action.transitioning";
	private CtrlPanelLayout ctrlPanelLayout;
	private void bindServices() {
		Intent upnpServiceIntent = new Intent(this, ClingUpnpService.class);
		// BIND_AUTO_CREATE starts the service if it is not running, so the binder arrives later in
		// onServiceConnected.
		bindService(upnpServiceIntent, mUpnpServiceConnection, Context.BIND_AUTO_CREATE);
		initCastScreen=true;
	}
	private void registerReceivers() {
		// Register play status broadcast
		mTransportStateBroadcastReceiver = new TransportStateBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_PLAYING);
		filter.addAction(ACTION_PAUSED_PLAYBACK);
		filter.addAction(ACTION_STOPPED);
		filter.addAction(ACTION_TRANSITIONING);
		// Registered as not exported, so only broadcasts from this app reach the receiver.
		ContextCompat.registerReceiver(this, mTransportStateBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	private void showToast(final String msg) {
		if (preToast != null) {
			preToast.cancel();
		}
		preToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		preToast.show();
	}
}
