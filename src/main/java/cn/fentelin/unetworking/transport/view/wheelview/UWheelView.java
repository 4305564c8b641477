package cn.fentelin.unetworking.transport.view.wheelview;

import android.content.Context;
import android.util.AttributeSet;

import cn.fentelin.ufile.view.wheelview.WheelView;

/**
 * The name the region and bucket dialogs' layout (layout_select_region) uses for the wheel.
 */
public class UWheelView extends WheelView {

    public UWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
