/*
 * Stacks a CircleProgressImageView filling the frame and a single-line name label pinned
 * bottom-centre over it. The three setters forward to those two children: icon and progress go to
 * the image, text to the label.
 */
package cn.fentelin.widgets.controls;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A file icon inside a progress ring, with the file name under the icon.
 */
public class CircleProgressFrameLayout extends FrameLayout {

    private final CircleProgressImageView mImage;
    private final TextView mText;

    public CircleProgressFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImage = new CircleProgressImageView(context, null);
        // 28 dp in pixels. At density 2 this is 56 px. The ring is drawn over the whole view while
        // the drawable is inset by this padding, so the icon sits inside the ring.
        int padding = (int) (28 * getResources().getDisplayMetrics().density);
        mImage.setPadding(padding, padding, padding, padding);
        addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mText = new TextView(context);
        mText.setSingleLine();
        // Ellipsizing in the middle keeps both the start and the end of a long file name.
        mText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // The bottom padding is a quarter of the side padding, 14 px at density 2, which keeps the
        // label near the lower edge.
        mText.setPadding(padding, 0, padding, padding / 4);
        addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setDrawableId(int resId) {
        mImage.setImageResource(resId);
    }

    public void setText(String text) {
        mText.setText(text);
    }

    /**
     * Progress runs 0 to 100 and is drawn at 3.6 degrees per unit.
     */
    public void setProgress(int progress) {
        mImage.setProgress(progress);
    }
}
