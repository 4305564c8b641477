/*
 * Binds each ShareLink to a row with its file name, its download base url and a select mark read
 * from the select list. A tap on the row and a tap on the mark go to the same click listener, and
 * a long press goes to a separate one. The caller keeps the selection state and sets it through
 * setSelect and setType_all.
 */
package cn.fentelin.ufile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.ShareLink;

import java.util.List;

/**
 * 分享链接列表。select与mList按位置对应，标记勾选的行；type_all记录是否全选。
 */
public class BackupShareAdapter extends RecyclerView.Adapter<BackupShareAdapter.ViewHolder> {
    private List<ShareLink> mList;
    /**
     * May be null, and then no row is marked; when set, it needs a non-null entry for each
     * position of mList, since binding reads and unboxes select.get(position).
     */
    private List<Boolean> select;
    /**
     * Only stored and returned here; the adapter itself never reads it for display.
     */
    private boolean type_all = false;
    private Context mContext;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public BackupShareAdapter(List<ShareLink> mList, Context mContext) {
        this.mList = mList;
        this.mContext = mContext;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_share, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        ShareLink link = mList.get(position);
        holder.tv_name.setText(link.getAbsfile_name());
        holder.tv_link.setText(link.getDown_base_url());
        holder.iv_select.setSelected(select != null && select.get(position));
        // Row and mark share one listener, so both report the same position to
        // onItemClickListener.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v, position);
                }
            }
        };
        holder.itemView.setOnClickListener(click);
        holder.iv_select.setOnClickListener(click);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onLongClick(v, position);
                }
                // Returns true even without a listener, so a long press never also fires the
                // click.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return mList == null ? 0 : mList.size();
    }

    public List<ShareLink> getmList() {
        return mList;
    }

    /**
     * Does not refresh the view; call notifyDataSetChanged after replacing the list or the
     * selection.
     */
    public void setmList(List<ShareLink> mList) {
        this.mList = mList;
    }

    public List<Boolean> getSelect() {
        return select;
    }

    public void setSelect(List<Boolean> select) {
        this.select = select;
    }

    public boolean isType_all() {
        return type_all;
    }

    public void setType_all(boolean type_all) {
        this.type_all = type_all;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onLongClick(View view, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name, tv_link;
        ImageView iv_select;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_name = (TextView) itemView.findViewById(R.id.adapter_share_name);
            tv_link = (TextView) itemView.findViewById(R.id.adapter_share_link);
            iv_select = (ImageView) itemView.findViewById(R.id.adapter_share_select);
        }
    }
}
