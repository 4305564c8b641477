/*
 * Holds one email row and maps its Android type to and from the vCard EMAIL parameter.
 */
package cn.fentelin.unetworking.transport.carddav.model;

import android.provider.ContactsContract.CommonDataKinds.Email;

import net.sourceforge.cardme.vcard.types.params.EmailParamType;

/**
 * 一条邮箱数据：data1地址，data2类型（Email.TYPE_*），data3标签
 */
public class EmailInfo extends ContactDataInfo {
    /**
     * Android邮箱类型 -> vCard EMAIL参数
     */
    public static EmailParamType getEmailType(int type) {
        switch (type) {
            case Email.TYPE_HOME:
                return EmailParamType.HOME;
            case Email.TYPE_WORK:
                return EmailParamType.WORK;
            case Email.TYPE_OTHER:
                return EmailParamType.OTHER;
            // Mobile, custom and any unknown type number all go out as INTERNET.
            default:
                return EmailParamType.INTERNET;
        }
    }

    /**
     * vCard EMAIL参数 -> Android邮箱类型
     */
    public static int getEmailTypeNum(EmailParamType type) {
        switch (type) {
            case HOME:
                return Email.TYPE_HOME;
            case WORK:
                return Email.TYPE_WORK;
            // INTERNET and every other parameter map back to TYPE_OTHER, so a TYPE_MOBILE email
            // returns as TYPE_OTHER; a null parameter throws NullPointerException.
            default:
                return Email.TYPE_OTHER;
        }
    }
}
