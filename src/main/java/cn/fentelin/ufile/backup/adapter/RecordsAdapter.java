/*
 * Binds backup history records to a RecyclerView, one row per BackupRecordsInfo: time, outcome
 * text, and success, failure and total counts. The outcome text sets the colour, and the record
 * type picks which total string is used. The list is held by reference, so changes to it show only
 * after the adapter is notified.
 */
package cn.fentelin.ufile.backup.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.backup.BackupRecordsInfo;
import cn.fentelin.ufile.backup.BackupType;

import java.util.List;

public class RecordsAdapter extends RecyclerView.Adapter<RecordsAdapter.ViewHolder> {
    private List<BackupRecordsInfo> mList;
    private Context mContext;
    private static final String TAG="RecordsAdapter";

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
       // Inflation uses the parent's context; mContext is used only for string lookups during
       // binding.
       View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_records,null);
        ViewHolder holder=new ViewHolder(view);
        return holder;
    }

    public RecordsAdapter(List<BackupRecordsInfo> mList, Context mContext) {
        this.mList = mList;
        this.mContext = mContext;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BackupRecordsInfo item=mList.get(position);
        holder.adapter_records_time.setText(item.getTime());
        // The outcome is red unless its text equals the localized backup_success string exactly.
        // Any other text, including null, counts as a failure.
        if(!mContext.getString(R.string.backup_success).equals(item.getOri())) {
            holder.adapter_records_ori.setTextColor(Color.RED);
        }else {
            holder.adapter_records_ori.setTextColor(Color.parseColor("#FF90C418"));
        }
        holder.adapter_records_ori.setText(item.getOri());
        // Each type uses its own total string. Any other type leaves the three count fields as a
        // recycled holder left them.
        switch (item.getType()) {
        case BackupType.PHOTO:
            // Success and failure labels are the prefix string joined with the count. The total
            // uses a format string that takes the count as its argument.
            holder.adapter_records_success.setText(mContext.getString(R.string.backup_records_success) + item.getSuccessn());
            holder.adapter_records_fail.setText(mContext.getString(R.string.backup_records_fails) + item.getFailn());
            holder.adapter_records_all.setText(mContext.getString(R.string.backup_records_photo, item.getAll()));
            break;
        case BackupType.VIDEO:
            holder.adapter_records_success.setText(mContext.getString(R.string.backup_records_success) + item.getSuccessn());
            holder.adapter_records_fail.setText(mContext.getString(R.string.backup_records_fails) + item.getFailn());
            holder.adapter_records_all.setText(mContext.getString(R.string.backup_records_videos, item.getAll()));
            break;
        // Sets the same three fields as the other cases, only in a different order.
        case BackupType.FILES:
            holder.adapter_records_all.setText(mContext.getString(R.string.backup_records_files, item.getAll()));
            holder.adapter_records_success.setText(mContext.getString(R.string.backup_records_success) + item.getSuccessn());
            holder.adapter_records_fail.setText(mContext.getString(R.string.backup_records_fails) + item.getFailn());
            break;
    }
    }



    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView adapter_records_time;
        TextView adapter_records_all;
        TextView adapter_records_success;
        TextView adapter_records_fail;
        TextView adapter_records_ori;
        /**
         * The five text views are looked up once per holder, so binding only sets text and colour.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            adapter_records_time=(TextView)itemView.findViewById(R.id.adapter_records_time);
            adapter_records_all=(TextView)itemView.findViewById(R.id.adapter_records_all);
            adapter_records_success=(TextView) itemView.findViewById(R.id.adapter_records_success);
            adapter_records_fail=(TextView)itemView.findViewById(R.id.adapter_records_fail);
            adapter_records_ori=(TextView)itemView.findViewById(R.id.adapter_records_ori);
        }
    }
}
