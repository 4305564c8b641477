/*
 * Binds a list of backup files to RecyclerView rows, one row per file. onBindViewHolder splits
 * each file name into a time label and a trailing text. It takes the contact count from the map
 * passed to setIntegers, keyed by file name. Taps on the row's three buttons all go to one
 * OnItemClickListener, together with the row position. The listener and the map only take effect
 * for rows bound after they are set, and getItemCount treats a null list as empty.
 */
package cn.fentelin.ufile.backup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.unetworking.transport.carddav.utils.ContactBackupHelper;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.List;
import java.util.Map;

import net.sourceforge.cardme.vcard.VCard;

/**
 * 联系人备份记录适配器
 */
public class RecordsContactsAdapter extends RecyclerView.Adapter<RecordsContactsAdapter.ViewHolder> implements View.OnClickListener {

    private static final String TAG = "RecordsAdapter";
    /**
     * Contact groups keyed by backup file name; only the size of each inner map is used, shown as
     * the count text of the matching row.
     */
    private Map<String, Map<String, VCard>> vCardGroups;
    private List<AbsFile> mList;
    private Context mContext;
    private ContactBackupHelper backupHelper;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private OnItemClickListener onItemClickListener;

    /**
     * One callback serves all three buttons of a row; the receiver tells them apart by the view
     * passed in, and the position is the one captured when the row was bound.
     */
    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    static
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView adapter_contacts_records_time, adapter_contacts_records_num, adapter_contacts_records_mobel;
        Button adapter_contacts_records_two, adapter_contacts_records_recovery, adapter_contacts_records_delete;

        public ViewHolder(View itemView) {
            super(itemView);
            adapter_contacts_records_time = (TextView) itemView.findViewById(R.id.adapter_contacts_records_time);
            adapter_contacts_records_num = (TextView) itemView.findViewById(R.id.adapter_contacts_records_num);
            adapter_contacts_records_mobel = (TextView) itemView.findViewById(R.id.adapter_contacts_records_mobel);
            adapter_contacts_records_two = (Button) itemView.findViewById(R.id.adapter_contacts_records_two);
            adapter_contacts_records_recovery = (Button) itemView.findViewById(R.id.adapter_contacts_records_recovery);
            adapter_contacts_records_delete = (Button) itemView.findViewById(R.id.adapter_contacts_records_delete);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row its RecyclerView layout
        // parameters without adding the view to the parent here.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_contacts_records, parent, false);
        return new ViewHolder(view);
    }

    public RecordsContactsAdapter(List<AbsFile> mList, Context mContext, ContactBackupHelper backupHelper) {
        this.mList = mList;
        this.mContext = mContext;
        this.backupHelper = backupHelper;
    }

    public List<AbsFile> getmList() {
        return mList;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ///数据设置
        AbsFile absFile = mList.get(position);
        // A name containing a space is read as a time prefix plus trailing text. The first 18
        // characters form the time, and colons go in after characters 13 and 15, so
        // ABCDEFGHIJKLMNOPQR becomes ABCDEFGHIJKLM:NO:PQ and the eighteenth character is dropped.
        // Such names need at least 22 characters, because the trailing text runs from index 18 to
        // four characters before the end.
        if (absFile.getFileName().contains(" ")) {
            String time = absFile.getFileName().substring(0, 18);
            String newtime = time.substring(0, 13) + ":" + time.substring(13, 15) + ":" + time.substring(15, 17);
            holder.adapter_contacts_records_time.setText(newtime);
            holder.adapter_contacts_records_mobel.setText(absFile.getFileName().substring(18, absFile.getFileName().length() - 4));
        } else {
            // A name without a space is shown whole, and the second text is cleared so a recycled
            // view keeps no value from an earlier row.
            holder.adapter_contacts_records_time.setText(absFile.getFileName());
            holder.adapter_contacts_records_mobel.setText("");
        }
        // A count appears only once setIntegers has supplied a map holding this exact file name;
        // otherwise the text is cleared, again because views are recycled.
        if (vCardGroups != null && absFile != null && vCardGroups.get(absFile.getFileName()) != null) {
            holder.adapter_contacts_records_num.setText("" + vCardGroups.get(absFile.getFileName()).size());
        } else {
            holder.adapter_contacts_records_num.setText("");
        }
        if (onItemClickListener != null) {
            //为View注册监听事件
            holder.adapter_contacts_records_two.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onClick(v, position);
                }
            });
            holder.adapter_contacts_records_recovery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onClick(v, position);
                }
            });
            holder.adapter_contacts_records_delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onItemClickListener.onClick(v, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public void onClick(View v) {
    }

    public void setmList(List<AbsFile> mList) {
        this.mList = mList;
    }

    /**
     * Replaces the count map; rows already on screen show the new counts only when they are bound
     * again.
     */
    public void setIntegers(Map<String, Map<String, VCard>> vCardGroups) {
        this.vCardGroups = vCardGroups;
    }
}
