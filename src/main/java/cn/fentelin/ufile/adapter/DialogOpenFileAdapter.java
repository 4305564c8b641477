/*
 * Lists ResolveInfo entries in a RecyclerView, drawing each one's icon and label through the
 * PackageManager taken from the constructor's context. An optional Boolean list, index-aligned
 * with the entries, picks a highlight or white background for each icon. An optional
 * OnItemClickListener receives the row view and its position when a row is tapped.
 */
package cn.fentelin.ufile.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;

import java.util.ArrayList;
import java.util.List;

public class DialogOpenFileAdapter extends RecyclerView.Adapter<DialogOpenFileAdapter.ViewHolder> implements View.OnClickListener {
    private List<ResolveInfo> mList;
    private List<Boolean> list;
    private PackageManager pm;
    private Context mContext;
    private static final String TAG = "RecordsAdapter";
    private OnItemClickListener onItemClickListener;

    private ArrayList<Integer> integers;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_open_file, parent, false);
        return new DialogOpenFileAdapter.ViewHolder(view);
    }

    /**
     * The context is kept for its PackageManager and for the colours read in onBindViewHolder.
     */
    public DialogOpenFileAdapter(List<ResolveInfo> mList, Context con) {
        this.mList = mList;

        this.mContext = con;
        //packageManager包管理类
        pm = mContext.getPackageManager();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.open_file_icon.setImageDrawable(mList.get(position).activityInfo.loadIcon(pm));
        holder.open_file_name.setText(mList.get(position).activityInfo.loadLabel(pm));

        // When the flag list is set, it must hold at least as many entries as mList, because it is
        // read at the same position. True paints the icon with dialog_open_background and false
        // paints it white.
        if (list != null) {
            if (list.get(position)) {
                holder.open_file_icon.setBackgroundColor(mContext.getResources().getColor(R.color.dialog_open_background));
            } else {
                holder.open_file_icon.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            }

        }

        // The listener is checked at bind time, so a listener set after rows are bound only
        // reaches rows bound later. The position passed on is the value captured at this bind.
        if (onItemClickListener != null) {
            holder.open_file.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onClick(view, position);
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        // A null entry list yields no rows.
        return mList == null ? 0 : mList.size();
    }

    public List<Boolean> getList() {
        return list;
    }

    /**
     * Replacing either list does not itself redraw rows; the adapter must be notified before bound
     * rows change.
     */
    public void setList(List<Boolean> list) {
        this.list = list;
    }

    public void setmList(List<ResolveInfo> mList) {
        this.mList = mList;
    }

    public void setIntegers(ArrayList<Integer> integers) {
        this.integers = integers;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView open_file_icon;
        TextView open_file_name;
        ConstraintLayout open_file;

        public ViewHolder(View itemView) {
            super(itemView);
            open_file_icon = itemView.findViewById(R.id.adapter_open_file_icon);
            open_file_name = itemView.findViewById(R.id.adapter_open_file_name);
            open_file = itemView.findViewById(R.id.adapter_open_file);
        }
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Receives the tapped row view and the position it had when it was bound.
     */
    public interface OnItemClickListener {
        void onClick(View view, int position);
    }
}
