/*
 * Builds and shows the app's modal dialogs from one Context: a region picker, a bucket picker and
 * a spinning loading indicator. Each picker inflates a layout holding a wheel view and
 * cancel/confirm labels, wraps the strings in an array adapter, sizes the window to four fifths of
 * the screen width, centres it, and on confirm hands the selected string to a DialogCallBack. The
 * region dialog is built once and reused, while the bucket dialog is rebuilt on every call. The
 * loading overloads share one loadingDialog field, which dismissLoadingDialog closes, so only the
 * most recently created spinner is tracked.
 */
package cn.fentelin.ufile.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.view.wheelview.ArrayWheelAdapter;
import cn.fentelin.ufile.view.wheelview.WheelView;
import cn.fentelin.unetworking.transport.view.wheelview.UArrayUWheelAdapter;
import cn.fentelin.unetworking.transport.view.wheelview.UWheelView;

public class CommonDialog {

    private static final String TAG = "UCommonDialog";
    /**
     * The spinner currently tracked; replaced by each loading overload that creates a new dialog,
     * and read by dismissLoadingDialog.
     */
    private Dialog loadingDialog;
    /**
     * Built on the first showSelectRegionDialog call and kept, so later calls only show it again.
     */
    private Dialog selectRegionDialog;
    private Dialog selectBucketDialog;
    /**
     * Used to inflate layouts, read display metrics and create each Dialog.
     */
    private Context mContext;

    public CommonDialog(Context context) {
        mContext = context;
    }

    /**
     * Shows a wheel of region names; confirm passes regions[current wheel index] to
     * callBack.ensure and closes. Because the dialog and its listeners are created only on the
     * first call, the regions array and callback captured then stay in use on every later call,
     * whatever is passed.
     */
    public void showSelectRegionDialog(final DialogCallBack callBack, final String[] regions) {
        if (selectRegionDialog == null) {
            View view = View.inflate(mContext, R.layout.ulayout_select_region, null);
            final UWheelView mWheelViewProvince = (UWheelView) view.findViewById(R.id.select_region_items);

            TextView tv_cancel = (TextView) view.findViewById(R.id.select_region_cancel);
            TextView tv_confirm = (TextView) view.findViewById(R.id.select_region_confirm);
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectRegionDialog.dismiss();
                }
            });

            Log.e(TAG, "showSelectRegionDialog: " + regions.length);
            mWheelViewProvince.setAdapter(new UArrayUWheelAdapter<String>(regions));
            selectRegionDialog = new Dialog(mContext, R.style.common_dialog_style);
            selectRegionDialog.setContentView(view);
            WindowManager.LayoutParams p = selectRegionDialog.getWindow().getAttributes();
            // Integer math multiplies before dividing: a 1080 px wide display gives 1080 * 4 / 5 =
            // 864 px.
            p.width = mContext.getResources().getDisplayMetrics().widthPixels * 4 / 5;
            // The attributes must be written back to the window for the new width to take effect.
            selectRegionDialog.getWindow().setAttributes(p);
            selectRegionDialog.getWindow().setGravity(Gravity.CENTER);

            tv_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null callback is allowed; the dialog then just closes.
                    if (null != callBack) {
                        callBack.ensure(regions[mWheelViewProvince.getCurrentItem()]);
                    }
                    selectRegionDialog.dismiss();
                }
            });
            selectRegionDialog.show();
        } else {
            selectRegionDialog.show();
        }
    }

    /**
     * Unlike the region picker, a fresh dialog, view and adapter are built on each call, so every
     * call shows the buckets and callback it was given; the previous bucket dialog reference is
     * overwritten.
     */
    public void showSelectBucketDialog(final DialogCallBack callBack, final String[] buckets) {
        View view = View.inflate(mContext, R.layout.layout_select_region, null);
        final WheelView mWheelViewProvince = (WheelView) view.findViewById(R.id.select_region_items);

        TextView tv_cancel = (TextView) view.findViewById(R.id.select_region_cancel);
        final TextView tv_confirm = (TextView) view.findViewById(R.id.select_region_confirm);
        TextView tv_title = (TextView) view.findViewById(R.id.select_region_text_title);
        // Reuses the region layout ids and only swaps the title text.
        tv_title.setText(R.string.select_bucket);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBucketDialog.dismiss();
            }
        });

        mWheelViewProvince.setAdapter(new ArrayWheelAdapter<String>(buckets));
        selectBucketDialog = new Dialog(mContext, R.style.common_dialog_style);
        selectBucketDialog.setContentView(view);
        WindowManager.LayoutParams p = selectBucketDialog.getWindow().getAttributes();
        p.width = mContext.getResources().getDisplayMetrics().widthPixels * 4 / 5;
        selectBucketDialog.getWindow().setAttributes(p);
        selectBucketDialog.getWindow().setGravity(Gravity.CENTER);

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty array the wheel has no item to index, so ensure is skipped and the
                // dialog just closes.
                if (null != callBack && buckets.length > 0) {
                    callBack.ensure(buckets[mWheelViewProvince.getCurrentItem()]);
                }
                selectBucketDialog.dismiss();
            }
        });
        selectBucketDialog.show();
    }

    /**
     * Shows the spinner without text, closable by the back key but not by outside taps; if one is
     * already on screen, returns without creating another.
     */
    public void showLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        View view = View.inflate(mContext, R.layout.udialog_progress_hud, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.spinnerImageView);
        AnimationDrawable animationDrawable = (AnimationDrawable) (imageView).getDrawable();
        // The cast requires the image's drawable in the layout to be an AnimationDrawable.
        animationDrawable.start();
        loadingDialog = new Dialog(mContext, R.style.dialog_loading);
        loadingDialog.setContentView(view);
        loadingDialog.getWindow().setGravity(Gravity.CENTER);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    /**
     * Same as the no-argument version, but the back key closes it only when cancelable is true.
     */
    public void showLoadingDialog(boolean cancelable) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        View view = View.inflate(mContext, R.layout.udialog_progress_hud, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.spinnerImageView);
        AnimationDrawable animationDrawable = (AnimationDrawable) (imageView).getDrawable();
        animationDrawable.start();
        loadingDialog = new Dialog(mContext, R.style.dialog_loading);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setContentView(view);
        loadingDialog.getWindow().setGravity(Gravity.CENTER);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    /**
     * Unlike the no-text overloads, a showing spinner is dismissed and replaced, so the new
     * message always appears.
     */
    public void showLoadingDialog(String msg) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        View view = View.inflate(mContext, R.layout.udialog_progress_hud, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.spinnerImageView);
        TextView tvMsg = (TextView) view.findViewById(R.id.message);
        tvMsg.setText(msg);
        AnimationDrawable animationDrawable = (AnimationDrawable) (imageView).getDrawable();
        animationDrawable.start();
        loadingDialog = new Dialog(mContext, R.style.dialog_loading);
        loadingDialog.setContentView(view);
        loadingDialog.getWindow().setGravity(Gravity.CENTER);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    /**
     * Message-carrying variant with caller-chosen cancelability; a showing spinner is replaced as
     * above.
     */
    public void showLoadingDialog(String msg, boolean cancelable) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        View view = View.inflate(mContext, R.layout.udialog_progress_hud, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.spinnerImageView);
        TextView tvMsg = (TextView) view.findViewById(R.id.message);
        tvMsg.setText(msg);
        AnimationDrawable animationDrawable = (AnimationDrawable) (imageView).getDrawable();
        animationDrawable.start();
        loadingDialog = new Dialog(mContext, R.style.dialog_loading);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setContentView(view);
        loadingDialog.getWindow().setGravity(Gravity.CENTER);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    /**
     * Closes only the spinner held in loadingDialog; does nothing when none was created or it is
     * already hidden.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Receives the picker result; ensure gets the selected String, typed as Object.
     */
    public interface DialogCallBack {
        void ensure(Object data);

        void cancel();
    }
}
