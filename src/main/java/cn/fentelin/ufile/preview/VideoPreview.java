package cn.fentelin.ufile.preview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.BaseActivity;
import cn.fentelin.ufile.dialog.DialogControlVideo;
import cn.fentelin.ufile.model.VideoHistoryItem;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.VideoHistoryContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.upnp.service.ClingUpnpService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Player screen for the video files of the selection subject (extras "name": the file to start
 * with, "type": 0 from the current server, 1 local, "tag_position": where it starts, in ms). Local
 * files play from their path; remote ones stream from the URI and headers of the current server's
 * initVideoMessage. The position reached is kept in VideoHistoryContainer when the screen is left
 * or another file is played, and a file played again starts there.
 */
public class VideoPreview extends BaseActivity implements View.OnClickListener {
    private static final int TYPE_SERVICE = 0;
    private static final int WHAT_PROGRESS = 101;
    private static final int WHAT_GET_URL = 102;

    private VideoView videoView;
    private View barTop, barBottom;
    private TextView titleText, timeText, durationText;
    private ImageView playImg;
    private SeekBar progressBar;
    private boolean touch = false;

    private final List<AbsFile> sourceFile = new ArrayList<>();
    private AbsFile currFile;
    private int currPosition;
    private int type;
    /**
     * Where the current file starts or goes on from (ms): set when a file is opened and when the
     * screen is paused, since the player starts over once its surface is gone.
     */
    private int startPosition;
    private AbsRemoteServer remoteServer;
    /** Between onResume and onPause. */
    private boolean resumed;

    private ClingUpnpService.LocalBinder localBinder;
    private ServiceConnection mUpnpServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            localBinder = (ClingUpnpService.LocalBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Once a second while the screen is shown; skipped while the bar is dragged.
                case WHAT_PROGRESS:
                    int duration = videoView.getDuration();
                    if (duration > 0 && !touch) {
                        int position = videoView.getCurrentPosition();
                        progressBar.setProgress((int) (position * 100L / duration));
                        timeText.setText(duration2time(position));
                        durationText.setText(duration2time(duration));
                    }
                    mHandler.sendEmptyMessageDelayed(WHAT_PROGRESS, 1000);
                    break;
                // obj is the file and the map filled by initVideoMessage; an answer for a file that
                // is no longer the current one is dropped.
                case WHAT_GET_URL:
                    Pair<AbsFile, Map<String, String>> result = (Pair<AbsFile, Map<String, String>>) msg.obj;
                    if (result.first != currFile) {
                        return;
                    }
                    String uri = result.second.remove("uri");
                    if (msg.arg1 != 0 || uri == null || uri.isEmpty()) {
                        Toast.makeText(VideoPreview.this, R.string.unsupported_video_preview, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    videoView.setVideoURI(Uri.parse(uri), result.second);
                    videoView.seekTo(startPosition);
                    // A screen left meanwhile keeps it paused, as onPause leaves a playing one.
                    if (resumed) {
                        videoView.start();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_preview);
        initView();
        bindService(new Intent(this, ClingUpnpService.class), mUpnpServiceConnection, Context.BIND_AUTO_CREATE);
        type = getIntent().getIntExtra("type", TYPE_SERVICE);
        remoteServer = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        initData();
    }

    private void initView() {
        videoView = findViewById(R.id.video_view);
        barTop = findViewById(R.id.video_bar_top);
        barBottom = findViewById(R.id.video_bar_bottom);
        titleText = findViewById(R.id.video_tv_title);
        timeText = findViewById(R.id.video_tv_progress);
        durationText = findViewById(R.id.video_tv_duration);
        playImg = findViewById(R.id.video_iv_play);
        progressBar = findViewById(R.id.video_seekBar_progress);
        videoView.setOnClickListener(this);
        playImg.setOnClickListener(this);
        findViewById(R.id.video_iv_back).setOnClickListener(this);
        findViewById(R.id.video_iv_previous).setOnClickListener(this);
        findViewById(R.id.video_iv_next).setOnClickListener(this);
        findViewById(R.id.video_iv_list).setOnClickListener(this);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                playImg.setImageResource(R.drawable.music_pause);
            }
        });
        // A finished video is kept at its start, and the next one in the list plays.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.seekTo(0);
                playImg.setImageResource(R.drawable.music_play);
                if (sourceFile.size() > 1) {
                    playAt(currPosition + 1, 0);
                } else {
                    saveHistory(0);
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(VideoPreview.this, R.string.unsupported_video_preview, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                touch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                touch = false;
                videoView.seekTo((int) (seekBar.getProgress() * (long) videoView.getDuration() / 100));
            }
        });
    }

    /**
     * The playlist is the video files of the selection, which is emptied; it starts at the file
     * named in the extras, or the first one.
     */
    private void initData() {
        for (AbsFile file : MySubjects.getInstance().getSelectFileSubject().getSelectedFiles()) {
            if (FileUtil.checkVideoName(file.getFileName())) {
                sourceFile.add(file);
            }
        }
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        if (sourceFile.isEmpty()) {
            finish();
            return;
        }
        MySubjects.getInstance().getUserFileSubject().setUserFiles(sourceFile);
        String name = getIntent().getStringExtra("name");
        for (int i = 0; i < sourceFile.size(); i++) {
            if (sourceFile.get(i).getFileName().equals(name)) {
                currPosition = i;
                break;
            }
        }
        play(sourceFile.get(currPosition), getIntent().getIntExtra("tag_position", 0));
        mHandler.sendEmptyMessage(WHAT_PROGRESS);
    }

    private void play(final AbsFile file, int position) {
        currFile = file;
        startPosition = position;
        titleText.setText(file.getFileName());
        progressBar.setProgress(0);
        timeText.setText(duration2time(position));
        playImg.setImageResource(R.drawable.music_pause);
        if (file instanceof LocalFileAdapter) {
            videoView.setVideoPath(file.getFullPath().namePath());
            videoView.seekTo(position);
            videoView.start();
            return;
        }
        if (remoteServer == null) {
            Toast.makeText(this, R.string.unsupported_video_preview, Toast.LENGTH_SHORT).show();
            return;
        }
        videoView.stopPlayback();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                int result = remoteServer.initVideoMessage(map, file);
                mHandler.obtainMessage(WHAT_GET_URL, result, 0, new Pair<>(file, map)).sendToTarget();
            }
        }).start();
    }

    /**
     * Keeps keptPosition for the current file, then plays the file at index (wrapping round at
     * both ends) from where it was left.
     */
    private void playAt(int index, int keptPosition) {
        saveHistory(keptPosition);
        currPosition = (index + sourceFile.size()) % sourceFile.size();
        AbsFile file = sourceFile.get(currPosition);
        VideoHistoryItem item = findHistory(file);
        play(file, item == null ? 0 : item.getCurrPosition());
    }

    /**
     * The key callers look histories up with: for a server file, the current server's saved
     * string and the paths of an empty SmartPath, separated by spaces.
     */
    public static String historyServer(AbsRemoteServer server) {
        return server.saveToString() + " " + new SmartPath().namePath() + ' ' + new SmartPath().idPath();
    }

    private VideoHistoryItem findHistory(AbsFile file) {
        String url = file.getFullPath().nameString();
        // A server file has no history while no server is current.
        if (type == TYPE_SERVICE && remoteServer == null) {
            return null;
        }
        return type == TYPE_SERVICE ? VideoHistoryContainer.getInstance().findhistory(url, historyServer(remoteServer))
                : VideoHistoryContainer.getInstance().findhistory(url);
    }

    /**
     * Nothing is kept before the player knows the duration, e.g. while a remote URI is looked up.
     */
    private void saveHistory(int position) {
        int duration = videoView.getDuration();
        if (currFile == null || duration <= 0) {
            return;
        }
        String name = currFile.getFileName();
        VideoHistoryContainer.getInstance().saveHistory(new VideoHistoryItem(currFile.getFullPath().nameString(), "",
                position * 100L / duration + "%", duration2time(position), name, false, name, position, type,
                type == TYPE_SERVICE ? historyServer(remoteServer) : "", System.currentTimeMillis(), currFile.getFileSize()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_view:
                int visibility = barTop.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                barTop.setVisibility(visibility);
                barBottom.setVisibility(visibility);
                break;
            case R.id.video_iv_back:
                finish();
                break;
            case R.id.video_iv_play:
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playImg.setImageResource(R.drawable.music_play);
                } else {
                    videoView.start();
                    playImg.setImageResource(R.drawable.music_pause);
                }
                break;
            case R.id.video_iv_previous:
                playAt(currPosition - 1, videoView.getCurrentPosition());
                break;
            case R.id.video_iv_next:
                playAt(currPosition + 1, videoView.getCurrentPosition());
                break;
            case R.id.video_iv_list:
                new DialogControlVideo.Builder(this)
                        .setNowFilePath(currFile.getFileName())
                        .setLocalBinder(localBinder)
                        .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setPlayInterface(new DialogControlVideo.PlayInterface() {
                            @Override
                            public void play(AbsFile file) {
                                playAt(sourceFile.indexOf(file), videoView.getCurrentPosition());
                            }
                        })
                        .show();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        videoView.seekTo(startPosition);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        startPosition = videoView.getCurrentPosition();
        saveHistory(startPosition);
        videoView.pause();
        playImg.setImageResource(R.drawable.music_play);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        videoView.stopPlayback();
        unbindService(mUpnpServiceConnection);
    }

    /**
     * e.g. 125000 ms gives "02:05"; minutes have no upper limit.
     */
    private String duration2time(long duration) {
        duration /= 1000;
        return String.format("%02d:%02d", duration / 60, duration % 60);
    }
}
