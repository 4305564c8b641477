/*
 * Shows and drives a DLNA cast through the bound ClingUpnpService. onCreate reads the extras,
 * registers playReceiver for the service's play broadcasts plus two error actions, and binds the
 * service. Once connected, the binder goes to the floating panel, and the device name and play
 * icon are filled in. Renderer broadcasts move the play icon, seek bar and time labels, while
 * button clicks call the binder, which stays null until the connection arrives. Casting another
 * file goes through playFile, a worker thread that asks the remote server for the file's address,
 * and then mHandler, which calls playNew on the main thread.
 */
package cn.fentelin.ufile.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.dialog.DialogControlDeviceList;
import cn.fentelin.ufile.dialog.DialogControlVideo;
import cn.fentelin.ufile.preview.utils.Utils;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.view.CtrlPanelLayout;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.upnp.service.ClingUpnpService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.model.meta.Device;

/**
 * 投屏遥控: the remote control of the track cast now (extras fileName and server, the saved
 * string of the server it is on). Play/pause, seek and stop act on the renderer; previous, next
 * and the list cast another audio or video file of the user file list; the device name opens the
 * renderer list to switch renderer. The floating panel (CtrlPanelLayout) takes over the cast when
 * this screen is left.
 */
public class DesktopContorl extends BaseActivity implements View.OnClickListener {
    /**
     * Message code for the result of a playFile address lookup.
     */
    private static final int WHAT_GET_URL = 101;

    private TextView tv_title, tv_device, tv_time, tv_duration;
    private ImageView iv_play;
    private SeekBar seekBar;
    private String fileName;
    private AbsRemoteServer remoteServer;
    /**
     * Track length in ms, from the renderer's position reports.
     */
    private int duration;
    /**
     * True while the user drags the seek bar, so position reports do not move the thumb under the
     * finger.
     */
    private boolean touch;
    /**
     * Null until onServiceConnected. Until then onClick ignores every button but back, and the
     * handler shows a toast instead of casting.
     */
    private ClingUpnpService.LocalBinder localBinder;
    private CtrlPanelLayout ctrlPanelLayout;

    /**
     * Gives the binder and this screen's intent to the panel, so the panel can control the cast
     * and reopen this screen later. It then shows the renderer and state the service already
     * holds.
     */
    private ServiceConnection mUpnpServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            localBinder = (ClingUpnpService.LocalBinder) service;
            ctrlPanelLayout.setLocalBinder(localBinder);
            ctrlPanelLayout.setControlIntent(getIntent());
            showDevice(localBinder.getSelectedDevice());
            // State 1 shows the pause icon, the same icon the play broadcast sets; any other state
            // shows play.
            iv_play.setImageResource(localBinder.getState() == 1 ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions without their own case, such as the two play-error actions added in
            // onCreate, fall to the default toast.
            switch (intent.getAction()) {
                case "com.zxt.droiddlna.action.play":
                    iv_play.setImageResource(android.R.drawable.ic_media_pause);
                    break;
                case "com.zxt.droiddlna.action.pause":
                case "com.zxt.droiddlna.action.stop":
                    iv_play.setImageResource(android.R.drawable.ic_media_play);
                    break;
                case "com.zxt.droiddlna.action.play.update":
                    // Duration is stored on every report, even during a drag, so
                    // onStopTrackingTouch seeks against the latest length.
                    duration = Utils.getRealTime(intent.getStringExtra("TrackDuration"));
                    // The duration check keeps the division from being by zero. Example: RelTime
                    // of 30 and TrackDuration of 120 in getRealTime units give progress 30 * 100 /
                    // 120 = 25.
                    if (!touch && duration > 0) {
                        seekBar.setProgress(Utils.getRealTime(intent.getStringExtra("RelTime")) * 100 / duration);
                        tv_time.setText(intent.getStringExtra("RelTime"));
                        tv_duration.setText(intent.getStringExtra("TrackDuration"));
                    }
                    break;
                default:
                    Toast.makeText(DesktopContorl.this, R.string.dlna_play_error, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Created with the activity on the main thread, so playNew and the toasts run there rather
     * than on playFile's worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The address of another file, looked up on a worker thread; non-zero arg1 means none.
            if (msg.what == WHAT_GET_URL) {
                if (msg.arg1 != 0 || localBinder == null) {
                    Toast.makeText(DesktopContorl.this, R.string.not_support_cast_screen, Toast.LENGTH_SHORT).show();
                    return;
                }
                // msg.obj is the map that initVideoMessage filled; its uri entry is the address
                // cast, and kind tells video from audio.
                localBinder.playNew(((Map<String, String>) msg.obj).get("uri"), fileName, kind(fileName));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_desktop_contorl);
        fileName = getIntent().getStringExtra("fileName");
        // May be null; playFile then reports result 1 and the not-supported toast appears.
        remoteServer = AbsRemoteServer.loadFromString(this, getIntent().getStringExtra("server"));
        ctrlPanelLayout = CtrlPanelLayout.getInstance(this);
        tv_title = findViewById(R.id.desktop_title);
        tv_device = findViewById(R.id.desktop_device);
        tv_time = findViewById(R.id.desktop_time);
        tv_duration = findViewById(R.id.desktop_duration);
        iv_play = findViewById(R.id.desktop_play);
        seekBar = findViewById(R.id.desktop_seek);
        tv_title.setText(fileName);
        for (int id : new int[]{R.id.desktop_back, R.id.desktop_device, R.id.desktop_play, R.id.desktop_previous,
                R.id.desktop_next, R.id.desktop_stop, R.id.desktop_list}) {
            findViewById(id).setOnClickListener(this);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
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
                if (localBinder != null) {
                    // Turns the thumb back into a position. Example: progress 25 of max 100 with
                    // duration 120 seeks to 25 * 120 / 100 = 30, the inverse of the percent set in
                    // playReceiver when the max is 100.
                    localBinder.seek(seekBar.getProgress() * duration / seekBar.getMax());
                }
            }
        });
        IntentFilter filter = ClingUpnpService.playFilter();
        filter.addAction("com.zxt.droiddlna.action.video.play.error");
        filter.addAction("com.zxt.droiddlna.action.audio.play.error");
        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, playReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later
        // through mUpnpServiceConnection.
        bindService(new Intent(this, ClingUpnpService.class), mUpnpServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Drops lookups already posted, so the handler does not cast for a screen that is going
        // away.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(playReceiver);
        unbindService(mUpnpServiceConnection);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.desktop_back) {
            finish();
            return;
        }
        if (localBinder == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.desktop_play:
                localBinder.play();
                break;
            case R.id.desktop_stop:
                localBinder.stop();
                // Clearing the panel's binder leaves the floating panel with no cast to control
                // once this screen closes.
                ctrlPanelLayout.setLocalBinder(null);
                finish();
                break;
            case R.id.desktop_previous:
            case R.id.desktop_next:
                List<AbsFile> files = playableFiles();
                // Finds the current file by name; if it is no longer in the list, nothing is cast.
                // Adding size - 1 modulo size steps back with wrap: with 5 files, previous from
                // index 0 gives (0 + 4) % 5 = 4, and next from index 4 gives 0.
                for (int i = 0; i < files.size(); i++) {
                    if (files.get(i).getFileName().equals(fileName)) {
                        int step = v.getId() == R.id.desktop_next ? 1 : files.size() - 1;
                        playFile(files.get((i + step) % files.size()));
                        break;
                    }
                }
                break;
            case R.id.desktop_list:
                // The list dialog calls playFile for the file picked.
                new DialogControlVideo.Builder(this)
                        .setNowFilePath(fileName)
                        .setLocalBinder(localBinder)
                        .setPlayInterface(this::playFile)
                        .show();
                break;
            case R.id.desktop_device:
                // The device dialog switches the renderer and then calls playNewDevice on this
                // screen.
                new DialogControlDeviceList.Builder(this)
                        .setLocalBinder(localBinder)
                        .setDesktopContorl(this)
                        .show();
                break;
        }
    }

    /**
     * Casts the current file to the renderer just picked, which ClingManager already holds.
     */
    public void playNewDevice(Device device) {
        // Reuses the address the binder last cast, so no new server lookup is needed. localBinder
        // is set here because the dialog opens only after the binder check in onClick.
        showDevice(device);
        localBinder.playNew(localBinder.getUrl(), fileName, kind(fileName));
    }

    private void showDevice(Device device) {
        if (device == null) {
            return;
        }
        // Friendly name when the device has details, else its display string, as in Adapter_DMR.
        String name = device.getDetails() != null ? device.getDetails().getFriendlyName() : null;
        tv_device.setText(name != null ? name : device.getDisplayString());
    }

    private List<AbsFile> playableFiles() {
        List<AbsFile> files = new ArrayList<>();
        // Keeps only names that FileUtil treats as video or audio, in the order of the user file
        // list, so previous and next skip other files.
        for (AbsFile file : MySubjects.getInstance().getUserFileSubject().getUserFiles()) {
            if (FileUtil.checkVideoName(file.getFileName()) || FileUtil.checkAudioName(file.getFileName())) {
                files.add(file);
            }
        }
        return files;
    }

    private void playFile(final AbsFile file) {
        // Name, title and intent change at once, before the address is known; if the lookup fails,
        // they still show the new file.
        fileName = file.getFileName();
        tv_title.setText(fileName);
        // The panel shows this name and reopens this screen with it.
        getIntent().putExtra("fileName", fileName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> map = new HashMap<>();
                // No server gives result 1, which the handler treats as failure like any other
                // non-zero result.
                int result = remoteServer == null ? 1 : remoteServer.initVideoMessage(map, file);
                mHandler.obtainMessage(WHAT_GET_URL, result, 0, map).sendToTarget();
            }
        }).start();
    }

    private static int kind(String name) {
        // 1 for a video name, otherwise 2, which for files from playableFiles means audio.
        return FileUtil.checkVideoName(name) ? 1 : 2;
    }
}
