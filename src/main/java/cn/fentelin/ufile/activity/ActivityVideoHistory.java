/*
 * Lists the saved video history in a two-line list and plays a tapped entry again. onResume
 * refreshes the adapter each time the screen comes back. open turns an entry into an AbsFile:
 * either a local File, or a path on the current remote server. It then makes that file the only
 * selected file and starts VideoPreview with the entry's source value and saved position. An entry
 * that can no longer be reached (a missing local file, or a server entry while another server or
 * none is current) gets a toast, and nothing is opened.
 */
package cn.fentelin.ufile.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.ImageItemFile;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.model.VideoHistoryItem;
import cn.fentelin.ufile.preview.VideoPreview;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.VideoHistoryContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import com.githang.statusbar.StatusBarCompat;

import java.io.File;
import java.util.List;

/**
 * The videos played before, the last one first, with where each was left. A tap plays the video
 * again from there: a local one if its file is still there, a server one if it was played on the
 * current server.
 */
public class ActivityVideoHistory extends BaseActivity {
    private List<VideoHistoryItem> items;
    private ArrayAdapter<VideoHistoryItem> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_history);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        initActionBar();
        items = VideoHistoryContainer.getInstance().getHistoryList();
        // The built-in two-line row is used, and getView fills both lines itself: the first with
        // the name, the second with video_history_position formatted from playtime and percent.
        adapter = new ArrayAdapter<VideoHistoryItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                VideoHistoryItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(
                        getString(R.string.video_history_position, item.getPlaytime(), item.getPercent()));
                return view;
            }
        };
        ListView lv_history = findViewById(R.id.lv_history);
        // tv_empty is shown in place of the list while the history has no entries.
        lv_history.setEmptyView(findViewById(R.id.tv_empty));
        lv_history.setAdapter(adapter);
        lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry comes from items, the list the adapter was built with, so the row
                // tapped matches the entry opened.
                open(items.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A video played from here has moved to the top with its new position.
        adapter.notifyDataSetChanged();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            View view = LayoutInflater.from(this)
                    .inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);
            ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.settings_video_history);
            view.findViewById(R.id.iv_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void open(VideoHistoryItem item) {
        AbsFile file;
        // A from value of 1 is handled as a local file path in getUrl(); any other value is
        // handled as a path on a remote server.
        if (item.getFrom() == 1) {
            File local = new File(item.getUrl());
            // A local file that has been deleted or moved since it was played gets a toast and is
            // not opened.
            if (!local.exists()) {
                Toast.makeText(this, R.string.file_not_exists, Toast.LENGTH_SHORT).show();
                return;
            }
            file = new LocalFileAdapter(MyLocalHostServer.getInstance(), local);
        } else {
            AbsRemoteServer server = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
            // The entry's server string must equal the one VideoPreview.historyServer builds for
            // the current server; otherwise the URL cannot be resolved there.
            if (server == null || !VideoPreview.historyServer(server).equals(item.getServer())) {
                Toast.makeText(this, R.string.video_history_other_server, Toast.LENGTH_SHORT).show();
                return;
            }
            // The URL is used as both the name path and the id path of the SmartPath.
            file = new ImageItemFile(new SmartPath(item.getUrl(), item.getUrl(), true));
        }
        // The player takes its list from the selection.
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
        MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().add(file);
        Intent intent = new Intent(this, VideoPreview.class);
        intent.putExtra("name", file.getFileName());
        // The source value and saved position are passed through unchanged as the type and
        // tag_position extras.
        intent.putExtra("type", item.getFrom());
        intent.putExtra("tag_position", item.getCurrPosition());
        startActivity(intent);
    }
}
