/*
 * Orders list entries with folders before files, then by the current choice in the shared sort
 * subject. Sort 0 compares lowercase names; any other value compares file times. An even sortNum
 * gives names ascending or newest first, and an odd sortNum reverses the order.
 */
package cn.fentelin.ufile.util;

import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.Comparator;

/**
 * Description:
 * - In file list, the order:
 * - 1, Folder, the first part,
 * - 2, File, the latter part,
 * - and by name or modification time in a part.
 */
public class FileSorter implements Comparator<AbsFile> {

    @Override
    public int compare(AbsFile o1, AbsFile o2) {


        if (o1.isDirectory() && !o2.isDirectory())
            return -1;
        if (!o1.isDirectory() && o2.isDirectory())
            return 1;


        // Sort settings are read on every comparison, so each call follows the subject's current
        // state.
        int sort = MySubjects.getInstance().getSortSubject().getSort();
        int sortNum = MySubjects.getInstance().getSortSubject().getSortNum();
        //按照姓名排序
        if (sort == 0) {
            if (sortNum % 2 == 0) {
                return o1.getFileName().toLowerCase().compareTo(o2.getFileName().toLowerCase());
            } else {
                return -o1.getFileName().toLowerCase().compareTo(o2.getFileName().toLowerCase());
            }
        }
        //按照修改时间排序
        else {
            if (sortNum % 2 == 0) {
                // With an even sortNum, times 200 and 100 return -1, which places the newer entry
                // first.
                if (o1.getFileTime() == o2.getFileTime())
                    return 0;
                else if (o1.getFileTime() > o2.getFileTime())
                    return -1;
                else
                    return 1;
            } else {
                if (o1.getFileTime() == o2.getFileTime())
                    return 0;
                else if (o1.getFileTime() > o2.getFileTime())
                    return 1;
                else
                    return -1;
            }

        }

    }
}
