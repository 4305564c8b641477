/*
 * Synchronizes contacts between a local store (ContactLocalService) and a remote one
 * (ContactBackupService), which is either CardDav, using a map of VCardInfo entries, or DavDroid,
 * using a map of VCard objects. The maps of both sides are keyed by the same contact key, and
 * membership in one map but not the other decides whether a contact is added or deleted.
 * getSyncData loads both sides and records lastUpdateTime. getUpdateMessage then only counts
 * pending work, while sync applies it according to one of three modes. Shared state is the loaded
 * maps, lastUpdateTime and a pause flag that the loops check between items. sync's CardDav branch
 * reads vCardInfos, which only getSyncData fills, so getSyncData must run before it.
 */
package cn.fentelin.unetworking.transport.carddav.utils;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import cn.fentelin.unetworking.R;
import cn.fentelin.unetworking.transport.carddav.model.ContactTaskInfo;
import cn.fentelin.unetworking.transport.carddav.model.ContactTaskItem;
import cn.fentelin.unetworking.transport.carddav.model.LocalContactInfo;
import cn.fentelin.unetworking.transport.carddav.model.VCardInfo;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sourceforge.cardme.vcard.VCard;

public class ContactBackupHelper {

    private ContactLocalService localService;
    private ContactBackupService remoteService;
    private ContactBackupCallBack helperCallBack;
    /**
     * Set by pause() and cleared at the start of sync; loops check it between items, and while it
     * is set reset and sync skip onFinal.
     */
    private boolean pause = false;
    /**
     * Sum of pending items from the last getUpdateMessage that had both maps loaded; reset sets it
     * back to 0.
     */
    private volatile int totalTask = 0;
    /**
     * A local contact whose getLastUpdate() is greater than this is treated as changed locally
     * since the last sync.
     */
    private long lastUpdateTime;
    private static final String TAG = "ContactBackupHelper";

    /**
     * Null until a load succeeds and again after reset; its keys are matched against the keys of
     * vCardInfos or vCards.
     */
    private Map<String, LocalContactInfo> localContactInfos;
    //仅用于CardDav
    private Map<String, VCardInfo> vCardInfos;
    //仅用于DavDroid
    private Map<String, VCard> vCards;
    private ContactTaskInfo contactTaskInfo;

    /**
     * 同步模式---默认双向
     */
    public static final int MODEL_MERGE = 0;
    /**
     * 同步模式---以本地数据为基准向服务器同步
     */
    public static final int MODEL_LOCAL_BASE = 1;
    /**
     * 同步模式---以服务器数据为基准向本地同步
     */
    public static final int MODEL_SERVER_BASE = 2;


    /**
     * No callback is set here; sync, Backop_local and Backop_localtwo call helperCallBack without
     * null checks, so setContactBackupCallBack must run first.
     */
    public ContactBackupHelper(ContactLocalService localService, ContactBackupService remoteService) {
        this.localService = localService;
        this.remoteService = remoteService;
    }


    public void getSyncData(long lastUpdateTime){
        this.lastUpdateTime = lastUpdateTime;
        // Only a null CardDav map is reported as a server error; a null DavDroid map is passed on
        // and makes getUpdateMessage report no updates.
        if(remoteService.isCardDav()){  //CardDav
            vCardInfos = remoteService.getVCardInfo() ;

            if (vCardInfos == null){
                if(helperCallBack!=null)helperCallBack.onGetServerDataError();
                return;
            }

        }else {     //DavDroid
            vCards = remoteService.getVCardsLast();
        }

        Log.e(TAG,"getSyncData:startTime " + System.currentTimeMillis());

        // The local map is loaded after the remote one; if it is null, onGetLocalDataError is sent
        // and onGetDataFinal is not.
        localContactInfos = localService.getContactsMap();

        if(localContactInfos == null){
            if(helperCallBack!=null)helperCallBack.onGetLocalDataError();
            return;
        }
        Log.e(TAG,"getSyncData:stopTime " + System.currentTimeMillis());
        if(helperCallBack!=null)helperCallBack.onGetDataFinal();
    }
    public AbsFile[] listBackupFiles(){
        return  remoteService.listBackupFiles();
    }
    public Map<String,Map<String,VCard>> getVcardMap(){

        // A null local map is reported, but the remote card map is still fetched and returned.
        localContactInfos = localService.getContactsMap();

        if(localContactInfos == null){
            if(helperCallBack!=null)helperCallBack.onGetLocalDataError();

        }
        return remoteService.getCardMap();
    }
    //获得本地联系人信息
    public Map<String,LocalContactInfo> getLocalContactInfos(){
        // Returns a new empty map when nothing is loaded; otherwise it returns the helper's own
        // map object, not a copy.
        if(localContactInfos == null)return new HashMap<>();
        else return localContactInfos;
    }
    //获取更新信息
    public String getUpdateMessage(int model,long lastUpdateTime,Context context){
        //添加的项目
        int addServers = 0;
        int addLocals = 0;
        //删除的项目
        int deleteServers = 0;
        //更新的项目
        int updateServers = 0;

        // Only counts; nothing is changed. Example: local {a,b,c}, server {b,c,d}, merge mode, b
        // changed after lastUpdateTime: a is a server add, d a local add and b an update, so
        // totalTask is 3. In local-base mode d counts as a server delete instead.
        if(remoteService.isCardDav()){ //如果是CardDav协议
            // If either side is missing, the no-updates text is returned and totalTask keeps its
            // previous value.
            if(localContactInfos == null || vCardInfos == null) return context.getResources()
                    .getString(R.string.contact_no_data_updates);
            for(String localKey : localContactInfos.keySet()){
                if(vCardInfos.get(localKey)==null) addServers ++;
            }
            for (String serverKey : vCardInfos.keySet()){
                if(localContactInfos.get(serverKey)==null){
                    if(model != MODEL_LOCAL_BASE){
                        addLocals++;
                    }else { //MODEL_LOCAL_BASE
                        deleteServers++;
                    }
                }else {
                    // Because && binds tighter than ||, a local change after the parameter
                    // lastUpdateTime counts in every mode, and in server-base mode a card that
                    // differs from the local contact also counts.
                    if(localContactInfos.get(serverKey).getLastUpdate() > lastUpdateTime || model == MODEL_SERVER_BASE
                            && !remoteService.equals(vCardInfos.get(serverKey), localContactInfos.get(serverKey))){
                        updateServers ++;
                    }
                }
            }
        }else {     //davdroid协议

            if(localContactInfos == null || vCards == null) return context.getResources()
                    .getString(R.string.contact_no_data_updates);

            for(String localKey : localContactInfos.keySet()){
                // In DavDroid mode every local contact counts as a server add, whether or not the
                // server has its key.
                addServers ++;

            }
            for (String serverKey : vCards.keySet()){
                if(localContactInfos.get(serverKey)==null){
                    if(model != MODEL_LOCAL_BASE){
                        addLocals++;
                    }else { //MODEL_LOCAL_BASE
                        deleteServers++;

                    }
                }else {
                    // DavDroid updates are decided only by the local timestamp, with no content
                    // comparison.
                    if(localContactInfos.get(serverKey).getLastUpdate() > lastUpdateTime){
                        updateServers ++;
                    }
                }
            }
        }



        StringBuilder builder = new StringBuilder();
        if(addServers != 0){
            builder.append(String.format(context.getResources().getString(R.string.contact_add_data_server),
                    addServers));
        }
        if(addLocals != 0){
            builder.append(String.format(context.getResources().getString(R.string.contact_add_data_local),
                    addLocals));
        }
        if(deleteServers != 0){
            builder.append(String.format(context.getResources().getString(R.string.contact_delete_data_server),
                    deleteServers));
        }
        if(updateServers != 0){
            builder.append(String.format(context.getResources().getString(R.string.contact_update_data_server),
                    updateServers));
        }

        totalTask =addLocals + addServers + deleteServers + updateServers;
        if(builder.length() > 0){
            // The first character of the joined text is dropped before it is returned.
            return builder.substring(1);
        }else {
            return context.getResources().getString(R.string.contact_no_data_updates);
        }

    }
    //生成恢复结果提示信息
    public String UpdateMessage(Map<String,LocalContactInfo> before,Map<String,LocalContactInfo> after,Context context){
        // Both maps must be non-null, since size() is called on each of them.
        Log.e(TAG,"UpdateMessage1: " + before.size());
        Log.e(TAG,"UpdateMessage2: " + after.size());
         // Only the map sizes are compared. With before of 10 and after of 13 it reports 3 added.
         // Equal sizes report no change, even if contacts were both added and deleted.
         if(after.size()-before.size()>0){
             return "本次恢复新增" +(after.size()-before.size())+"条";
         }else if(after.size()-before.size()<0){
             return "本次恢复删除" +(before.size()-after.size())+"条";
         }else {
             return "没有数据新增删除";
         }

    }

    public int getTotalTask() {
        // Reflects the latest getUpdateMessage; it is not changed by sync itself.
        return totalTask;
    }

    //更新接口
    public void sync(int model){
        // Cleared so that a pause from an earlier run does not stop this one.
        pause = false;

        // Both maps are reloaded on each call, but vCardInfos is not, so the CardDav path uses
        // what getSyncData loaded.
        localContactInfos = localService.getContactsMap();
        vCards = remoteService.getVCardsLast();

        if(localContactInfos == null){
            if(helperCallBack!=null)helperCallBack.onGetLocalDataError();
            return;
        }

        if(remoteService.isCardDav()){  //CardDav
            // Merge and server base first pull server-only contacts into the local store, then
            // merge and local base push the local side. A pause stops the pull between items.
            if(model != MODEL_LOCAL_BASE){
                Iterator<String> iterator = vCardInfos.keySet().iterator();
                while (iterator.hasNext() && !pause) {
                    String key = iterator.next();
                    LocalContactInfo local = localContactInfos.get(key);
                    if (local == null) {
                        // 如果合并模式，增加本地联系人
                        VCardInfo cardInfo = vCardInfos.get(key);
                        VCard vCard = remoteService.getVCard(cardInfo);
                        localService.addContact(vCard, cardInfo);
                        helperCallBack.onItemSuccess();
                    }
                }
            }
            if(model == MODEL_SERVER_BASE){ //以服务器为基准：删除服务器中不存在的本地联系人，任一方改过的按服务器重建
                for(String key : localContactInfos.keySet()){
                    if(pause) break;
                    LocalContactInfo local = localContactInfos.get(key);
                    VCardInfo cardInfo = vCardInfos.get(key);
                    // A key missing on the server deletes the local contact. Otherwise a local
                    // change or a content difference triggers a delete, and only if that delete
                    // succeeds a re-add from the server card. For example, a contact changed
                    // locally and deleted successfully but with a failed add is rebuilt nowhere
                    // and is not counted.
                    if(cardInfo == null ? localService.deleteContact(local) : (local.getLastUpdate() > lastUpdateTime
                            || !remoteService.equals(cardInfo, local)) && localService.deleteContact(local)
                            && localService.addContact(remoteService.getVCard(cardInfo), cardInfo)){
                        helperCallBack.onItemSuccess();
                    }
                }
            }else {
                // Merge and local-base modes push the local side through updateServer after the
                // pull above.
                updateServer(localContactInfos,vCardInfos,helperCallBack,model);
            }
        }else { //davdroid
            // DavDroid delegates comparison and all changes to remoteService.update. On failure
            // onError is sent, and reset then also sends onFinal unless paused.
            if(!remoteService.update(localContactInfos,vCards,lastUpdateTime,model)){
                helperCallBack.onError();
                reset();
                return;
            }
            helperCallBack.onStart();
        }

        // Runs for both protocols after the changes; a failed refresh ends with onError and reset.
        if (!localService.refresh(localContactInfos)) {
            helperCallBack.onError();
            reset();
            return;
        }

        Log.e(TAG,"getSyncData:stopTime " + System.currentTimeMillis());
        // A paused run ends without onFinal.
        if(!pause&&helperCallBack!=null) helperCallBack.onFinal();



    }

    // 这里采用最直接的方式，先删除后更新
    public int Backop_local(int model,Map<String, VCard> vCards,int mytype) {
        Log.e(TAG,"Backop_local1: " + mytype);
        this.helperCallBack.onStart();
         Map<String, VCard> vCard = vCards;
        localContactInfos = localService.getContactsMap();
        // The callback gets a copy, so clearing localContactInfos below does not empty the
        // snapshot it holds.
        Map<String, LocalContactInfo> s = new HashMap<>();
        s.putAll(localContactInfos);
        this.helperCallBack.setOld(s);

        // The remote update gets a copy of the cards, while the local update below uses the
        // caller's original map.
        Map<String, VCard> b = new HashMap<>();
        b.putAll(vCard);

       // mytype, not model, is passed as the sync mode here and decides the local wipe below.
       if (!remoteService.update(s, b, this.lastUpdateTime, mytype)) {
            this.helperCallBack.onError();
            reset();
            return -1;
        } else {
           this.helperCallBack.onPushSuccess();
        }

        // In local-base mode, all local contacts are deleted and the map is emptied, so
        // localService.update receives an empty local map together with the cards.
        if (mytype == MODEL_LOCAL_BASE) {
            if (!this.localService.delete()) {
                this.helperCallBack.onError();
                reset();
                return -1;
            } else {
                this.localContactInfos.clear();
            }
        }
        Log.e(TAG,"Backop_local2: " + vCards.size());
        Log.e(TAG,"Backop_local2: " + localContactInfos.size());
        if (!this.localService.update(localContactInfos, vCards)) {
            this.helperCallBack.onError();
            reset();
            return -1;
        }
        this.helperCallBack.onFinal();

        // Returns 1 on success and -1 after any failed step.
        return 1;
    }

    public int Backop_localtwo( Map<String, VCard> vCards) {
        // The order is the reverse of Backop_local: cards are written locally first, then the
        // local map is pushed to the remote side in local-base mode.
        this.helperCallBack.onStart();

        localContactInfos = localService.getContactsMap();
        Map<String, LocalContactInfo> s = new HashMap<>();
        s.putAll(localContactInfos);
        this.helperCallBack.setOld(s);

        HashMap<String, VCard> b = new HashMap<>();
        // onPushSuccess is reported before either update runs, and onStart is sent again once the
        // local update succeeds.
        this.helperCallBack.onPushSuccess();
        if (!this.localService.update(localContactInfos, vCards)) {
            this.helperCallBack.onError();
            reset();
            return -1;
        } else {
           this.helperCallBack.onStart();
        }
        // Pushes with an empty card map, so the remote side is compared against no cards.
        if (!remoteService.update(localContactInfos,b,this.lastUpdateTime, MODEL_LOCAL_BASE)) {
            this.helperCallBack.onError();
            reset();
            return -1;
        }
        Log.e(TAG,"Backop_local2: " + vCards.size());
        Log.e(TAG,"Backop_local2: " + localContactInfos.size());

        this.helperCallBack.onFinal();

        return 1;
    }

    //重置状态
    private void reset(){

        // Drops the counter and all loaded maps, so the next run has to reload; lastUpdateTime and
        // pause are kept. On error paths the caller sends onError and this then adds onFinal.
        totalTask = 0;

        localContactInfos = null;

        vCardInfos = null;

        vCards = null;


        if(!pause&&helperCallBack!=null) helperCallBack.onFinal();
    }



    private boolean update(ContactTaskItem item, int model) {
        LocalContactInfo localContactInfo = item.getLocalContactInfo();
        VCardInfo cardInfo = item.getvCardInfo();
        int operateType = item.getOperateType();
        // Types other than 6 and 7, and a merge conflict where the local copy is unchanged and
        // equals the server card, make no call and reach return true.
        switch (operateType){
            //新增项：按同步模式备份、添加或删除
            case 6:{
                // A null card means the item came from the local side. Server-base mode deletes it
                // locally, while the other modes upload it.
                if(item.getvCardInfo() == null){ //call back on local data changed
                    if(model == MODEL_SERVER_BASE){
                        return localService.deleteContact(localContactInfo);
                    }else { // merge .base local
                        return backupContact(localContactInfo);
                    }
                }else { //call back on server data changed
                    if(model == MODEL_LOCAL_BASE){
                        return remoteService.deleteContact(cardInfo);
                    }else { // merge .base server
                        VCard vCard = remoteService.getVCard(cardInfo);
                        return localService.addContact(vCard, cardInfo);
                    }
                }
            }
            //冲突项
            case 7:{
                // In merge mode the local copy wins when it changed after lastUpdateTime;
                // otherwise the server copy replaces it only if the two differ.
                if(model == MODEL_MERGE){
                    if(localContactInfo.getLastUpdate() > lastUpdateTime){  //本地发生变更---更新服务器
                        return backupContact(localContactInfo);
                    }else {
                        // 服务器不相等，则更新本地联系人
                        if(!remoteService.equals(cardInfo,localContactInfo)){
                            VCard vCard = remoteService.getVCard(cardInfo);
                            return localService.updateContact(localContactInfo, cardInfo,vCard);
                        }

                    }
                }else if (model == MODEL_LOCAL_BASE){
                    return backupContact(localContactInfo);
                }else { //MODEL_SERVER_BASE
                    VCard vCard = remoteService.getVCard(cardInfo);
                    return localService.updateContact(localContactInfo, cardInfo,vCard);
                }
            }
        }

        return true;
    }

    public boolean backupContact(LocalContactInfo localContactInfo){
        // A null result from the remote add means failure. Otherwise the returned values are
        // written back to the local contact, and the result of that write is returned.
        ContentValues info = remoteService.addContact(localContactInfo);
        return info == null ? false : localService.updateMsg(localContactInfo, info);
    }


    public void pause(){
        // Takes effect only at the next loop check, so the current item finishes; the single
        // DavDroid update call is not interrupted.
        pause = true;
    }

    public void setContactBackupCallBack(ContactBackupCallBack callBack){
        this.helperCallBack = callBack;
    }

    //向服务器同步本地联系人
    public boolean updateServer(Map<String,LocalContactInfo> localInfos, Map<String,VCardInfo> serverInfos,
                                ContactBackupCallBack back, int model){
        if(model == MODEL_LOCAL_BASE){ //以本地为基准，删除服务器中本地不存在的联系人
            // Server-only contacts are deleted first, before any local contact is pushed.
            for(String key : serverInfos.keySet()){
                if(pause) break;
                if(localInfos.get(key) == null && remoteService.deleteContact(serverInfos.get(key))){
                    back.onItemSuccess();
                }
            }
        }
        Set<String> keys = localInfos.keySet();
        Log.e(TAG,"updateServer: " + localInfos.size());
        // Each local contact is added when the server lacks it. If it changed after
        // lastUpdateTime, it is deleted and re-added, and onItemSuccess fires only when both calls
        // succeed.
        for(String key : keys){
            if(pause) break;
            if(serverInfos.get(key) == null){ //服务器不存在---添加
                if(remoteService.addContact(localInfos.get(key)) != null){
                    back.onItemSuccess();
                }
            }else if(localInfos.get(key).getLastUpdate() > lastUpdateTime
                    && remoteService.deleteContact(serverInfos.get(key))
                    && remoteService.addContact(localInfos.get(key)) != null){ //本地发生变更---先删除后添加
                back.onItemSuccess();
            }
        }
        // Returns true in every case; failed items show only as missing onItemSuccess calls.
        return true;
    }


    public interface ContactBackupCallBack{
        //收集到数据列表(成功)
        void onGetDataFinal();
        //获取服务器数据失败
        void onGetServerDataError();
        //获取本地数据失败
        void onGetLocalDataError();
        //同步前的准备工作
        void onStart();
        //同步成功项累加
        void onItemSuccess();
        //同步失败累加
        void onItemFailed();
        //删除成功
        void onFeleteSuccess();
        //推送成功
        void onPushSuccess();
        //sync task finished
        void onFinal();
        //sync task error when it excute!!
        void onError();

        /**
         * Receives a copy of the local contacts taken before Backop_local or Backop_localtwo
         * changes them.
         */
        void setOld(Map<String,LocalContactInfo> s);
    }
}
