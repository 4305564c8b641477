/*
 * Lists contact-backup targets in one list: CardDAV accounts from mList first, then other contact
 * accounts from otherAccountInfos. Positions past mList's size are offset by that size. The chosen
 * target is kept in shared preferences as a server string and, for the second kind, a name path.
 * The constructor reads them, onItemSelect writes them, and getSelectedServer or
 * getSelectedOtherServer map them back to a list entry. Tapping the "more" area on a row of the
 * second kind passes its account to the registered OnItemClickListener.
 */
package cn.fentelin.ufile.backup.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.unetworking.transport.carddav.model.CardDavAccountInfo;
import cn.fentelin.unetworking.transport.carddav.model.ContactAccountInfo;

import java.util.List;

public class CardDavAdapter extends BaseAdapter {
    /**
     * Receives clicks on the "more" area of rows from otherAccountInfos; CardDAV rows do not use
     * it.
     */
    private OnItemClickListener onItemClickListener;
    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private List<CardDavAccountInfo> mList;
    private List<ContactAccountInfo> otherAccountInfos;

    private Context mContext;
    private static final String TAG="CardDavAdapter";

    public CardDavAdapter(List<CardDavAccountInfo> mList, List<ContactAccountInfo> otherAccountInfos, Context mContext) {
        this.mList = mList;
        this.otherAccountInfos = otherAccountInfos;
        this.mContext = mContext;

        // Missing keys default to "", so selectedServer and selectedPath start as empty, non-null
        // strings when nothing has been picked.
        sharedPreferences = Configurations.getSP(mContext);
        selectedServer = sharedPreferences.getString(TAG_SELECT_CRADDAV_SERVER,"");
        selectedPath = sharedPreferences.getString(TAG_SELECT_CRADDAV_PATH, "");

    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return ((mList!=null)?mList.size():0)+((otherAccountInfos!=null)?otherAccountInfos.size():0);
    }

    @Override
    public Object getItem(int position) {
        // For example, with 2 CardDAV accounts, position 3 maps to otherAccountInfos index 1.
        int serverLen = (mList==null)?0:mList.size();
        if (position<serverLen)
        {
            return mList.get(position);
        }
        return otherAccountInfos.get(position-serverLen);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The server key holds either a CardDAV alias or another account's server string. The path key
     * is written only for the second kind.
     */
    private String TAG_SELECT_CRADDAV_SERVER ="CARDDAV_SERVER";

    private String TAG_SELECT_CRADDAV_PATH ="CARDDAV_PATH";
    private String selectedServer;
    private String selectedPath;
    private SharedPreferences sharedPreferences;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call; convertView is not reused.
        convertView=LayoutInflater.from(mContext).inflate(R.layout.layout_carddav_item,null);

        TextView carddav_item_info=(TextView)convertView.findViewById(R.id.carddav_item_info);
        ImageView carddav_item_select=(ImageView) convertView.findViewById(R.id.carddav_item_select);
        LinearLayout carddav_item_more=(LinearLayout)convertView.findViewById(R.id.carddav_item_more);
        int serverLen = (mList==null)?0:mList.size();
        if (position<serverLen)
        {
            CardDavAccountInfo smartCard = mList.get(position);

            // CardDAV rows are matched by alias alone; selectedPath is not consulted.
            if (selectedServer!=null&&smartCard.getAlias().equals(selectedServer)){
                carddav_item_select.setImageResource(R.drawable.backup_selected_icon);
            }else{
                carddav_item_select.setImageResource(R.drawable.backup_unselected_icon);
            }
            // First line is host:account, second line is the alias.
            carddav_item_info.setText(getHost(smartCard.getHost())+":"+smartCard.getAccount()+"\n"+smartCard.getAlias());
        }
        else
        {
            ContactAccountInfo smartCard = otherAccountInfos.get(position-serverLen);
            carddav_item_more.setOnClickListener(view -> {
                onItemClickListener.onclick(smartCard);

            });
            // Other accounts need both the server string and the name path to match the stored
            // pair.
            if (selectedServer.equals(smartCard.getServerString())&&selectedPath.equals(smartCard.getNamePath())){
                carddav_item_select.setImageResource(R.drawable.backup_selected_icon);
            }else{
                carddav_item_select.setImageResource(R.drawable.backup_unselected_icon);
            }
            carddav_item_info.setText(smartCard.getDisplayMsg()+"\n"+smartCard.getNamePath()+"/"+smartCard.getModelName());
        }


        return convertView;
    }
    private String getHost(String message){
        Log.e(TAG, "getHost:message " + message);
        try{
            //截取最后一个/与最后一个:之间的字符串
            int index1=message.lastIndexOf("/");
            int index2=message.lastIndexOf(":");
            Log.e(TAG, "getHost:index2 " + index2);
            return message.substring(index1+1, index2);
        }catch (Exception e){
            e.printStackTrace();
        }
        return message;

    }
    /**
     * Returns the stored alias only while a CardDAV account with that alias is still in mList, so
     * a stale preference yields null.
     */
    public String getSelectedServer() {

        if(mList==null){
            return null;}
         else if(TextUtils.isEmpty(selectedServer)){
             return null;
        }
        else
            for(int i=0;i<mList.size();i++){
                if(selectedServer.equals(mList.get(i).getAlias())){
                    return mList.get(i).getAlias();
                }
            }
        return null;
    }

    /**
     * Same lookup for the other accounts, matching both server string and name path. Returns null
     * when nothing is stored or nothing matches.
     */
    public ContactAccountInfo getSelectedOtherServer() {
        if(TextUtils.isEmpty(selectedServer)){
            return null;
        }else if(otherAccountInfos.size()==0){
            return null;
        }
        else
        for(int i=0;i<otherAccountInfos.size();i++){
            if(selectedServer.equals(otherAccountInfos.get(i).getServerString())&&selectedPath.equals(otherAccountInfos.get(i).getNamePath())){
                return otherAccountInfos.get(i);
            }
        }
        return null;
    }

    public void onItemSelect(int position) {

        int serverLen = (mList==null)?0:mList.size();
        if (position<serverLen)
        {
            CardDavAccountInfo smartCard = mList.get(position);
            // Reselecting the current target returns without writing preferences or refreshing.
            if(smartCard.getAlias().equals(selectedServer)) {
                return;
            }
            selectedServer=smartCard.getAlias();
            // commit stores the choice synchronously before the refresh. selectedPath keeps its
            // old value.
            sharedPreferences.edit().putString(TAG_SELECT_CRADDAV_SERVER, smartCard.getAlias()).commit();
            notifyDataSetChanged();
        }
        else
        {
            ContactAccountInfo smartCard = otherAccountInfos.get(position-serverLen);
            // Both values are compared together, then written in one edit so the stored pair stays
            // consistent.
            if (selectedServer.equals(smartCard.getServerString())&&selectedPath.equals(smartCard.getNamePath())){
                return;
            }selectedServer=smartCard.getServerString();
            selectedPath=smartCard.getNamePath();
            sharedPreferences.edit().putString(TAG_SELECT_CRADDAV_SERVER, smartCard.getServerString()).putString(TAG_SELECT_CRADDAV_PATH, smartCard.getNamePath()).commit();
            notifyDataSetChanged();
        }
    }


    public interface OnItemClickListener
    {
        void onclick(ContactAccountInfo smartCard);
    }
}
