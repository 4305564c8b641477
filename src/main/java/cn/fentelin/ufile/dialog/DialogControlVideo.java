/*
 * Shows a bottom-anchored list of the user's video and audio files so that one can be picked for
 * playback, or the loaded one paused. initView filters the shared user-file list from MySubjects
 * with FileUtil's name checks, then hands the result and the current path to AdapterControlList.
 * It also listens for clicks on row children. A tap is compared with the service binder's current
 * url to decide between pausing and handing the file to PlayInterface. Settings reach the dialog
 * through a Builder that the constructors copy via readValueFromBuilder.
 */
package cn.fentelin.ufile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.adapter.AdapterControlList;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.upnp.service.ClingUpnpService;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.github.mmin18.widget.RealtimeBlurView;

import java.util.ArrayList;
import java.util.List;

public class DialogControlVideo extends Dialog {
    private SelectOpenFileCallback CallBack;
    private Context context;
    private PlayInterface playInterface;
    private CharSequence nowFilePath;
    /**
     * Starts empty and is filled in initView from the shared user files, so each dialog shows the
     * files present when it was created.
     */
    private List<AbsFile> list = new ArrayList<>();
    private RealtimeBlurView iv_dialog_control;
    private AdapterControlList adapterControlList;
    private RecyclerView recyclerView;
    private int width;//宽度
    private int height;//高度
    private ConfirmCallback confirmCallback;
    private CancelCallback cancelCallback;
    /**
     * Must be set before a row is tapped, because the tap reads its current url.
     */
    private ClingUpnpService.LocalBinder localBinder;

    public DialogControlVideo(Context context, int themeResId, Builder builder) {
        super(context, themeResId);
        readValueFromBuilder(builder);
    }


    public DialogControlVideo(Context context, Builder builder) {
        super(context, R.style.common_dialog_style1);
        readValueFromBuilder(builder);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_control_list);
        initView();
    }

    private void initView() {
        recyclerView = findViewById(R.id.recycle);
        iv_dialog_control = findViewById(R.id.iv_dialog_control);
        // Keeps a file if its name passes either the video check or the audio check, and keeps the
        // source order. If only one of three files passes neither check, two rows remain.
        List<AbsFile> userFiles = MySubjects.getInstance().getUserFileSubject().getUserFiles();
        for (AbsFile file : userFiles) {
            if (FileUtil.checkVideoName(file.getFileName()) || FileUtil.checkAudioName(file.getFileName())) {
                this.list.add(file);
            }
        }
        // The Builder must set nowFilePath, because toString is called on it here. The adapter and
        // the tap handler share this filtered list, so a position indexes the same file in both.
        adapterControlList = new AdapterControlList(nowFilePath.toString(), list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapterControlList);
        recyclerView.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                AbsFile file = list.get(position);
                // localBinder must be set. When the binder's url names this file (its last path
                // segment), the tap pauses playback instead of restarting it.
                if (file.getFileName().equals(Uri.parse(localBinder.getUrl()).getLastPathSegment())) {
                    localBinder.pause();
                } else {
                    // The dialog closes before playback is requested. Without a PlayInterface, the
                    // tap only closes it.
                    dismiss();
                    if (playInterface != null) {
                        playInterface.play(file);
                    }
                }

            }
        });
    }

    private void readValueFromBuilder(Builder builder) {
        this.CallBack = builder.callback;
        this.nowFilePath = builder.nowFilePath;
        this.context = builder.context;
        this.width = builder.width;
        this.height = builder.height;
        this.confirmCallback = builder.confirmCallback;
        this.cancelCallback = builder.cancelCallback;
        this.localBinder = builder.localBinder;
        this.playInterface = builder.playInterface;
    }


    /**
     * Applied after super.show, which creates the window on first show. Width and height come from
     * the Builder, each WRAP_CONTENT unless set, and the dialog sits at the bottom.
     */
    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = height;
        lp.width = width;
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.BOTTOM);
    }


    public static class Builder {
        private Context context;
        private String nowFilePath;
        private SelectOpenFileCallback callback;//回调
        /**
         * -1 marks no theme, which makes show use the constructor with the default style.
         */
        private int themeResId = -1;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private ConfirmCallback confirmCallback;
        private CancelCallback cancelCallback;
        private ClingUpnpService.LocalBinder localBinder;
        private PlayInterface playInterface;

        public PlayInterface getPlayInterface() {
            return playInterface;
        }

        public Builder setPlayInterface(PlayInterface playInterface) {
            this.playInterface = playInterface;
            return this;
        }

        public ClingUpnpService.LocalBinder getLocalBinder() {
            return localBinder;
        }

        public Builder setLocalBinder(ClingUpnpService.LocalBinder localBinder) {
            this.localBinder = localBinder;
            return this;
        }

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public String getNowFilePath() {
            return nowFilePath;
        }

        public Builder setNowFilePath(String nowFilePath) {
            this.nowFilePath = nowFilePath;
            return this;
        }

        public SelectOpenFileCallback getCallback() {
            return callback;
        }

        public Builder setCallback(SelectOpenFileCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setConfirmCallback(ConfirmCallback confirmCallback) {
            this.confirmCallback = confirmCallback;
            return this;
        }


        public Builder setCancelCallback(CancelCallback cancelCallback) {
            this.cancelCallback = cancelCallback;
            return this;
        }


        /**
         * Builds a new dialog on every call, and uses the themed constructor only when the theme
         * id is positive.
         */
        public void show() {
            if (themeResId > 0) {
                new DialogControlVideo(context, themeResId, this).show();
            } else {
                new DialogControlVideo(context, this).show();
            }
        }
    }

    /**
     * 修改回调
     */
    public void setContactBackupCallBack(SelectOpenFileCallback CallBack) {
        this.CallBack = CallBack;
    }

    public interface SelectOpenFileCallback {

        void start(String yyyyMMddHHmmss, String zzzzz);

        void finash();
    }

    public interface ConfirmCallback {
        void confirm();
    }

    public interface CancelCallback {
        void cancel();
    }

    /**
     * play gets the tapped file whenever it is not the one the binder's url already names.
     */
    public interface PlayInterface {
        void play(AbsFile file);
    }

}
