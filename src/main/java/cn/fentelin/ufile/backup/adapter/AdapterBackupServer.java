/*
 * Feeds a list view with the saved remote servers, showing each server's icon, address and user.
 * Count, item and row all read ServerContainer's shared list on each call instead of keeping a
 * copy, so the rows follow that list as it is when the view asks.
 */
package cn.fentelin.ufile.backup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

/**
 * One row per saved server (ServerContainer), in list order, so a position is a server index.
 */
public class AdapterBackupServer extends BaseAdapter {
    private Context context;

    public AdapterBackupServer(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return ServerContainer.getInstance().getServerList().size();
    }

    @Override
    public Object getItem(int position) {
        return ServerContainer.getInstance().getServerList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is also the index into ServerContainer's list, so it serves as the id while
        // that list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is given. Every field is then overwritten,
        // so no previous server's data shows through.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_backup_server, parent, false);
        }
        AbsRemoteServer server = (AbsRemoteServer) getItem(position);
        ((ImageView) convertView.findViewById(R.id.iv_server)).setImageResource(ServerContainer.getServerResId(server));
        ((TextView) convertView.findViewById(R.id.tv_server_name)).setText(server.getDisplayAddress());
        ((TextView) convertView.findViewById(R.id.tv_server_user)).setText(server.getDisplayUser());
        return convertView;
    }
}
