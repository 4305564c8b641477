/*
 * Binds AbsFile entries to RecyclerView grid cells, each showing a thumbnail, a small type icon, a
 * name clipped to two lines and a selection marker. Each onBindViewHolder sizes the cell from the
 * screen width and the current column count. It then picks a thumbnail source: a fixed drawable,
 * ImageUtils for remote .gif files, or ImageLoader for other files with extension code 11. It also
 * resets visibility so recycled cells carry no earlier state. Taps and long presses pass the file
 * and the from value to the listener given to setOnItemClickListener, which needs to be set before
 * cells are clicked; selection reads and writes the shared MySubjects singleton.
 */
package cn.fentelin.ufile.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.DensityUtil;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.ImageUtils;
import cn.fentelin.ufile.util.ScreenUtil;
import cn.fentelin.ufile.util.TextUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.io.File;
import java.util.List;

public class AdapterFile_r extends RecyclerView.Adapter<AdapterFile_r.MyTVHolder> {
    private static final int DP_TEXT_FILE_NAME_WIDTH = 110;    // 文件名文本控件距离右边的距离
    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    private List<AbsFile> files;
    /**
     * Passed back unchanged with every click and long press; nothing else in the adapter reads it.
     */
    private int from;
    private int fileNameMaxWidth = -1;
    /**
     * Number of grid columns. It sets the cell height and, above 5, whether the small icon and the
     * name are hidden. It stays 2 until setSpancount changes it.
     */
    private int spancount = 2;

    public AdapterFile_r(Context mContext, List<AbsFile> list, int from) {
        mLayoutInflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
        this.files = list;
        this.from = from;
    }

    /**
     * Caches one cell's views. iv_thumbnail and iv_thumbnail_big take turns being visible, while
     * iv_thumbnail_s carries the small type icon.
     */
    class MyTVHolder extends RecyclerView.ViewHolder {
        ImageView iv_thumbnail, iv_thumbnail_s, iv_thumbnail_big;
        TextView tv_name;
        ImageView iv_select_small;
        ImageView iv_select_big;
        LinearLayout list_p;

        MyTVHolder(View itemView) {
            super(itemView);
            list_p = itemView.findViewById(R.id.list_p);
            iv_thumbnail = itemView.findViewById(R.id.iv_thumbnail);
            iv_thumbnail_s = itemView.findViewById(R.id.iv_thumbnail_s);
            iv_thumbnail_big = itemView.findViewById(R.id.iv_thumbnail_big);
            tv_name = itemView.findViewById(R.id.name);
            iv_select_small = itemView.findViewById(R.id.iv_select_small);
            iv_select_big = itemView.findViewById(R.id.iv_select_big);
        }
    }

    @Override
    public MyTVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached to it, so the cell gets the parent's layout
        // params and RecyclerView adds it itself.
        MyTVHolder holder = new MyTVHolder(mLayoutInflater.inflate(R.layout.item_file_list_r, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(MyTVHolder holder, final int position) {
        final AbsFile file = files.get(position);
        // The raw name set here is replaced by adjustText later in this method with the trimmed,
        // clipped text.
        holder.tv_name.setText(files.get(position).getFileName());
        ViewGroup.LayoutParams params = holder.list_p.getLayoutParams();
        int screenWidth;
        screenWidth = ScreenUtil.getScreenWidth(mContext);
        // Height is 0.576 of one column's width after 10 px per column is taken off, with integer
        // division before the multiply. With 2 columns on a 1080 px screen, (1080 - 20) / 2 = 530,
        // and 530 × 0.576 = 305.28, which is cast to 305 px.
        params.height = (int) ((screenWidth - 10 * spancount)/ spancount * 0.576);
        holder.list_p.setLayoutParams(params);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time and can differ from the bind-time position if
                // items moved, while file stays the one bound here.
                int pos = holder.getLayoutPosition();
                OnItemClickListener_r.onItemClick(holder.itemView, pos, file, from);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getLayoutPosition();
                OnItemClickListener_r.onItemLongClick(holder.itemView, pos, file, from);
                // Returning true consumes the long press, so no tap follows it.
                return true;
            }
        });


        // Both thumbnail views are cleared before the branch, because only the ImageLoader path
        // tags one again.
        ImageLoader.getInstance().clearImageViewTag(holder.iv_thumbnail);
        holder.iv_thumbnail.setTag(null);
        ImageLoader.getInstance().clearImageViewTag(holder.iv_thumbnail_big);
        holder.iv_thumbnail_big.setTag(null);

        ConstraintLayout.LayoutParams params2;
        if (file.isDirectory()) {
            holder.iv_thumbnail.setImageResource(R.drawable.list_file_folder);
            holder.iv_thumbnail_s.setImageResource(R.drawable.list_file_folder);
            // leftMargin is in pixels. It is set to 13 on every branch except a non-picture file
            // whose icon is the folder drawable, and that case keeps whatever margin the recycled
            // cell already had.
            params2 = (ConstraintLayout.LayoutParams) holder.tv_name.getLayoutParams();
            params2.leftMargin = 13;
            holder.tv_name.setLayoutParams(params2);
            holder.iv_thumbnail.setVisibility(View.VISIBLE);
            holder.iv_thumbnail_big.setVisibility(View.GONE);
        } else if (file.isFile()) {
            // Code 11 switches the cell to the large thumbnail view and hides the regular one.
            if (FileUtil.getFileExtension(file) == 11) {
                holder.iv_thumbnail.setVisibility(View.GONE);
                holder.iv_thumbnail_big.setVisibility(View.VISIBLE);
                // A remote .gif is bound through ImageUtils; every other code-11 file is decoded
                // by ImageLoader into the large view.
                if (file.getAttachedServer() instanceof AbsRemoteServer
                        && (FileUtil.getFileExtensionChar(file).equals(".gif"))) {
                    ImageUtils.getInstance().bind(mContext, file, holder.iv_thumbnail_big);//显示gif图片支持
                    holder.iv_thumbnail_s.setImageResource(R.drawable.list_file_photo);
                    params2 = (ConstraintLayout.LayoutParams) holder.tv_name.getLayoutParams();
                    params2.leftMargin = 13;
                    holder.tv_name.setLayoutParams(params2);
                } else {//显示缩略图
                    RequestImageEntity entity = new RequestImageEntity();
                    entity.imageView = holder.iv_thumbnail_big;
                    entity.server = file.getAttachedServer();
                    entity.path = file.getFullPath();
                    // Asks for twice the pixel size of 200 dp per side for the large cell
                    // thumbnail.
                    entity.reqHeight = DensityUtil.dip2px(mContext, 200f) * 2;
                    entity.reqWidth = DensityUtil.dip2px(mContext, 200f) * 2;
                    entity.loadingResId = R.drawable.list_file_photo;
                    entity.fileName = file.getFileName();
                    entity.fileTime = file.getFileTime();
                    // The identifier is stored both as the plain tag and under the R.id.imageView
                    // key before bindBitmap runs.
                    holder.iv_thumbnail_big.setTag(entity.getIdentifier());
                    holder.iv_thumbnail_big.setTag(R.id.imageView, entity.getIdentifier());

                    holder.iv_thumbnail_s.setImageResource(R.drawable.list_file_photo);
                    params2 = (ConstraintLayout.LayoutParams) holder.tv_name.getLayoutParams();
                    params2.leftMargin = 13;
                    holder.tv_name.setLayoutParams(params2);
                    ImageLoader.getInstance().bindBitmap(entity, true);
                }

            } else {//不是图片
                holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(file));
                holder.iv_thumbnail_s.setImageResource(FileUtil.getResIdForExtension(file));
                // Extension codes that FileUtil maps to the folder drawable leave the name margin
                // untouched.
                if (R.drawable.list_file_folder != FileUtil.getResIdForExtension(file)) {
                    params2 = (ConstraintLayout.LayoutParams) holder.tv_name.getLayoutParams();
                    params2.leftMargin = 13;
                    holder.tv_name.setLayoutParams(params2);
                }
                holder.iv_thumbnail.setVisibility(View.VISIBLE);
                holder.iv_thumbnail_big.setVisibility(View.GONE);

            }
        } else {//不是文件
            // Entries that are neither a directory nor a file get the generic file icon in both
            // image views.
            holder.iv_thumbnail.setImageResource(R.drawable.list_file_file);
            holder.iv_thumbnail_s.setImageResource(R.drawable.list_file_file);
            holder.iv_thumbnail.setVisibility(View.VISIBLE);
            holder.iv_thumbnail_big.setVisibility(View.GONE);
            params2 = (ConstraintLayout.LayoutParams) holder.tv_name.getLayoutParams();
            params2.leftMargin = 13;
            holder.tv_name.setLayoutParams(params2);
        }
        String fillText;
        // A null name becomes the text "null", and a trailing separator is removed, so "photos/"
        // is shown as "photos".
        if (file.getFileName() != null) {
            fillText = file.getFileName();
        } else {
            fillText = "null";
        }
        if (fillText.endsWith(File.separator)) {
            fillText = fillText.substring(0, fillText.length() - 1);
        }
        adjustText(holder.tv_name, fillText);

        // only one file can be selected
        holder.iv_select_small.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode changes and the old selection is cleared before the mode notification
                // goes out; only then is this file added and the selection notification sent.
                MySubjects.getInstance().getModeSubject().setMode(MySubjects.ModeSubject.MODE_OPERATE);
                MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                MySubjects.getInstance().getModeSubject().Notify();

                // Adds the file captured when this cell was bound.
                MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(file);
                MySubjects.getInstance().getSelectFileSubject().Notify();
            }
        });
        // View mode shows the small marker, and any other mode shows the big one. setSelected runs on
        // both paths, so recycled cells never keep another file's state.
        if (MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_VIEW) {
            holder.iv_select_big.setVisibility(View.GONE);
            holder.iv_select_small.setVisibility(View.VISIBLE);
        } else {
            holder.iv_select_big.setVisibility(View.VISIBLE);
            holder.iv_select_small.setVisibility(View.GONE);
            if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().contains(file)) {
                holder.iv_select_big.setSelected(true);
            } else {
                holder.iv_select_big.setSelected(false);
            }
        }

        //如果列数大于5，隐藏小图标；格子过小时再隐藏文件名
        if (spancount > 5) {
            holder.iv_thumbnail_s.setVisibility(View.GONE);
            holder.tv_name.setVisibility(View.VISIBLE);
            int cellHeight;
            // Unlike the bound height above, this check skips the 10 px per-column deduction. With
            // 20 columns on 1080 px, 1080 / 20 = 54, and 54 × 0.576 gives 31 px, so the name is
            // hidden when 20 dp converts to 31 px or more.
            cellHeight = (int) (ScreenUtil.getScreenWidth(mContext) / spancount * 0.576);
            if (cellHeight <= ScreenUtil.dip2px(mContext, 20)) {
                holder.tv_name.setVisibility(View.GONE);
            }
        } else {
            // Makes the name and small icon visible again after they were hidden in a layout with more columns.
            holder.tv_name.setVisibility(View.VISIBLE);
            holder.iv_thumbnail_s.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return files == null ? 0 : files.size();
    }


    /**
     * Only stores the new count. Cells pick it up when they are next bound, so the caller has to
     * notify the adapter for existing cells to change.
     */
    public void setSpancount(int spancount) {
        this.spancount = spancount;
    }


    public interface OnItemClickListener_r {
        void onItemClick(View view, int position, AbsFile file, int from);

        void onItemLongClick(View view, int position, AbsFile file, int from);
    }

    /**
     * Target for both taps and long presses; it is null until setOnItemClickListener is called.
     */
    private OnItemClickListener_r OnItemClickListener_r;

    public void setOnItemClickListener(OnItemClickListener_r OnItemClickListener_r) {
        this.OnItemClickListener_r = OnItemClickListener_r;
    }

    /**
     * 校正文件名文本的显示
     */
    private void adjustText(TextView v_param, String fileString) {
        // Computed on the first call and kept afterwards, so it reflects the screen width at that
        // moment.
        if (fileNameMaxWidth < 0) {
            int screenWidth = ScreenUtil.getScreenWidth(mContext);
            fileNameMaxWidth = screenWidth - DensityUtil.dip2px(mContext, DP_TEXT_FILE_NAME_WIDTH);
        }
        Paint textPaint = v_param.getPaint();
        String adjustedText = TextUtil.getAdjustedMultiLineText(v_param.getPaint(), fileString, fileNameMaxWidth, 2);
        v_param.setText(adjustedText);
    }

}
