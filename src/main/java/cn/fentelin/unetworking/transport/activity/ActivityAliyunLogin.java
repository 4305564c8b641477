/*
 * Collects an access key id and secret, lets the user pick a bucket fetched with them, verifies
 * the login and returns the credentials to the calling activity. Network work runs on plain
 * background threads that report back through mHandler by message code; the handler dismisses the
 * loading spinner and then updates views, shows a toast, or sets the result and finishes. Picking
 * a bucket also fills the region field with that bucket's external endpoint, and login requires
 * all four fields to be non-empty.
 */
package cn.fentelin.unetworking.transport.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.unetworking.R;
import cn.fentelin.unetworking.transport.model.server.OSSServer;
import cn.fentelin.unetworking.transport.util.ApplicationInfoUtil;
import cn.fentelin.unetworking.transport.util.AssetUtil;
import cn.fentelin.unetworking.transport.util.StringUtil;
import cn.fentelin.unetworking.transport.view.dialog.UCommonDialog;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.OSSUtils;
import com.alibaba.sdk.android.oss.model.ListBucketsRequest;
import com.alibaba.sdk.android.oss.model.ListBucketsResult;
import com.alibaba.sdk.android.oss.model.OSSBucketSummary;
import com.githang.statusbar.StatusBarCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityAliyunLogin extends Activity implements View.OnClickListener {
    private static final String TAG = "ActivityAliyunLogin";
    /**
     * Keys shared by the success message's Bundle and the result Intent extras, so callers read
     * the same names.
     */
    public static final String KEY_ACCESS_ID = "KEY_ACCESS_ID";
    public static final String KEY_ACCESS_SECRET = "KEY_ACCESS_SECRET";
    public static final String KEY_BUCKET_NAME = "KEY_BUCKET_NAME";
    public static final String KEY_REGION = "KEY_REGION";
    /**
     * Result code passed to setResult on successful login; callers compare onActivityResult's
     * resultCode with it.
     */
    public static final int RESULT_LOGIN = 324566;
    /**
     * Handler message codes; only their distinctness matters to the switch below.
     */
    private static final int MSG_LIST_BUCKETS = 321;
    private static final int MSG_LOGIN_SUCCESS = 495;
    private static final int MSG_LOGIN_FAILED = 783;
    private static final int MSG_LIST_FAILED = 7320;

    private EditText edt_access_id;
    private EditText edt_access_secret;
    private TextView tv_region;
    private TextView tv_bucket;
    private Button btn_login;
    /**
     * Name/endpoint pairs from the latest successful listing, kept so the picker callback can look
     * up the endpoint of the chosen name.
     */
    private List<Pair<String, String>> bucketList = new ArrayList<>();
    private UCommonDialog uCommonDialog;
    /**
     * Created during field initialisation, so it binds to the looper of the thread that constructs
     * the activity, the main thread, letting background threads touch views only through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LIST_BUCKETS:
                    uCommonDialog.dismissLoadingDialog();
                    // The raw cast in addAll relies on this check; an empty list still opens the
                    // picker with no entries.
                    if (msg.obj != null && (msg.obj instanceof List)) {
                        bucketList.clear();
                        bucketList.addAll((List) msg.obj);
                        // The picker shows names only: for pairs (a, x), (b, y) the array is {a,
                        // b}.
                        String[] buckets = new String[bucketList.size()];
                        for (int i = 0; i < bucketList.size(); i++) {
                            buckets[i] = bucketList.get(i).first;
                        }
                        uCommonDialog.showSelectBucketDialog(new UCommonDialog.DialogCallBack() {
                            @Override
                            public void ensure(Object data) {
                                tv_bucket.setText((String) data);
                                // Maps the chosen name back to its endpoint; the first pair with
                                // an equal name wins, so duplicates resolve to the earliest.
                                for (int i = 0; i < bucketList.size(); i++) {
                                    if (bucketList.get(i).first.equals(data)) {
                                        tv_region.setText(bucketList.get(i).second);
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void cancel() {

                            }
                        }, buckets);
                    }
                    break;
                case MSG_LOGIN_SUCCESS:
                    uCommonDialog.dismissLoadingDialog();
                    // Values come from the Bundle that doLoginAliyun attaches only on success.
                    String accessId = (String) msg.getData().get(KEY_ACCESS_ID);
                    String accessSecret = (String) msg.getData().get(KEY_ACCESS_SECRET);
                    String bucketName = (String) msg.getData().get(KEY_BUCKET_NAME);
                    String region = (String) msg.getData().get(KEY_REGION);
                    Intent gradeIntent = new Intent();
                    gradeIntent.putExtra(KEY_ACCESS_ID, accessId);
                    gradeIntent.putExtra(KEY_ACCESS_SECRET, accessSecret);
                    gradeIntent.putExtra(KEY_BUCKET_NAME, bucketName);
                    gradeIntent.putExtra(KEY_REGION, region);
                    // The credentials, bucket and region leave the screen only through this
                    // Intent, as extras under the KEY_ constants.
                    setResult(RESULT_LOGIN, gradeIntent);
                    finish();
                    break;
                case MSG_LOGIN_FAILED:
                    uCommonDialog.dismissLoadingDialog();
                    // Failure leaves the screen open with the fields intact so the user can retry.
                    Toast.makeText(ActivityAliyunLogin.this, R.string.privilege_grant_failed, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_LIST_FAILED:
                    uCommonDialog.dismissLoadingDialog();
                    Toast.makeText(ActivityAliyunLogin.this, R.string.bucket_list_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content must be set before initView looks views up, or findViewById returns null.
        setContentView(R.layout.activity_aliyun_login);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.blue), false);
        initActionBar();
        initView();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            // Inflating against a throwaway LinearLayout with attachToRoot false lets the custom
            // bar's root layout params resolve without attaching it anywhere.
            View view = LayoutInflater.from(this).inflate(R.layout.network_action_bar, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);
            TextView textView = (TextView) view.findViewById(R.id.network_tv_title);
            textView.setText(R.string.title_aliyun_login);

            ImageView imageView = (ImageView) view.findViewById(R.id.network_iv_back);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void initView() {
        edt_access_id = (EditText) findViewById(R.id.edt_access_id);
        edt_access_secret = (EditText) findViewById(R.id.edt_access_secret);
        // Only in debug builds, prefills both fields from a bundled asset when it yields non-empty
        // access_id and access_secret entries; otherwise the fields stay as the layout left them.
        if (ApplicationInfoUtil.isApkInDebug(this)) {
            String accountInfo = AssetUtil.readAsset(this, "aliyun_account_info.txt");
            if (!TextUtils.isEmpty(accountInfo)) {
                HashMap<String, String> accountInfoMap = StringUtil.splitIntoHash(accountInfo);
                String accessId = accountInfoMap.get("access_id");
                String accessSecret = accountInfoMap.get("access_secret");
                if (!TextUtils.isEmpty(accessId) && !TextUtils.isEmpty(accessSecret)) {
                    edt_access_id.setText(accessId);
                    edt_access_secret.setText(accessSecret);
                }
            }
        }
        tv_region = (TextView) findViewById(R.id.tv_region);
        tv_bucket = (TextView) findViewById(R.id.tv_bucket);
        btn_login = (Button) findViewById(R.id.btn_login);
        // Must be created here, before any click can reach getBuckets, doLoginAliyun or the
        // handler, all of which use it.
        uCommonDialog = new UCommonDialog(this);

        // The region field has no click listener; the bucket picker fills it.
        tv_bucket.setOnClickListener(this);
        btn_login.setOnClickListener(this);
    }

    /**
     * Validates the credentials, shows the spinner and lists buckets on a new thread; the result
     * returns as MSG_LIST_BUCKETS with (name, extranetEndpoint) pairs, or MSG_LIST_FAILED on a
     * client or service exception.
     */
    private void getBuckets() {
        // Copied into finals here because the worker thread and signer read them after this method
        // returns.
        final String accessId = edt_access_id.getText().toString();
        final String accessSecret = edt_access_secret.getText().toString();
        if (TextUtils.isEmpty(edt_access_id.getText()) || TextUtils.isEmpty(edt_access_secret.getText())) {
            Toast.makeText(this, R.string.access_info_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        uCommonDialog.showLoadingDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Pair<String, String>> buckets = new ArrayList<>();
                // Each request the client makes is signed locally with the entered id and secret
                // through OSSUtils.sign.
                OSSCustomSignerCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {
                    @Override
                    public String signContent(String content) {
                        String signStr = OSSUtils.sign(accessId, accessSecret, content);
                        Log.i(TAG, "oss utils result = " + signStr);
                        return signStr;
                    }
                };
                // The last argument is passed as null; a fresh client is built on each tap,
                // picking up the current field values.
                OSSClient oss = new OSSClient(ActivityAliyunLogin.this, credentialProvider, null);
                try {
                    // Blocking network call, which is why this runs off the main thread.
                    ListBucketsResult results = oss.listBuckets(new ListBucketsRequest(""));
                    Log.i(TAG, String.valueOf(results.getBuckets().size()));
                    for (OSSBucketSummary bucketSummary : results.getBuckets()) {
                        buckets.add(new Pair<String, String>(bucketSummary.name, bucketSummary.extranetEndpoint));
                    }
                    Message msg = Message.obtain();
                    msg.what = MSG_LIST_BUCKETS;
                    msg.obj = buckets;
                    mHandler.sendMessage(msg);
                } catch (ClientException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_LIST_FAILED);
                } catch (ServiceException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_LIST_FAILED);
                }
            }
        }).start();
    }

    /**
     * Requires id, secret, bucket and region to be non-empty, then builds an OSSServer from them
     * and runs its login on a new thread; a return of 1 means success, while anything else or an
     * IOException reports failure.
     */
    private void doLoginAliyun() {
        if (TextUtils.isEmpty(edt_access_id.getText()) || TextUtils.isEmpty(edt_access_secret.getText())
                || TextUtils.isEmpty(tv_bucket.getText()) || TextUtils.isEmpty(tv_region.getText())) {
            Toast.makeText(this, R.string.access_info_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        uCommonDialog.showLoadingDialog();
        final String accessId = edt_access_id.getText().toString();
        final String accessSecret = edt_access_secret.getText().toString();
        final String bucketName = tv_bucket.getText().toString();
        final String region = tv_region.getText().toString();
        final OSSServer server = new OSSServer.Builder(getApplicationContext())
                .setType(3400)
                .setAccessKeyId(accessId)
                .setAccessKeySecret(accessSecret)
                .setBucketName(bucketName)
                .setRegion(region)
                .build();
        // Obtained from mHandler on this thread with failure preset, so the worker only overwrites
        // what and data on success.
        final Message msg = mHandler.obtainMessage();
        msg.what = MSG_LOGIN_FAILED;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (server.login() == 1) {
                        msg.what = MSG_LOGIN_SUCCESS;
                        Bundle bundle = new Bundle();
                        bundle.putString(KEY_ACCESS_ID, accessId);
                        bundle.putString(KEY_ACCESS_SECRET, accessSecret);
                        bundle.putString(KEY_BUCKET_NAME, bucketName);
                        bundle.putString(KEY_REGION, region);
                        // Only the success path carries data; the handler's failure branch reads
                        // none.
                        msg.setData(bundle);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Sent on both the success and the failure path, so the handler dismisses the
                // spinner either way and finishes the screen on success.
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * Shared by the bucket label and the login button, routed by view id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            doLoginAliyun();
        } else if (v.getId() == R.id.tv_bucket) {
            getBuckets();
        }
    }
}
