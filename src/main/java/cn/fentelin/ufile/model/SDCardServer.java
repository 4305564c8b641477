/*
 * Local server rooted at a removable card found through StorageManager's getVolumePaths method,
 * called by reflection. getSDCardServer is the only way to build one: it asks for the volume list
 * and takes the second entry as the card. It returns null when there is no such entry or the entry
 * is empty.
 */
package cn.fentelin.ufile.model;

import android.content.Context;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SDCardServer extends LocalServer {

  private String root;

  private SDCardServer(Context context, String rootPath) {
    super(context);
    this.root = rootPath;
  }

  /**
   * Built from the stored root on each call, using the same string for the name path and the id
   * path.
   */
  @Override
  public SmartPath getRootDir() {
    return new SmartPath(root, root, true);
  }

  public static SDCardServer getSDCardServer(Context context) {
    String path = checkExtSDCard(context);
    if (!TextUtils.isEmpty(path)) {
      return new SDCardServer(context, path);
    }
    return null;
  }

  private static String checkExtSDCard(Context context) {
    String[] mPathVolumnes = getSDCard(context);
    if ((mPathVolumnes != null) && (mPathVolumnes.length > 1)) {
      return mPathVolumnes[1];
    }

    return null;
  }

  /**
   * Null when the reflective call fails, which getSDCardServer turns into a null server.
   */
  public static String[] getSDCard(Context context) {
    StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    try {
      Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
      getVolumePaths.setAccessible(true);//支持访问私有方法
      Object invoke = getVolumePaths.invoke(mStorageManager);
      return (String[]) invoke;

    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }

    return null;
  }
}
