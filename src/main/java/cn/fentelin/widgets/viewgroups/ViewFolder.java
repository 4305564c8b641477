/*
 * Shows a file's folder path as a vertical stack of text lines, one per path name, each line
 * indented one step further than the line above it.
 */
package cn.fentelin.widgets.viewgroups;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.unetworking.transport.model.file.AbsFile;

/**
 * The folder hierarchy of a file: each name of its path on a line, indented under its parent.
 */
public class ViewFolder extends LinearLayout {

    public ViewFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setData(AbsFile file) {
        // Clears lines from a previous call so that setData can be called again for another file.
        removeAllViews();
        // One indent step is 16dp in pixels; for example, at density 2 it is 32px and the bottom
        // gap under each line is a quarter of that, 8px.
        int indent = (int) (16 * getResources().getDisplayMetrics().density);
        for (String name : file.getFullPath().namePath().split("/")) {
            // Empty names from a leading, trailing or doubled "/" are skipped, so they add neither
            // a line nor an indent step.
            if (!name.isEmpty()) {
                TextView line = new TextView(getContext());
                line.setText(name);
                // getChildCount is the number of lines already added, so the first name gets no
                // indent, the second one step, the third two steps.
                line.setPadding(indent * getChildCount(), 0, 0, indent / 4);
                addView(line);
            }
        }
    }
}
