/*
 * Defines the remote side of contact sync, with two protocols told apart by isCardDav. CardDav
 * uses VCardInfo maps and getVCard to fetch a full card. The other protocol hands VCard maps to
 * update, which compares and applies changes in one call.
 */
package cn.fentelin.unetworking.transport.carddav.utils;

import android.content.ContentValues;

import cn.fentelin.unetworking.transport.carddav.model.ContactTaskInfo;
import cn.fentelin.unetworking.transport.carddav.model.LocalContactInfo;
import cn.fentelin.unetworking.transport.carddav.model.VCardInfo;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.List;
import java.util.Map;

import net.sourceforge.cardme.vcard.VCard;

public interface ContactBackupService {

    //备份操作
    //在服务器端执行添加操作
    ContentValues addContact(LocalContactInfo localContactInfo);
    //在服务器端执行更新操作
    boolean updateServer(Map<String, LocalContactInfo> localContacts,
                         Map<String, VCardInfo> remoteCards ,
                         ContactBackupHelper.ContactBackupCallBack helperCall,int model);
    //在服务器端执行删除操作
    boolean deleteContact(VCardInfo vCardInfo);

    //比对并封装任务
    ContactTaskInfo compare(List<VCardInfo> vCardInfos, List<LocalContactInfo> localContactInfos, long lastUpdatTime);
    ContactTaskInfo compare(Map<String, VCard> remoteCards ,
                            List<LocalContactInfo> localContacts,long lastUpdateTime);

    boolean compareDav(Map<String, LocalContactInfo> localContacts ,
                       VCard card ,
                       String name);

    /**
     * ContactBackupHelper treats false as failure and follows it with onError and its reset.
     */
    boolean update(Map<String,LocalContactInfo> localContacts, Map<String,VCard> remoteCards, long lastUpdateTime, int model);

    /**
     * ContactBackupHelper treats a null result as a server data error.
     */
    Map<String, VCardInfo> getVCardInfo();

    AbsFile[] listBackupFiles();
    Map<String, VCard> getVCardsLast();
    Map<String, Map<String, VCard>> getCardMap();
    VCard getVCard(VCardInfo cardInfo);
    boolean isCardDav();
    /**
     * ContactBackupHelper uses a false result as a content difference that forces the server copy
     * to replace the local one.
     */
    boolean equals(VCardInfo cardInfo,LocalContactInfo localContactInfo);
    List<VCardInfo> getVCardInfos();

    Map<String, VCard> getVCards();
}
