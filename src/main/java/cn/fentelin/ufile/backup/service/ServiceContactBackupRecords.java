/*
 * Declares a service that only runs when started, since onBind returns null.
 */
package cn.fentelin.ufile.backup.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ServiceContactBackupRecords extends Service {

  // 不对外提供服务（bind）
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
