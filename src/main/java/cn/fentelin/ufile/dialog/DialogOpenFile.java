/*
 * Shows an "open with" chooser: the given apps appear in a four-column grid, a tap marks exactly
 * one of them, and either button reports the marked app. The selected list is the shared state;
 * the grid's click handler writes it and the button handler reads it. The "always" button, shown
 * only when an extension was set, first stores the app for that extension through
 * FileUtil.setAlways. Every close, including the one a button triggers, reaches
 * SelectOpenFileCallback.finash.
 */
package cn.fentelin.ufile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.adapter.DialogOpenFileAdapter;
import cn.fentelin.ufile.util.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * "Open with": the apps of the list, one of which is picked, then "just once" or "always".
 * "Always" remembers the app for the extension (FileUtil.setAlways, read back by
 * FileUtil.hasAlways); it is offered only when the builder was given the extension. The pick goes
 * to SelectOpenFileCallback.start(package, class), then ConfirmCallback.confirm();
 * SelectOpenFileCallback.finash() runs when the dialog closes.
 */
public class DialogOpenFile extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {
    /**
     * The apps offered; never null, because a builder without a list yields an empty one.
     */
    private List<ResolveInfo> list;
    /**
     * When null, the "always" button is hidden, so FileUtil.setAlways is never reached with a null
     * extension.
     */
    private String extension;
    private SelectOpenFileCallback callback;
    private ConfirmCallback confirmCallback;
    private DialogOpenFileAdapter adapter;
    // 与list按位置对应，true为选中的应用
    private List<Boolean> selected;

    /**
     * Any builder field may be unset; only the context is required.
     */
    private DialogOpenFile(Builder builder) {
        super(builder.context, R.style.customizedDialog);
        list = builder.list != null ? builder.list : new ArrayList<ResolveInfo>();
        extension = builder.extension;
        callback = builder.callback;
        confirmCallback = builder.confirmCallback;
        // Starts with nothing selected, one entry per app, so indexOf(true) returns -1 until a
        // tap.
        selected = new ArrayList<>(Collections.nCopies(list.size(), false));
        // Registering here rather than in onCreate makes finash run for every dismissal, whether
        // from a button, back key or outside touch.
        setOnDismissListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_open_file);
        RecyclerView rv_apps = (RecyclerView) findViewById(R.id.rv_apps);
        // Four apps per row.
        rv_apps.setLayoutManager(new GridLayoutManager(getContext(), 4));
        adapter = new DialogOpenFileAdapter(list, getContext());
        adapter.setList(selected);
        adapter.setOnItemClickListener(new DialogOpenFileAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Clearing every entry before setting one keeps at most one true entry. For
                // example, tapping item 2 and then item 0 leaves [true, false, false, ...].
                Collections.fill(selected, false);
                selected.set(position, true);
                adapter.notifyDataSetChanged();
            }
        });
        rv_apps.setAdapter(adapter);
        findViewById(R.id.tv_just_once).setOnClickListener(this);
        View tv_always = findViewById(R.id.tv_always);
        tv_always.setOnClickListener(this);
        tv_always.setVisibility(extension == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Both buttons come here; with no app tapped yet, the click is ignored and the dialog
        // stays open.
        int position = selected.indexOf(true);
        if (position < 0) {
            return;
        }
        ActivityInfo app = list.get(position).activityInfo;
        if (v.getId() == R.id.tv_always) {
            // The label is stored together with the package and class names.
            FileUtil.setAlways(extension, app.packageName, app.name,
                    app.loadLabel(getContext().getPackageManager()).toString(), getContext());
        }
        // The dialog closes before the callbacks run, so finash fires on this path too.
        dismiss();
        if (callback != null) {
            callback.start(app.packageName, app.name);
        }
        if (confirmCallback != null) {
            confirmCallback.confirm();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (callback != null) {
            callback.finash();
        }
    }

    /**
     * start receives the chosen activity's package and class name; finash is called on every
     * close, including after start.
     */
    public interface SelectOpenFileCallback {
        void start(String packageName, String className);

        void finash();
    }

    public interface ConfirmCallback {
        void confirm();
    }

    /**
     * Collects the optional settings; show() builds and displays the dialog in one step.
     */
    public static class Builder {
        private Context context;
        private List<ResolveInfo> list;
        private String extension;
        private SelectOpenFileCallback callback;
        private ConfirmCallback confirmCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setList(List<ResolveInfo> list) {
            this.list = list;
            return this;
        }

        /**
         * The extension (FileUtil.getFileExtensionChar) under which "always" is remembered.
         */
        public Builder setExtension(String extension) {
            this.extension = extension;
            return this;
        }

        public Builder setCallback(SelectOpenFileCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setConfirmCallback(ConfirmCallback confirmCallback) {
            this.confirmCallback = confirmCallback;
            return this;
        }

        /**
         * Builds and shows a new dialog on every call; the caller keeps the returned instance if
         * it needs to dismiss it.
         */
        public DialogOpenFile show() {
            DialogOpenFile dialog = new DialogOpenFile(this);
            dialog.show();
            return dialog;
        }
    }
}
