/*
 * Shows the share links stored in ShareLinkDb as a selectable list and lets the user copy one
 * link's download URL or delete the selected links. initrecycle loads the links into list and
 * builds select, a list of flags where index i marks list.get(i), then hands both to the adapter.
 * Row clicks and the select-all control change the flags and set num, and Refinsh then updates the
 * title, the select-all label and the bottom action bar to match. Deleting removes the chosen rows
 * from the database and the in-memory lists, then posts their uuids to the server. initActionBar
 * must run before initrecycle because it looks up the RecyclerView and title views the later code
 * uses.
 */
package cn.fentelin.ufile.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.adapter.BackupShareAdapter;
import cn.fentelin.ufile.database.ShareLinkDb;
import cn.fentelin.ufile.dialog.DialogAlertShare;
import cn.fentelin.ufile.dialog.DialogShareDetails;
import cn.fentelin.ufile.model.ShareLink;
import cn.fentelin.ufile.util.Contracts;
import cn.fentelin.ufile.util.StringUtils;
import cn.fentelin.ufile.util.ToastUtils;
import cn.fentelin.ufile.view.dialog.CommonDialog;

import com.ejlchina.okhttps.Mapper;
import com.ejlchina.okhttps.OkHttps;
import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityContactsBackupShare extends BaseActivity {
    private RecyclerView backup_share_recycle;
    private BackupShareAdapter adapter;
    private RelativeLayout backup_share_show;
    private TextView backup_share_cancal, backup_share_copy;
    private ShareLinkDb shareLinkDb;
    private SwipeRefreshLayout backup_sw;
    private CommonDialog commonDialog;
    /**
     * Kept index-aligned with select; cancal rebuilds both together so position i in the adapter
     * always refers to the same link in each.
     */
    private List<ShareLink> list;
    private List<Boolean> select;
    /**
     * Number of true entries in select; Refinsh reads it to decide what the title and bottom bar
     * show.
     */
    private int num = 0;
    private TextView tv_title,tv_select_all;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_backup_share);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        shareLinkDb = ShareLinkDb.getInstance();
        commonDialog = new CommonDialog(this);
        shareLinkDb.getLinks();
        initActionBar();
        // Runs after initActionBar, which assigns backup_share_recycle and tv_title; both are used
        // here and in Refinsh.
        initrecycle();
    }

    protected void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            //通过加载布局xml创建view对象
            @SuppressLint("InflateParams")
            View actionBarView = LayoutInflater.from(this).inflate(R.layout.action_bar_operator, new LinearLayout(this), false);
            //显示自定义布局
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            //给bar赋上自定义的view
            actionBar.setCustomView(actionBarView);
            tv_title = (TextView) actionBarView.findViewById(R.id.action_bar_operator_text_title);
            tv_title.setText(getResources().getText(R.string.share_manager));
            tv_select_all = (TextView) actionBarView.findViewById(R.id.action_bar_operator_text_operator);
            // Hidden at first; Refinsh shows it once at least one row is selected.
            tv_select_all.setVisibility(View.GONE);
            tv_select_all.setText(getResources().getText(R.string.select_files_select_all));
            tv_select_all.setOnClickListener(v -> {
                // Acts as a toggle: if the adapter is already in all-selected mode every flag is
                // cleared, otherwise every flag is set. A fresh list sized to the adapter's rows
                // replaces select, so the field and the adapter share the same list afterwards.
                if (adapter.isType_all()) {
                    adapter.setType_all(false);
                    select = new ArrayList<>();
                    for (int i = 0; i < adapter.getmList().size(); i++) {
                        select.add(false);
                    }
                    num = 0;
                    adapter.setSelect(select);
                } else {
                    adapter.setType_all(true);
                    select = new ArrayList<>();

                    for (int i = 0; i < adapter.getmList().size(); i++) {
                        select.add(true);
                    }
                    // With 3 links this sets num to 3, so Refinsh sees num == list.size() and
                    // switches the label to deselect-all.
                    num = select.size();
                    adapter.setSelect(select);
                }
                Refinsh();
                adapter.notifyDataSetChanged();
            });
            actionBarView.findViewById(R.id.action_bar_operator_iv_back).setOnClickListener(v -> ActivityContactsBackupShare.this.finish());
        }
        backup_share_copy=(TextView) findViewById(R.id.backup_share_copy);
        backup_share_cancal=(TextView) findViewById(R.id.backup_share_cancal);
        backup_share_show=(RelativeLayout) findViewById(R.id.backup_share_show);
        backup_share_recycle=(RecyclerView)findViewById(R.id.backup_share_recycle);
        backup_share_cancal.setOnClickListener(v -> cancal());
        backup_share_copy.setOnClickListener(v -> copy());


        // The refresh gesture only stops the spinner; the list is not reloaded from the database.
        backup_sw=(SwipeRefreshLayout)findViewById(R.id.backup_sw);
        backup_sw.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                // Without this the spinner would keep running, since nothing else ends the
                // refresh.
                backup_sw.setRefreshing(false);
            }
        });
    }

    private void copy() {
        // Refinsh enables the copy button only when exactly one row is selected, so in normal use
        // one URL is copied and one toast shown.
        for(int i=0;i<select.size();i++){
            if(select.get(i)){
                StringUtils.copy(ActivityContactsBackupShare.this, list.get(i).getDown_base_url());
                ToastUtils.showNoShort(getString(R.string.copy_success));
            }
        }
    }

    private void cancal() {
        new DialogAlertShare.Builder(this)
                .setTitle(getString(R.string.alert_window_tips))
                .showSubTitle(getString(R.string.share_delete))
                .setConfirmCallback(new DialogAlertShare.ConfirmCallback() {
                    @Override
                    public void confirm() {
                        // Runs after the user confirms in the alert dialog.
                        try {
                            commonDialog.showLoadingDialog(getResources().getString(R.string.deleting));
                            // Collects one {uuid, type} object per selected link for the server
                            // request.
                            JSONArray jsonArray=new JSONArray();

                            // Unselected rows go into these lists, so removal keeps list and
                            // select aligned. Example: links A,B,C with flags [true,false,true]
                            // become list [B] and select [false].
                            List<Boolean> tempSelect=new ArrayList<>();
                            List<ShareLink> tempList=new ArrayList<>();
                            for(int i=0;i<select.size();i++){
                                if(select.get(i)){
                                    JSONObject object=new JSONObject();
                                    object.put("uuid",list.get(i).getLink());
                                    // A link_type of 1 is sent as download; any other value is
                                    // sent as upload.
                                    if(list.get(i).getLink_type()==1){
                                        object.put("type","download");
                                    }else{
                                        object.put("type","upload");
                                    }
                                    jsonArray.put(object);
                                    // The local record is deleted at once, before the server
                                    // answers; the request below does not restore it on failure.
                                    shareLinkDb.deleteLink(list.get(i).getId());
                                    backup_share_show.setVisibility(View.GONE);
                                }else{
                                    tempSelect.add(select.get(i));
                                    tempList.add(list.get(i));
                                }
                            }
                            // All local work above is synchronous, so the loading dialog closes
                            // before the network call starts.
                            commonDialog.dismissLoadingDialog();
                            select=tempSelect;
                            list=tempList;
                            adapter.setmList(list);
                            adapter.setSelect(select);
                            // Every surviving row is unselected, so num is 0 and Refinsh hides the
                            // bar and restores the plain title.
                            num=0;
                            Refinsh();
                            adapter.notifyDataSetChanged();
                            // Posts the uuid array asynchronously; the UI has already been
                            // updated.
                            OkHttps.async(Contracts.getUrl("/?controller=explorer&operate=deleteLink"))
                                    .addBodyPara("uuid", jsonArray)
                                    .bind(this)
                                    .setOnResMapper((mapper) -> {
                                        // Reads data.result from the response; a success toast
                                        // appears only when it is true, and the whole response is
                                        // logged either way.
                                        Mapper data=mapper.getMapper("data");
                                        Boolean result=data.getBool("result");
                                        if(result){
                                            ToastUtils.showNoShort(getString(R.string.share_delete_success));
                                        }
                                        Log.e("TAG", "confirm: "+mapper);
                                    })
                                    .post();
                        }catch (Exception e){
                            // Failures while building the JSON or deleting are only printed.
                            e.printStackTrace();
                        }
                    }
                }).show();
    }

    private void initrecycle() {
        // Every flag starts false, one per stored link, so nothing is selected on entry.
        list = shareLinkDb.getLinks();
        select = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            select.add(false);
        }
        adapter = new BackupShareAdapter(list, this);
        adapter.setSelect(select);
        backup_share_recycle.setLayoutManager(new LinearLayoutManager(this));
        backup_share_recycle.setAdapter(adapter);
        adapter.setOnItemClickListener(new BackupShareAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                int id = view.getId();
                // Tapping the row itself or its select control toggles that row's flag.
                if (id == R.id.adapter_share || id == R.id.adapter_share_select) {
                    if (adapter.getSelect().get(position)) {
                        adapter.getSelect().set(position, false);
                    } else {
                        adapter.getSelect().set(position, true);
                    }
                    // num is recounted from all flags rather than adjusted by one, so it always
                    // matches them.
                    num = 0;
                    for (Boolean aBoolean : adapter.getSelect()) {
                        if (aBoolean) {
                            num++;
                        }
                    }
                    Refinsh();
                    // select is the same list the adapter holds, so this re-sets the toggled flags
                    // before the redraw.
                    adapter.setSelect(select);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        adapter.setOnItemLongClickListener(new BackupShareAdapter.OnItemLongClickListener() {
            @Override
            public void onLongClick(View view, int position) {
                // A long press on a row opens a details dialog for that link; its confirm callback
                // does nothing.
                if (view.getId() == R.id.adapter_share) {
                    new DialogShareDetails.Builder(ActivityContactsBackupShare.this)
                            .setShareLink(list.get(position))
                            .setConfirmCallback(new DialogShareDetails.ConfirmCallback() {
                                @Override
                                public void confirm() {

                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * Maps num to the UI. With 3 links: num 3 shows deselect-all, the bar and title "(3)" with
     * copy disabled; num 1 shows the bar with copy enabled; num 0 hides the bar and select-all and
     * resets the title.
     */
    private void Refinsh() {
        // The num > 0 check keeps an empty list from being treated as all selected.
        if (num == list.size() && num > 0) {
            adapter.setType_all(true);
            tv_select_all.setText(getResources().getText(R.string.select_files_deselect_all));
            tv_select_all.setVisibility(View.VISIBLE);
        } else {
            adapter.setType_all(false);
            tv_select_all.setText(getResources().getText(R.string.select_files_select_all));
        }
        // Copy is disabled for several selections because it is meant to copy a single link.
        if (num > 1) {
            backup_share_show.setVisibility(View.VISIBLE);
            backup_share_copy.setEnabled(false);
            tv_title.setText(getString(R.string.has_select) + "(" + num + ")");
        } else if (num == 1) {
            backup_share_show.setVisibility(View.VISIBLE);
            backup_share_copy.setEnabled(true);
            tv_select_all.setVisibility(View.VISIBLE);
            tv_title.setText(getString(R.string.has_select) + "(" + num + ")");
        } else {
            backup_share_show.setVisibility(View.GONE);
            tv_select_all.setVisibility(View.GONE);
            tv_title.setText(getResources().getText(R.string.share_manager));
            tv_select_all.setVisibility(View.GONE);
        }
    }
}
