/*
 * Parses JSON response text into app models with org.json. listFolder builds a FolderBean of
 * MetaData entries along with the paging cursor and has_more flag, and handlerSearchMessage builds
 * a list of BoxItem objects. Both read the top-level "entries" array and throw JSONException when
 * a required key is missing or has the wrong type. The static methods share no state.
 */
package com.brivivel.android.lib.common.utils;

import android.util.Log;

import com.box.androidsdk.content.models.BoxItem;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHandler {
    private static final String TAG = "JsonHandler";

    /**
     * Every entry gets id, .tag, name and both paths; only entries tagged "file" also get size and
     * the two modified times. With an empty array, cursor and has_more are never read and the bean
     * is returned with nothing set.
     */
    public static FolderBean listFolder(String response) throws JSONException {
        FolderBean folderBean = new FolderBean();
        JSONObject object = new JSONObject(response);
        JSONArray jsonArray = object.getJSONArray("entries");
        if (jsonArray != null && jsonArray.length() > 0) {

            List<MetaData> entries = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                MetaData metaData = new MetaData();

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                metaData.setId(jsonObject.getString("id"));
                String tag = jsonObject.getString(".tag");
                metaData.setTag(tag);
                if (tag.equals("file")) {
                    metaData.setSize(jsonObject.getLong("size"));
                    metaData.setServer_modified(jsonObject.getString("server_modified"));
                    metaData.setClient_modified(jsonObject.getString("client_modified"));
                }
                metaData.setName(jsonObject.getString("name"));
                metaData.setPath_lower(jsonObject.getString("path_lower"));
                metaData.setPath_display(jsonObject.getString("path_display"));
                entries.add(metaData);
            }
            folderBean.setEntries(entries);
            folderBean.setCursor(object.getString("cursor"));
            folderBean.setHas_more(object.getBoolean("has_more"));
        }
        return folderBean;
    }

    public static List<BoxItem> handlerSearchMessage(String response) throws JSONException {
        Log.e(TAG, "handlerSearchMessage: ");
        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("entries");
        List<BoxItem> listItem = new ArrayList<>();
        if (jsonArray!=null&&jsonArray.length()>0){
            for (int i = 0; i <jsonArray.length() ; i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                // Only id, name and type are copied into the small JSON that backs each item. An
                // empty entries array gives an empty list.
                JsonObject jsonObject1 = new JsonObject();
                jsonObject1.set("id",json.getString("id"));
                jsonObject1.set("name",json.getString("name"));
                jsonObject1.set("type",json.getString("type"));
                // The empty braces create an anonymous subclass of BoxItem wrapped around that
                // JSON.
                BoxItem boxItem = new BoxItem(jsonObject1) {};
                listItem.add(boxItem);
            }
        }

        return listItem;
    }
}
