/*
 * Filter that keeps only entries that are both directories and readable, rejecting plain files and
 * directories the app cannot read.
 */
package cn.fentelin.ufile.model;

import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;

public class FolderFilter implements AbsFileFilter {
  @Override
  public boolean accept(AbsFile file) {
    if (file.isReadable() && file.isDirectory()) {
      return true;
    }
    return false;
  }
}
