/*
 * Small stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library, not served by Maven
 * Central): added to a RecyclerView, it receives the clicks on row children of its BaseQuickAdapter.
 */
package com.chad.library.adapter.base.listener;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

public abstract class OnItemChildClickListener extends RecyclerView.SimpleOnItemTouchListener
        implements BaseQuickAdapter.OnItemChildClickListener {
    public abstract void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position);

    /** The first touch on the list makes this the adapter's child-click listener. */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        ((BaseQuickAdapter) rv.getAdapter()).setOnItemChildClickListener(this);
        return false;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        onSimpleItemChildClick(adapter, view, position);
    }
}
