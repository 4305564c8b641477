/*
 * A drop-down for choosing how file lists are sorted. It reads the shared SortSubject to mark the
 * current option, and on a tap writes the new sort key and repeat count back to that subject and
 * notifies its observers.
 */
package cn.fentelin.ufile.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.subject.MySubjects;

/**
 * Sort by name or by time. Tapping the current order again reverses it; the file lists re-sort
 * on SortSubject's notification.
 */
public class PopWindowOrderFile extends PopupWindow implements View.OnClickListener {

    private View anchor;

    public PopWindowOrderFile(Context context, View anchor, View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        this.anchor = anchor;
        // ColorDrawable(0) is fully transparent; on older Android versions a PopupWindow needs a
        // background for outside taps to dismiss it.
        setBackgroundDrawable(new ColorDrawable(0));
        int sort = MySubjects.getInstance().getSortSubject().getSort();
        View tv_name = contentView.findViewById(R.id.tv_order_name);
        View tv_time = contentView.findViewById(R.id.tv_order_time);
        // At most one option is marked, and none if the stored sort matches neither constant.
        tv_name.setSelected(sort == MySubjects.SortSubject.SORT_NAME);
        tv_time.setSelected(sort == MySubjects.SortSubject.SORT_TIME);
        tv_name.setOnClickListener(this);
        tv_time.setOnClickListener(this);
    }

    public void show() {
        showAsDropDown(anchor);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        MySubjects.SortSubject sortSubject = MySubjects.getInstance().getSortSubject();
        // Any view other than the time option counts as name.
        int sort = v.getId() == R.id.tv_order_time ? MySubjects.SortSubject.SORT_TIME : MySubjects.SortSubject.SORT_NAME;
        // FileSorter reverses the order for an odd sortNum.
        sortSubject.setSortNum(sort == sortSubject.getSort() ? sortSubject.getSortNum() + 1 : 0);
        // setSort runs after setSortNum, so the comparison just above still sees the old key. For
        // example, name with count 0, then tap name gives 1, tap name again gives 2, and tap time
        // gives 0.
        sortSubject.setSort(sort);
        // Observers are told only once both values are set.
        sortSubject.Notify();
    }
}
