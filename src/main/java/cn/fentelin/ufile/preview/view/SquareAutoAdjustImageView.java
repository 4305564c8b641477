/*
 * An ImageView whose height is set to its measured width after normal measuring, making it square.
 */
package cn.fentelin.ufile.preview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView as tall as it is wide. */
public class SquareAutoAdjustImageView extends ImageView {
    public SquareAutoAdjustImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // heightMeasureSpec's result is discarded and replaced with the width.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
