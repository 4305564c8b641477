/*
 * Shows audio files as rows with the file name and a formatted modification time. The row whose
 * file name equals the name given at construction is drawn in the audio_selected color, and every
 * other row in white. Taps on the audio_music and item_delete child views are reported through the
 * base adapter's child click listener.
 */
package cn.fentelin.ufile.adapter;

import android.content.Context;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.util.TimeUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class AdapterAudioList extends BaseQuickAdapter<AbsFile, BaseViewHolder> {
    private List<AbsFile> list;
    private String nowFileName = "";
    private Context mContext;

    public AdapterAudioList(String nowFileName, List<AbsFile> list, Context mContext) {
        // The list goes to the base adapter, which holds the items. nowFileName is set only here,
        // so highlighting a different file needs a new adapter.
        super(R.layout.dialog_item_audio_list, list);
        this.mContext = mContext;
        this.nowFileName = nowFileName;
    }

    @Override
    protected void convert(BaseViewHolder helper, AbsFile item) {
        helper.setText(R.id.item_name, item.getFileName())
                .setText(R.id.item_time, TimeUtil.getModifyTimeFormat(item.getFileTime()))
                .addOnClickListener(R.id.audio_music, R.id.item_delete);
        TextView nameView = helper.getView(R.id.item_name);
        // Matching is by exact file name only, so files with the same name in different folders
        // are all highlighted. nowFileName must not be null.
        if (nowFileName.equals(item.getFileName())) {
            nameView.setTextColor(mContext.getResources().getColor(R.color.audio_selected));
        } else {
            nameView.setTextColor(mContext.getResources().getColor(R.color.white));
        }
    }

}
