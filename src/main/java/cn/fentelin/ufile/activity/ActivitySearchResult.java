/*
 * Each search runs on its own thread with a fresh SearchBreakPoint and a number. Found files come
 * back as messages to a Handler on the main thread, which adds them to results and refreshes the
 * list. Starting a new search or destroying the screen sets the old break point's flag, and the
 * number on each message lets the Handler drop anything an older search still sends. initPath
 * fixes the server and folder once in onCreate; subclasses replace initPath, search and resultOf.
 */
package cn.fentelin.ufile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.adapter.AdapterFile;
import cn.fentelin.ufile.model.MyLocalHostServer;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.unetworking.transport.callback.SearchCallback;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.BreakPoint;

import com.githang.statusbar.StatusBarCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds files whose names contain a keyword, in the current folder (KEY_NAME_PATH, KEY_ID_PATH) or,
 * with IS_ROOT, in the whole storage of that folder or the whole current server (IS_LOCAL_SERVER
 * picks the local storage). A tapped result is returned with result code 999: its folder's name and
 * id paths and its name and id. ActivitySearchCategory is this screen over the files of a category.
 */
public class ActivitySearchResult extends BaseActivity {
    /**
     * ActivitySearchCategory returns this code too, but its extras hold full name and id paths
     * instead.
     */
    public static final int RESULT_LOCATE = 999;
    private static final int WHAT_FOUND = 1;
    private static final int WHAT_END = 2;

    private AbsServer server;
    private SmartPath searchPath;
    private EditText et_keyword;
    TextView tv_state;
    final List<AbsFile> results = new ArrayList<>();
    AdapterFile adapterFile;
    private SearchBreakPoint breakPoint;
    /**
     * Counts the searches started; only messages carrying the newest number are handled.
     */
    private int searchId = 0;

    /**
     * arg1 is the number of the search a message belongs to, so results of a stopped search are
     * dropped.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message from a search that has since been replaced is ignored here.
            if (msg.arg1 != searchId) {
                return;
            }
            switch (msg.what) {
                case WHAT_FOUND:
                    results.add((AbsFile) msg.obj);
                    adapterFile.notifyDataSetChanged();
                    break;
                case WHAT_END:
                    // The final count appears only once the search reports its end.
                    tv_state.setText(getString(R.string.search_result_count, results.size()));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.action_bar_blue), false);
        // Runs before any view is looked up, and sets server and searchPath for every later
        // search.
        initPath(getIntent());
        et_keyword = findViewById(R.id.et_keyword);
        tv_state = findViewById(R.id.tv_state);
        ListView lv_result = findViewById(R.id.lv_result);
        adapterFile = new AdapterFile(this, results);
        lv_result.setAdapter(adapterFile);
        lv_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight into results, which is the adapter's own list.
                setResult(RESULT_LOCATE, resultOf(results.get(position)));
                finish();
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(et_keyword.getText().toString().trim());
            }
        });
    }

    Intent resultOf(AbsFile file) {
        return new Intent().putExtra("RESULT_FOLDER_NAME_PATH", file.getFolder().namePath())
                .putExtra("RESULT_FOLDER_ID_PATH", file.getFolder().idPath())
                .putExtra("RESULT_FILE_NAME", file.getFileName())
                .putExtra("RESULT_FILE_ID", file.getFileId());
    }

    /**
     * The folder path is rebuilt below the storage or server root it starts with, e.g.
     * "//storage/emulated/0/DCIM" becomes the root "/storage/emulated/0" plus "DCIM".
     */
    void initPath(Intent intent) {
        String namePath = intent.getStringExtra("KEY_NAME_PATH");
        String idPath = intent.getStringExtra("KEY_ID_PATH");
        SmartPath root;
        if (intent.getBooleanExtra("IS_LOCAL_SERVER", false)) {
            MyLocalHostServer local = MyLocalHostServer.getInstance();
            server = local;
            // The memory card root is taken only when a card is present and the path starts with
            // the card's name path; any other path counts as internal storage.
            root = local.isHasSdcard() && namePath.startsWith(local.getSdcardRootDir().namePath())
                    ? local.getSdcardRootDir() : local.getInternalRootDir();
        } else {
            server = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
            root = server.getRootDir();
        }
        // Below the root, the name and id strings are each cut at the length of the root's own
        // path, so both must start with the root's paths.
        searchPath = intent.getBooleanExtra("IS_ROOT", false) ? root : root.copy().appendSelf(
                namePath.substring(root.namePath().length()), idPath.substring(root.idPath().length()), true);
    }

    void search(final String keyword) {
        // An empty keyword leaves the current results in place; the caller has already trimmed it,
        // so an all-blank one is ignored too.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        // The old search is told to stop before results are cleared; messages it has already sent
        // are still filtered out by number.
        stopSearch();
        results.clear();
        adapterFile.notifyDataSetChanged();
        tv_state.setText(R.string.search_result_searching);
        // Both the field and the thread hold this break point, so a later stopSearch reaches the
        // search that is running.
        final SearchBreakPoint point = breakPoint = new SearchBreakPoint();
        final int id = ++searchId;
        // Lowercased once here; the filter compares it with each lowercased file name, so matching
        // ignores case.
        final String lowerKeyword = keyword.toLowerCase();
        new Thread(new Runnable() {
            @Override
            public void run() {
                server.searchFilesAt(searchPath, keyword, new AbsFileFilter() {
                    @Override
                    public boolean accept(AbsFile file) {
                        return file.getFileName().toLowerCase().contains(lowerKeyword);
                    }
                }, point, new SearchCallback() {
                    @Override
                    public void onSearchBegin() {
                    }

                    @Override
                    public void onFindAbsFile(AbsFile file) {
                        // Sent through the Handler so that results is changed on the main thread.
                        mHandler.obtainMessage(WHAT_FOUND, id, 0, file).sendToTarget();
                    }

                    @Override
                    public void onSearchEnd() {
                        mHandler.obtainMessage(WHAT_END, id, 0).sendToTarget();
                    }
                });
            }
        }).start();
    }

    private void stopSearch() {
        if (breakPoint != null) {
            breakPoint.shouldStop = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the running search so it does not keep working after the screen is gone.
        stopSearch();
        super.onDestroy();
    }

    class SearchBreakPoint extends BreakPoint {
        /**
         * volatile, so a stop set on the main thread is seen by the search thread through
         * checkShouldBreak.
         */
        volatile boolean shouldStop = false;

        @Override
        public boolean checkShouldBreak() {
            return shouldStop;
        }
    }
}
