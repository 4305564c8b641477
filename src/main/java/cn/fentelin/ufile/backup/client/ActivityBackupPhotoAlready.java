/*
 * Shows the stored backup records for one category and lets the user clear them. onCreate reads
 * the category from the "type" extra, builds a custom action bar whose title depends on it, and
 * fills the recycler from RecordsDb rows queried by the category's string form. The clear-all
 * action asks for confirmation, deletes that category's rows and rebuilds the adapter, so the list
 * then shows a fresh query. Pull-to-refresh is turned off, so that rebuild is the only way the
 * list changes.
 */
package cn.fentelin.ufile.backup.client;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.BaseActivity;
import cn.fentelin.ufile.backup.adapter.RecordsAdapter;
import cn.fentelin.ufile.backup.carddavdb.RecordsDb;
import cn.fentelin.ufile.dialog.DialogAlert;

import com.githang.statusbar.StatusBarCompat;

public class ActivityBackupPhotoAlready extends BaseActivity{

    private static final String TAG = "BackupPhotoAlready";
    private RecyclerView backup_records_recycle;
    private SwipeRefreshLayout backup_records_sw;
    private RecordsAdapter recordsAdapter;
    private RecordsDb db;
    /**
     * Category code from the intent, 0 when the extra is absent; the title switch maps 0, 1 and 2
     * to photo, video and file titles, and the same number as a string keys both the query and the
     * delete.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_records);
        db = RecordsDb.getInstance();
        // Read before initActionBar and initrecycle, because the title and the query both depend
        // on it.
        type = getIntent().getIntExtra("type", 0);
        initActionBar();

        backup_records_recycle = (RecyclerView) this.findViewById(R.id.backup_records_recycle);
        backup_records_sw = (SwipeRefreshLayout) this.findViewById(R.id.backup_records_sw);
        backup_records_sw.setEnabled(false);


        initrecycle();
    }

    private void initrecycle(){
        // Each call builds a new adapter over a new query, so calling it again after a delete
        // replaces the list; for type 1 the query key is "1".
        recordsAdapter = new RecordsAdapter(db.getResouds(type+""),this);
        backup_records_recycle.setLayoutManager(new LinearLayoutManager(this));
        backup_records_recycle.setAdapter(recordsAdapter);
    }

    protected void initActionBar() {
        ActionBar actionBar = getActionBar();
        StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.action_bar_blue), false);
        if (actionBar != null) {
            View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_initial_dir,
                    new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(customView);
            TextView tv_title = ((TextView) customView.findViewById(R.id.tv_title));
            // A type outside 0 to 2 matches no case and keeps the layout's own title text.
            switch (type){
                case 0:
                    tv_title.setText(R.string.backup_photo_record);
                    break;
                case 1:
                    tv_title.setText(R.string.backup_video_record);
                    break;
                case 2:
                    tv_title.setText(R.string.backup_file_record);
                    break;
            }
            TextView tvAction = (TextView) customView.findViewById(R.id.tv_cancel);
            tvAction.setText(R.string.task_clear_all);

            View ivAction = customView.findViewById(R.id.iv_action);
            ivAction.setOnClickListener(view -> {
                finish();
            });

            tvAction.setOnClickListener(view -> {
                delete();
            });
        }
    }

    private void delete(){
        new DialogAlert.Builder(this)
                .setTitle(getString(R.string.backup_delete_records))
                .setConfirmPrompt(R.string.confirm)
                .setCancelPrompt(R.string.cancel)
                .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                    @Override
                    public void confirm() {
                        int result = db.deleteType(type + "");
                        // A result of -1 leaves the list untouched; any other value, including
                        // zero rows deleted, reloads it.
                        if (result != -1){
                            initrecycle();
                        }
                    }
                })
                .show();
    }

}
