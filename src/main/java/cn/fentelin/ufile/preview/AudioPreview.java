/*
 * Plays a list of audio files, either in this screen through an IjkMediaPlayer or on a UPnP
 * renderer reached through a bound ClingUpnpService, and keeps the progress bar, time labels,
 * volume bar and play button in step with whichever is active. onCreate finds the views, binds the
 * service and creates the player, then initData builds the playlist from the shared selection and
 * starts the first track. Local files go to the player by path. Remote files have their URL and
 * headers looked up on a worker thread, and the answer comes back as a message to mHandler on the
 * main thread. The bind flag, set once the service is found casting the current URL, moves next,
 * previous and playlist picks from local play to the device.
 */
package cn.fentelin.ufile.preview;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.BaseAppCompatActivity;
import cn.fentelin.ufile.activity.DesktopContorl;
import cn.fentelin.ufile.dialog.DialogControlAudio;
import cn.fentelin.ufile.popup.PopSelectPushDevice;
import cn.fentelin.ufile.preview.utils.Utils;
import cn.fentelin.ufile.preview.view.SquareAutoAdjustImageView;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.Contracts;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.upnp.entity.ClingDevice;
import cn.fentelin.upnp.entity.IDevice;
import cn.fentelin.upnp.listener.BrowseRegistryListener;
import cn.fentelin.upnp.listener.DeviceListChangedListener;
import cn.fentelin.upnp.service.ClingUpnpService;
import cn.fentelin.upnp.service.manager.ClingManager;

import com.githang.statusbar.StatusBarCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.model.meta.Device;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class AudioPreview extends BaseAppCompatActivity {
    private final static String TAG = "AudioPreview";

    private TextView timeText, durationText, titleText, nameText, albumText,audio_push_show;
    private ImageView playImg, nextImg, preImg,audio_iv_model;
    private SeekBar progressBar, volumeBar;
    private ImageView volumeImage;
    private SquareAutoAdjustImageView albumImg;
    /**
     * maxVolume is the music stream's maximum and the volume bar's max; type is the TAG_TYPE
     * extra, TYPE_SERVICE by default, and TYPE_LOCAL hides the cast button.
     */
    private int maxVolume,type;
    private int currVolume;//本地当前音量
    private int currPushVolume;//推送设备的当前音量
    private AudioManager mAudioManager;
    // all possible internal states
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    /**
     * Set to PREPARING when a source is handed to the player, PREPARED in onPrepared, PLAYING in
     * start, and ERROR or PLAYBACK_COMPLETED by the player listeners.
     */
    private int mCurrentState = STATE_IDLE;

    private IMediaPlayer mediaPlayer;

    /**
     * Message codes for mHandler: PROGRESS repeats each second while playing locally, GET_URL and
     * GET_CAST_URL carry worker-thread lookups for local play and for casting, and CONTROL polls
     * the service state every 500 ms after a cast starts.
     */
    private static final int WHAT_PROGRESS = 101;
    private static final int WHAT_GET_URL = 102;
    private static final int WHAT_CHECK_STATE = 106;
    private static final int WHAT_CONTROL = 110;
    private static final int WHAT_GET_CAST_URL = 111;
    /**
     * currUrl is set only from a remote lookup answer and is compared with the service's URL to
     * tell whether the device is already casting this track; currToken holds the Authorization
     * value from the same answer.
     */
    private String currName;
    private String currUrl;
    private String currToken;
    /**
     * Length of the local track in ms, refreshed on each progress tick and used to turn the 0–100
     * seek bar into a time.
     */
    long duration = 0;
    long pushDuration = 0;
    /**
     * The playlist; currPosition indexes it and currFile is the track shown. next and playPrevious
     * wrap around at both ends.
     */
    private List<AbsFile> sourceFile;
    private AbsFile currFile;
    private int currPosition;

    private AbsRemoteServer remoteServer;

    public static final int TYPE_SERVICE = 0;
    public static final int TYPE_LOCAL = 1;

    /**
     * True once onResume finds the service casting the current URL. It selects casting over local
     * play in next, playPrevious, playNew and start, and tells onDestroy that updatePlayTime was
     * registered.
     */
    private boolean bind = false;
    private int maxPushVolume= 100;
    private DialogControlAudio.PlayInterface playInterface;
    private BrowseRegistryListener mBrowseRegistryListener = new BrowseRegistryListener();
    /**
     * Set once the service bind is requested, so onDestroy calls unbindService only after a
     * bindService call.
     */
    boolean initCastScreen = false;
    private ServiceConnection mUpnpServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.e("AudioPreview", "mUpnpServiceConnection onServiceConnected");

            // The badge is shown only when the service has a URL and reports state 1 or 2. An
            // empty URL, or state 0, 3 or 4, hides it, and any other state leaves it as it was.
            localBinder = (ClingUpnpService.LocalBinder) iBinder;
                if ("".equals(localBinder.getUrl())){
                    audio_push_show.setVisibility(View.GONE);
                }else {
                    switch (localBinder.getState()){
                        case 1:
                        case 2:
                            audio_push_show.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                        case 4:
                        case 0:
                            audio_push_show.setVisibility(View.GONE);
                            break;
                    }
                }


        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("AudioPreview", "mUpnpServiceConnection onServiceDisconnected");
        }
    };
    private ClingUpnpService.LocalBinder localBinder;
    /**
     * Created on the main thread, so every view update driven by player ticks or worker-thread
     * answers runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // An answer of a lookup that outlived the screen finds the player released.
            if (isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case WHAT_PROGRESS:
                    // Reschedules itself every second until removeMessages(WHAT_PROGRESS) stops
                    // it. While touch is set, the views are left to the drag. Example: at 90,000
                    // ms of 180,000 ms the bar shows 50 and the labels read 01:30 and 03:00.
                    long currPosition = mediaPlayer.getCurrentPosition();
                    duration = mediaPlayer.getDuration();
                    if (duration != 0 && !touch) {
                        progressBar.setProgress((int) (currPosition * 100 / duration));
                        timeText.setText(duration2time(currPosition));
                        durationText.setText(duration2time(duration));
                    }
                    mHandler.sendEmptyMessageDelayed(WHAT_PROGRESS, 1000);
                    break;
                case WHAT_GET_URL:
                    // A non-zero result from initVideoMessage means no URL came back, so only a
                    // toast is shown and nothing new is played.
                    if (msg.arg1 != 0) {
                        Toast.makeText(AudioPreview.this, R.string.unsupported_audio_preview, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The map holds "uri" plus header entries such as "Authorization"; play(map)
                    // takes "uri" out and sends the remaining entries as HTTP headers.
                    Map<String, String> map = (Map) msg.obj;
                    currUrl = map.get("uri");
                    Log.e(TAG, "handleMessage: "+localBinder +"||" + currUrl);
                    currToken = map.get("Authorization");
                    play(map);
                    break;
                case WHAT_GET_CAST_URL:
                    // Sends the looked-up URI and the file name to the device through the binder;
                    // the local player is not touched here.
                    titleText.setText(currFile.getFileName());
                    nameText.setText(currFile.getFileName());
                    Map<String, String> castUrlInfo = (Map) msg.obj;
                    currUrl = castUrlInfo.get("uri");
                    currToken = castUrlInfo.get("Authorization");
                    localBinder.playNew(currUrl,currFile.getFileName(),2);
                    break;
                case WHAT_CONTROL:
                    Log.e(TAG, "handleMessage: "+ localBinder.getState());
                    // Polls every 500 ms while the service reports 0, 3 or 4. Once it reports 1 or
                    // 2, it opens DesktopContorl with the file name, folder path and serialized
                    // server, and polling stops. Any other value also ends polling without opening
                    // it.
                    switch (localBinder.getState()) {
                        case 3:
                        case 4:
                        case 0:
                            mHandler.sendEmptyMessageDelayed(WHAT_CONTROL,500);
                            break;
                        case 1:
                        case 2:
                            startActivity(new Intent(AudioPreview.this,DesktopContorl.class).putExtra("fileName",currName).putExtra("nowFilePath",currFile.getFolder().namePath()).putExtra("server",currFile.getAttachedServer().saveToString()));
                            break;
                    }
                    break;
            }

        }
    };
    private Device device = null;
    /**
     * True while the user drags the progress bar, so WHAT_PROGRESS ticks don't overwrite the drag.
     */
    private boolean touch = false;
    /**
     * Last values the user dragged to, on the progress bar (0–100) and on the volume bar (0 to
     * maxVolume); they are applied when the drag ends.
     */
    private int trackingProgress = 0;
    private int trackingAudioProgress = 0;
    /**
     * Device-side track length as returned by Utils.getRealTime from the TrackDuration extra; a
     * cast seek scales it by the bar's fraction.
     */
    private int allProgress = 0;
    private boolean isUpdatePlaySeek = true ;
    /**
     * Registered only by initReceiver, when the screen attaches to a cast already in progress. It
     * records the device's track length and mirrors the device's pause, stop and play on the play
     * button.
     */
    private BroadcastReceiver updatePlayTime = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent getintent) {
            // 记录推送设备上的播放总时长
            if (getintent.getAction().equals("com.zxt.droiddlna.action.play.update")
                    && isUpdatePlaySeek) {
                Bundle bundle = getintent.getExtras();
                String playtime = bundle.getString("TrackDuration");
                String relTime = bundle.getString("RelTime");
                allProgress = Utils.getRealTime(playtime);
            }

            // 手机和TV同时设为播放|暂停状态更新播放按钮
            if (getintent.getAction().equals("com.zxt.droiddlna.action.pause")) {
                playImg.setImageResource(R.drawable.media_play);
                Log.e(TAG, "onReceive: 222222222" );
            }
            if (getintent.getAction().equals("com.zxt.droiddlna.action.stop")) {
                playImg.setImageResource(R.drawable.media_play);
                Log.e(TAG, "onReceive: 33333333" );
            }
            if (getintent.getAction().equals("com.zxt.droiddlna.action.play")) {
                playImg.setImageResource(R.drawable.media_pause);
                Log.e(TAG, "onReceive: 4444444444" );
            }

            if (getintent.getAction().equals("com.zxt.droiddlna.action.video.play.error")|| getintent.getAction().equals("com.zxt.droiddlna.action.audio.play.error")) {
                Toast.makeText(AudioPreview.this,R.string.media_play_err,Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Re-reads the music stream's max and level on every volume-changed broadcast, so hardware
     * keys and other apps move the bar too.
     */
    private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initVolumeProgressBar();
        }
    };
    /**
     * Playback mode, shared with the playlist dialog: 0 restarts the same track on completion and
     * 1 moves to the next. It is loaded from Configurations in initValues and saved back in
     * onDestroy. Being static, it is shared by every instance of this screen.
     */
    public static int model;
    /**
     * Registered in onResume for other music players' metadata broadcasts. It shows their artist
     * in the artist label unless the artist is missing or equals the fixed placeholder string.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String artist = intent.getStringExtra("artist");
            Bundle bundle = intent.getExtras();
            // Logs each extra's key and its string value.
            for (String key : bundle.keySet()) {
                Log.e(TAG, key + "||" + intent.getStringExtra(key));
            }

            if (artist == null || "未知艺术家".equals(artist)) {
                return;
            }
            albumText.setText(artist);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initValues finds the views and the remote server that the listeners, the
        // volume bar and initData use, and initMediaPlayer must create the player before initData
        // starts the first track.
        super.onCreate(savedInstanceState);
        Contracts.isAudioPlayerShowing = true;
        Contracts.ScreenON(this);
        setContentView(R.layout.activity_audio_preview);
        StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.action_bar_blue),false);
        initActionBar();
        initValues();
        initListener();
        bindServices();
        initMediaPlayer();
        registerReceivers();
        initVolumeProgressBar();
        initData();
        // Callbacks from the playlist dialog. Picking a file goes through playNew, which casts or
        // plays locally according to bind.
        playInterface = new DialogControlAudio.PlayInterface() {
            @Override
            public void play(AbsFile absFile) {
                playNew(absFile);
                // indexOf relies on AbsFile.equals and gives -1 for a file not in the list.
                currPosition = sourceFile.indexOf(absFile);
                Log.e(TAG, "play: "+currPosition);
            }

            @Override
            public void remove(AbsFile file) {
                // Removing the file that is playing moves on first, or closes the screen when it
                // is the last one. The position then follows the playing file in the shorter list.
                if (file.equals(currFile)){
                    if (sourceFile.size() == 1){
                        finish();
                    }else {
                        next();
                    }
                }
                sourceFile.remove(file);
                // Example: with A, B, C and C playing, removing A leaves B, C, and the position
                // becomes 1.
                currPosition = sourceFile.indexOf(currFile);
            }
        };
    }

    /**
     * Builds the playlist from the shared selection, keeping only names that
     * FileUtil.checkAudioName accepts, and publishes it as the user file list. It then replaces
     * the selection with just the current file. An empty playlist returns early, leaving currFile
     * null and nothing playing.
     */
    private void initData() {
        sourceFile = new ArrayList<>();
        List<AbsFile> fileList = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
        if (fileList!= null){
            for (int i = 0; i < fileList.size(); i++) {
                if (FileUtil.checkAudioName(fileList.get(i).getFileName())){
                    sourceFile.add(fileList.get(i));
                }
            }
        }
        if (sourceFile.size() == 0){
            return;
        }
        MySubjects.getInstance().getUserFileSubject().setUserFiles(sourceFile);
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        // The TAG_NAME extra picks the starting track by exact file name. With no match, or no
        // extra, the first audio file is used.
        String name = getIntent().getStringExtra(TAG_NAME);
        for (int i = 0; i < sourceFile.size(); i++) {
            if (sourceFile.get(i).getFileName().equals(name)){
                currPosition = i;
                currFile = sourceFile.get(i);
                break;
            }
        }
        if (currFile == null){
            currFile = sourceFile.get(0);
        }
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(currFile);
        Log.e(TAG, "initData: 1" );
        play(currFile);
    }

    private void initListener() {
        // Toggles the local player: pausing also stops the progress ticks, and resuming goes
        // through start, which reloads the track when the player is not in a playable state. While
        // casting, the binder's play is called as well.
        playImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        mHandler.removeMessages(WHAT_PROGRESS);
                        playImg.setImageResource(R.drawable.music_play);
                    }else{
                        start();
                    }
                if (bind&&localBinder!=null){
                    localBinder.play();
                }
            }
        });

        preImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrevious();
            }
        });

        nextImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser){
                    trackingProgress =  progress;
                    if (duration != 0) {
                        long seekTime = progress * duration / 100L;
                        timeText.setText(duration2time(seekTime));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                touch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // With no known duration there is nothing to seek, so the bar snaps back to zero.
                touch = false;
                if (duration == 0){
                    progressBar.setProgress(0);
                    timeText.setText("00:00");
                    return;
                }
                // Converts the 0–100 position back to milliseconds; duration is a long, so the
                // product is computed in long.
                mediaPlayer.seekTo((trackingProgress * duration) / 100);


                if (localBinder != null&&bind) {
                    // The device seek uses the bar's fraction times the device track length, not
                    // the local duration. Example: 30 of 100 with allProgress 240 sends 72.
                    float seekvalue = (float) seekBar.getProgress() /(float) seekBar.getMax();
                    int currentPosition = (int) (seekvalue * allProgress);
                    localBinder.seek(currentPosition);
                }
            }
        });

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser){
                    trackingAudioProgress = progress;
                }
                // The icon switches to the muted image at 0, whether the change came from the user
                // or from initVolumeProgressBar.
                if (volumeImage != null) {
                    if (progress == 0) {
                        volumeImage.setImageResource(R.drawable.ufile_icon_volume1);
                    } else {
                        volumeImage.setImageResource(R.drawable.ufile_icon_volume);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //进度百分比
                int volume = seekBar.getProgress()*100/seekBar.getMax();
                // The bar's max is the stream maximum, so the dragged value is already in stream
                // steps and goes straight to AudioManager; the percentage above is only logged.
                setVolume(trackingAudioProgress);
                Log.e(TAG, "onStopTrackingTouch: " + trackingAudioProgress + "||" + seekBar.getProgress() + "||" + volume);
            }
        });
        // Device add and remove events are only logged here; the cast popup reads the device list
        // from the binder when it opens.
        mBrowseRegistryListener.setOnDeviceListChangedListener(new DeviceListChangedListener() {
            @Override
            public void onDeviceAdded(IDevice device) {

                Log.e(TAG, "onDeviceAdded11: ");
            }

            @Override
            public void onDeviceRemoved(IDevice device) {

                Log.e(TAG, "onDeviceRemoved22: ");
            }
        });
    }

    private void bindServices() {
        // BIND_AUTO_CREATE starts the service if needed. The binder arrives later in
        // onServiceConnected, so localBinder stays null until then.
        bindService(new Intent(this, ClingUpnpService.class), mUpnpServiceConnection, Context.BIND_AUTO_CREATE);
        initCastScreen = true;
    }

    private void initMediaPlayer() {
        // Loads the native player libraries before the first IjkMediaPlayer is built; the
        // profiling begun here is ended in onDestroy.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        mediaPlayer = new IjkMediaPlayer();

        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Starts playback as soon as preparation ends, so each prepareAsync call also acts
                // as a play request, and begins the one-second progress ticks.
                mCurrentState = STATE_PREPARED;
                mediaPlayer.start();
                playImg.setImageResource(R.drawable.music_pause);
                mHandler.sendEmptyMessageDelayed(WHAT_PROGRESS, 1000);
            }
        });

        mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Clears the progress views and stops the ticks. Setting ERROR makes start() go
                // back to play(currFile) instead of resuming.
                reset();
                mCurrentState = STATE_ERROR;
                Toast.makeText(AudioPreview.this, getResources().getString(R.string.VideoView_error_text_unknown), Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // 处于播放完成状态
                mCurrentState = STATE_PLAYBACK_COMPLETED;
                Log.e(TAG, "onCompletion: " );
                reset();
                // Model 0 calls start, and since PLAYBACK_COMPLETED counts as playable, it starts
                // the same player again. Model 1 moves to the next track, wrapping at the end.
                switch (model){
                    case 0:
                        start();
                        break;
                    case 1:
                        next();
                        break;
                }
            }
        });

        mediaPlayer.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {

            }
        });
    }

    private void pauseMusic() {
        // Broadcasts the stock music service's pause command so another player app stops; it is
        // sent on each play(AbsFile) and on each onResume.
        Intent intent = new Intent();
        intent.setAction("com.android.music.musicservicecommand.pause");
        intent.putExtra("command", "pause");
        sendBroadcast(intent);
    }

    private void play(final AbsFile file) {
        pauseMusic();
        currName = file.getFileName();
        // Local files are prepared directly from their path. Remote files first need a URL,
        // fetched from remoteServer on a new thread and delivered as WHAT_GET_URL.
        if (file instanceof LocalFileAdapter) {
            titleText.setText(file.getFileName());
            nameText.setText(file.getFileName());
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                mediaPlayer.reset();
                mediaPlayer.setDataSource(file.getFullPath().namePath());
                mediaPlayer.prepareAsync();
                // The retriever reads the cover art while the player prepares in the background; a
                // file with no embedded picture gets the default background.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(file.getFullPath().namePath());
                byte[] img = mmr.getEmbeddedPicture();
                if (img != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                    albumImg.setImageBitmap(bitmap);
                } else {
                    albumImg.setImageResource(R.drawable.music_background);
                }
                // Set only after setDataSource and prepareAsync return; on an IOException the
                // state keeps its old value.
                mCurrentState = STATE_PREPARING;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Cleared so that a remote file carries no token from the previous track until its own
            // lookup answers.
            currToken = null;
            // Without a current remote server, a file that is not local has no way to be resolved
            // to a URL.
            if (remoteServer == null){
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.unsupported_video_preview), Toast.LENGTH_SHORT).show();
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> map = new HashMap<>();
                    int result = remoteServer.initVideoMessage(map, file);
                    Message msg = Message.obtain();
                    msg.what = WHAT_GET_URL;
                    msg.arg1 = result;
                    msg.obj = map;
                    mHandler.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * Plays a remote URL: "uri" is taken out of the given map, which loses that entry, and every
     * other entry becomes an HTTP request header. reset() also stops the progress ticks.
     */
    private void play(Map<String, String> map) {
        currName = currFile.getFileName();
        Log.e(TAG, "play: " + currName);
        titleText.setText(currFile.getFileName());
        nameText.setText(currFile.getFileName());
        reset();
        currUrl = map.get("uri");
        map.remove("uri");
        Map<String, String> headers = new HashMap<String, String>();
        for (String key : map.keySet()) {
            headers.put(key, map.get(key));
        }
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(currUrl), headers);
            mediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances with wrap-around: with three files, position 2 goes to 0. It pauses the local
     * player and clears the progress views, then either casts the new track through playNew or
     * plays it here.
     */
    private void next() {
        if (sourceFile.size() == 0) {
            return;
        }
        if (currPosition == sourceFile.size() - 1) {
            currPosition = 0;
        } else {
            currPosition++;
        }
        currFile = sourceFile.get(currPosition);

            mediaPlayer.pause();
            reset();
            if (bind && localBinder!= null){
                playNew(currFile);
            }else {
                Log.e(TAG, "initData: 2" );
                play(currFile);
            }
    }

    /**
     * Public entry point, also used by the playlist dialog. It sets currFile and currName first,
     * so the WHAT_GET_CAST_URL case reads the new file.
     */
    public void playNew(AbsFile absFile) {
        Log.e(TAG, "initData: 3" );
        currFile =absFile;
        currName = currFile.getFileName();
        // Only a track being cast goes to the device; otherwise it plays here.
        if (!bind || localBinder == null) {
            play(currFile);
            return;
        }
        // Casting always asks remoteServer for the URL, even for a local file. The worker reads
        // currFile when it runs, not when the thread was created.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> map = new HashMap<>();
                int result = remoteServer.initVideoMessage(map, currFile);
                Message msg = Message.obtain();
                msg.what = WHAT_GET_CAST_URL;
                msg.arg1 = result;
                msg.obj = map;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Mirror of next: position 0 wraps to the last index.
     */
    private void playPrevious() {
        if (sourceFile.size() == 0) {
            return;
        }
        if (currPosition == 0) {
            currPosition = sourceFile.size() - 1;
        } else {
            currPosition = currPosition - 1;
        }
        currFile = sourceFile.get(currPosition);
            mediaPlayer.pause();
            reset();
        if (bind && localBinder!= null){
            playNew(currFile);
        }else {
            Log.e(TAG, "initData: 4");
            play(currFile);
        }
    }

    /**
     * Resets only the on-screen progress, the play icon and the tick loop. The player itself is
     * untouched, so callers that switch tracks also pause or reset mediaPlayer.
     */
    private void reset() {
        Log.e(TAG, "reset: " );
            playImg.setImageResource(R.drawable.music_play);
        timeText.setText("00:00");
        durationText.setText("00:00");
        progressBar.setProgress(0);
        mHandler.removeMessages(WHAT_PROGRESS);
    }

    private void initValues() {
        // Must run before initListener and initData, which use the views, the audio manager and
        // remoteServer found here. remoteServer is the server currently chosen in MySubjects and
        // may be null.
        audio_push_show = (TextView) findViewById(R.id.audio_push_show);
        remoteServer = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        albumImg = (SquareAutoAdjustImageView) findViewById(R.id.iv_album);
        timeText = (TextView) findViewById(R.id.audio_tv_progress);
        durationText = (TextView) findViewById(R.id.audio_tv_duration);
        progressBar = (SeekBar) findViewById(R.id.audio_seekBar_progress);
        volumeBar = (SeekBar) findViewById(R.id.audio_seekBar_volume);
        volumeImage = (ImageView) findViewById(R.id.audio_iv_volume);
        nameText = (TextView) findViewById(R.id.audio_tv_name);
        albumText = (TextView) findViewById(R.id.audio_tv_artist);
        playImg = (ImageView) findViewById(R.id.audio_iv_play);
        nextImg = (ImageView) findViewById(R.id.audio_iv_next);
        preImg = (ImageView) findViewById(R.id.audio_iv_previous);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audio_iv_model = (ImageView) findViewById(R.id.audio_iv_model);
        model = Configurations.getAudioModel(this);
        audio_iv_model.setImageResource(model==0?R.drawable.icon_dqxh:R.drawable.ufile_xxbf);
        // Flips model between 0 and 1 and swaps its icon; onDestroy saves the choice.
        audio_iv_model.setOnClickListener(view -> {
            if (model == 0){
                model = 1;
                audio_iv_model.setImageResource(R.drawable.ufile_xxbf);
            }else {
                model = 0;
                audio_iv_model.setImageResource(R.drawable.icon_dqxh);
            }

        });
        findViewById(R.id.audio_iv_menu).setOnClickListener(view -> {
            // The playlist dialog gets the shared list, the current binder and playInterface, and
            // it may change the static model, so its dismiss callback redraws the mode icon from
            // model.
            new DialogControlAudio.Builder(this)
                    .setModel(model)
                    .setNowFilePath(currFile.getFileName())
                    .setPlayInterface(playInterface)
                    .setLocalBinder(localBinder)
                    .setSourceFile(sourceFile)
                    .setDismissCallback(new DialogControlAudio.DismissCallback() {
                        @Override
                        public void Dismiss() {
                            if (model == 0){
                                audio_iv_model.setImageResource(R.drawable.icon_dqxh);
                            }else {
                                audio_iv_model.setImageResource(R.drawable.ufile_xxbf);
                            }
                        }
                    })
                    .show();
        });
    }

    /**
     * Formats milliseconds as mm:ss with two-digit padding, dropping partial seconds. Minutes are
     * not capped: 3,725,000 ms gives 62:05.
     */
    private String duration2time(long duration) {
        duration /= 1000;
        int minute = (int) (duration / 60);
        int second = (int) (duration % 60);
        StringBuilder sb = new StringBuilder();
        if (minute < 10) {
            sb.append("0");
        }
        sb.append(minute).append(":");
        if (second < 10) {
            sb.append("0");
        }
        sb.append(second);
        return sb.toString();
    }

    @Override
    protected void onResume() {
        // Attaches to a cast already in progress: when the service reports state 1 or 2 for the
        // same URL as the current track, casting mode is turned on and the badge is shown.
        super.onResume();
        Log.e(TAG, "onResume: " + localBinder );
        IntentFilter iF = new IntentFilter();
        iF.addAction("com.android.music.metachanged");
        iF.addAction("com.android.music.playstatechanged");
        iF.addAction("com.android.music.playbackcomplete");
        iF.addAction("com.android.music.queuechanged");
        // Exported, because the music metadata broadcasts come from other apps.
        ContextCompat.registerReceiver(this, mReceiver, iF, ContextCompat.RECEIVER_EXPORTED);
        pauseMusic();
        if (localBinder != null) {
            if (localBinder.getState() == 1 ||
                    localBinder.getState() == 2
            ) {
                Log.e(TAG, "onResume: " + localBinder.getState() +"||" + localBinder.getUrl() + "||" + currUrl);
                if ( localBinder.getUrl().equals(currUrl)  ) {
                    // The !bind check keeps updatePlayTime from being registered twice across
                    // repeated resumes; onDestroy unregisters it only when bind is set.
                    if (!bind) {
                        initReceiver();
                    }
                    bind = true;
                    audio_push_show.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zxt.droiddlna.action.play.update");
        intentFilter.addAction("com.zxt.droiddlna.action.pause");
        intentFilter.addAction("com.zxt.droiddlna.action.play");
        intentFilter.addAction("com.zxt.droiddlna.action.stop");
        intentFilter.addAction("com.video.play.error");
        intentFilter.addAction("com.connection.failed");
        intentFilter.addAction("com.transport.info");
        intentFilter.addAction("com.zxt.droiddlna.action.video.play.error");
        intentFilter.addAction("com.zxt.droiddlna.action.audio.play.error");
        // Registered as not exported, so only this app's broadcasts, such as those from the cast
        // service, reach updatePlayTime.
        ContextCompat.registerReceiver(AudioPreview.this, updatePlayTime, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        Log.e(TAG, "initReceiver: 4" );
    }

    /**
     * Intent extra keys: TAG_TYPE selects TYPE_SERVICE or TYPE_LOCAL, and TAG_NAME names the file
     * to start with.
     */
    public static final String TAG_TYPE = "type";
    public static final String TAG_NAME = "name";

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // Read before the cast button's visibility is decided from it.
        type = getIntent().getIntExtra(TAG_TYPE,TYPE_SERVICE);
        findViewById(R.id.audio_preview_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.audio_preview_tv_title);
        View view = findViewById(R.id.audio_push_tv);
        if (type == TYPE_LOCAL){
            view.setVisibility(View.GONE);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A track that came with an Authorization token can be cast only from a server
                // whose protocol type is 1400; otherwise casting is refused with a toast.
                if (!TextUtils.isEmpty(currToken) && (remoteServer == null || remoteServer.getProtocol().getType() != 1400)){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_support_cast_screen), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The popup needs the overlay permission on API 23 and later. Without it, the
                // settings screen opens and this click ends.
                if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(getApplicationContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.request_permission_window), Toast.LENGTH_SHORT).show();
                    startActivity(intent);
                    return;
                }
                if (audio_push_show.getVisibility() == View.VISIBLE) {
                    audio_push_show.setVisibility(View.GONE);
                }
                    // A new device popup is built on each click and filled from the binder's
                    // device list. When the service reports 1 or 2, its selected device is marked
                    // as playing.
                    pop = new PopSelectPushDevice(AudioPreview.this,
                            PopSelectPushDevice.ANCHOR_RIGHT_2);
                if (localBinder != null){
                    List<ClingDevice> devices = localBinder.getDevices();
                    for (int i =0;i<devices.size();i++){
                        pop.addDevice(devices.get(i));
                    }
                }
                if (localBinder != null && localBinder.getSelectedDevice()!=null){
                    switch (localBinder.getState()){
                        case 1:
                        case 2:
                            pop.setPlayingDevice(localBinder.getSelectedDevice());
                            break;
                    }
                }

                    pop.setOnDeviceSelectListener(new PopSelectPushDevice.OnDeviceSelectListener() {
                        @Override
                        public void select(ClingDevice clingDevice) {
                            // The choice is stored in both ClingManager and the service binder
                            // before pushTvPlay sends the track; local progress ticks stop because
                            // the device now drives playback.
                            if (cn.fentelin.upnp.util.Utils.isNull(clingDevice)) {
                                return;
                            }
                            ClingManager.getInstance().setSelectedDevice(clingDevice);
                            device = clingDevice.getDevice();
                            if (cn.fentelin.upnp.util.Utils.isNull(device)) {
                                return;
                            }
                            localBinder.setSelectedDevice(device);
                            pop.dismiss();
                            mHandler.removeMessages(WHAT_PROGRESS);
                            pushTvPlay();

                        }
                    });
                    pop.show(localBinder);
                pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Shows the casting badge again, which the click hid, if casting mode is
                        // on.
                        if (bind){
                            audio_push_show.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

        setSupportActionBar(toolbar);
    }

    @Override
    protected void onDestroy() {
        // Releases the player, stops the handler's ticks, saves the mode, unbinds the service and
        // unregisters the receivers. The isDestroyed check in handleMessage drops worker answers
        // that arrive after this. updatePlayTime is unregistered only when bind is set, matching
        // initReceiver, and playReceiver only if it has not already removed itself.
        super.onDestroy();
        Contracts.isAudioPlayerShowing = false;
        Contracts.ScreenON(this);
        unregisterReceiver(mReceiver);
        mHandler.removeMessages(WHAT_CONTROL);
        if (mediaPlayer.isPlaying()){
            mediaPlayer.pause();
        }
        mediaPlayer.release();
        IjkMediaPlayer.native_profileEnd();
        mHandler.removeMessages(WHAT_PROGRESS);
        unregisterReceiver(volumeReceiver);
        Configurations.setAudioModel(model,this);
        Log.e(TAG, "onDestroy: " + model );
        if (initCastScreen) {
            unbindService(mUpnpServiceConnection);
        }
        if (playReceiver != null) {
            unregisterReceiver(playReceiver);
        }
        if (bind){
            unregisterReceiver(updatePlayTime);
        }
    }

    private boolean isInPlaybackState() {
        // PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED count as playable; any other state
        // makes start reload the track instead.
        return (mediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }

    private void start() {
        // In a playable state the player is started and the ticks resume. Otherwise, and only when
        // not casting, currFile is reloaded through play, and its onPrepared then starts it.
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.reset();
            }
            mediaPlayer.start();
            mCurrentState = STATE_PLAYING;
            playImg.setImageResource(R.drawable.music_pause);
            mHandler.sendEmptyMessageDelayed(WHAT_PROGRESS, 1000);
        } else {
            if (currFile != null&&!bind) {
                Log.e(TAG, "initData: 5" );
                play(currFile);
            }
        }
    }

    private void setVolume(int progress) {
        currVolume = progress;
        // Sets the music stream to the given step count with flags 0, so no system volume panel is
        // shown.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
    }

    private void registerReceivers() {
        // Registered in onCreate and unregistered in onDestroy, so volume changes are followed for
        // the whole life of the screen.
        IntentFilter volumeFilter = new IntentFilter();
        volumeFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumeReceiver, volumeFilter);
    }

    /**
     * Kept as a field so the device-select callback can dismiss the popup it belongs to.
     */
    PopSelectPushDevice pop;

    private void pushTvPlay() {
        // Sending needs a URL from a remote lookup, so the method returns when none has been set
        // yet.
        if (currUrl == null) {
            return;
        }

        if (currToken != null){
            // Token-protected tracks are refused unless remoteServer's protocol type is 1400; a
            // null server passes this check.
            if (remoteServer != null && remoteServer.getProtocol().getType() != 1400){
                Toast.makeText(this, getResources().getString(R.string.not_support_cast_screen), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (localBinder != null) {
            IntentFilter playFilter = new IntentFilter("com.zxt.droiddlna.action.play");
            // One-shot receiver that unregisters itself on the first play broadcast; onDestroy
            // unregisters it if it is still waiting.
            playReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (initCastScreen) {
                        unregisterReceiver(playReceiver);
                    }
                    playReceiver = null;
                }
            };
            ContextCompat.registerReceiver(this, playReceiver, playFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            Log.e(TAG, "pushTvPlay: " + localBinder.getUrl() + "||" + currUrl);
            // The track is sent only when the service's URL differs from currUrl, so a cast of the
            // same URL is not restarted.
            if (!localBinder.getUrl().equals(currUrl)) {
                localBinder.playNew(currUrl, currFile.getFileName(), 2);
            }

            // Local playback pauses so only the device plays, and WHAT_CONTROL then polls until
            // the service reports state 1 or 2.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playImg.setImageResource(R.drawable.music_play);
            }
            Log.e(TAG, "pushTvPlay: " + localBinder.getState());
            mHandler.sendEmptyMessageDelayed(WHAT_CONTROL, 500);
        }
    }

    private void initVolumeProgressBar() {
        // The bar works in raw stream steps, from 0 to the stream maximum, so its progress can be
        // passed straight to setStreamVolume.
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(currVolume);
    }
    /**
     * Holds the receiver registered by pushTvPlay, and is null again once it has fired.
     */
    private BroadcastReceiver playReceiver;
}
