/*
 * One test per AbsFile, where accept returns true for files to keep.
 */
package cn.fentelin.unetworking.transport.model.file;

public interface AbsFileFilter {
    boolean accept(AbsFile file);
}
