/*
 * Holds one phone row and maps its Android type to and from the vCard TEL parameter; several
 * Android types share one vCard value, so a round trip can change the type.
 */
package cn.fentelin.unetworking.transport.carddav.model;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import net.sourceforge.cardme.vcard.types.params.TelParamType;

/**
 * 一条电话数据：data1号码，data2类型（Phone.TYPE_*），data3标签
 */
public class PhoneInfo extends ContactDataInfo {
    /**
     * Sets the label by forwarding to the inherited setData3.
     */
    public void setDate3(String data3) {
        setData3(data3);
    }

    /**
     * Android电话类型 -> vCard TEL参数
     */
    public static TelParamType getPhoneType(int type) {
        switch (type) {
            case Phone.TYPE_HOME:
                return TelParamType.HOME;
            case Phone.TYPE_MOBILE:
                return TelParamType.CELL;
            case Phone.TYPE_WORK:
                return TelParamType.WORK;
            // All three fax kinds become FAX and both pager kinds become PAGER, so the home/work
            // distinction is not sent.
            case Phone.TYPE_FAX_WORK:
            case Phone.TYPE_FAX_HOME:
            case Phone.TYPE_OTHER_FAX:
                return TelParamType.FAX;
            case Phone.TYPE_PAGER:
            case Phone.TYPE_WORK_PAGER:
                return TelParamType.PAGER;
            case Phone.TYPE_CAR:
                return TelParamType.CAR;
            case Phone.TYPE_ISDN:
                return TelParamType.ISDN;
            case Phone.TYPE_MMS:
                return TelParamType.MSG;
            default:
                // Main, other, custom and any unlisted type number all go out as VOICE.
                return TelParamType.VOICE;
        }
    }

    /**
     * vCard TEL参数 -> Android电话类型
     */
    public static int getPhoneTypeNum(TelParamType type) {
        switch (type) {
            case HOME:
                return Phone.TYPE_HOME;
            case CELL:
                return Phone.TYPE_MOBILE;
            case WORK:
                return Phone.TYPE_WORK;
            case FAX:
                // FAX always comes back as a home fax, e.g. TYPE_FAX_WORK -> FAX -> TYPE_FAX_HOME.
                return Phone.TYPE_FAX_HOME;
            case PAGER:
                return Phone.TYPE_PAGER;
            case CAR:
                return Phone.TYPE_CAR;
            case ISDN:
                return Phone.TYPE_ISDN;
            case MSG:
                return Phone.TYPE_MMS;
            default:
                // VOICE and every unlisted parameter map to TYPE_OTHER, so TYPE_MAIN returns as
                // TYPE_OTHER; a null parameter throws NullPointerException from the enum switch.
                return Phone.TYPE_OTHER;
        }
    }
}
