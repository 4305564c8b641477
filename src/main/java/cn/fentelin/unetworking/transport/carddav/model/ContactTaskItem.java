/*
 * Immutable record of one sync task: an operation code, the local contact, and either the server
 * card info or a parsed card, any of which may be null.
 */
package cn.fentelin.unetworking.transport.carddav.model;

import net.sourceforge.cardme.vcard.VCard;

/**
 * 一项同步任务：6为只在一侧存在的新增项，7为两侧都变更的冲突项
 */
public class ContactTaskItem {
    /**
     * 6 or 7 as set by ContactTaskInfo; the constructor checks no value.
     */
    private final int operateType;
    private final LocalContactInfo localContactInfo;
    private final VCardInfo vCardInfo;
    private final VCard vCard;

    public ContactTaskItem(int operateType, LocalContactInfo localContactInfo, VCardInfo vCardInfo, VCard vCard) {
        this.operateType = operateType;
        this.localContactInfo = localContactInfo;
        this.vCardInfo = vCardInfo;
        this.vCard = vCard;
    }

    public int getOperateType() {
        return operateType;
    }

    public LocalContactInfo getLocalContactInfo() {
        return localContactInfo;
    }

    public VCardInfo getvCardInfo() {
        return vCardInfo;
    }
}
