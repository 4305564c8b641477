package cn.fentelin.ufile.activity;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.unetworking.transport.data.SmartPath;

/**
 * Picks a local folder as the move target; the local twin of ActivityMoveToServer. Browsing and
 * the new-folder button are those of ActivityCopyToLocal.
 */
public class ActivityMoveToLocal extends ActivityCopyToLocal {

    @Override
    protected int getTitleResId() {
        return R.string.move_to_title;
    }

    @Override
    protected int getIntoSelfResId() {
        return R.string.cannot_move_into_self;
    }

    @Override
    protected void notifyTarget(SmartPath path) {
        MySubjects.getInstance().getMoveToSubject().setPath(path);
        MySubjects.getInstance().getMoveToSubject().Notify();
    }
}
