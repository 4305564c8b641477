/*
 * Displays one picture of a thumbnail list at a time at screen size, with a gesture detector
 * turning horizontal flings into next or previous steps and taps into clicks. setData stores the
 * server and list and shows the starting index. Each show builds an image request for the current
 * thumbnail's path, tags the view with the request's identifier, hands the request to the shared
 * ImageLoader, and then tells the listener. mCurPosition is shared between show and the scroll
 * methods, which keep it inside the list.
 */
package cn.fentelin.widgets.viewgroups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.ufile.model.ImageShowModel;
import cn.fentelin.ufile.model.PhotoThumbnail;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one picture of a list at a time, full size: a sideways fling goes to the next or
 * previous picture, a tap clicks the view. Each change of picture is told to the listener.
 */
public class ViewImageDisplay extends ImageView {

    private final GestureDetector mDetector;
    private AbsServer mServer;
    private List<PhotoThumbnail> mThumbnails = new ArrayList<>();
    private List<ImageShowModel> mImageShowModels;
    private int mCurPosition;
    private OnItemChangeListener mListener;

    public ViewImageDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // onTouchEvent returns this value for ACTION_DOWN; true keeps the view receiving
                // the rest of the gesture, without which no fling or tap would be seen.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only flings faster sideways than vertically count; a negative velocityX is a
                // leftward fling and moves forward, so (-1200, 300) goes to the next picture.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (velocityX < 0) {
                        scrollToNextScreen();
                    } else {
                        scrollToPreviousScreen();
                    }
                }
                // The event is consumed even for a mostly vertical fling, which changes nothing.
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes only through the detector, so ImageView's own onTouchEvent is never
        // called.
        return mDetector.onTouchEvent(event);
    }

    public void setImageShowModels(List<ImageShowModel> imageShowModels) {
        mImageShowModels = imageShowModels;
    }

    /**
     * thumbnails must not be null, and curIndex must be a valid index into it, because show reads
     * that element at once.
     */
    public void setData(AbsServer server, List<PhotoThumbnail> thumbnails, int curIndex) {
        mServer = server;
        mThumbnails = thumbnails;
        show(curIndex);
    }

    public int getCurPosition() {
        return mCurPosition;
    }

    public int getCount() {
        // 0 before setData, since the list starts empty.
        return mThumbnails.size();
    }

    /**
     * Does nothing on the last picture.
     */
    public void scrollToNextScreen() {
        // With an empty list getCount() - 1 is -1, so nothing happens.
        if (mCurPosition < getCount() - 1) {
            show(mCurPosition + 1);
        }
    }

    /**
     * Does nothing on the first picture.
     */
    public void scrollToPreviousScreen() {
        if (mCurPosition > 0) {
            show(mCurPosition - 1);
        }
    }

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        mListener = listener;
    }

    private void show(int index) {
        mCurPosition = index;
        RequestImageEntity entity = new RequestImageEntity();
        entity.server = mServer;
        // index must be in range, or get throws before anything is loaded.
        entity.path = mThumbnails.get(index).getPath();
        entity.imageView = this;
        // The requested size is the full screen in pixels, not the thumbnail size.
        entity.reqWidth = getResources().getDisplayMetrics().widthPixels;
        entity.reqHeight = getResources().getDisplayMetrics().heightPixels;
        setTag(entity.getIdentifier());
        ImageLoader.getInstance().bindBitmap(entity, true);
        if (mListener != null) {
            // state is always 1 here, and the call comes right after bindBitmap returns.
            mListener.onItemChange(1, index);
        }
    }

    public interface OnItemChangeListener {
        /**
         * state is 1 when the picture at index is shown.
         */
        void onItemChange(int state, int index);
    }
}
