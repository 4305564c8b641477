/*
 * Menu of file operations for the current selection. show() reads the selection count and server
 * state from MySubjects, shows or hides rows to match, then places the window just above the
 * anchor at the right edge. A tap closes the window and calls the callback method for that row.
 */
package cn.fentelin.ufile.popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.subject.MySubjects;

/**
 * The "more" operations of the selection bar. Rename and details need exactly one selected file;
 * transmit is offered for server files, and the share links for one file on a U-NAS server.
 */
public class PopWindowOperation extends PopupWindow implements View.OnClickListener {

    private View anchor;
    private int screenHeight;
    private PopOperationCallback callback;
    /**
     * Rows whose visibility depends on the selection; move and copy are always shown.
     */
    private View tv_rename, tv_detail, tv_transmit, tv_download_link, tv_upload_link;

    public interface PopOperationCallback {
        void rename();

        void move();

        void copy();

        void transmit();

        void showDetail();

        void downloadLink();

        void uploadLink();
    }

    public PopWindowOperation(Activity activity, View anchor, View contentView, int width, int height,
                              boolean focusable, int screenHeight) {
        super(contentView, width, height, focusable);
        this.anchor = anchor;
        this.screenHeight = screenHeight;
        setBackgroundDrawable(new ColorDrawable(0));
        tv_rename = contentView.findViewById(R.id.tv_rename);
        tv_detail = contentView.findViewById(R.id.tv_detail);
        tv_transmit = contentView.findViewById(R.id.tv_transmit);
        tv_download_link = contentView.findViewById(R.id.tv_download_link);
        tv_upload_link = contentView.findViewById(R.id.tv_upload_link);
        // All seven rows share this listener; onClick tells them apart by view id.
        for (View v : new View[]{tv_rename, contentView.findViewById(R.id.tv_move), contentView.findViewById(R.id.tv_copy),
                tv_transmit, tv_detail, tv_download_link, tv_upload_link}) {
            v.setOnClickListener(this);
        }
    }

    public void setPopOperationCallback(PopOperationCallback callback) {
        this.callback = callback;
    }

    /**
     * Every operation works on the selection, so nothing opens while it is empty. The window
     * opens above the anchor (the bottom operation bar), at its right end.
     */
    public void show() {
        int count = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().size();
        if (count == 0) {
            return;
        }
        boolean remote = !MySubjects.getInstance().getServerSubject().isCurrentLocal();
        // Link rows need a remote U-NAS server and exactly one selected file.
        boolean link = remote && count == 1 && MySubjects.getInstance().getServerSubject().isUnas();
        tv_rename.setVisibility(count == 1 ? View.VISIBLE : View.GONE);
        tv_detail.setVisibility(count == 1 ? View.VISIBLE : View.GONE);
        tv_transmit.setVisibility(remote ? View.VISIBLE : View.GONE);
        tv_download_link.setVisibility(link ? View.VISIBLE : View.GONE);
        tv_upload_link.setVisibility(link ? View.VISIBLE : View.GONE);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // With BOTTOM gravity the y offset is measured up from the bottom, so screenHeight minus
        // the anchor's top puts the window's bottom at the anchor's top. For example, screenHeight
        // 1920 and an anchor top of 1800 give 120.
        showAtLocation(anchor, Gravity.BOTTOM | Gravity.RIGHT, 0, screenHeight - location[1]);
    }

    @Override
    public void onClick(View v) {
        // Closes even when no callback is set.
        dismiss();
        if (callback == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_rename:
                callback.rename();
                break;
            case R.id.tv_move:
                callback.move();
                break;
            case R.id.tv_copy:
                callback.copy();
                break;
            case R.id.tv_transmit:
                callback.transmit();
                break;
            case R.id.tv_detail:
                callback.showDetail();
                break;
            case R.id.tv_download_link:
                callback.downloadLink();
                break;
            case R.id.tv_upload_link:
                callback.uploadLink();
                break;
        }
    }
}
