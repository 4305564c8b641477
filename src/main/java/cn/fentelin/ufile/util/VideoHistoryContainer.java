package cn.fentelin.ufile.util;

import android.content.Context;

import cn.fentelin.ufile.application.BaseApplication;
import cn.fentelin.ufile.model.VideoHistoryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Played videos and their positions, kept in the settings file under "VIDEO_HISTORY" as a set of
 * VideoHistoryItem.saveToString() strings.
 */
public class VideoHistoryContainer {
    private static volatile VideoHistoryContainer instance = null;
    private final List<VideoHistoryItem> historyList = new ArrayList<>();

    public static VideoHistoryContainer getInstance() {
        if (instance == null) {
            synchronized (VideoHistoryContainer.class) {
                if (instance == null) {
                    instance = new VideoHistoryContainer();
                }
            }
        }
        return instance;
    }

    private VideoHistoryContainer() {
        Context context = BaseApplication.getThis().getApplicationContext();
        for (String s : Configurations.getSP(context).getStringSet("VIDEO_HISTORY", new HashSet<String>())) {
            historyList.add(VideoHistoryItem.loadFromString(context, s));
        }
    }

    /** The local video (from 1) played from this path, or null. */
    public VideoHistoryItem findhistory(String url) {
        for (VideoHistoryItem item : historyList) {
            if (item.getFrom() == 1 && url.equals(item.getUrl())) return item;
        }
        return null;
    }

    /** The video played from this path on this server, or null. */
    public VideoHistoryItem findhistory(String url, String server) {
        for (VideoHistoryItem item : historyList) {
            if (url.equals(item.getUrl()) && server.equals(item.getServer())) return item;
        }
        return null;
    }

    /** Every entry, the last played first (the list itself, kept in that order by saveHistory). */
    public List<VideoHistoryItem> getHistoryList() {
        Collections.sort(historyList, new Comparator<VideoHistoryItem>() {
            @Override
            public int compare(VideoHistoryItem a, VideoHistoryItem b) {
                return Long.compare(b.getUpdateTime(), a.getUpdateTime());
            }
        });
        return historyList;
    }

    /** Puts the entry first in place of the one of the same video, and saves the list. */
    public void saveHistory(VideoHistoryItem item) {
        historyList.remove(item.getFrom() == 1 ? findhistory(item.getUrl()) : findhistory(item.getUrl(), item.getServer()));
        historyList.add(0, item);
        Set<String> strings = new HashSet<>();
        for (VideoHistoryItem history : historyList) {
            strings.add(history.saveToString());
        }
        Configurations.getSP(BaseApplication.getThis()).edit().putStringSet("VIDEO_HISTORY", strings).apply();
    }
}
