/*
 * Lists files with name, formatted modification time and an icon chosen by extension. The play
 * control shows the suspend image on the row whose name equals the name given at construction, and
 * the play image on every other row. Taps on that control go to the base adapter's child click
 * listener.
 */
package cn.fentelin.ufile.adapter;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.TimeUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class AdapterControlList extends BaseQuickAdapter<AbsFile, BaseViewHolder> {
    private List<AbsFile> list;
    private String nowFileName = "";

    public AdapterControlList(String nowFileName, List<AbsFile> list) {
        // The base adapter holds the items. nowFileName is set only here, so marking a different
        // file needs a new adapter.
        super(R.layout.dialog_item_control_list, list);
        this.nowFileName = nowFileName;
    }

    @Override
    protected void convert(BaseViewHolder helper, AbsFile item) {
        helper.setText(R.id.item_name, item.getFileName())
                .setText(R.id.item_time,TimeUtil.getModifyTimeFormat(item.getFileTime()))
                .addOnClickListener(R.id.item_play);
        // Matching is by exact file name, so same-named files in different folders all show the
        // suspend image. nowFileName must not be null.
        helper.setImageResource(R.id.item_play, nowFileName.equals(item.getFileName()) ? R.drawable.ufile_icon_suspend :
                R.drawable.ufile_icon_play02);
        helper.setImageResource(R.id.item_icon, FileUtil.getResIdForExtension(item));

    }

}
