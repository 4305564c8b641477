/*
 * Shows a bottom-anchored list of audio files where the user can pick a track, pause the one
 * playing, delete entries and switch between single-track loop and sequential play. A Builder
 * gathers the list, the current path, the service binder, the play handler and the mode. The
 * constructors copy these through readValueFromBuilder, then onCreate inflates the layout and
 * initView wires the header toggle and the row clicks. A row tap compares the file name with the
 * binder's current url to choose between pausing and handing the file to PlayInterface. The play
 * mode is shared with AudioPreview through its static model field.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.adapter.AdapterAudioList;
import cn.fentelin.ufile.preview.AudioPreview;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.upnp.service.ClingUpnpService;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

public class DialogControlAudio extends Dialog {
    private SelectOpenFileCallback CallBack;
    private DismissCallback dismissCallback;
    private Context context;
    private PlayInterface playInterface;
    /**
     * Path of the file now in use. initView calls toString on it, so the Builder must set it
     * before the dialog is shown.
     */
    private CharSequence nowFilePath;
    /**
     * readValueFromBuilder replaces this initializer with the Builder's list. The rows, the lookup
     * by position and the sequential count therefore all come from whatever setSourceFile
     * supplied.
     */
    private List<AbsFile> sourceFile = new ArrayList<>();
    private AdapterAudioList adapterAudioList;
    private RecyclerView recyclerView;
    private int width;//宽度
    private int height;//高度
    private TextView audio_num;
    private ImageView audio_model;
    /**
     * Binder to the UPnP service. A tap on a row's music view reads its current url, so it must be
     * set before the list can be tapped.
     */
    private ClingUpnpService.LocalBinder localBinder;
    /**
     * 0 means single-track loop and 1 means sequential. The Builder sets it, and it picks the
     * initial label and icon. The header click toggles AudioPreview.model and updates this field
     * to match, and the delete handler reads this field.
     */
    private int model = 0;// 0 单曲循环, 1 顺序播放
    private LinearLayout model_set;

    /**
     * Uses the caller's theme. Builder.show picks this form only when it was given a positive
     * theme id.
     */
    public DialogControlAudio(Context context, int themeResId, Builder builder) {
        super(context, themeResId);
        readValueFromBuilder(builder);
    }

    /**
     * Falls back to common_dialog_style1 when the Builder holds no positive theme id.
     */
    public DialogControlAudio(Context context, Builder builder) {
        super(context, R.style.common_dialog_style1);
        readValueFromBuilder(builder);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, because the platform
        // rejects feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_audio_list);
        initView();
    }

    private void initView() {
        model_set = findViewById(R.id.model_set);
        // The toggle direction is decided by the static AudioPreview.model, not by this dialog's
        // field; both are then set to the same value, and the label and icon follow. Example: with
        // 3 files and the static value 0, one tap sets both to 1 and shows the sequential icon
        // with the count 3. The lambda uses views looked up just below, which works because a
        // click can only arrive after initView has finished.
        model_set.setOnClickListener((v) -> {
            if (AudioPreview.model == 0) {
                AudioPreview.model = 1;
                model = 1;
                audio_model.setImageResource(R.drawable.ufile_xxbf);
                audio_num.setText("顺序播放（" + sourceFile.size() + "首）");
            } else {
                AudioPreview.model = 0;
                model = 0;
                audio_num.setText("单曲循环");
                audio_model.setImageResource(R.drawable.icon_dqxh);
            }
        });
        audio_num = findViewById(R.id.audio_num);
        audio_model = findViewById(R.id.audio_model);
        recyclerView = findViewById(R.id.recycle);
        // The starting label and icon come from the Builder's mode. Any value other than 0 or 1
        // leaves the layout's own text and image.
        switch (model) {
            case 0:
                audio_num.setText("单曲循环");
                audio_model.setImageResource(R.drawable.icon_dqxh);
                break;
            case 1:
                audio_model.setImageResource(R.drawable.ufile_xxbf);
                audio_num.setText("顺序播放（" + sourceFile.size() + "首）");
                break;
        }

        // The adapter gets the current path as a string, together with the same list object that
        // the click handler reads by position.
        adapterAudioList = new AdapterAudioList(nowFilePath.toString(), sourceFile, context);
        adapterAudioList.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int pos) {
                AbsFile file = sourceFile.get(pos);
                int id = view.getId();
                if (id == R.id.audio_music) {
                    // Only the last path segment of the binder's url is compared with the file
                    // name, so a tap on the loaded track pauses it. Any other track first closes
                    // the dialog, which also fires the dismiss callback, and is then passed to
                    // PlayInterface.play if a handler was set.
                    if (file.getFileName().equals(Uri.parse(localBinder.getUrl()).getLastPathSegment())) {
                        localBinder.pause();
                    } else {
                        dismiss();
                        if (playInterface != null) {
                            playInterface.play(file);
                        }
                    }
                } else if (id == R.id.item_delete) {
                    // The play handler hears of the removal before the row leaves the adapter's
                    // data. notifyDataSetChanged then redraws the whole list.
                    if (playInterface != null) {
                        playInterface.remove(file);
                    }
                    adapterAudioList.getData().remove(file);
                    adapterAudioList.notifyDataSetChanged();
                    // Only sequential mode shows a count, so only that label is refreshed, from
                    // the adapter's data size; deleting one of 5 files shows 4.
                    if (model == 1) {
                        audio_num.setText("顺序播放（" + adapterAudioList.getData().size() + "首）");
                    }
                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapterAudioList);
    }

    private void readValueFromBuilder(Builder builder) {
        this.CallBack = builder.callback;
        this.nowFilePath = builder.nowFilePath;
        this.context = builder.context;
        this.width = builder.width;
        this.height = builder.height;
        this.localBinder = builder.localBinder;
        this.playInterface = builder.playInterface;
        this.model = builder.model;
        this.sourceFile = builder.sourceFile;
        this.dismissCallback = builder.dismissCallback;
    }

    /**
     * Runs the dismiss callback before the window closes, both when the user cancels and when a
     * row tap closes the dialog.
     */
    @Override
    public void dismiss() {
        if (dismissCallback != null) {
            dismissCallback.Dismiss();
        }
        super.dismiss();
    }

    /**
     * The attributes are changed after super.show, which runs onCreate on the first show. The
     * width always fills the parent, the height is the Builder's value (WRAP_CONTENT unless set),
     * and the dialog sits at the bottom.
     */
    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = height;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.BOTTOM);
    }


    public static class Builder {
        private Context context;
        private String nowFilePath;
        private SelectOpenFileCallback callback;//回调
        /**
         * -1 means no theme was given, so show then uses the constructor with the default style.
         */
        private int themeResId = -1;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private ConfirmCallback confirmCallback;
        private CancelCallback cancelCallback;
        private ClingUpnpService.LocalBinder localBinder;
        private PlayInterface playInterface;
        /**
         * Stays 0, single-track loop, unless setModel is called.
         */
        private int model;
        private List<AbsFile> sourceFile;
        private DismissCallback dismissCallback;

        public Builder setDismissCallback(DismissCallback dismissCallback) {
            this.dismissCallback = dismissCallback;
            return this;
        }

        public List<AbsFile> getSourceFile() {
            return sourceFile;
        }

        public Builder setSourceFile(List<AbsFile> sourceFile) {
            this.sourceFile = sourceFile;
            return this;
        }

        public int getModel() {
            return model;
        }

        public Builder setModel(int model) {
            this.model = model;
            return this;
        }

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
         * Builds and shows a new dialog on each call. The dialog is not returned, so the callbacks
         * are the only way to hear from it.
         */
        public void show() {
            if (themeResId > 0) {
                new DialogControlAudio(context, themeResId, this).show();
            } else {
                new DialogControlAudio(context, this).show();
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
     * Implemented by the caller: play gets a tapped track that is not the loaded one, and remove
     * gets each deleted file.
     */
    public interface PlayInterface {
        void play(AbsFile file);

        void remove(AbsFile file);
    }

    /**
     * Called from dismiss just before the window closes.
     */
    public interface DismissCallback {
        void Dismiss();
    }
}
