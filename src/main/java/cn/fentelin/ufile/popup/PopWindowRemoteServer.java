/*
 * A popup listing the saved servers, opened above an anchor view. The list is fetched from
 * ServerContainer once, in the constructor, and the adapter indexes that same reference. show()
 * therefore only redraws the rows. A row tap stores that server in the shared server subject and
 * notifies observers. The add button dismisses the popup and starts ActivityThirdPartyOAuth for a
 * result.
 */
package cn.fentelin.ufile.popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityMain;
import cn.fentelin.ufile.activity.ActivityThirdPartyOAuth;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import java.util.List;

/**
 * The saved servers, shown above the server tab. Picking one makes it the current server; "add"
 * opens the add-server screen, whose result ActivityMain reads for REQUEST_ADD_SERVER.
 */
public class PopWindowRemoteServer extends PopupWindow implements AdapterView.OnItemClickListener, View.OnClickListener {
    private Activity activity;
    private View anchor;
    /**
     * Turns the anchor's top into a distance from the bottom edge in show().
     */
    private int screenHeight;
    /**
     * Not fetched again; every later show() draws rows from this reference.
     */
    private List<AbsRemoteServer> servers;
    private ServerAdapter adapter = new ServerAdapter();

    public PopWindowRemoteServer(Activity activity, View anchor, View contentView, int width, int height,
                                 boolean focusable, int screenHeight) {
        super(contentView, width, height, focusable);
        this.activity = activity;
        this.anchor = anchor;
        this.screenHeight = screenHeight;
        setBackgroundDrawable(new ColorDrawable(0));
        servers = ServerContainer.getInstance().getServerList();
        ListView lv_servers = (ListView) contentView.findViewById(R.id.lv_servers);
        lv_servers.setAdapter(adapter);
        lv_servers.setOnItemClickListener(this);
        contentView.findViewById(R.id.tv_add_server).setOnClickListener(this);
    }

    /**
     * Opens with its bottom edge on the top of the anchor (the server tab).
     */
    public void show() {
        // Redrawn on each opening, so the selection mark follows whichever server is current now.
        adapter.notifyDataSetChanged();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // With BOTTOM gravity, y is measured up from the bottom edge. For example, screenHeight
        // 1920 and anchor top 1800 give y = 120, so the popup's bottom sits on the anchor's top.
        showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT, location[0], screenHeight - location[1]);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();
        // position indexes servers directly, matching the adapter, which reads the same list.
        MySubjects.getInstance().getServerSubject().setCurrentServer(servers.get(position));
        MySubjects.getInstance().getServerSubject().Notify();
    }

    @Override
    public void onClick(View v) {
        dismiss();
        Intent intent = new Intent(activity, ActivityThirdPartyOAuth.class);
        activity.startActivityForResult(intent, ActivityMain.REQUEST_ADD_SERVER);
    }

    /**
     * Rows come straight from servers; each item id is its position.
     */
    class ServerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return servers.size();
        }

        @Override
        public Object getItem(int position) {
            return servers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only its icon, text and selection are reset.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_remote_server, parent, false);
            }
            AbsRemoteServer server = servers.get(position);
            ((ImageView) convertView.findViewById(R.id.iv_server_icon))
                    .setImageResource(ServerContainer.getServerResId(server));
            // 服务器标识设置为别名时显示别名（有别名的话），否则显示地址
            String name = server.getDisplayAddress();
            if (Configurations.getServerIdentifier() == Configurations.SERVER_IDENTIFY_ALIAS
                    && server instanceof CommonProtocolServer
                    && !TextUtils.isEmpty(((CommonProtocolServer) server).getAlias())) {
                name = ((CommonProtocolServer) server).getAlias();
            }
            ((TextView) convertView.findViewById(R.id.tv_server_name)).setText(name);
            // The current server is marked.
            convertView.setSelected(server == MySubjects.getInstance().getServerSubject().getCurrentRemoteServer());
            return convertView;
        }
    }
}
