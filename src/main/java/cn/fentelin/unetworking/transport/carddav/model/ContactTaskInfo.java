/*
 * Collects sync tasks in insertion order, tagging changed pairs with 7 and one-sided contacts with
 * 6.
 */
package cn.fentelin.unetworking.transport.carddav.model;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.cardme.vcard.VCard;

/**
 * 比对本地与服务器后得到的任务列表
 */
public class ContactTaskInfo {
    private final List<ContactTaskItem> items = new ArrayList<>();

    //两侧都有且有变更
    public void update(LocalContactInfo localContactInfo, VCardInfo vCardInfo) {
        items.add(new ContactTaskItem(7, localContactInfo, vCardInfo, null));
    }

    //只在本地或只在服务器
    public void addOrDelete(LocalContactInfo localContactInfo, VCardInfo vCardInfo) {
        items.add(new ContactTaskItem(6, localContactInfo, vCardInfo, null));
    }

    //只在服务器文件中的名片
    public void addOrDelete2(LocalContactInfo localContactInfo, VCard vCard) {
        // Keeps the parsed card itself rather than its server info, so the item's vCardInfo is
        // null.
        items.add(new ContactTaskItem(6, localContactInfo, null, vCard));
    }
}
