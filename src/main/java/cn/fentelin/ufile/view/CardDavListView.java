/*
 * Adds no behavior to ListView; the attribute-set constructor lets layout XML inflate it.
 */
package cn.fentelin.ufile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of contacts-backup accounts.
 */
public class CardDavListView extends ListView {

    public CardDavListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
