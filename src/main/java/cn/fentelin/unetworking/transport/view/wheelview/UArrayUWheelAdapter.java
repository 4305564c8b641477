package cn.fentelin.unetworking.transport.view.wheelview;

import cn.fentelin.ufile.view.wheelview.ArrayWheelAdapter;

/**
 * The name the region dialog uses for ArrayWheelAdapter.
 */
public class UArrayUWheelAdapter<T> extends ArrayWheelAdapter<T> {

    public UArrayUWheelAdapter(T[] items) {
        super(items);
    }
}
