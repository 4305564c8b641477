package cn.fentelin.widgets.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image with a progress ring (0 to 100) drawn round its edge, starting at the top.
 */
public class CircleProgressImageView extends ImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mProgress;
    // A lighter arc under the main one; only ProgressButton sets it.
    int mSecondProgress;

    public CircleProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.min(getWidth(), getHeight()) / 16f;
        RectF ring = new RectF(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(0x33000000);
        canvas.drawArc(ring, 0, 360, false, mPaint);
        mPaint.setColor(0xFF9CCBF5);
        canvas.drawArc(ring, -90, 3.6f * mSecondProgress, false, mPaint);
        mPaint.setColor(0xFF2C8DE8);
        canvas.drawArc(ring, -90, 3.6f * mProgress, false, mPaint);
    }
}
