/*
 * Integer codes for backup kinds, matched by BackupPathEntity.getCategoryPath.
 */
package cn.fentelin.ufile.backup;

public class BackupType {
    public static final int PHOTO = 0;
    public static final int VIDEO = 1;
    public static final int FILES = 2;
}
