/*
 * Reads and writes the device's contacts through Android's ContactsContract provider for a CardDAV
 * sync, turning cardme VCard objects into raw contact and data rows and reading those rows back
 * into LocalContactInfo models. Raw contacts written here carry sync bookkeeping in their sync
 * columns: SYNC4 holds a server href or the vCard UID, SYNC2 an ETag, and SYNC3 the userMsg string
 * given to the constructor. The readers first list raw contacts, then fill in phones, emails,
 * addresses and organization for each one; the map-based reader does that second step on a
 * 20-thread pool. The writers work in one of two ways: row by row through the add* helpers, which
 * compare against already loaded rows so that values present locally are not inserted twice, or by
 * queueing ContentProviderOperations and applying them in batches.
 */
package cn.fentelin.unetworking.transport.carddav.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.unetworking.transport.carddav.model.AddressInfo;
import cn.fentelin.unetworking.transport.carddav.model.EmailInfo;
import cn.fentelin.unetworking.transport.carddav.model.LocalContactInfo;
import cn.fentelin.unetworking.transport.carddav.model.NicknameInfo;
import cn.fentelin.unetworking.transport.carddav.model.NoteInfo;
import cn.fentelin.unetworking.transport.carddav.model.OrganizationInfo;
import cn.fentelin.unetworking.transport.carddav.model.PhoneInfo;
import cn.fentelin.unetworking.transport.carddav.model.VCardInfo;
import cn.fentelin.unetworking.transport.carddav.model.WebsiteInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.types.AdrType;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.FNType;
import net.sourceforge.cardme.vcard.types.NicknameType;
import net.sourceforge.cardme.vcard.types.NoteType;
import net.sourceforge.cardme.vcard.types.OrgType;
import net.sourceforge.cardme.vcard.types.TelType;
import net.sourceforge.cardme.vcard.types.TitleType;
import net.sourceforge.cardme.vcard.types.UrlType;
import net.sourceforge.cardme.vcard.types.params.AdrParamType;
import net.sourceforge.cardme.vcard.types.params.EmailParamType;
import net.sourceforge.cardme.vcard.types.params.TelParamType;

/**
 * All reads and writes go through the single ContentResolver taken in the constructor, and
 * instances hold no cached contact data, so every call queries the provider again.
 */
public class ContactLocalService {
    /**
     * Base for the "raw_contacts" and "data" paths built with Uri.parse; these address the same
     * tables as RawContacts.CONTENT_URI and Data.CONTENT_URI.
     */
    private static final String HOST="content://com.android.contacts/";
    private ContentResolver resolver;
    private Uri contactPhoneUri=ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    private Uri contactEmailUri= ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    private Uri contactAddressUri=ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
    private Uri contactUri=ContactsContract.RawContacts.CONTENT_URI;
    /**
     * Written to SYNC3 of every raw contact this class inserts or updates, and read back into the
     * user field by the readers, so the rows written here carry it.
     */
    private String userMsg;
    private final static String TAG="ContactLocalService";
    /**
     * The Context is used only to obtain the resolver and is not kept.
     */
    public ContactLocalService(Context context,String userMsg) {
        resolver = context.getContentResolver();
        this.userMsg=userMsg;

    }
    /**
     * Lists every raw contact, including rows whose DELETED flag is set, and logs the id, SYNC4,
     * SYNC2 and DELETED value of each. It then loads each contact's detail rows. Unlike
     * getContacts, it applies no DELETED filter and no SYNC4 de-duplication.
     */
    public List<LocalContactInfo> getContactsTest() {
        List<LocalContactInfo> list=new ArrayList<>();
        try {
            Cursor cursor = resolver.query(contactUri, new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.RawContacts.ACCOUNT_NAME,
                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                    ContactsContract.RawContacts.SYNC4,
                    ContactsContract.RawContacts._ID,
                    ContactsContract.RawContacts.SYNC2,
                    ContactsContract.RawContacts.SYNC3,
                    ContactsContract.RawContacts.SYNC1,
                    ContactsContract.RawContacts.DELETED,

            }, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            int indexName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int indexAccountName = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME);
            int indexTypeSite = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
            int indexSourceId = cursor.getColumnIndex(ContactsContract.RawContacts.SYNC4);
            int indexversion = cursor.getColumnIndex(ContactsContract.RawContacts.SYNC2);
            int indexuser = cursor.getColumnIndex(ContactsContract.RawContacts.SYNC3);
            int indexid = cursor.getColumnIndex(ContactsContract.RawContacts._ID);
            int indexdeleted = cursor.getColumnIndex(ContactsContract.RawContacts.DELETED);
            // moveToFirst comes before the count check; on an empty cursor the do/while is skipped
            // entirely and the list stays empty.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    LocalContactInfo contactInfo = new LocalContactInfo();
                    contactInfo.setAccount_name(cursor.getString(indexAccountName));
                    contactInfo.setDisplay_name(cursor.getString(indexName));
                    contactInfo.setAccount_type(cursor.getString(indexTypeSite));
                    contactInfo.setSourceid(cursor.getString(indexSourceId));
                    contactInfo.set_id(cursor.getInt(indexid));
                    contactInfo.setSync2(cursor.getString(indexversion));
                    contactInfo.setUser(cursor.getString(indexuser));
                    // DELETED is read as a string only so that it can be logged; it is not copied
                    // into the model.
                    String isDelete=cursor.getString(indexdeleted);
                    Log.e("ContactLocalService", "getContactsTest: "+contactInfo.get_id()+"  "+contactInfo.getSourceid()+"  "+contactInfo.getSync2()+"  "+isDelete);
                    list.add(contactInfo);


                } while (cursor.moveToNext());
            }

            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Detail loading runs after the cursor is closed, on the calling thread, and issues four
        // further queries per contact through getContactUpdateMsg.
        for(int i=0;i<list.size();i++){
            getContactUpdateMsg(list.get(i));
        }
        return list;
    }
    /**
     * Lists the raw contacts whose DELETED is 0, sorted by display name, and drops any row whose
     * SYNC4 equals the SYNC4 of a row already kept, so the first row in sort order wins. Example:
     * A (SYNC4 "x"), B (SYNC4 "x") and C (SYNC4 null) give [A, C]. A row with an empty SYNC4 is
     * always kept, because it equals no non-empty id and empty ids in the list are skipped.
     */
    public List<LocalContactInfo> getContacts() {
        List<LocalContactInfo> list=new ArrayList<>();
        try {
            Cursor cursor = resolver.query(contactUri, new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.RawContacts.ACCOUNT_NAME,
                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                    ContactsContract.RawContacts.SYNC4,
                    ContactsContract.RawContacts._ID,
                    ContactsContract.RawContacts.SYNC2,
                    ContactsContract.RawContacts.SYNC3,
                    ContactsContract.RawContacts.SYNC1

            }, ContactsContract.RawContacts.DELETED+" = ?", new String[]{"0"}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            int indexName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int indexAccountName = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME);
            int indexTypeSite = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
            int indexSourceId = cursor.getColumnIndex(ContactsContract.RawContacts.SYNC4);
            int indexversion = cursor.getColumnIndex(ContactsContract.RawContacts.SYNC2);
            int indexuser = cursor.getColumnIndex(ContactsContract.RawContacts.SYNC3);
            int indexid = cursor.getColumnIndex(ContactsContract.RawContacts._ID);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    LocalContactInfo contactInfo = new LocalContactInfo();
                    contactInfo.setAccount_name(cursor.getString(indexAccountName));
                    contactInfo.setDisplay_name(cursor.getString(indexName));
                    contactInfo.setAccount_type(cursor.getString(indexTypeSite));
                    contactInfo.setSourceid(cursor.getString(indexSourceId));
                    contactInfo.set_id(cursor.getInt(indexid));
                    contactInfo.setSync2(cursor.getString(indexversion));
                    contactInfo.setUser(cursor.getString(indexuser));
                    boolean keep=true;
                    // The duplicate scan is linear over the rows kept so far, so n rows cost up to
                    // n*(n-1)/2 comparisons. The loop does not stop at the first hit, but one hit
                    // is enough to drop the row.
                    for(int i=0;i<list.size();i++){
                        String sourceId=list.get(i).getSourceid();
                        if(!TextUtils.isEmpty(sourceId)){
                            if(sourceId.equals(contactInfo.getSourceid())){
                                keep=false;
                            }
                        }
                    }
                    if(keep){
                        list.add(contactInfo);
                    }



                } while (cursor.moveToNext());
            }

            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Each kept contact gets its phones, emails, addresses and organization loaded one after
        // another on the calling thread.
        for(int i=0;i<list.size();i++){
            getContactUpdateMsg(list.get(i));
        }
        return list;
    }
    /**
     * Like getContacts, but keyed by SYNC4, or by the decimal _id when SYNC4 is empty. A later row
     * with the same key replaces an earlier one, so among duplicate SYNC4 values the last in
     * display-name order wins, the reverse of getContacts. Returns null when the query fails. If
     * the wait for detail loading is interrupted, the interruption is only printed and the map is
     * returned as it stands.
     */
    public Map<String,LocalContactInfo> getContactsMap() {
        Map<String,LocalContactInfo> map=new HashMap<>();
        try {
            Cursor cursor = resolver.query(contactUri, new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.RawContacts.ACCOUNT_NAME,
                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                    ContactsContract.RawContacts.SYNC4,
                    ContactsContract.RawContacts._ID,
                    ContactsContract.RawContacts.SYNC2,
                    ContactsContract.RawContacts.SYNC3,
                    ContactsContract.RawContacts.SYNC1

            }, ContactsContract.RawContacts.DELETED+" = ?", new String[]{"0"}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            int indexName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int indexAccountName = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME);
            int indexTypeSite = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
            int indexSourceId = cursor.getColumnIndex(ContactsContract.RawContacts.SYNC4);
            int indexversion = cursor.getColumnIndex(ContactsContract.RawContacts.SYNC2);
            int indexuser = cursor.getColumnIndex(ContactsContract.RawContacts.SYNC3);
            int indexid = cursor.getColumnIndex(ContactsContract.RawContacts._ID);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    LocalContactInfo contactInfo = new LocalContactInfo();
                    contactInfo.setAccount_name(cursor.getString(indexAccountName));
                    contactInfo.setDisplay_name(cursor.getString(indexName));
                    contactInfo.setAccount_type(cursor.getString(indexTypeSite));
                    contactInfo.setSourceid(cursor.getString(indexSourceId));
                    contactInfo.set_id(cursor.getInt(indexid));
                    contactInfo.setSync2(cursor.getString(indexversion));
                    contactInfo.setUser(cursor.getString(indexuser));
                    // Example: SYNC4 "abc.vcf" gives the key "abc.vcf"; a null or empty SYNC4 on
                    // the row with _id 42 gives the key "42".
                    String key=TextUtils.isEmpty(contactInfo.getSourceid())?String.valueOf(contactInfo.get_id()):contactInfo.getSourceid();
                    map.put(key,contactInfo);


                } while (cursor.moveToNext());
            }

            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }

        try {
            // start loads the detail rows of every entry in parallel and blocks until each task
            // has finished. The map is filled in place, so the returned value of start is not
            // needed here.
            start(map);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "time"+System.currentTimeMillis());
        return map;
    }

    /**
     * Inserts a new raw contact tagged with the server href (SYNC4), the ETag (SYNC2) and userMsg
     * (SYNC3), then inserts its detail rows one provider call at a time. It returns false for a
     * null vCard or an empty FN before anything is written. Once the raw contact exists, a false
     * result from any helper returns false, but the raw contact and the rows already inserted stay
     * in place.
     */
    public boolean addContact(VCard vCard, VCardInfo hrefAndEtag){
        Log.e(TAG, "addContact: ");
        if(vCard==null){
            return false;
        }
        if(vCard.getFN()==null || TextUtils.isEmpty(vCard.getFN().getFormattedName())){
            return false;
        }
        ContentValues values=new ContentValues();
        values.put(ContactsContract.RawContacts.SYNC4,hrefAndEtag.getHref());
        values.put(ContactsContract.RawContacts.SYNC2,hrefAndEtag.geteTag());
        Log.e(TAG, "addContact:geteTag "+hrefAndEtag.geteTag());
        values.put(ContactsContract.RawContacts.SYNC3,userMsg);
        Uri uri=resolver.insert(Uri.parse(HOST+"raw_contacts"),values);
        // The new row id is the last path segment of the returned URI; for example
        // ".../raw_contacts/57" gives 57. Every data row below is tied to the contact through this
        // id.
        String uriStr=uri.toString();
        Log.e(TAG, "addContact:url "+uriStr);
        uriStr=uriStr.substring(uriStr.lastIndexOf("/")+1);
        int pos= Integer.parseInt(uriStr);
        // With no previous display name, addFN first tries to update a StructuredName row, finds
        // none on a fresh contact, and inserts one.
        if(!addFN(pos,vCard.getFN(),null)){
            return false;
        }
        // Passing null as the existing rows means each non-empty phone, email, address and URL in
        // the vCard is inserted.
        if(!addPhones(pos,vCard.getTels(),null)){
            return false;
        }
        if(!addEmails(pos,vCard.getEmails(),null)){
            return false;
        }
        if(!addNickName(pos,vCard.getNicknames(),null)){
            return false;
        }
        if(!addAddress(pos,vCard.getAdrs(),null)){
            return false;
        }
        if(!addOrganization(pos,vCard.getOrg(),vCard.getTitle(),null)){
            return false;
        }
        if(!addWebsite(pos,vCard.getUrls(),null)){
            return false;
        }
        // Only the first NOTE is stored, and its insert result is not checked, so a failed note
        // still lets the method return true.
        List<NoteType> notes=vCard.getNotes();
        if(notes!=null && notes.size()>0){
            addNote(pos,notes.get(0),null);
        }
        return true;
    }

    /**
     * Deletes by _id through RawContacts.CONTENT_URI. When the caller is not flagged as a sync
     * adapter, the contacts provider marks the raw contact DELETED=1 instead of removing it. This
     * is why getContacts and getContactsMap filter on DELETED = 0 while getContactsTest still
     * lists such rows.
     */
    public boolean deleteContact(LocalContactInfo contactInfo){
        int result=resolver.delete(contactUri," _id = ?",new String[]{contactInfo.get_id()+""});
        Log.e(TAG, "deleteContact:result "+result+"  "+contactInfo.getSync2());

        return result!=-1;
    }





    /**
     * Merges a server vCard into an existing raw contact. It first reloads the contact's detail
     * rows through getContactMsg so that each helper can skip values already present, then adds or
     * rewrites each kind of data, and last rewrites SYNC4, SYNC2 and SYNC3 with the new href, ETag
     * and userMsg. Helpers only insert or update, so values that exist locally but are missing
     * from the vCard are kept. A failed helper returns false before the sync columns are written,
     * which leaves the old ETag in SYNC2.
     */
    public boolean updateContact(LocalContactInfo contactInfo,VCardInfo hrefAndEtag,VCard vCard){
        getContactMsg(contactInfo);
        int pos=contactInfo.get_id();
        // When FN equals the current display name, addFN writes nothing. A null FN makes addFN
        // return false, which aborts the whole update.
        if(!addFN(pos,vCard.getFN(),contactInfo.getDisplay_name())){
            return false;
        }
        // getContactMsg does not reload phones, so this comparison uses the phone rows already
        // loaded into contactInfo, for example by getContactUpdateMsg during getContacts.
        if(!addPhones(pos,vCard.getTels(),contactInfo.getPhoneInfos())){
            return false;
        }
        if(!addEmails(pos,vCard.getEmails(),contactInfo.getEmailInfos())){
            return false;
        }
        if(!addNickName(pos,vCard.getNicknames(),contactInfo.getNickName())){
            return false;
        }
        if(!addAddress(pos,vCard.getAdrs(),contactInfo.getAddressInfos())){
            return false;
        }
        if(!addOrganization(pos,vCard.getOrg(),vCard.getTitle(),contactInfo.getOrganizationInfo())){
            return false;
        }
        if(!addWebsite(pos,vCard.getUrls(),contactInfo.getWebsiteInfos())){
            return false;
        }
        List<NoteType> notes=vCard.getNotes();
        if(notes!=null && notes.size()>0){
            addNote(pos,notes.get(0),contactInfo.getNoteInfo());
        }


        ContentValues values=new ContentValues();
        values.put(ContactsContract.RawContacts.SYNC4,hrefAndEtag.getHref());
        values.put(ContactsContract.RawContacts.SYNC2,hrefAndEtag.geteTag());
        values.put(ContactsContract.RawContacts.SYNC3,userMsg);
        // Returns true only when the sync-column update matched at least one raw contact with this
        // _id.
        int result= resolver.update(Uri.parse(HOST+"raw_contacts"),values," _id = ? ",new String[]{pos+""});
        return result>0;
    }
    /**
     * Loads only phones, emails, addresses and organization, all keyed by the raw contact _id.
     * Nicknames, notes and websites are loaded by getContactMsg.
     */
    private void getContactUpdateMsg(LocalContactInfo contactInfo){
        contactInfo.addPhoneInfos(getPhones(contactInfo.get_id()));
        contactInfo.addEmailInfo(getEmails(contactInfo.get_id()));
        contactInfo.addAddressInfo(getAddress(contactInfo.get_id()));
        contactInfo.setOrganizationInfo(getOrganization(contactInfo.get_id()));
    }
    /**
     * Returns null, not an empty list, when the contact has no phone rows or when the query
     * throws; addPhones treats null the same as empty. Rows come back ordered by data _id. The
     * number goes to data1, the numeric type to data2 and the label to the Date3 field.
     */
    private List<PhoneInfo> getPhones(int i){
        List<PhoneInfo> list=null;

        try {
            // Phone.CONTENT_URI already limits the query to phone-type data rows, so only the raw
            // contact id needs a selection.
            Cursor cursor = resolver.query(contactPhoneUri, new String[]{
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.LABEL
            }, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ? ", new String[]{i + ""}, ContactsContract.CommonDataKinds.Phone._ID);

            int indexData1 = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int indexUpdated = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP);
            int indexData2 = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            int indexData3 = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
            int indexId= cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                list=new ArrayList<>();
                do {
                    PhoneInfo phoneInfo = new PhoneInfo();
                    phoneInfo.setData1(cursor.getString(indexData1));
                    phoneInfo.setData2(cursor.getInt(indexData2));
                    phoneInfo.setDate3(cursor.getString(indexData3));
                    phoneInfo.setContact_last_updated_timestamp(cursor.getLong(indexUpdated));
                    phoneInfo.set_id(cursor.getInt(indexId));
                    list.add(phoneInfo);


                } while (cursor.moveToNext());
            }

            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return list;
    }
    /**
     * For each vCard TEL with a non-empty number that does not exactly equal an existing row's
     * number, inserts one phone data row. Example: existing ["123"] with vCard ["123", "456", ""]
     * inserts only "456". Because matching is plain string equality, "+1 555" and "+1555" count as
     * different and both get stored. The method returns false at the first failed insert and
     * leaves earlier inserts in place.
     */
    private boolean addPhones(int i, List<TelType> telTypes, List<PhoneInfo> phoneInfos){
        if(telTypes==null||telTypes.size()==0){
            return true;
        }
        for(int j=0;j<telTypes.size();j++){
            TelType telType=telTypes.get(j);
            if(TextUtils.isEmpty(telType.getTelephone())){
                continue;
            }
            boolean isUpdate=true;
            if(phoneInfos!=null && phoneInfos.size()>0){
                for(int k=0;k<phoneInfos.size();k++){
                    PhoneInfo phoneInfo=phoneInfos.get(k);
                    if(telType.getTelephone().equals(phoneInfo.getData1())){
                        isUpdate=false;
                        break;
                    }
                }
            }

            if(isUpdate){
                ContentValues values=new ContentValues();
                values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,i);
                values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER,telType.getTelephone());
                List<TelParamType> paramTypes=telType.getParams();
                // Only the first TEL parameter picks the type; without parameters TYPE is left out
                // of the row entirely.
                if(paramTypes!=null && paramTypes.size()>0){
                    values.put(ContactsContract.CommonDataKinds.Phone.TYPE,PhoneInfo.getPhoneTypeNum(paramTypes.get(0)));
                }
                Uri uri=resolver.insert(Uri.parse(HOST+"data"),values);
                if(uri==null){
                    return false;
                }
            }

        }
       return true;
    }
    /**
     * Returns false for a missing or empty formatted name, which aborts addContact and
     * updateContact. When the name equals display_name nothing is written. Otherwise the existing
     * StructuredName row is updated, or a new one is inserted when there is none.
     */
    private boolean addFN(int i,FNType fnType,String display_name){
       if(fnType==null){
           return false;
       }
       if(TextUtils.isEmpty(fnType.getFormattedName())){
           return false;
       }
       if(fnType.getFormattedName().equals(display_name)){
           return true;
       }
       ContentValues nameValues=new ContentValues();
       nameValues.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,fnType.getFormattedName());
       // The update targets the StructuredName row by raw contact id and mimetype. A count above 0
       // means the name was rewritten; 0 means no name row exists, so the code falls through to an
       // insert.
       if(resolver.update(Uri.parse(HOST+"data"),nameValues,ContactsContract.Data.RAW_CONTACT_ID+" = ? and "+ContactsContract.Data.MIMETYPE+" = ?",new String[]{i+"",ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})>0){
           return true;
       }
       ContentValues values=new ContentValues();
       values.put(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,i);
       // Phone.MIMETYPE is the same "mimetype" column shared by every data row, so this still
       // stores the StructuredName type.
       values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
       values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,fnType.getFormattedName());
       Uri uri=resolver.insert(Uri.parse(HOST+"data"),values);
       return uri!=null;
   }
   /**
    * Mirrors getPhones for email rows: address goes to data1, type to data2 and label to data3,
    * and the result is null when there are none or on error.
    */
   private List<EmailInfo> getEmails(int i){
        List<EmailInfo> list=null;

        try {
            Cursor cursor = resolver.query(contactEmailUri, new String[]{
                    ContactsContract.CommonDataKinds.Email.ADDRESS,
                    ContactsContract.CommonDataKinds.Email.CONTACT_LAST_UPDATED_TIMESTAMP,
                    ContactsContract.CommonDataKinds.Email.TYPE,
                    ContactsContract.CommonDataKinds.Email._ID,
                    ContactsContract.CommonDataKinds.Email.LABEL
            }, ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " = ? ", new String[]{i + ""}, ContactsContract.CommonDataKinds.Email._ID);

            int indexData1 = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
            int indexUpdated = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_LAST_UPDATED_TIMESTAMP);
            int indexData2 = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
            int indexData3 = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL);
            int indexId= cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                list=new ArrayList<>();
                do {
                    EmailInfo info=new EmailInfo();
                    info.setData1(cursor.getString(indexData1));
                    info.setData2(cursor.getInt(indexData2));
                    info.setData3(cursor.getString(indexData3));
                    info.setContact_last_updated_timestamp(cursor.getLong(indexUpdated));
                    info.set_id(cursor.getInt(indexId));
                    list.add(info);


                } while (cursor.moveToNext());
            }

            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return list;
    }
    /**
     * Same pattern as addPhones, applied to email addresses. The comparison is exact and
     * case-sensitive, so "A@x" and "a@x" are both stored. The type comes from the first parameter
     * through EmailInfo.getEmailTypeNum and is omitted when there are no parameters.
     */
    private boolean addEmails(int i,List<EmailType> emailTypes,List<EmailInfo> emailInfos){
        if(emailTypes==null||emailTypes.size()==0){
            return true;
        }
       for(int j=0;j<emailTypes.size();j++){
           EmailType emailType=emailTypes.get(j);
           if(TextUtils.isEmpty(emailType.getEmail())){
               continue;
           }
           boolean isUpdate=true;
           if(emailInfos!=null && emailInfos.size()>0){
               for(int k=0;k<emailInfos.size();k++){
                   EmailInfo emailInfo=emailInfos.get(k);
                   if(emailType.getEmail().equals(emailInfo.getData1())){
                       isUpdate=false;
                       break;
                   }
               }
           }
           if(isUpdate){
               ContentValues values=new ContentValues();
               values.put(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,i);
               values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
               values.put(ContactsContract.CommonDataKinds.Email.ADDRESS,emailType.getEmail());
               List<EmailParamType> emailParamTypes=emailType.getParams();
               if(emailParamTypes!=null && emailParamTypes.size()>0){
                   values.put(ContactsContract.CommonDataKinds.Email.TYPE,EmailInfo.getEmailTypeNum(emailParamTypes.get(0)));
               }

               Uri uri=resolver.insert(Uri.parse(HOST+"data"),values);
               if(uri==null){
                   return false;
               }
           }

       }
       return true;
    }

    /**
     * Unlike getPhones and getEmails, this returns an empty list rather than null when there are
     * no address rows or when the query throws.
     */
    private List<AddressInfo> getAddress(int i){
        List<AddressInfo> list=new ArrayList<>();
        try {
            Cursor cursor=resolver.query(contactAddressUri,new String[]{
                    ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_LAST_UPDATED_TIMESTAMP,
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal._ID,
                    ContactsContract.CommonDataKinds.StructuredPostal.LABEL
            },ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID+" = ? ",new String[]{i+""},ContactsContract.CommonDataKinds.StructuredPostal._ID);
            int indexData1=cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
            int indexUpdated=cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_LAST_UPDATED_TIMESTAMP);
            int indexData2=cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
            int indexData3=cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL);
            int indexId= cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal._ID);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    AddressInfo info=new AddressInfo();
                    info.setData1(cursor.getString(indexData1));
                    info.setData2(cursor.getInt(indexData2));
                    info.setData3(cursor.getString(indexData3));
                    info.setContact_last_updated_timestamp(cursor.getLong(indexUpdated));
                    info.set_id(cursor.getInt(indexId));
                    list.add(info);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
       return list;
    }
    /**
     * Only the vCard street address is used. It is stored as FORMATTED_ADDRESS and compared
     * exactly against existing FORMATTED_ADDRESS values. An ADR with an empty street is skipped,
     * even if its other parts are filled.
     */
    private boolean addAddress(int i,List<AdrType> adrTypes,List<AddressInfo> addressInfos){
        if(adrTypes==null||adrTypes.size()==0){
            return true;
        }

        for(int j=0;j<adrTypes.size();j++){
           AdrType adrType=adrTypes.get(j);
           if(TextUtils.isEmpty(adrType.getStreetAddress())){
               continue;
           }
           boolean isUpdate=true;
           if(addressInfos!=null && addressInfos.size()>0){
               for(int k=0;k<addressInfos.size();k++){
                   AddressInfo addressInfo=addressInfos.get(k);
                   if(adrType.getStreetAddress().equals(addressInfo.getData1())){
                       isUpdate=false;
                       break;
                   }
               }
           }

           if(isUpdate){
               ContentValues values=new ContentValues();
               values.put(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,i);
               // Email.MIMETYPE names the shared "mimetype" column, so the row is still stored
               // with the postal type.
               values.put(ContactsContract.CommonDataKinds.Email.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
               values.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,adrType.getStreetAddress());
               List<AdrParamType> adrParamTypes=adrType.getParams();
               if(adrParamTypes!=null && adrParamTypes.size()>0){
                   values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,AddressInfo.getAdrTypeNum(adrParamTypes.get(0)));
               }
               Uri uri=resolver.insert(Uri.parse(HOST+"data"),values);
               if(uri==null){
                   return false;
               }
           }

       }
       return true;
    }
    /**
     * Reads only the first nickname row of the raw contact into data1 and returns null when there
     * is none. There is no try/catch here, so an exception reaches the caller of getContactMsg.
     */
    private NicknameInfo getNickName(int i){
        NicknameInfo nicknameInfo=null;
        String[] params={ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,i+""};
        Cursor cursor= resolver.query(ContactsContract.Data.CONTENT_URI,new String[]{
                ContactsContract.CommonDataKinds.Nickname.NAME,
                ContactsContract.CommonDataKinds.Nickname._ID,
                ContactsContract.CommonDataKinds.Nickname.CONTACT_LAST_UPDATED_TIMESTAMP
        }," mimetype = ? and raw_contact_id = ?",params,null);
        cursor.moveToFirst();
        int nameIndex=cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME);
        int idIndex=cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname._ID);
        int updateIndex=cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.CONTACT_LAST_UPDATED_TIMESTAMP);
        if (cursor.getCount() > 0) {
            nicknameInfo=new NicknameInfo();
            nicknameInfo.setContact_id(i);
            nicknameInfo.setData1(cursor.getString(nameIndex));
            nicknameInfo.set_id(cursor.getInt(idIndex));
            nicknameInfo.setContact_last_updated_timestamp(cursor.getLong(updateIndex));
        }
        cursor.close();
        return nicknameInfo;
    }
    /**
     * Uses only the first vCard nickname. If it equals the stored one, nothing is written.
     * Otherwise the stored row is updated by its data _id, or a row is inserted when none exists.
     * Example: stored "Bob" with vCard nicknames ["Rob", "Bobby"] updates the row to "Rob".
     */
    private boolean addNickName(int i, NicknameType nicknameType, NicknameInfo updateNickName){
        if(nicknameType==null||nicknameType.getNicknames()==null||nicknameType.getNicknames().size()==0){
            return true;
        }
        if(updateNickName!=null && nicknameType.getNicknames().get(0).equals(updateNickName.getData1())){
            return true;
        }
        ContentValues values=new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID,i);
        values.put(ContactsContract.CommonDataKinds.Nickname.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Nickname.NAME,nicknameType.getNicknames().get(0));
        if(updateNickName==null){
            Uri uri=resolver.insert(Uri.parse(HOST+"data"),values);
            return uri!=null;
        }else {
           int result= resolver.update(Uri.parse(HOST+"data"),values," _id = ? ",new String[]{updateNickName.get_id()+""});
            return result!=-1;
        }


    }
    /**
     * Reads only the first organization row, putting COMPANY into data1 and TITLE into data4, and
     * returns null when there is none.
     */
    private OrganizationInfo getOrganization(int i){
        OrganizationInfo organizationInfo=null;
        String[] params={ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,i+""};
        Cursor cursor= resolver.query(ContactsContract.Data.CONTENT_URI,new String[]{
                ContactsContract.CommonDataKinds.Organization.COMPANY,
                ContactsContract.CommonDataKinds.Organization.TITLE,
                ContactsContract.CommonDataKinds.Organization._ID,
                ContactsContract.CommonDataKinds.Organization.CONTACT_LAST_UPDATED_TIMESTAMP
        }," mimetype = ? and raw_contact_id = ?",params,null);
        cursor.moveToFirst();
        int companyIndex=cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
        int titleIndex=cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);
        int idIndex=cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization._ID);
        int updateIndex=cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.CONTACT_LAST_UPDATED_TIMESTAMP);
        if (cursor.getCount() > 0) {
            organizationInfo=new OrganizationInfo();
            organizationInfo.setContact_id(i);
            organizationInfo.setData1(cursor.getString(companyIndex));
            organizationInfo.setData4(cursor.getString(titleIndex));
            organizationInfo.set_id(cursor.getInt(idIndex));
            organizationInfo.setContact_last_updated_timestamp(cursor.getLong(updateIndex));
        }
        cursor.close();
        return organizationInfo;
    }

    /**
     * Nothing is written when both the org name and the title are empty. Otherwise only the
     * non-empty values are put, and an existing row is updated by its _id, so a missing value
     * keeps the old column. Example: stored company "A" and title "T" with a vCard holding only
     * TITLE "CEO" leaves company "A" and sets the title to "CEO". Unlike the nickname and note
     * helpers, there is no equality check, so an unchanged organization is still rewritten.
     */
    private boolean addOrganization(int i, OrgType orgType, TitleType titleType, OrganizationInfo organizationInfo){
        if((orgType==null|| TextUtils.isEmpty(orgType.getOrgName()))&&(titleType==null|| TextUtils.isEmpty(titleType.getTitle()))){
            return true;
        }
        ContentValues values=new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,i);
        values.put(ContactsContract.CommonDataKinds.Organization.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        if(orgType!=null && !TextUtils.isEmpty(orgType.getOrgName())){
            values.put(ContactsContract.CommonDataKinds.Organization.COMPANY,orgType.getOrgName());
        }
        if(titleType!=null && !TextUtils.isEmpty(titleType.getTitle())){
            values.put(ContactsContract.CommonDataKinds.Organization.TITLE,titleType.getTitle());
        }
        if(organizationInfo!=null){
            int result= resolver.update(Uri.parse(HOST+"data"),values," _id = ? ",new String[]{organizationInfo.get_id()+""});
            return result!=-1;

        }else {
            Uri uri=resolver.insert(Uri.parse(HOST+"data"),values);
             return uri!=null;
        }


    }
    /**
     * Collects every website row of the raw contact, URL into data1, and returns null when there
     * are none.
     */
    private List<WebsiteInfo> getWebsite(int i){
        List<WebsiteInfo> list=null;
        String[] params={ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,i+""};
        Cursor cursor= resolver.query(ContactsContract.Data.CONTENT_URI,new String[]{
                ContactsContract.CommonDataKinds.Website.URL,
                ContactsContract.CommonDataKinds.Website._ID,
                ContactsContract.CommonDataKinds.Website.CONTACT_LAST_UPDATED_TIMESTAMP
        }," mimetype = ? and raw_contact_id = ?",params,null);
        cursor.moveToFirst();
        int urlIndex=cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL);
        int idIndex=cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website._ID);
        int updateIndex=cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.CONTACT_LAST_UPDATED_TIMESTAMP);
        if (cursor.getCount() > 0) {
            list=new ArrayList<>();
            do{
                WebsiteInfo websiteInfo=new WebsiteInfo();
                websiteInfo.setContact_id(i);
                websiteInfo.setData1(cursor.getString(urlIndex));
                websiteInfo.set_id(cursor.getInt(idIndex));
                websiteInfo.setContact_last_updated_timestamp(cursor.getLong(updateIndex));
                list.add(websiteInfo);
            }while (cursor.moveToNext());

        }
        cursor.close();
        return list;
    }
    /**
     * Inserts each non-empty raw URL that does not exactly match a stored URL. No website type is
     * set, and the first failed insert returns false.
     */
    private boolean addWebsite(int i, List<UrlType> urlTypes, List<WebsiteInfo> websiteInfos){
        if(urlTypes==null|| urlTypes.size()==0){
            return true;
        }

        for(int j=0;j<urlTypes.size();j++){
            UrlType urlType=urlTypes.get(j);
            if(TextUtils.isEmpty(urlType.getRawUrl())){
                continue;
            }
            boolean isUpdate=true;
            if(websiteInfos!=null && websiteInfos.size()>0){
                for(int k=0;k<websiteInfos.size();k++){
                    WebsiteInfo websiteInfo=websiteInfos.get(k);
                    if(urlType.getRawUrl().equals(websiteInfo.getData1())){
                        isUpdate=false;
                        break;
                    }
                }
            }
            if(isUpdate){
                ContentValues values=new ContentValues();
                values.put(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID,i);
                values.put(ContactsContract.CommonDataKinds.Website.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Website.URL,urlType.getRawUrl());
                Uri uri=resolver.insert(Uri.parse(HOST+"data"),values);
                if(uri==null){
                    return false;
                }
            }

        }

        return true;
    }
    /**
     * Reads only the first note row into data1 and returns null when there is none.
     */
    private NoteInfo getNote(int i){
        NoteInfo noteInfo=null;
        String[] params={ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,i+""};
        Cursor cursor= resolver.query(ContactsContract.Data.CONTENT_URI,new String[]{
                ContactsContract.CommonDataKinds.Note.NOTE,
                ContactsContract.CommonDataKinds.Note._ID,
                ContactsContract.CommonDataKinds.Note.CONTACT_LAST_UPDATED_TIMESTAMP
        }," mimetype = ? and raw_contact_id = ?",params,null);
        cursor.moveToFirst();
        int noteIndex=cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE);
        int idIndex=cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note._ID);
        int updateIndex=cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.CONTACT_LAST_UPDATED_TIMESTAMP);
        if (cursor.getCount() > 0) {
            noteInfo=new NoteInfo();
            noteInfo.setContact_id(i);
            noteInfo.setData1(cursor.getString(noteIndex));
            noteInfo.set_id(cursor.getInt(idIndex));
            noteInfo.setContact_last_updated_timestamp(cursor.getLong(updateIndex));
        }
        cursor.close();
        return noteInfo;
    }
    /**
     * Same rules as addNickName: an empty note writes nothing, a note equal to the stored one
     * writes nothing, an existing row is updated by its _id, and otherwise a row is inserted.
     */
    private boolean addNote(int i, NoteType noteType, NoteInfo noteInfo){
        if(noteType==null|| TextUtils.isEmpty(noteType.getNote())){
            return true;
        }
        if(noteInfo!=null && noteType.getNote().equals(noteInfo.getData1())){
            return true;
        }
        ContentValues values=new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,i);
        values.put(ContactsContract.CommonDataKinds.Note.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Note.NOTE,noteType.getNote());
        if(noteInfo==null){
            Uri uri=resolver.insert(Uri.parse(HOST+"data"),values);
            return uri!=null;
        }else {
            int result= resolver.update(Uri.parse(HOST+"data"),values," _id = ? ",new String[]{noteInfo.get_id()+""});
            return result!=-1;

        }

    }
    /**
     * Reloads emails, addresses, organization, nickname, note and websites for the contact from
     * the provider. updateContact calls it so that every helper compares against the current rows;
     * phones are not reloaded here.
     */
    public void getContactMsg(LocalContactInfo contactInfo){
        List<EmailInfo> emailInfos=contactInfo.getEmailInfos();
        contactInfo.addEmailInfo(getEmails(contactInfo.get_id()));
        List<AddressInfo> addressInfos=contactInfo.getAddressInfos();
        contactInfo.addAddressInfo(getAddress(contactInfo.get_id()));
        OrganizationInfo organizationInfo=contactInfo.getOrganizationInfo();
        contactInfo.setOrganizationInfo(getOrganization(contactInfo.get_id()));
        NicknameInfo nicknameInfo=contactInfo.getNickName();
        contactInfo.setNickName(getNickName(contactInfo.get_id()));
        NoteInfo noteInfo=contactInfo.getNoteInfo();
        contactInfo.setNoteInfo(getNote(contactInfo.get_id()));
        List<WebsiteInfo> websiteInfos=contactInfo.getWebsiteInfos();
        contactInfo.addWebsiteInfos(getWebsite(contactInfo.get_id()));
    }


    /**
     * Applies the caller's ContentValues to the raw contact with this _id and returns true when at
     * least one row changed.
     */
    public boolean updateMsg(LocalContactInfo contactInfo,ContentValues values ){
        int result=resolver.update(contactUri,values,"_id = ?",new String[]{contactInfo.get_id()+""});
        return result>0;
    }

    public boolean update(List<LocalContactInfo> localContactInfos,Map<String,VCard> vCardMap){

        for(int i=0;i<localContactInfos.size();i++){

        }
        return false;
    }

    /**
     * For each server vCard that compareDav finds no local match for, queues the inserts for a new
     * contact through the private addContact, then applies them in batches. vCards that do match
     * are left untouched. The method returns false at the first exception, and batches applied
     * before it stay applied.
     */
    public boolean update(Map<String,LocalContactInfo> contactInfoMap,Map<String,VCard> vCardMap){
        Set<String> set=vCardMap.keySet();
        Iterator iterator=set.iterator();
        ArrayList<ContentProviderOperation> operations=new ArrayList<>();
        int i=0;
        try {
            while (iterator.hasNext()){

                // The flush check runs before a contact's operations are queued, so one contact's
                // operations are never split across batches. This matters because their
                // back-references are indexes within a single batch. A batch can therefore exceed
                // 100: with 98 queued, a contact adding 5 operations makes 103, which is flushed
                // before the next contact.
                if(operations.size()>=100){
                    resolver.applyBatch(ContactsContract.AUTHORITY,operations);
                    operations=new ArrayList<>();
                }
                String key= (String) iterator.next();
                // compareDav scans the whole local map for each vCard, so the work grows as vCards
                // times local contacts.
                boolean hasLocalMatch=compareDav(contactInfoMap,vCardMap.get(key));
                if(!hasLocalMatch){
                    addContact(vCardMap.get(key),operations);
                    // Counts the contacts queued for insertion; the count is used only in the log
                    // line below.
                    i++;
                }
            }
            Log.e(TAG, "updateaaa: "+operations.size() );
            Log.e(TAG, "updateaaa: "+i );
            if(operations.size()>0){
                resolver.applyBatch(ContactsContract.AUTHORITY,operations);
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * compare dav contacts with local contacts
     * @param contactInfos
     * @param vCard
     * @return
     */
    public boolean compareDav(Map<String,LocalContactInfo> contactInfos,VCard vCard){
        // Returns true as soon as any local contact matches, in one of four ways: source id equal
        // to the vCard UID, display name equal to FN, to the N name, or to a nickname. A name
        // match ignores source ids entirely. An empty map gives false. A vCard without a UID can
        // match by name only, and a local contact without a display name by source id only.
        boolean matched=false;
            // The result does not depend on the map's iteration order, since any single match
            // returns true.
            for(String key:contactInfos.keySet()){
                String sourceId=contactInfos.get(key).getSourceid();
                if(sourceId!=null && vCard.getUid()!=null && sourceId.equals(vCard.getUid().getUid())){
                    matched=true;
                    break;
                }
                if(contactInfos.get(key).getDisplay_name()==null){
                    continue;
                }
                if(vCard.getFN()!=null){
                    if(contactInfos.get(key).getDisplay_name().equals(vCard.getFN().getFormattedName())){
                        matched=true;
                        break;
                    }
                }
                if(vCard.getName()!=null){
                    if(vCard.getName().getName()!=null){
                        if(contactInfos.get(key).getDisplay_name().equals(vCard.getName().getName())){
                            matched=true;
                            break;
                        }
                    }
                }
                if(vCard.getNicknames()!=null){
                    if(vCard.getNicknames().getNicknames()!=null){
                        // contains compares each nickname with the display name using exact string
                        // equality.
                        if(vCard.getNicknames().getNicknames().contains(contactInfos.get(key).getDisplay_name())){
                            matched=true;
                            break;
                        }
                    }
                }
            }

        return matched;
    }
    /**
     * Queues one delete on RawContacts.CONTENT_URI with no selection, so it targets every raw
     * contact the provider exposes, not only those carrying this userMsg. Returns true once the
     * batch is applied and false if applying it throws.
     */
    public boolean delete(){
        ArrayList<ContentProviderOperation> operations=new ArrayList<>();
        try {

            operations.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).build());
            if(operations.size()>0){
                resolver.applyBatch(ContactsContract.AUTHORITY,operations);
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Queues the insert operations for one contact (name, phones, emails, organization).
     * @param vCard
     * @param operations
     */
    private void addContact(VCard vCard,ArrayList<ContentProviderOperation> operations){

        // SYNC4 gets the vCard UID, or null when there is none. Nicknames, addresses,
        // URLs and notes are not queued here, and no ETag is written to SYNC2.
        FNType fnType=vCard.getFN();
        if(vCard.getFN()==null){
            return;
        }


            // InsertIndex is the position of the raw contact insert within operations. Each data
            // insert back-references it, so when the batch is applied the provider fills in the
            // new raw contact's id from that operation's result.
            int InsertIndex=operations.size();
            // withYieldAllowed lets the provider yield its transaction at this point in a long
            // batch.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.SYNC4,vCard.getUid()!=null?vCard.getUid().getUid():null)
                    .withValue(ContactsContract.RawContacts.SYNC3,userMsg)
                    .withYieldAllowed(true)
                    .build());
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID,InsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,fnType.getFormattedName())
                    .withYieldAllowed(true)
                    .build());

        List<TelType> telTypes=vCard.getTels();
        if(telTypes!=null&&telTypes.size()>0){
            for(int tel1=0;tel1<telTypes.size();tel1++){
                TelType telType=telTypes.get(tel1);
                List<TelParamType> paramTypes=telType.getParams();
                // -1 marks a TEL without parameters. Such a number is stored as TYPE_MOBILE, while
                // a TEL whose first parameter maps to a type code keeps that code.
                int telTypeKey;
                if(paramTypes!=null && paramTypes.size()>0){
                     telTypeKey=PhoneInfo.getPhoneTypeNum(paramTypes.get(0));
                }else {
                    telTypeKey=-1;
                }
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,InsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,telType.getTelephone())
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,telTypeKey==-1?ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:telTypeKey)
                        .withValue(ContactsContract.CommonDataKinds.Phone.LABEL,"")
                        .withYieldAllowed(true)
                        .build());
            }
        }
        List<EmailType> emailTypes=vCard.getEmails();
        if(emailTypes!=null&&emailTypes.size()>0){
            for(int email1=0;email1<emailTypes.size();email1++){
                EmailType emailType=emailTypes.get(email1);
                // As with phones, -1 marks an email without parameters, which is then stored as
                // TYPE_WORK.
                int emailTypeKey;
                List<EmailParamType> params=emailType.getParams();
                if(params!=null&&params.size()>0){
                     emailTypeKey=EmailInfo.getEmailTypeNum(params.get(0));
                }else {
                     emailTypeKey=-1;
                }

                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,InsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS,emailType.getEmail())
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE,emailTypeKey==-1?ContactsContract.CommonDataKinds.Email.TYPE_WORK:emailTypeKey)
                    .withValue(ContactsContract.CommonDataKinds.Email.LABEL,"")
                    .withYieldAllowed(true)
                    .build());
            }

        }
        OrgType orgType=vCard.getOrg();
        TitleType titleType=vCard.getTitle();
        // An organization row is queued only when ORG is present; a TITLE without ORG writes
        // nothing here, unlike addOrganization. COMPANY is written even when the org name is
        // empty.
        if(orgType!=null){
            ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,InsertIndex);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,orgType.getOrgName());
            if(titleType!=null){
                builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE,titleType.getTitle());
            }
            operations.add(builder.build());

        }



    }
    /**
     * Same flow as the href-based addContact, except that SYNC4 receives the vCard UID and SYNC2
     * receives no ETag. Callers must pass a vCard with a UID, because getUid() is dereferenced
     * directly.
     */
    public boolean addContact(VCard vCard){
        Log.e(TAG, "addContact: ");
        if(vCard==null){
            return false;
        }
        if(vCard.getFN()==null || TextUtils.isEmpty(vCard.getFN().getFormattedName())){
            return false;
        }
        ContentValues values=new ContentValues();
        values.put(ContactsContract.RawContacts.SYNC4,vCard.getUid().getUid());
        values.put(ContactsContract.RawContacts.SYNC3,userMsg);
        Uri uri=resolver.insert(Uri.parse(HOST+"raw_contacts"),values);
        String uriStr=uri.toString();
        Log.e(TAG, "addContact:url "+uriStr);
        // As in the other addContact, the new raw contact id is taken from the last path segment
        // of the inserted URI.
        uriStr=uriStr.substring(uriStr.lastIndexOf("/")+1);
        int pos= Integer.parseInt(uriStr);
        if(!addFN(pos,vCard.getFN(),null)){
            return false;
        }
        if(!addPhones(pos,vCard.getTels(),null)){
            return false;
        }
        if(!addEmails(pos,vCard.getEmails(),null)){
            return false;
        }
        if(!addNickName(pos,vCard.getNicknames(),null)){
            return false;
        }
        if(!addAddress(pos,vCard.getAdrs(),null)){
            return false;
        }
        if(!addOrganization(pos,vCard.getOrg(),vCard.getTitle(),null)){
            return false;
        }
        if(!addWebsite(pos,vCard.getUrls(),null)){
            return false;
        }
        List<NoteType> notes=vCard.getNotes();
        if(notes!=null && notes.size()>0){
            addNote(pos,notes.get(0),null);
        }
        return true;
    }
    /**
     * For each entry flagged isRefresh, queues an update of its raw contact (by _id) that sets
     * SYNC4 to the entry's source id, writing null when there is none. SYNC2 is set only when
     * sync2 is non-null, so a null sync2 keeps the stored ETag. Each contact is a single
     * self-contained operation, so splitting at 200 cannot separate related operations. Returns
     * false at the first exception, and batches already applied stay applied.
     */
    public boolean refresh(Map<String,LocalContactInfo> map){
        Log.e(TAG, "refresh: start "+System.currentTimeMillis());
        Set<String> sets=map.keySet();
        ArrayList<ContentProviderOperation> operations=new ArrayList<>();
        try {
            for(String key:sets){
                LocalContactInfo info=map.get(key);
                if(!info.isRefresh()){
                    continue;
                }
                // Flushes once 200 operations are pending, before the next one is queued, so each
                // batch holds at most 200 operations.
                if(operations.size()>=200){
                    resolver.applyBatch(ContactsContract.AUTHORITY,operations);
                    operations=new ArrayList<>();
                }
                ContentProviderOperation.newAssertQuery(contactUri);
                ContentProviderOperation.Builder builder=ContentProviderOperation.newUpdate(contactUri);
                builder.withSelection(" _id = ? ",new String[]{String.valueOf(info.get_id())});
                builder.withValue(ContactsContract.RawContacts.SYNC4,info.getSourceid());
                if(info.getSync2()!=null){
                    builder.withValue(ContactsContract.RawContacts.SYNC2, info.getSync2());
                }
                operations.add(builder.build());
            }
            if(operations.size()>0){
                resolver.applyBatch(ContactsContract.AUTHORITY,operations);
            }

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        Log.e(TAG, "refresh: end "+System.currentTimeMillis());
        return true;
    }

    /**
     * multiple threads update
     * @param contacts
     * @return
     * @throws InterruptedException
     */
    public Map<String,LocalContactInfo> start(Map<String,LocalContactInfo> contacts) throws InterruptedException {
        return tasks(contacts,new CountDownLatch(contacts.size()));
    }
    /**
     * Creates a new pool of 20 threads per call and submits one task per entry. Each task loads
     * that contact's details and puts it back under the same key. The latch count must equal the
     * number of entries, since a larger count would make await block without end. The pool is shut
     * down once all tasks have finished, so its threads are not reused across calls.
     */
    public Map<String,LocalContactInfo> tasks(Map<String,LocalContactInfo> contacts,CountDownLatch count) throws InterruptedException {
        ExecutorService executorService= Executors.newFixedThreadPool(20);
        for(Map.Entry<String,LocalContactInfo> entry:contacts.entrySet()){
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try{
                        LocalContactInfo info=contacts.get(entry.getKey());
                        getContactUpdateMsg(info);
                        contacts.put(entry.getKey(),info);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // countDown sits outside the try, so a task that throws still releases the
                    // latch, and await does not wait for it forever.
                    count.countDown();
                }
            });
        }
        // Blocks the caller until all tasks finish. An interrupt here throws InterruptedException
        // out to start's caller.
        count.await();
        executorService.shutdown();
        return contacts;
    }


}
