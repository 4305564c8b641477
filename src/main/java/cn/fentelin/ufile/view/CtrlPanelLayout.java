/*
 * A singleton floating panel, built on the application context so it can outlive activities and
 * sit in its own overlay window. setLocalBinder and setControlIntent supply the cast and the
 * screen to return to. showDesk adds the window and starts listening to playback broadcasts, and
 * hide undoes both. Broadcasts update the play icon and seek bar. A stop broadcast or the stop
 * button clears the binder and hides the panel, and releasing the seek bar sends a seek to the
 * binder.
 */
package cn.fentelin.ufile.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.preview.utils.Utils;
import cn.fentelin.upnp.service.ClingUpnpService;

/**
 * 投屏浮窗: a small panel over the screens (overlay permission) while a track is cast from
 * DesktopContorl: its name, play/pause, stop and a seek bar. A tap on the name opens the remote
 * control again. It shows only while the cast is playing or paused.
 */
public class CtrlPanelLayout extends LinearLayout implements View.OnClickListener {
    /**
     * Built once in getInstance and kept for the life of the process.
     */
    private static CtrlPanelLayout instance;
    private final WindowManager windowManager;
    private ClingUpnpService.LocalBinder localBinder;
    private Intent controlIntent;
    private final TextView tv_name;
    private final ImageView iv_play;
    private final SeekBar seekBar;
    private int duration;
    /**
     * Guards addView, removeView and the receiver registration so each runs once per show; hide
     * returns early when not showing.
     */
    private boolean showing;

    private final BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.zxt.droiddlna.action.play":
                    iv_play.setImageResource(android.R.drawable.ic_media_pause);
                    break;
                case "com.zxt.droiddlna.action.pause":
                    iv_play.setImageResource(android.R.drawable.ic_media_play);
                    break;
                case "com.zxt.droiddlna.action.stop":
                    setLocalBinder(null);
                    break;
                case "com.zxt.droiddlna.action.play.update":
                    // The duration is kept for the seek bar's reverse mapping.
                    duration = Utils.getRealTime(intent.getStringExtra("TrackDuration"));
                    if (duration > 0) {
                        // Progress is a percentage: position 50 of duration 200 gives 25.
                        // Multiplying before dividing keeps integer precision, and a duration of 0
                        // skips the update.
                        seekBar.setProgress(Utils.getRealTime(intent.getStringExtra("RelTime")) * 100 / duration);
                    }
                    break;
            }
        }
    };

    private CtrlPanelLayout(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        setOrientation(VERTICAL);
        inflate(context, R.layout.ctrl_panel_layout, this);
        tv_name = findViewById(R.id.ctrl_panel_name);
        iv_play = findViewById(R.id.ctrl_panel_play);
        seekBar = findViewById(R.id.ctrl_panel_seek);
        tv_name.setOnClickListener(this);
        iv_play.setOnClickListener(this);
        findViewById(R.id.ctrl_panel_stop).setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (localBinder != null) {
                    // Reverses the update mapping: progress 25 of max 100 with duration 200 seeks
                    // to 50.
                    localBinder.seek(seekBar.getProgress() * duration / seekBar.getMax());
                }
            }
        });
    }

    public static CtrlPanelLayout getInstance(Context context) {
        if (instance == null) {
            // The application context keeps no activity alive and lets the panel be added as an
            // app-wide overlay.
            instance = new CtrlPanelLayout(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The cast the panel controls; null ends it and hides the panel.
     */
    public void setLocalBinder(ClingUpnpService.LocalBinder localBinder) {
        this.localBinder = localBinder;
        if (localBinder == null) {
            hide();
        }
    }

    /**
     * The intent that opened DesktopContorl (its extra fileName is the name shown).
     */
    public void setControlIntent(Intent controlIntent) {
        this.controlIntent = controlIntent;
    }

    public boolean shouldShow() {
        // Only states 1 and 2 count; any other state, or no binder, returns false.
        return localBinder != null && (localBinder.getState() == 1 || localBinder.getState() == 2);
    }

    public void showDesk() {
        if (showing) {
            return;
        }
        // Overlay window type from API 26, the older phone type before it; not focusable, so key
        // input stays with the app below.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        windowManager.addView(this, lp);
        // Registered only here, after the showing check, so hide's unregister always has a
        // matching registration.
        ContextCompat.registerReceiver(getContext(), playReceiver, ClingUpnpService.playFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        tv_name.setText(controlIntent == null ? null : controlIntent.getStringExtra("fileName"));
        // State 1 shows the pause icon, and any other state the play icon.
        iv_play.setImageResource(localBinder != null && localBinder.getState() == 1
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        showing = true;
    }

    public void hide() {
        if (!showing) {
            return;
        }
        // Cleared before unregistering so a repeated hide returns early.
        showing = false;
        getContext().unregisterReceiver(playReceiver);
        windowManager.removeView(this);
    }

    public void onDestroy() {
        hide();
    }

    @Override
    public void onClick(View v) {
        if (localBinder == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.ctrl_panel_play) {
            localBinder.play();
        } else if (id == R.id.ctrl_panel_stop) {
            localBinder.stop();
            // Clears the binder and hides the panel at once instead of waiting for a stop
            // broadcast.
            setLocalBinder(null);
        } else if (id == R.id.ctrl_panel_name && controlIntent != null) {
            // Uses a copy so the stored intent does not gain NEW_TASK; the flag is needed because
            // this context is not an activity.
            getContext().startActivity(new Intent(controlIntent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
