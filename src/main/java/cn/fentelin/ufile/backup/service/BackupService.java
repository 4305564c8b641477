/*
 * Runs as a bound Android service whose AIDL binder routes each call, by backup type code (photo,
 * video or files), to one of three auto-backup workers built in onCreate. The workers share the
 * backup destination held here, which is loaded at creation and pushed to all three whenever a
 * client changes or removes it. Each type has its own list of remote listeners, and the public
 * notify methods broadcast backup and monitoring events to the listeners of one type. Two
 * receivers react to a stop-monitoring broadcast and to connectivity changes, and onDestroy stops
 * the workers and unregisters both receivers.
 */
package cn.fentelin.ufile.backup.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import cn.fentelin.ufile.backup.BackupPathEntity;
import cn.fentelin.ufile.backup.BackupType;
import cn.fentelin.ufile.backup.IBackupListener;
import cn.fentelin.ufile.backup.IBackupService;
import cn.fentelin.ufile.backup.ProgressEntity;
import cn.fentelin.ufile.backup.service.auto.FileBackupService;
import cn.fentelin.ufile.backup.service.auto.IAutoBackupService;
import cn.fentelin.ufile.backup.service.auto.PhotoBackupService;
import cn.fentelin.ufile.backup.service.auto.VideoBackupService;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.ufile.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class BackupService extends Service {

  /**
   * Action of the broadcast that asks the service to stop monitoring one type; the receiver is
   * registered not-exported, so broadcasts from other apps do not reach it.
   */
  public static final String ACTION_AUTO_BACKUP_RECEIVER = "ACTION_AUTO_BACKUP_RECEIVER";
  /**
   * Int extra naming the BackupType code of the worker to stop; a missing extra reads as 0.
   */
  public static final String KEY_STOP_MONITORING = "KEY_STOP_MONITORING";

  private static final String TAG = "BACKUP_SERVICE";

  /**
   * The three workers are created once in onCreate and never replaced, so the binder methods and
   * receivers call them after creation without a null check.
   */
  private PhotoBackupService photoBackupService;
  private VideoBackupService videoBackupService;
  private FileBackupService fileBackupService;

  private StopAutoBackupReceiver stopAutoBackupReceiver;
  private NetworkConnectionReceiver networkConnectionReceiver;

  /**
   * RemoteCallbackList drops a registered listener by itself when the client process dies, so dead
   * clients are not broadcast to.
   */
  private RemoteCallbackList<IBackupListener> photoBackupListener = new RemoteCallbackList<>();
  private RemoteCallbackList<IBackupListener> videoBackupListener = new RemoteCallbackList<>();
  private RemoteCallbackList<IBackupListener> folderBackupListener = new RemoteCallbackList<>();

  /**
   * Null after removeBackupPath; otherwise the same object each worker was given.
   */
  private BackupPathEntity backupPathEntity;

  /**
   * Returned to every client in onBind; an unknown type code makes each method return false, null
   * or do nothing.
   */
  private IBinder binder = new IBackupService.Stub() {
    @Override
    public boolean startAutoBackup(int type) throws RemoteException {
			Log.i(TAG, "try to start service " + String.valueOf(type));
      IAutoBackupService service = getBackupServiceByKind(type);
      if (service == null){
				Log.i(TAG, "start service failed, null");
        return false;
      }

      // A second start is refused rather than restarting, so it returns false while the first
      // monitoring keeps running.
      if (service.isInMonitoring()) {
				Log.i(TAG, "start service failed, service already started");
        return false;
      }
      service.startMonitoring();
      return true;
    }

    @Override
    public boolean stopAutoBackup(int type) throws RemoteException {
      IAutoBackupService service = getBackupServiceByKind(type);
      if (service == null) return false;
      if (!service.isInMonitoring()) return false;
      service.stopMonitoring();
      return true;
    }

    @Override
    public boolean getIsInAutoBackup(int type) throws RemoteException {
      IAutoBackupService service = getBackupServiceByKind(type);
      if (service == null) return false;
      return service.isInMonitoring();
    }

    @Override
    public boolean getIsInBackup(int type) throws RemoteException {
      IAutoBackupService service = getBackupServiceByKind(type);
      if (service == null) return false;
      return service.isInBackup();
    }

    @Override
    public ProgressEntity getBackupProgress(int type) throws RemoteException {
      IAutoBackupService service = getBackupServiceByKind(type);
      if (service == null) return null;
      return service.getBackupProgress();
    }

    @Override
    public boolean doFullBackup(int type) throws RemoteException {
      Log.e(TAG, "doFullBackup: " + TAG);
      IAutoBackupService service = getBackupServiceByKind(type);
      if (service == null) return false;
      // A backup already running is left alone and true is still returned, so true means a backup
      // is in progress, not that a new one began.
      if (!service.isInBackup()) service.doFullBackup();
      return true;
    }

    @Override
    public boolean stopCurrentBackupTask(int type) throws RemoteException {
      Log.e(TAG, "stopCurrentBackupTask: ");
      IAutoBackupService service = getBackupServiceByKind(type);
      if (service == null) return false;
      // No state check here: any known type returns true even if no task is running.
      service.stopCurrentBackupTask();
      return true;
    }

    @Override
    public void modifyMonitorDirectories(int type, Map directories) throws RemoteException {
      IAutoBackupService service = getBackupServiceByKind(type);
      if (service == null) return;
      // The cast to HashMap is needed because setMonitorDirectories takes one; a Map of another
      // class would throw ClassCastException.
      service.setMonitorDirectories((HashMap) directories);
    }

    @Override
    public void modifyBackupPath(BackupPathEntity backupPathEntity) throws RemoteException {
      // Stored on the service first, then pushed to all three workers so every type backs up to
      // the same destination.
      BackupService.this.backupPathEntity = backupPathEntity;
      photoBackupService.setBackupPathEntity(backupPathEntity);
      videoBackupService.setBackupPathEntity(backupPathEntity);
      fileBackupService.setBackupPathEntity(backupPathEntity);
    }

    @Override
    public void removeBackupPath() throws RemoteException {
      BackupService.this.backupPathEntity = null;
      photoBackupService.removeBackupPathEntity();
      videoBackupService.removeBackupPathEntity();
      fileBackupService.removeBackupPathEntity();
    }

    @Override
    public void registerListener(int type, IBackupListener listener) throws RemoteException {
      // Type codes other than the BackupType ones are ignored without error.
      switch(type) {
        case BackupType.PHOTO:
          photoBackupListener.register(listener);
          break;
        case BackupType.VIDEO:
          videoBackupListener.register(listener);
          break;
        case BackupType.FILES:
          folderBackupListener.register(listener);
          break;
      }
    }

    @Override
    public void unregisterListener(int type, IBackupListener listener) throws RemoteException {
      // Unknown codes, or a listener never registered, leave the lists unchanged.
      switch(type) {
        case BackupType.PHOTO:
          photoBackupListener.unregister(listener);
          break;
        case BackupType.VIDEO:
          videoBackupListener.unregister(listener);
          break;
        case BackupType.FILES:
          folderBackupListener.unregister(listener);
          break;
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    Log.i(TAG, "service created");
    // Loaded before the workers are built, because each one takes the destination in its
    // constructor.
    backupPathEntity = Configurations.getBackupPathEntity(this);
    photoBackupService = new PhotoBackupService(this, backupPathEntity);
    videoBackupService = new VideoBackupService(this, backupPathEntity);
    fileBackupService = new FileBackupService(this, backupPathEntity);
    // Registered only after the workers exist, since both receivers call into them.
    registerBroadcastReceiver();
    NetworkUtil.refreshNetworkState(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.i(TAG, "bind service");
    return binder;
  }

  @Override
  public void onDestroy() {
    Log.e(TAG, "service destroyed");
    // Each worker gets onStop before the receivers are unregistered and the service goes away.
    photoBackupService.onStop();
    videoBackupService.onStop();
    fileBackupService.onStop();
    unregisterBroadcastReceiver();
    super.onDestroy();
  }

  private void registerBroadcastReceiver() {
    stopAutoBackupReceiver = new StopAutoBackupReceiver();
    // The flag only exists from API 33. RECEIVER_NOT_EXPORTED limits the stop action to broadcasts
    // sent from this app; before 33 the app's own signature permission does the same.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(stopAutoBackupReceiver, new IntentFilter(ACTION_AUTO_BACKUP_RECEIVER), Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(stopAutoBackupReceiver, new IntentFilter(ACTION_AUTO_BACKUP_RECEIVER),
          getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }
    networkConnectionReceiver = new NetworkConnectionReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(networkConnectionReceiver, filter);
  }

  private void unregisterBroadcastReceiver() {
    // The null checks let unregistering run only for receivers that were actually created.
    if (stopAutoBackupReceiver != null) unregisterReceiver(stopAutoBackupReceiver);
    if (networkConnectionReceiver != null) unregisterReceiver(networkConnectionReceiver);
  }

  IAutoBackupService getBackupServiceByKind(int kind) {
    // kind is a BackupType code. Any other code yields null, which every binder method treats as
    // failure.
    IAutoBackupService service = null;
    switch (kind) {
      case BackupType.PHOTO:
        service = photoBackupService;
        break;
      case BackupType.VIDEO:
        service = videoBackupService;
        break;
      case BackupType.FILES:
        service = fileBackupService;
        break;
      default:
        service = null;
        break;
    }
    return service;
  }

  /**
   * Same code-to-type mapping as getBackupServiceByKind, but for listener lists; an unknown code
   * gives null.
   */
  private RemoteCallbackList<IBackupListener> getCallbackListByType(int type) {
    RemoteCallbackList<IBackupListener> listener = null;
    switch(type) {
      case BackupType.PHOTO:
        listener = photoBackupListener;
        break;
      case BackupType.VIDEO:
        listener = videoBackupListener;
        break;
      case BackupType.FILES:
        listener = folderBackupListener;
        break;
      default:
        listener = null;
        break;
    }
    return listener;
  }

  // listeners

  public void notifyBackupStarted(int type) {
    RemoteCallbackList<IBackupListener> callbackList = getCallbackListByType(type);
    try {
      // A null list, from an unknown type, gives a count of 0, so the loop sends nothing.
      int count = callbackList != null ? callbackList.beginBroadcast() : 0;

      for (int i = 0; i < count; i++) {
        // Each listener is called in its own try, so one failing client does not stop delivery to
        // the rest.
        try {
          callbackList.getBroadcastItem(i).onNotifyBackupStarted();
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
      // finishBroadcast must pair with beginBroadcast before another broadcast can begin on the
      // same list.
      callbackList.finishBroadcast();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends difFileCount to every listener of the type; unlike notifyBackupStarted it has no outer
   * catch.
   */
  public void notifyDifFiles(int type, int difFileCount) {
    RemoteCallbackList<IBackupListener> callbackList = getCallbackListByType(type);
    int count = callbackList.beginBroadcast();
    for (int i = 0; i < count; i++) {
      try {
        callbackList.getBroadcastItem(i).onNotifyDifFiles(difFileCount);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
    callbackList.finishBroadcast();
  }

  public void notifyProgress(int type, ProgressEntity progress) {
    RemoteCallbackList<IBackupListener> callbackList = getCallbackListByType(type);
    try {
      int count = callbackList.beginBroadcast();
      for (int i = 0; i < count; i++) {
        try {
          callbackList.getBroadcastItem(i).onNotifyProgress(progress);
        } catch (RemoteException | RuntimeException e) {
          e.printStackTrace();
        }
      }
      callbackList.finishBroadcast();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Tells every listener of the type that the backup ended, with one try per listener.
   */
  public void notifyBackupFinished(int type) {
    RemoteCallbackList<IBackupListener> callbackList = getCallbackListByType(type);
    int count = callbackList.beginBroadcast();
    for (int i = 0; i < count; i++) {
      try {
        callbackList.getBroadcastItem(i).onNotifyBackupFinished();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
    callbackList.finishBroadcast();
  }

  /**
   * Logs the type code, then tells every listener of that type that monitoring began.
   */
  public void notifyMonitorStarted(int type) {
		Log.i(TAG, "SERVICE " + String.valueOf(type) + " started");
    RemoteCallbackList<IBackupListener> callbackList = getCallbackListByType(type);
    int count = callbackList.beginBroadcast();
    for (int i = 0; i < count; i++) {
      try {
        callbackList.getBroadcastItem(i).onNotifyMonitorStarted();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
    callbackList.finishBroadcast();
  }

  /**
   * Tells every listener of the type that monitoring ended; the steps are the same as in
   * notifyMonitorStarted.
   */
  public void notifyMonitorStopped(int type) {
    RemoteCallbackList<IBackupListener> callbackList = getCallbackListByType(type);
    int count = callbackList.beginBroadcast();
    for (int i = 0; i < count; i++) {
      try {
        callbackList.getBroadcastItem(i).onNotifyMonitorStopped();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
    callbackList.finishBroadcast();
  }

  // receivers

  class StopAutoBackupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A code that matches no case stops nothing.
      int which = intent.getIntExtra(KEY_STOP_MONITORING, 0);
      switch (which) {
        case BackupType.PHOTO:
          // Calls stopMonitoring directly, without the isInMonitoring check that the binder's
          // stopAutoBackup makes first.
          photoBackupService.stopMonitoring();
          break;
        case BackupType.VIDEO:
          videoBackupService.stopMonitoring();
          break;
        case BackupType.FILES:
          fileBackupService.stopMonitoring();
          break;
      }
    }
  }

  class NetworkConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Wifi is checked before mobile, so when both are connected the state becomes 0.
      ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      // network state: 0 = wifi, 1 = mobile, 2 = disconnected
      if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
        Log.i(TAG, "wifi connected");
        NetworkUtil.networkState = 0;
      } else if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()){
        Log.i(TAG, "mobile connected");
        NetworkUtil.networkState = 1;
      } else {
        Log.i(TAG, "disconnected");
        NetworkUtil.networkState = 2;
        // On disconnect, only each worker's running task is stopped; monitoring stays on. The null
        // checks cover a broadcast that arrives before the workers exist.
        if (fileBackupService != null) fileBackupService.stopCurrentBackupTask();
        if (videoBackupService != null) videoBackupService.stopCurrentBackupTask();
        if (photoBackupService != null) photoBackupService.stopCurrentBackupTask();
      }
    }
  }
}
