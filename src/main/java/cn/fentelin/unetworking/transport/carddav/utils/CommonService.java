/*
 * Backs up and restores device contacts as vCard files in one folder of a remote file server,
 * where the folder and server come from the account info given to the constructor. Reads list that
 * folder, download each .vcf file (up to five at once on a thread pool), cut the text into
 * BEGIN…END blocks and parse each block with the cardme engine into maps keyed by card UID. The
 * fields listNum (cards per file name) and map (all cards) hold the result of the latest read, and
 * pool threads write to them. The compare methods match local contacts against remote listings or
 * parsed cards and fill a ContactTaskInfo. Writes turn local contacts into vCard 3.0 cards and
 * upload them, either one file per contact through addContact or all cards in one timestamped file
 * through mergeAndUpload and update.
 */
package cn.fentelin.unetworking.transport.carddav.utils;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.unetworking.transport.carddav.model.AddressInfo;
import cn.fentelin.unetworking.transport.carddav.model.ContactAccountInfo;
import cn.fentelin.unetworking.transport.carddav.model.ContactTaskInfo;
import cn.fentelin.unetworking.transport.carddav.model.EmailInfo;
import cn.fentelin.unetworking.transport.carddav.model.LocalContactInfo;
import cn.fentelin.unetworking.transport.carddav.model.NicknameInfo;
import cn.fentelin.unetworking.transport.carddav.model.OrganizationInfo;
import cn.fentelin.unetworking.transport.carddav.model.PhoneInfo;
import cn.fentelin.unetworking.transport.carddav.model.VCardInfo;
import cn.fentelin.unetworking.transport.carddav.model.WebsiteInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sourceforge.cardme.engine.VCardEngine;
import net.sourceforge.cardme.io.VCardWriter;
import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.VCardImpl;
import net.sourceforge.cardme.vcard.arch.VCardVersion;
import net.sourceforge.cardme.vcard.exceptions.VCardBuildException;
import net.sourceforge.cardme.vcard.types.AdrType;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.ExtendedType;
import net.sourceforge.cardme.vcard.types.FNType;
import net.sourceforge.cardme.vcard.types.NType;
import net.sourceforge.cardme.vcard.types.NameType;
import net.sourceforge.cardme.vcard.types.NicknameType;
import net.sourceforge.cardme.vcard.types.NoteType;
import net.sourceforge.cardme.vcard.types.OrgType;
import net.sourceforge.cardme.vcard.types.TelType;
import net.sourceforge.cardme.vcard.types.TitleType;
import net.sourceforge.cardme.vcard.types.UidType;
import net.sourceforge.cardme.vcard.types.UrlType;
import net.sourceforge.cardme.vcard.types.VersionType;

/**
 * Every read replaces listNum and map, so a later read overwrites what an earlier one returned
 * when the same map object is reused.
 */
public class CommonService implements ContactBackupService {

    private static final String TAG = "CommonService";

    /**
     * Supplies the folder paths, the server string, and the id that compare checks against each
     * contact's user and addContact writes into SYNC3.
     */
    private ContactAccountInfo accountInfo;

    /**
     * Root folder for all listings; each file path is built from it with appendBy(name, id,
     * false).
     */
    private SmartPath rootSmartPath;

    private AbsRemoteServer remoteServer;

    /**
     * One engine serves every parse, including the parses done on pool threads.
     */
    private VCardEngine vCardEngine;

    /**
     * File name mapped to the cards parsed from that file. setMap writes to it, and getCardMap and
     * getVCards replace it with a ConcurrentHashMap before they start their threads.
     */
    private Map<String, Map<String, VCard>> listNum = new HashMap<>();

    public CommonService(Context context, ContactAccountInfo accountInfo) {
        this.accountInfo = accountInfo;
        // The folder is namePath + "/" + modelName, and its id path is built the same way from
        // idPath and modelId.
        String path = accountInfo.getNamePath() + "/" + accountInfo.getModelName();
        String pathId = accountInfo.getIdPath() + "/" + accountInfo.getModelId();
        this.rootSmartPath = new SmartPath(path, pathId, true);
        this.remoteServer = AbsRemoteServer.loadFromString(context, accountInfo.getServerString());
        vCardEngine = new VCardEngine();
    }

    /**
     * Same kind of match as matchesLocalContact, but FN is compared only when the card's name or nickname
     * value is null. An empty local map gives false.
     */
    @Override
    public boolean compareDav(Map<String, LocalContactInfo> localContactInfoList, VCard vCard, String key) {
        for (String key2 : localContactInfoList.keySet()) {
            // This looks up key, not key2, so when the card's own key is a local key the first
            // pass of the loop returns true whichever contact is current.
            if (localContactInfoList.get(key) != null) {
                return true;
            } else if (vCard.getUid().getUid().equals(localContactInfoList.get(key2).getSourceid())) {
                return true;
            } else {
                // When the name object exists but holds no value, the FN is compared instead.
                // Otherwise the display name must equal the name value exactly.
                if (vCard.getName() != null) {
                    if (vCard.getName().getName() == null) {
                        if (vCard.getFN() != null && localContactInfoList.get(key2).getDisplay_name() != null && localContactInfoList.get(key2).getDisplay_name().equals(vCard.getFN().getFormattedName())) {
                            return true;
                        }
                    } else {
                        if (vCard.getName().getName() != null && localContactInfoList.get(key2).getDisplay_name() != null && localContactInfoList.get(key2).getDisplay_name().equals(vCard.getName().getName())) {
                            return true;
                        }
                    }
                }

                // A local display name found among the card's nicknames is a match. A nickname
                // object with no list falls back to FN.
                if (vCard.getNicknames() != null) {
                    if (vCard.getNicknames().getNicknames() == null) {
                        if (vCard.getFN() != null && localContactInfoList.get(key2).getDisplay_name() != null && localContactInfoList.get(key2).getDisplay_name().equals(vCard.getFN().getFormattedName())) {
                            return true;
                        }
                    } else {
                        if (vCard.getNicknames().getNicknames() != null && localContactInfoList.get(key2).getDisplay_name() != null && vCard.getNicknames().getNicknames().contains(localContactInfoList.get(key2).getDisplay_name())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public List<VCardInfo> getVCardInfos() {
        AbsFile[] absFiles = remoteServer.listFiles(rootSmartPath, null);
        List<VCardInfo> list = new ArrayList<>();
        // A null or empty listing gives an empty list, never null.
        if (absFiles == null || absFiles.length == 0) {
            return list;
        }
        for (int i = 0; i < absFiles.length; i++) {
            AbsFile a = absFiles[i];
            // Only names ending in ".vcf" are kept. setMap uses contains instead, so a file named
            // "a.vcf.bak" is skipped here but still parsed by setMap.
            if (a.getFileName().endsWith(".vcf")) {
                VCardInfo v = new VCardInfo();
                v.setHref(a.getFileName());
                v.setFileId(a.getFileId());
                // The file time becomes the modify time, which compare checks against lastSync.
                v.setModifyTime(a.getFileTime());
                v.setFileLength(a.getFileSize());
                list.add(v);
            }
        }
        return list;
    }

    @Override
    public AbsFile[] listBackupFiles() {
        // The listing is returned unfiltered and may be null.
        AbsFile[] absFiles = remoteServer.listFiles(rootSmartPath, null);
        return absFiles;
    }

    /**
     * Combined cards from getVCards or getVCardsLast, keyed by UID. The tasks in getCardMap also
     * overwrite it.
     */
    private Map<String, VCard> map = new HashMap<>();

    private boolean fir = true;

    @Override
    public Map<String, Map<String, VCard>> getCardMap() {
        // A new concurrent map on each call, because setMap on several pool threads writes into it
        // at once.
        listNum = new ConcurrentHashMap<>();
        AbsFile[] absFiles = remoteServer.listFiles(rootSmartPath, null);
        List<AbsFile> sourcelist = new ArrayList<>();
        if (absFiles == null || absFiles.length == 0) {
            return listNum;
        }
        for (int i = 0; i < absFiles.length; i++) {
            // Null entries are dropped before the latch is sized, so the count equals the number
            // of tasks submitted.
            if (absFiles[i] != null)
                sourcelist.add(absFiles[i]);
        }
        // Each task counts down once after setMap returns, also for files setMap skips, so await
        // returns only when every file has been handled.
        final CountDownLatch latch = new CountDownLatch(sourcelist.size());
        // A new five-thread pool is made for each call and shut down after the wait.
        ExecutorService executorService = Executors.newFixedThreadPool(5);
        for (final AbsFile srcFile : sourcelist) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    // The result this method returns is listNum. These two assignments only
                    // replace the shared map field.
                    map = new HashMap<String, VCard>();
                    map = setMap(srcFile, new HashMap<String, VCard>());
                    Log.e(TAG, "getVCards: " + srcFile.getFileName() + "||" + srcFile.getFileSize() + "||" + listNum.size() + "||" + latch.getCount());
                    latch.countDown();
                }
            });
        }
        try {
            //这里保证所有线程的任务都执行完之后才进行的下面的动作
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();
        // File name mapped to that file's cards by UID. A file whose download is empty or failed
        // maps to an empty map. A non-.vcf file, or one whose parse throws, has no entry.
        return listNum;
    }

    @Override
    public Map<String, VCard> getVCards() {
        // listNum is reset because setMap still records each file there, even though this method
        // returns map.
        listNum = new ConcurrentHashMap<>();
        AbsFile[] absFiles = remoteServer.listFiles(rootSmartPath, null);
        List<AbsFile> sourcelist = new ArrayList<>();
        if (absFiles == null || absFiles.length == 0) {
            // On an empty listing the map field is returned as it stands, holding whatever an
            // earlier read left there.
            return map;
        }
        for (int i = 0; i < absFiles.length; i++) {
            if (absFiles[i] != null)
                sourcelist.add(absFiles[i]);
        }
        // map is replaced before any task starts, so tasks only add to this call's result.
        map = new HashMap<String, VCard>();
        final CountDownLatch latch = new CountDownLatch(sourcelist.size());
        ExecutorService executorService = Executors.newFixedThreadPool(5);
        for (final AbsFile srcFile : sourcelist) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    // Each task parses into its own map without a lock. Only the merge below is
                    // synchronized on this instance.
                    Map<String, VCard> cards = setMap(srcFile, new HashMap<String, VCard>());
                    synchronized (CommonService.this) {
                        // If two files hold the same UID, the card merged last wins, which depends
                        // on thread timing.
                        map.putAll(cards);
                    }
                    Log.e(TAG, "getVCards: " + srcFile.getFileName() + "||" + srcFile.getFileSize() + "||" + listNum.size() + "||" + latch.getCount());
                    latch.countDown();
                }
            });
        }
        try {
            //这里保证所有线程的任务都执行完之后才进行的下面的动作
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executorService.shutdown();
        return map;
    }

    @Override
    public Map<String, VCard> getVCardsLast() {
        AbsFile[] absFiles = remoteServer.listFiles(rootSmartPath, null);
        map = new HashMap<String, VCard>();
        if (absFiles != null && absFiles.length > 0) {
            // Only the last entry, in the order listFiles returns, is read. A null entry there
            // gives an empty map.
            map = setMap(absFiles[absFiles.length - 1], new HashMap<String, VCard>());
        }
        return map;
    }

    /**
     * Downloads one file, parses its cards into the given map and returns that map. listNum
     * records the map under the file name when the download is empty or the parse ends without an
     * exception.
     */
    private Map<String, VCard> setMap(AbsFile srcFile, Map<String, VCard> map) {
        if (srcFile == null) {
            return map;
        }
        // Any name containing ".vcf" passes, so the check is looser than the endsWith check in
        // getVCardInfos.
        if (!srcFile.getFileName().contains(".vcf")) {
            return map;
        }
        SmartPath smartPath = rootSmartPath.appendBy(srcFile.getFileName(), srcFile.getFileId(), false);
        // The reported size is cast to int and sets the exact read buffer. A file that sends more
        // bytes than this makes getVCardMessage return null.
        String data = getVCardMessage((int) srcFile.getFileSize(), smartPath);
        // A failed download (null) and an empty one are handled alike: an empty map is recorded
        // under the file name.
        if (data == null || data.length() == 0) {
            listNum.put(srcFile.getFileName(), map);
            return map;
        }
        StringReader reader = new StringReader(data);
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            br = new BufferedReader(reader);
            String line;
            // data is non-empty here, so the first readLine returns text and the loop exits on its
            // first pass.
            while (true) {
                line = br.readLine();
                if (line == null) {
                    Log.e(TAG, "parseData: line is null");
                } else break;
            }
            // Strips a leading byte order mark U+FEFF so the first line can start with BEGIN.
            if (line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            // BEGIN starts a new buffer, END closes it and parses the block, and any other line is
            // appended. For example "BEGIN:VCARD", "UID:x", "END:VCARD" gives one card keyed "x".
            // Lines before a BEGIN are lost when BEGIN replaces the buffer.
            do {
                if (line.startsWith("BEGIN")) {
                    sb = new StringBuilder();
                    sb.append(line).append("\n");
                } else if (line.startsWith("END")) {
                    sb.append(line).append("\n");
                    String newData = sb.toString();
                    VCard vCard = vCardEngine.parse(newData);
                    UidType uid = vCard.getUid();
                    // Cards without a UID are dropped. A UID repeated in the file replaces the
                    // earlier card.
                    if (uid != null) {
                        map.put(uid.getUid(), vCard);
                    }
                } else {
                    sb.append(line).append("\n");
                }
                line = br.readLine();
            } while (line != null);
            // Reached only when the whole file parsed. If an exception occurs, the map keeps the
            // cards parsed before it, and listNum gets no entry for this file.
            listNum.put(srcFile.getFileName(), map);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    /**
     * Splits data into cards the same way setMap does, but without stripping a byte order mark and
     * without touching listNum. data must not be null.
     */
    private void parseData(String data, Map<String, VCard> map) {
        if (data.length() == 0) {
            return;
        }
        StringReader reader = new StringReader(data);
        BufferedReader br = null;
        // sb starts null, so the data must open with a BEGIN line. Otherwise the first append
        // throws, the exception is caught and nothing is added.
        StringBuilder sb = null;
        try {
            br = new BufferedReader(reader);
            String line;
            while (true) {
                line = br.readLine();
                if (line == null) {
                    Log.e(TAG, "parseData: line is null");
                } else break;
            }
            do {
                if (line.startsWith("BEGIN")) {
                    sb = new StringBuilder();
                    sb.append(line).append("\n");
                } else if (line.startsWith("END")) {
                    sb.append(line).append("\n");
                    String newData = sb.toString();
                    VCard vCard = vCardEngine.parse(newData);
                    UidType uid = vCard.getUid();
                    if (uid != null) {
                        map.put(uid.getUid(), vCard);
                    }
                } else {
                    sb.append(line).append("\n");
                }
                line = br.readLine();
            } while (line != null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the whole file from offset 0 into a buffer of exactly fileSize bytes and decodes only
     * the bytes that arrived. Returns null on any exception.
     */
    private String getVCardMessage(int fileSize, SmartPath smartPath) {
        Object object = remoteServer.prepareForTransmitting();
        BytesReader inputStream = remoteServer.openFileInputStream(smartPath, 0, object);
        byte[] all = new byte[fileSize];
        byte[] bytes = new byte[2048];
        int count = 0;
        int read;
        try {
            // Reads in chunks of 2048 bytes. For a 5000-byte file the chunks are 2048, 2048 and
            // 904, so count ends at 5000.
            while ((read = inputStream.read(bytes)) != -1) {
                int newCount = count + read;
                // More bytes than fileSize throw here, and the catch below turns that into a null
                // result. Fewer bytes are decoded up to count.
                if (newCount > all.length) {
                    throw new IOException();
                }
                for (int i = 0; i < read; i++) {
                    all[count + i] = bytes[i];
                }
                count = newCount;
            }
            // Bytes are decoded with the platform default charset.
            String newData = new String(all, 0, count);
            return newData;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection is closed on success and on failure.
            if (inputStream != null) {
                inputStream.closeFileConnection();
            }
        }
        return null;
    }

    /*
     * 先根据href进行对比,再根据时间进行对比
     */
    @Override
    public ContactTaskInfo compare(List<VCardInfo> list, List<LocalContactInfo> list2, long lastSync) {
        int i;
        int j;
        ContactTaskInfo contactTaskInfo = new ContactTaskInfo();
        for (i = 0; i < list2.size(); i++) {
            LocalContactInfo localContactInfo = list2.get(i);
            // Only contacts whose user equals this account's id are matched. Contacts of other
            // accounts are never marked used, so they reach addOrDelete below.
            if (String.valueOf(accountInfo.getId()).equals(localContactInfo.getUser())) {
                for (j = 0; j < list.size(); j++) {
                    VCardInfo vCardInfo = list.get(j);
                    // The first remote entry whose href equals the contact's sourceid is the
                    // match.
                    if (vCardInfo.getHref() != null && vCardInfo.getHref().equals(localContactInfo.getSourceid())) {
                        // With lastSync 1000, remote time 900 and local time 950 both sides are
                        // unchanged and marked used. A remote time of 1200 sends the pair to
                        // update instead.
                        if (vCardInfo.getModifyTime() <= lastSync && localContactInfo.getLastUpdate() <= lastSync) {
                            vCardInfo.setUsed(true);
                            localContactInfo.setUsed(true);
                            break;
                        } else {
                            Log.e(TAG, "compare: time ");
                            // Neither side is marked used here, so this pair also goes through
                            // both addOrDelete passes below.
                            contactTaskInfo.update(localContactInfo, vCardInfo);
                            break;
                        }
                    }
                }
            }
        }
        // Local contacts left unused have no unchanged remote match and are passed with a null
        // remote side.
        for (i = 0; i < list2.size(); i++) {
            LocalContactInfo localContactInfo = list2.get(i);
            if (!localContactInfo.isUsed()) {
                contactTaskInfo.addOrDelete(localContactInfo, null);
            }
        }

        // Remote entries left unused have no unchanged local match and are passed with a null
        // local side.
        for (j = 0; j < list.size(); j++) {
            VCardInfo vCardInfo = list.get(j);
            if (!vCardInfo.isUsed()) {
                contactTaskInfo.addOrDelete(null, vCardInfo);
            }
        }
        return contactTaskInfo;
    }

    @Override
    public ContactTaskInfo compare(final Map<String, VCard> map, final List<LocalContactInfo> list2, long lastSync) {
        // Matching is by key only: each contact's _id, as a string, against the card keys, with no
        // time check.
        ContactTaskInfo contactTaskInfo = new ContactTaskInfo();
        LocalContactInfo localContactInfo;
        for (int i = 0; i < list2.size(); i++) {
            localContactInfo = list2.get(i);
            // Removes the match from the caller's map, so when the loop ends the map holds only
            // cards with no local contact.
            if (map.get(String.valueOf(localContactInfo.get_id())) != null)
                map.remove(String.valueOf(localContactInfo.get_id()));
            else
                contactTaskInfo.addOrDelete(list2.get(i), null);
        }

        // Each card left over goes to addOrDelete2 with no local side.
        for (String key : map.keySet())
            contactTaskInfo.addOrDelete2(null, map.get(key));

        return contactTaskInfo;
    }

    @Override
    public boolean deleteContact(VCardInfo vCardInfo) {
        // The file to delete is built from the root folder and the entry's info.
        VCardFile vCardFile = new VCardFile(rootSmartPath, vCardInfo);
        try {
            int delete = remoteServer.getProtocol().delete(vCardFile);
            // Only a result of exactly 1 counts as deleted. Any other value, or an IOException,
            // gives false.
            if (delete == 1) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    @Override
    public ContentValues addContact(LocalContactInfo localContactInfo) {
        // Builds a version 3.0 card from the local contact and writes it as its own file. On
        // success it returns the sync columns that link the contact to that file.
        net.sourceforge.cardme.vcard.VCard vCard = new VCardImpl();
        List<PhoneInfo> phoneList = localContactInfo.getPhoneInfos();
        if (phoneList != null) {
            for (int i = 0; i < phoneList.size(); i++) {
                PhoneInfo phoneInfo = phoneList.get(i);
                TelType telType = new TelType();
                telType.setTelephone(phoneInfo.getData1());
                // The type parameter comes from PhoneInfo.getPhoneType applied to data2. Emails
                // and addresses below use their own helpers in the same way.
                telType.addParam(PhoneInfo.getPhoneType(phoneInfo.getData2()));
                vCard.addTel(telType);
            }
        }
        List<EmailInfo> emailList = localContactInfo.getEmailInfos();
        if (emailList != null) {
            for (int i = 0; i < emailList.size(); i++) {
                EmailInfo emailInfo = emailList.get(i);
                EmailType emailType = new EmailType();
                emailType.setEmail(emailInfo.getData1());
                emailType.addParam(EmailInfo.getEmailType(emailInfo.getData2()));
                vCard.addEmail(emailType);
            }
        }
        List<AddressInfo> addressList = localContactInfo.getAddressInfos();
        if (addressList != null) {
            for (int i = 0; i < addressList.size(); i++) {
                AddressInfo addressInfo = addressList.get(i);
                AdrType adrType = new AdrType();
                adrType.setStreetAddress(addressInfo.getData1());
                adrType.addParam(AddressInfo.getAdrType(addressInfo.getData2()));
                vCard.addAdr(adrType);
            }
        }
        if (localContactInfo.getNickName() != null) {
            NicknameInfo nicknameInfo = localContactInfo.getNickName();
            NicknameType nicknameType = new NicknameType();
            nicknameType.addNickname(nicknameInfo.getData1());
            vCard.setNickname(nicknameType);
        }
        // The name property is set only for a non-empty display name. FN below is always set, even
        // when the display name is empty or null.
        if (!TextUtils.isEmpty(localContactInfo.getDisplay_name())) {
            NameType nameType = new NameType();
            nameType.setName(localContactInfo.getDisplay_name());
            vCard.setName(nameType);
        }
        // N is always set to the fixed text "nType", not derived from the contact.
        NType nType = new NType("nType");
        vCard.setN(nType);
        FNType fnType = new FNType(localContactInfo.getDisplay_name());
        vCard.setFN(fnType);
        OrganizationInfo organizationInfo = localContactInfo.getOrganizationInfo();
        if (organizationInfo != null) {
            if (organizationInfo.getData1() != null) {
                OrgType orgType = new OrgType();
                orgType.setOrgName(organizationInfo.getData1());
                vCard.setOrg(orgType);
            }
            // data4 of the organization becomes the title, and data1 becomes the organization
            // name.
            if (organizationInfo.getData4() != null) {
                TitleType titleType = new TitleType();
                titleType.setTitle(organizationInfo.getData4());
                vCard.setTitle(titleType);
            }
        }
        if (localContactInfo.getWebsiteInfos() != null) {
            for (int i = 0; i < localContactInfo.getWebsiteInfos().size(); i++) {
                WebsiteInfo websiteInfo = localContactInfo.getWebsiteInfos().get(i);
                UrlType urlType = new UrlType(websiteInfo.getData1());
                vCard.addUrl(urlType);
            }
        }
        if (localContactInfo.getNoteInfo() != null) {
            NoteType noteType = new NoteType(localContactInfo.getNoteInfo().getData1());
            vCard.addNote(noteType);
        }
        // A fresh UID every call, even when an existing file is overwritten.
        String newId = UUID.randomUUID().toString();
        VersionType versionType = new VersionType();
        versionType.setVersion(VCardVersion.V3_0);
        vCard.setVersion(versionType);
        UidType uidType = new UidType();
        uidType.setUid(newId);
        vCard.setUid(uidType);

        String srcId;
        SmartPath tempRootPath;
        // A sourceid ending in ".vcf", such as "abc.vcf" with sync2 "id1", overwrites that file
        // under that name and id. An empty sourceid, or one like "123", gives "<uuid>.vcf" as both
        // the name and the id.
        if (TextUtils.isEmpty(localContactInfo.getSourceid()) || !localContactInfo.getSourceid().endsWith(".vcf")) {
            srcId = newId + ".vcf";
            tempRootPath = rootSmartPath.appendBy(srcId, srcId, false);
        } else {
            tempRootPath = rootSmartPath.appendBy(localContactInfo.getSourceid(), localContactInfo.getSync2(), false);
            srcId = localContactInfo.getSourceid();
        }

        VCardWriter vCardWriter = new VCardWriter();
        vCardWriter.setVCard(vCard);
        String strWrite;
        BytesWriter outputStream = null;
        try {
            strWrite = vCardWriter.buildVCardString();
            Object object = remoteServer.prepareForReceiving();
            // Encoded with the platform default charset, and the byte length is declared when the
            // stream opens.
            byte[] bytes = strWrite.getBytes();
            outputStream = remoteServer.openFileOutputStream(tempRootPath, bytes.length, false, object);
            outputStream.write(bytes, 0, bytes.length);
            ContentValues value = new ContentValues();
            value.put(ContactsContract.RawContacts.SYNC4, srcId);
            // getFileId lists the folder again to find the id of the file just written, by name.
            // It is null when the listing has no match.
            value.put(ContactsContract.RawContacts.SYNC2, getFileId(srcId));
            value.put(ContactsContract.RawContacts.SYNC3, accountInfo.getId());
            // SYNC4 holds the file name, SYNC2 the file id and SYNC3 the account id.
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                outputStream.closeFileConnection();
            }
        }
        // null means the build, open or write failed.
        return null;
    }

    @Override
    public VCard getVCard(VCardInfo localContactInfo) {
        Object object = remoteServer.prepareForTransmitting();
        SmartPath smartPath = rootSmartPath.appendBy(localContactInfo.getHref(), localContactInfo.getFileId(), false);
        BytesReader inputStream = remoteServer.openFileInputStream(smartPath, 0, object);
        int length;
        // The buffer is the known file length, or 10240 bytes when the length is 0. A 12000-byte
        // file of unknown length overflows it and gives null.
        if (localContactInfo.getFileLength() != 0) {
            length = (int) (localContactInfo.getFileLength());
        } else {
            length = 1024 * 10;
        }
        byte[] all = new byte[length];
        byte[] bytes = new byte[2048];
        int count = 0;
        int read;
        try {
            while ((read = inputStream.read(bytes)) != -1) {
                int newCount = count + read;
                if (newCount > all.length) {
                    throw new IOException();
                }
                for (int i = 0; i < read; i++) {
                    all[count + i] = bytes[i];
                }
                count = newCount;
            }
            String newData = new String(all, 0, count);
            // The whole file is parsed as a single card.
            return vCardEngine.parse(newData);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                inputStream.closeFileConnection();
            }
        }
        return null;
    }

    @Override
    public boolean equals(VCardInfo vCardInfo, LocalContactInfo localContactInfo) {
        //根据fileId进行判断
        if (vCardInfo.getFileId() == null)
            return false;
        // A contact with a null sync2 never matches, because equals(null) is false.
        return vCardInfo.getFileId().equals(localContactInfo.getSync2());
    }

    @Override
    public boolean updateServer(Map<String, LocalContactInfo> addList, Map<String, VCardInfo> deleteList, ContactBackupHelper.ContactBackupCallBack contactBackupCallBack, int model) {
        return false;
    }

    @Override
    public boolean update(Map<String, LocalContactInfo> addList, Map<String, VCard> remoteCards, long topLast, int contactModel) {
        // The delegate changes addList and remoteCards in place.
        return mergeAndUpload(addList, remoteCards, topLast, contactModel);
    }

    /**
     * Several arguments are changed in place. Each addList entry gets a fresh UID as its sourceid
     * and is flagged for refresh. cardsToUpload is pruned or cleared, then filled with the new
     * cards. Everything in cardsToUpload is then written as one new file.
     */
    public boolean mergeAndUpload(Map<String, LocalContactInfo> addList, Map<String, VCard> cardsToUpload, long topLast, int contactModel) {

        Log.e("CommonService", "update: start " + System.currentTimeMillis());
        // An empty addList returns true without writing any file, whatever the model.
        if (addList.size() == 0) {
            return true;
        }
        // Model 0 drops every remote card that matchesLocalContact matches to a local contact, so
        // that contact is not uploaded twice. Model 1 discards all remote cards, so the upload holds
        // only local contacts.
        if (contactModel == 0) {
            //删除服务器端重复添加的VCard
            if (cardsToUpload == null) {
                cardsToUpload = new HashMap<>();
            }
            // Matching keys are collected first and removed after the loop, because removing from
            // the key set while iterating it would throw ConcurrentModificationException.
            Set<String> cardKeys = cardsToUpload.keySet();
            List<String> matchedKeys = new ArrayList<>();
            int num = 0;
            for (String key : cardKeys) {
                // The card's own key is passed too, so a card keyed like a local contact counts as
                // a match.
                boolean flag = matchesLocalContact(addList, cardsToUpload.get(key), key);
                if (flag) {
                    num++;
                    matchedKeys.add(key);
                }
            }
            for (String matchedKey : matchedKeys) {
                cardsToUpload.remove(matchedKey);
            }
            Log.e(TAG, "removeList2: " + cardsToUpload.size() + "||" + num);
        }

        //添加通讯录里面存在的VCard
        Set<String> localKeys = addList.keySet();
        if (contactModel == 1) {
            if (cardsToUpload != null) {
                cardsToUpload.clear();
            }
        }
        // For a contactModel other than 0, cardsToUpload must be non-null here. Only model 0
        // replaces a null map.
        for (String localKey : localKeys) {
            LocalContactInfo localContactInfo = addList.get(localKey);
            // Type 1 gives each card a fresh UID, and the contact's sourceid is set to it so the
            // contact points at its new card.
            VCard vCard = localToVCard(localContactInfo, 1);
            String uid = vCard.getUid().getUid();
            addList.get(localKey).setSourceid(uid);
            addList.get(localKey).setRefresh(true);
            // Cards are keyed by their new UID, next to the remote cards kept by model 0.
            cardsToUpload.put(uid, vCard);
        }
        Log.e(TAG, "update: " + cardsToUpload.size());
        // The result is the outcome of writing everything as one new file.
        return update(cardsToUpload);
    }

    /**
     * Returns true when key itself is a local key, or when any local contact's sourceid equals the
     * card UID, or when its display name equals the card's FN, name or nicknames. A local contact
     * without a display name matches by UID only, and the card needs a UID. An empty local map
     * gives false.
     */
    public boolean matchesLocalContact(Map<String, LocalContactInfo> localContactInfoList, VCard vCard, String key) {
        for (String key2 : localContactInfoList.keySet()) {
            // This depends only on key, so the first pass already decides it for every key2.
            if (localContactInfoList.get(key) != null) {
                return true;
            } else if (vCard.getUid().getUid().equals(localContactInfoList.get(key2).getSourceid())) {
                return true;
            } else if (vCard.getFN() != null && localContactInfoList.get(key2).getDisplay_name() != null && localContactInfoList.get(key2).getDisplay_name().equals(vCard.getFN().getFormattedName())) {
                return true;
            } else {
                if (vCard.getName() != null && vCard.getName().getName() != null && localContactInfoList.get(key2).getDisplay_name() != null && localContactInfoList.get(key2).getDisplay_name().equals(vCard.getName().getName())) {
                    return true;
                } else if (vCard.getNicknames() != null && vCard.getNicknames().getNicknames() != null && vCard.getNicknames().getNicknames().contains(localContactInfoList.get(key2).getDisplay_name())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * True when any card's UID equals the contact's sourceid, or the display name equals the
     * card's name value (or its FN when the name value is null). Nicknames are not checked, an
     * empty map gives false, and each card needs a UID.
     */
    public boolean compareDavl(LocalContactInfo localContactInfoList, Map<String, VCard> vCard) {
        for (String key : vCard.keySet()) {
            if ((vCard.get(key).getUid().getUid().equals(localContactInfoList.getSourceid())))
                return true;
            else if (vCard.get(key).getName() != null) {
                if (vCard.get(key).getName().getName() == null) {
                    if (vCard.get(key).getFN() != null && localContactInfoList.getDisplay_name() != null && localContactInfoList.getDisplay_name().equals(vCard.get(key).getFN().getFormattedName())) {
                        return true;
                    }
                } else {
                    if (vCard.get(key).getName().getName() != null && localContactInfoList.getDisplay_name() != null && localContactInfoList.getDisplay_name().equals(vCard.get(key).getName().getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Writes all given cards, one after another, into one new file and returns true when the write
     * succeeded. An empty map still writes a zero-byte file and returns true.
     */
    public boolean update(Map<String, VCard> cardsToWrite) {
        StringBuilder stringBuilder = new StringBuilder();

        Set<String> cardKeys = cardsToWrite.keySet();
        VCardWriter vCardWriter = new VCardWriter();
        for (String key : cardKeys) {
            VCard vCard = cardsToWrite.get(key);
            vCardWriter.setVCard(vCard);
            try {
                String strWrite = vCardWriter.buildVCardString();
                // Each card's text goes through StringUtil.replaceBlank before it is appended,
                // with no separator added between cards.
                stringBuilder.append(StringUtil.replaceBlank(strWrite));
            } catch (VCardBuildException e) {
                e.printStackTrace();
            }
        }
        BytesWriter outputStream = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HHmmss");
        String format = simpleDateFormat.format(new Date());
        // The name is the time in pattern "yyyy-MM-dd HHmmss", a space, the device model and
        // ".vcf". It serves as both the name and the id, so two writes in the same second on the
        // same model get the same name.
        String newId = format + " " + Build.MODEL + ".vcf";
        Log.e(TAG, "update:123312 " + newId);
        SmartPath tempRootPath = rootSmartPath.appendBy(newId, newId, false);
        try {
            Object object = remoteServer.prepareForReceiving();
            // Encoded with the platform default charset.
            byte[] bytes = stringBuilder.toString().getBytes();
            outputStream = remoteServer.openFileOutputStream(tempRootPath, bytes.length, false, object);
            outputStream.write(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (outputStream != null) {
                outputStream.closeFileConnection();
            }
        }
        return true;
    }

    @Override
    public Map<String, VCardInfo> getVCardInfo() {
        return null;
    }

    /**
     * Builds the same card as addContact without uploading it, and adds an X-time property set to
     * the current time in milliseconds. Type 1 gives a fresh UID, and any other type reuses the
     * contact's sourceid.
     */
    private VCard localToVCard(LocalContactInfo localContactInfo, int type) {
        net.sourceforge.cardme.vcard.VCard vCard = new VCardImpl();
        List<PhoneInfo> phoneList = localContactInfo.getPhoneInfos();
        if (phoneList != null) {
            for (int i = 0; i < phoneList.size(); i++) {
                PhoneInfo phoneInfo = phoneList.get(i);
                TelType telType = new TelType();
                telType.setTelephone(phoneInfo.getData1());
                telType.addParam(PhoneInfo.getPhoneType(phoneInfo.getData2()));
                vCard.addTel(telType);
            }
        }
        List<EmailInfo> emailList = localContactInfo.getEmailInfos();
        if (emailList != null) {
            for (int i = 0; i < emailList.size(); i++) {
                EmailInfo emailInfo = emailList.get(i);
                EmailType emailType = new EmailType();
                emailType.setEmail(emailInfo.getData1());
                emailType.addParam(EmailInfo.getEmailType(emailInfo.getData2()));
                vCard.addEmail(emailType);
            }
        }
        List<AddressInfo> addressList = localContactInfo.getAddressInfos();
        if (addressList != null) {
            for (int i = 0; i < addressList.size(); i++) {
                AddressInfo addressInfo = addressList.get(i);
                AdrType adrType = new AdrType();
                adrType.setStreetAddress(addressInfo.getData1());
                adrType.addParam(AddressInfo.getAdrType(addressInfo.getData2()));
                vCard.addAdr(adrType);
            }
        }
        if (localContactInfo.getNickName() != null) {
            NicknameInfo nicknameInfo = localContactInfo.getNickName();
            NicknameType nicknameType = new NicknameType();
            nicknameType.addNickname(nicknameInfo.getData1());
            vCard.setNickname(nicknameType);
        }
        if (!TextUtils.isEmpty(localContactInfo.getDisplay_name())) {
            NameType nameType = new NameType();
            nameType.setName(localContactInfo.getDisplay_name());
            vCard.setName(nameType);
        }
        // The X-time value differs on each call, so two cards built from the same contact differ
        // in text.
        ExtendedType extendedType = new ExtendedType();
        extendedType.setExtendedName("X-time");
        extendedType.setExtendedValue(String.valueOf(System.currentTimeMillis()));
        vCard.addExtendedType(extendedType);

        NType nType = new NType("nType");
        vCard.setN(nType);
        FNType fnType = new FNType(localContactInfo.getDisplay_name());
        vCard.setFN(fnType);
        OrganizationInfo organizationInfo = localContactInfo.getOrganizationInfo();
        if (organizationInfo != null) {
            if (organizationInfo.getData1() != null) {
                OrgType orgType = new OrgType();
                orgType.setOrgName(organizationInfo.getData1());
                vCard.setOrg(orgType);
            }
            if (organizationInfo.getData4() != null) {
                TitleType titleType = new TitleType();
                titleType.setTitle(organizationInfo.getData4());
                vCard.setTitle(titleType);
            }
        }
        if (localContactInfo.getWebsiteInfos() != null) {
            for (int i = 0; i < localContactInfo.getWebsiteInfos().size(); i++) {
                WebsiteInfo websiteInfo = localContactInfo.getWebsiteInfos().get(i);
                UrlType urlType = new UrlType(websiteInfo.getData1());
                vCard.addUrl(urlType);
            }
        }
        if (localContactInfo.getNoteInfo() != null) {
            NoteType noteType = new NoteType(localContactInfo.getNoteInfo().getData1());
            vCard.addNote(noteType);
        }
        String newId = UUID.randomUUID().toString();
        VersionType versionType = new VersionType();
        versionType.setVersion(VCardVersion.V3_0);
        vCard.setVersion(versionType);
        UidType uidType = new UidType();
        if (type == 1)
            uidType.setUid(newId);
        else
            uidType.setUid(localContactInfo.getSourceid());
        vCard.setUid(uidType);
        return vCard;
    }

    /**
     * Builds the same card as localToVCard with a fresh UID and appends its text and a newline to
     * stringBuilder. If the build fails, the builder is left unchanged.
     */
    private void localToVCard(LocalContactInfo localContactInfo, StringBuilder stringBuilder) {
        net.sourceforge.cardme.vcard.VCard vCard = new VCardImpl();
        List<PhoneInfo> phoneList = localContactInfo.getPhoneInfos();
        if (phoneList != null) {
            for (int i = 0; i < phoneList.size(); i++) {
                PhoneInfo phoneInfo = phoneList.get(i);
                TelType telType = new TelType();
                telType.setTelephone(phoneInfo.getData1());
                telType.addParam(PhoneInfo.getPhoneType(phoneInfo.getData2()));
                vCard.addTel(telType);
            }
        }
        List<EmailInfo> emailList = localContactInfo.getEmailInfos();
        if (emailList != null) {
            for (int i = 0; i < emailList.size(); i++) {
                EmailInfo emailInfo = emailList.get(i);
                EmailType emailType = new EmailType();
                emailType.setEmail(emailInfo.getData1());
                emailType.addParam(EmailInfo.getEmailType(emailInfo.getData2()));
                vCard.addEmail(emailType);
            }
        }
        List<AddressInfo> addressList = localContactInfo.getAddressInfos();
        if (addressList != null) {
            for (int i = 0; i < addressList.size(); i++) {
                AddressInfo addressInfo = addressList.get(i);
                AdrType adrType = new AdrType();
                adrType.setStreetAddress(addressInfo.getData1());
                adrType.addParam(AddressInfo.getAdrType(addressInfo.getData2()));
                vCard.addAdr(adrType);
            }
        }
        if (localContactInfo.getNickName() != null) {
            NicknameInfo nicknameInfo = localContactInfo.getNickName();
            NicknameType nicknameType = new NicknameType();
            nicknameType.addNickname(nicknameInfo.getData1());
            vCard.setNickname(nicknameType);
        }
        if (!TextUtils.isEmpty(localContactInfo.getDisplay_name())) {
            NameType nameType = new NameType();
            nameType.setName(localContactInfo.getDisplay_name());
            vCard.setName(nameType);
        }
        ExtendedType extendedType = new ExtendedType();
        extendedType.setExtendedName("X-time");
        extendedType.setExtendedValue(String.valueOf(System.currentTimeMillis()));
        vCard.addExtendedType(extendedType);

        NType nType = new NType("nType");
        vCard.setN(nType);
        FNType fnType = new FNType(localContactInfo.getDisplay_name());
        vCard.setFN(fnType);
        OrganizationInfo organizationInfo = localContactInfo.getOrganizationInfo();
        if (organizationInfo != null) {
            if (organizationInfo.getData1() != null) {
                OrgType orgType = new OrgType();
                orgType.setOrgName(organizationInfo.getData1());
                vCard.setOrg(orgType);
            }
            if (organizationInfo.getData4() != null) {
                TitleType titleType = new TitleType();
                titleType.setTitle(organizationInfo.getData4());
                vCard.setTitle(titleType);
            }
        }
        if (localContactInfo.getWebsiteInfos() != null) {
            for (int i = 0; i < localContactInfo.getWebsiteInfos().size(); i++) {
                WebsiteInfo websiteInfo = localContactInfo.getWebsiteInfos().get(i);
                UrlType urlType = new UrlType(websiteInfo.getData1());
                vCard.addUrl(urlType);
            }
        }
        if (localContactInfo.getNoteInfo() != null) {
            NoteType noteType = new NoteType(localContactInfo.getNoteInfo().getData1());
            vCard.addNote(noteType);
        }
        String newId = UUID.randomUUID().toString();
        VersionType versionType = new VersionType();
        versionType.setVersion(VCardVersion.V3_0);
        vCard.setVersion(versionType);
        UidType uidType = new UidType();
        uidType.setUid(newId);
        vCard.setUid(uidType);
        VCardWriter vCardWriter = new VCardWriter();
        vCardWriter.setVCard(vCard);
        String strWrite;
        try {
            strWrite = vCardWriter.buildVCardString();
            stringBuilder.append(strWrite).append("\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the file id of the .vcf entry whose href equals sourceid. Each call lists the
     * remote folder again, and the result is null when sourceid is null or nothing matches.
     */
    private String getFileId(String sourceid) {
        if (sourceid == null) {
            return null;
        }
        List<VCardInfo> list = getVCardInfos();
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            // The first entry with an equal href wins.
            if (sourceid.equals(list.get(i).getHref())) {
                return list.get(i).getFileId();
            }
        }
        return null;
    }

    @Override
    public boolean isCardDav() {
        return false;
    }

}
