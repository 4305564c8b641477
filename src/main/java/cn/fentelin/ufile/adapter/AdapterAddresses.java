/*
 * Binds each discovered host entry to a list row that shows the host name, the address and one
 * icon for each protocol whose port was found open. getView inflates the row layout only when no
 * recycled view is passed in, and keeps that row's child views in a ViewHolder stored as the row's
 * tag. On every bind it hides all six protocol icons, then turns on the ones that match the
 * entry's validPorts. The adapter keeps the caller's list by reference, so it reads whatever that
 * list holds each time it binds a row.
 */
package cn.fentelin.ufile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityDiscoverServer;

import java.util.List;

public class AdapterAddresses extends BaseAdapter {
    private Context context;
    private List<ActivityDiscoverServer.ItemAddressEntity> addressList;
    private int type;

    /**
     * addressList is stored as given and not copied. It must be non-null, because getCount and
     * getView read it with no check.
     */
    public AdapterAddresses(Context context, List<ActivityDiscoverServer.ItemAddressEntity> addressList, int type) {
        this.context = context;
        this.addressList = addressList;
        this.type = type;
    }

    @Override
    public int getCount() {
        return addressList.size();
    }

    @Override
    public Object getItem(int position) {
        return addressList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id, so an id follows a position, not a host, when
        // the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only a freshly inflated row pays for the findViewById lookups. A recycled row gets its
        // cached holder back from its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_discovered_addresses, null);
            ImageView iv_samba = (ImageView) convertView.findViewById(R.id.iv_samba);
            ImageView iv_ftp = (ImageView) convertView.findViewById(R.id.iv_ftp);
            ImageView iv_ftpis = (ImageView) convertView.findViewById(R.id.iv_ftps);
            ImageView iv_sftp = (ImageView) convertView.findViewById(R.id.iv_sftp);
            ImageView iv_webdav = (ImageView) convertView.findViewById(R.id.iv_webdav);
            ImageView iv_nfs = (ImageView) convertView.findViewById(R.id.iv_nfs);

            TextView tv_host = (TextView) convertView.findViewById(R.id.tv_host);
            TextView tv_address = (TextView) convertView.findViewById(R.id.tv_address);
            holder = new ViewHolder();
            holder.iv_samba = iv_samba;
            holder.iv_ftp = iv_ftp;
            holder.iv_ftpis = iv_ftpis;
            holder.iv_sftp = iv_sftp;
            holder.iv_webdav = iv_webdav;
            holder.iv_nfs = iv_nfs;

            holder.tv_host = tv_host;
            holder.tv_address = tv_address;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //初始化
        holder.iv_samba.setVisibility(View.GONE);
        // Every icon is hidden first because a recycled row still shows the icons of the host it
        // displayed before. Without this reset, stale protocol marks would stay on screen.
        holder.iv_ftp.setVisibility(View.GONE);
        holder.iv_ftpis.setVisibility(View.GONE);
        holder.iv_sftp.setVisibility(View.GONE);
        holder.iv_webdav.setVisibility(View.GONE);
        holder.iv_nfs.setVisibility(View.GONE);
        //设置
        // Ports: 445 samba, 21 ftp, 990 ftps, 22 sftp, 80 webdav, 111 nfs
        for (int port : addressList.get(position).validPorts) {
            if (port == 445) {
                holder.iv_samba.setVisibility(View.VISIBLE);
            } else if (port == 21) {
                holder.iv_ftp.setVisibility(View.VISIBLE);
            } else if (port == 990) {
                holder.iv_ftpis.setVisibility(View.VISIBLE);
            } else if (port == 22) {
                holder.iv_sftp.setVisibility(View.VISIBLE);
            } else if (port == 80) {
                holder.iv_webdav.setVisibility(View.VISIBLE);
            } else if (port == 111) {
                holder.iv_nfs.setVisibility(View.VISIBLE);
            }
        }
        holder.tv_host.setText(addressList.get(position).hostName);
        holder.tv_address.setText(addressList.get(position).hostAddress);
        return convertView;
    }

    /**
     * Holds one row's eight child views so that rebinding skips the lookups. Each inflated row
     * carries exactly one instance in its tag.
     */
    class ViewHolder {
        ImageView iv_samba;
        ImageView iv_ftp;
        ImageView iv_ftpis;
        ImageView iv_sftp;
        ImageView iv_webdav;
        ImageView iv_nfs;
        TextView tv_host;
        TextView tv_address;
    }
}
