/*
 * Holds app-wide observable state shared between screens, with one Subject per concern, such as
 * view mode, current server, sort order, folder name, selected files and copy or move target.
 * getInstance lazily builds the single MySubjects, and each field creates its subject with the
 * matching ID_ constant. An observer attached to several subjects can therefore tell from
 * Update(id) which one fired. Setters only store values; observers hear of a change only when the
 * caller then calls Notify on that subject. CurrentServerSubject also writes the chosen server's
 * address into global Contracts fields and sets its isUnas flag from an asynchronous query to that
 * server.
 */
package cn.fentelin.ufile.subject;

import android.util.Log;

import cn.fentelin.ufile.application.BaseApplication;
import cn.fentelin.ufile.util.Contracts;
import cn.fentelin.ufile.util.TextUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.protocol.WebdavProtocol;

import com.ejlchina.okhttps.OkHttps;

import java.util.ArrayList;
import java.util.List;

public class MySubjects {


    /**
     * Passed to each subject's constructor and handed back to observers in Update; all values are
     * distinct.
     */
    public static final int ID_MODE = 0;
    public static final int ID_SERVER = 1;
    public static final int ID_SORT = 2;
    public static final int ID_CREATE_FOLDER = 3;
    public static final int ID_SELECTED_FILES = 4;
    public static final int ID_DELETE = 5;
    public static final int ID_RENAME = 6;
    public static final int ID_MOVE_TO = 7;
    public static final int ID_COPY_TO = 8;
    public static final int ID_DOWNLOAD_TASKS = 9;
    public static final int ID_UPLOAD_TASKS = 10;
    public static final int ID_TRANSMIT_TASKS = 11;
    public static final int ID_USER_FILES = 12;


    /**
     * Each subject is a non-static inner class, so it needs an enclosing instance like this one;
     * each getter returns the same object every time.
     */
    private ModeSubject modeSubject = new ModeSubject(ID_MODE);
    private CurrentServerSubject serverSubject = new CurrentServerSubject(ID_SERVER);
    private SortSubject sortSubject = new SortSubject(ID_SORT);
    private CreateFolderSubject createFolderSubject = new CreateFolderSubject(ID_CREATE_FOLDER);
    private SelectFileSubject selectFileSubject = new SelectFileSubject(ID_SELECTED_FILES);
    private UserFileSubject userFileSubject = new UserFileSubject(ID_USER_FILES);
    private DeleteConfirmSubject deleteConfirmSubject = new DeleteConfirmSubject(ID_DELETE);
    private RenameSubject renameSubject = new RenameSubject(ID_RENAME);
    private MoveToSubject moveToSubject = new MoveToSubject(ID_MOVE_TO);
    private CopyToSubject copyToSubject = new CopyToSubject(ID_COPY_TO);
    private DownloadTaskSubject downloadTaskSubject = new DownloadTaskSubject(ID_DOWNLOAD_TASKS);
    private UploadTaskSubject uploadTaskSubject = new UploadTaskSubject(ID_UPLOAD_TASKS);
    private TransmitTaskSubject transmitTaskSubject = new TransmitTaskSubject(ID_TRANSMIT_TASKS);

    /**
     * volatile, so the double-checked lock in getInstance never hands out a partly built object.
     */
    private static volatile MySubjects instance;

    private MySubjects() {
    }

    /**
     * Double-checked locking: the outer check keeps later calls free of the lock, and the inner
     * check stops two threads from each creating an instance.
     */
    public static MySubjects getInstance() {
        if (instance == null) {
            synchronized (MySubjects.class) {
                if (instance == null) {
                    instance = new MySubjects();
                }
            }
        }
        return instance;
    }

    public UserFileSubject getUserFileSubject() {
        return userFileSubject;
    }

    public ModeSubject getModeSubject() {
        return modeSubject;
    }

    public CurrentServerSubject getServerSubject() {
        return serverSubject;
    }

    public SortSubject getSortSubject() {
        return sortSubject;
    }

    public CreateFolderSubject getCreateFolderSubject() {
        return createFolderSubject;
    }

    public SelectFileSubject getSelectFileSubject() {
        return selectFileSubject;
    }

    public DeleteConfirmSubject getDeleteConfirmSubject() {
        return deleteConfirmSubject;
    }

    public RenameSubject getRenameSubject() {
        return renameSubject;
    }

    public MoveToSubject getMoveToSubject() {
        return moveToSubject;
    }

    public CopyToSubject getCopyToSubject() {
        return copyToSubject;
    }

    public DownloadTaskSubject getDownloadTaskSubject() {
        return downloadTaskSubject;
    }

    public UploadTaskSubject getUploadTaskSubject() {
        return uploadTaskSubject;
    }

    public TransmitTaskSubject getTransmitTaskSubject() {
        return transmitTaskSubject;
    }

    /**
     * Carries no data; Notify alone tells observers that something changed.
     */
    public class TransmitTaskSubject extends Subject {

        public TransmitTaskSubject(int id) {
            super(id);
        }
    }

    public class UploadTaskSubject extends Subject {

        public UploadTaskSubject(int id) {
            super(id);
        }
    }

    public class DownloadTaskSubject extends Subject {

        public DownloadTaskSubject(int id) {
            super(id);
        }
    }

    /**
     * Target folder for a copy; it stays null until set and is not cleared after use.
     */
    public class CopyToSubject extends Subject {

        private SmartPath path;

        public CopyToSubject(int id) {
            super(id);
        }

        public void setPath(SmartPath path) {
            this.path = path;
        }

        public SmartPath getPath() {
            return path;
        }
    }

    /**
     * Target folder for a move, kept apart from the copy target.
     */
    public class MoveToSubject extends Subject {

        private SmartPath path;

        public MoveToSubject(int id) {
            super(id);
        }

        public void setPath(SmartPath path) {
            this.path = path;
        }

        public SmartPath getPath() {
            return path;
        }
    }

    /**
     * Name entered for a rename, kept until the next set; setting it does not notify.
     */
    public class RenameSubject extends Subject {

        private String newName;

        public RenameSubject(int id) {
            super(id);
        }

        public void setNewName(String newName) {
            this.newName = newName;
        }

        public String getNewName() {
            return newName;
        }
    }

    /**
     * No payload; the event is carried only by calling Notify.
     */
    public class DeleteConfirmSubject extends Subject {

        public DeleteConfirmSubject(int id) {
            super(id);
        }
    }

    public class UserFileSubject extends Subject {

        private List<AbsFile> UserFiles = new ArrayList<>();
        private boolean fileAllSelected = false;

        public UserFileSubject(int id) {
            super(id);
        }


        /**
         * Adds absFile if absent and removes it otherwise, comparing with equals, so two calls
         * with the same file restore the list.
         */
        public void toggle(AbsFile absFile) {
            if (UserFiles.contains(absFile)) {
                UserFiles.remove(absFile);
            } else {
                UserFiles.add(absFile);
            }
        }

        /**
         * Returns the live list, so changes made by callers alter the subject's state directly.
         */
        public List<AbsFile> getUserFiles() {
            return UserFiles;
        }

        /**
         * Stores the caller's list object itself, so later toggles change that list.
         */
        public void setUserFiles(List<AbsFile> userFiles) {
            this.UserFiles = userFiles;
        }
    }

    /**
     * Selection used by file operations; the all-selected flag is kept separately and toggle never
     * changes it.
     */
    public class SelectFileSubject extends Subject {

        private List<AbsFile> selectedFiles = new ArrayList<>();
        private boolean fileAllSelected = false;

        public SelectFileSubject(int id) {
            super(id);
        }


        /**
         * Same add-or-remove rule as UserFileSubject.toggle, by equals.
         */
        public void toggle(AbsFile absFile) {
            if (selectedFiles.contains(absFile)) {
                selectedFiles.remove(absFile);
            } else {
                selectedFiles.add(absFile);
            }
        }

        public List<AbsFile> getSelectedFiles() {
            return selectedFiles;
        }

        public boolean isFileAllSelected() {
            return fileAllSelected;
        }

        public void setFileAllSelected(boolean fileAllSelected) {
            this.fileAllSelected = fileAllSelected;
        }
    }

    public class CreateFolderSubject extends Subject {

        private String folderName;

        public CreateFolderSubject(int id) {
            super(id);
        }

        public void setFolderName(String folderName) {
            this.folderName = folderName;
        }

        public String getFolderName() {
            return folderName;
        }
    }


    /**
     * mSortNum picks the sort key, SORT_NAME by default or SORT_TIME; mSort is a separate int
     * starting at 0 whose values come from callers.
     */
    public class SortSubject extends Subject {

        public final static int SORT_NAME = 0;
        public final static int SORT_TIME = 1;
        private int mSortNum = SORT_NAME;
        private int mSort = 0;

        public SortSubject(int id) {
            super(id);
        }


        public int getSortNum() {
            return mSortNum;
        }

        public void setSortNum(int sortNum) {
            mSortNum = sortNum;
        }

        public void setSort(int mSort) {
            this.mSort = mSort;
        }

        public int getSort() {
            return mSort;
        }
    }


    /**
     * View mode, MODE_VIEW at start or MODE_OPERATE; setMode accepts any int without checking.
     */
    public class ModeSubject extends Subject {

        public final static int MODE_VIEW = 0;
        public final static int MODE_OPERATE = 1;
        private int mMode = MODE_VIEW;

        public ModeSubject(int id) {
            super(id);
        }

        public void setMode(int mode) {
            mMode = mode;
        }

        public int getMode() {
            return mMode;
        }
    }

    /**
     * Starts as local with no server; isUnas becomes true only after a positive check for the
     * server that is still current.
     */
    public class CurrentServerSubject extends Subject {

        private AbsRemoteServer currentServer = null;
        private boolean isCurrentLocal = true;
        private boolean isUnas = false;

        public CurrentServerSubject(int id) {
            super(id);
        }

        public boolean isUnas() {
            return isUnas;
        }

        public void setUnas(boolean unas) {
            isUnas = unas;
        }

        /**
         * isUnas is cleared first, so a flag from the previous server never carries over. Only a
         * CommonProtocolServer with account info then fills the Contracts fields, and selectUnas
         * runs after them; other servers leave Contracts unchanged.
         */
        public void setCurrentServer(AbsRemoteServer currentServer) {
            this.currentServer = currentServer;
            setUnas(false);
            if (this.currentServer instanceof CommonProtocolServer
                    && this.currentServer.getAccountInfos() != null) {
                Contracts.PORT = ((CommonProtocolServer) this.currentServer).getPort() + "";
                Contracts.HEAD = "http://";
                // WebDAV servers use their own port for HTTP too; any other protocol gets 80.
                if (this.currentServer.getProtocol() instanceof WebdavProtocol) {
                    Contracts.PORT_HTTP = ((CommonProtocolServer) this.currentServer).getPort() + "";
                } else {
                    Contracts.PORT_HTTP = "80";
                }
                String host = ((CommonProtocolServer) this.currentServer).getHost();
                try {
                    if (host.startsWith("https://")) {
                        Contracts.HEAD = "https://";
                        host = host.substring(8);
                    } else if (host.startsWith("http://")) {
                        Contracts.HEAD = "http://";
                        host = host.substring(7);
                    }

                    if (host.contains("/")) {
                        host = host.substring(0, host.indexOf("/"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Contracts.BASIC_URL = host;
                selectUnas();
            }

        }


        public AbsRemoteServer getCurrentRemoteServer() {

            return currentServer;
        }

        /**
         * Independent of currentServer; setting a server does not change this flag.
         */
        public void setCurrentLocal(boolean currentLocal) {
            isCurrentLocal = currentLocal;
        }

        public boolean isCurrentLocal() {
            return isCurrentLocal;
        }

        /**
         * Sends the account user and password, each passed through TextUtil.encryptByPublicKey, as
         * body parameters in an async POST bound to the application context, with nothrow set.
         */
        private void selectUnas() {
            // Captures the server at call time; the callback sets isUnas only if the same server
            // is still current and data.result is true, so a late reply for an earlier server is
            // ignored.
            final AbsRemoteServer server = currentServer;
            try {
                String username = TextUtil.encryptByPublicKey(currentServer.getAccountInfos().getUser());
                String pwd = TextUtil.encryptByPublicKey(currentServer.getAccountInfos().getPassword());
                Log.e("TAG", "setCurrentServer: " + Contracts.getUrl("/?controller=explorer&operate=isUNas"));
                OkHttps.async(Contracts.getUrl("/?controller=explorer&operate=isUNas"))
                        .nothrow()
                        .bodyType("json")
                        .bind(BaseApplication.getContext())
                        .addBodyPara("username", username)
                        .addBodyPara("pwd", pwd)
                        .setOnResMapper(
                                mapper -> {
                                    Log.e("TAG", "selectUnas: "+ mapper.getMapper("data").getBool("result"));
                                    if (server == currentServer && mapper.getMapper("data").getBool("result")) {
                                        setUnas(true);
                                    }
                                }
                        ).post();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
