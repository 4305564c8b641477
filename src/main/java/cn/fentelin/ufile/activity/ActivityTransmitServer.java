/*
 * Reuses the folder picker of ActivityUploadServer and changes three of its steps: the title, how
 * the server is picked, and which tasks are queued. chooseServer offers every saved server except
 * the current one. login checks the chosen account on a background thread and, on success,
 * openServer browses that server from its root. On confirm, startTasks queues one server-to-server
 * task from each selected file into the chosen folder on mServer, which is the other server.
 */
package cn.fentelin.ufile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.transmitting.MyAbsTask;
import cn.fentelin.ufile.model.transmitting.NormalTask;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.ufile.util.TaskUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * "Transmit" of the operation popup on the Server tab and the categories: picks another saved
 * server and a folder on it, then sends the selected files and folders there server to server.
 */
public class ActivityTransmitServer extends ActivityUploadServer {

    @Override
    protected int getTitleResId() {
        return R.string.transmit_to_title;
    }

    @Override
    protected void chooseServer() {
        final List<AbsRemoteServer> servers = new ArrayList<>();
        // Servers are compared by identifier, so any entry with the current server's identifier is
        // left out of the choices.
        String currentId = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getServerIdentifier();
        for (AbsRemoteServer server : ServerContainer.getInstance().getServerList()) {
            if (!server.getServerIdentifier().equals(currentId)) {
                servers.add(server);
            }
        }
        // With no other server there is nothing to choose, so the screen closes instead of showing
        // an empty dialog.
        if (servers.isEmpty()) {
            Toast.makeText(this, R.string.transmit_no_other_server, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // names keeps the order of servers, so the index a tap gives maps straight back to
        // servers.get(which).
        String[] names = new String[servers.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = servers.get(i).getDisplayAddress();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.transmit_choose_server)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        login(servers.get(which));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of the dialog closes the screen, since no server has been
                        // opened and the picker would have nothing to list.
                        finish();
                    }
                })
                .show();
    }

    /**
     * The other server may not have been logged in yet in this run; a failed login closes the screen.
     */
    private void login(final AbsRemoteServer server) {
        // verifyAccount runs off the main thread; the toast, finish and openServer are posted back
        // with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // login() reports a refused account or an unreachable server mostly by its
                    // result, not by an exception; verifyAccount is true only for result 1.
                    if (!server.verifyAccount()) {
                        throw new IOException("login failed");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ActivityTransmitServer.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Browsing starts at the root. openServer keeps a start only if it lies
                        // strictly below the root, and the root itself gives a root copy either
                        // way.
                        openServer(server, server.getRootDir());
                    }
                });
            }
        }).start();
    }

    @Override
    protected void startTasks(SmartPath target) {
        for (AbsFile file : MySubjects.getInstance().getSelectFileSubject().getSelectedFiles()) {
            // Each selected file becomes one SERVER_TO_SERVER task whose destination is target on
            // mServer, the server picked here.
            TaskUtil.getInstance().insertTask(NormalTask.create(file, mServer, target, MyAbsTask.SERVER_TO_SERVER));
        }
        // Unlike the upload version, no upload folder is recorded for mServer here.
        MySubjects.getInstance().getTransmitTaskSubject().Notify();
    }
}
