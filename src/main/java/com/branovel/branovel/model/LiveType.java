/*
 * Live room category: a name, two int image values, its room list and a View field.
 */
package com.branovel.branovel.model;

import android.view.View;

import java.io.Serializable;
import java.util.List;

public class LiveType implements Serializable {
    public LiveType() {
    }

    /**
     * Takes englishImage before icon; both are ints, so swapped arguments still compile.
     */
    public LiveType(String name, int englishImage, int icon, List<LiveInfo> listLiveInfo) {
        this.name = name;
        this.icon = icon;
        this.englishImage = englishImage;
        this.listLiveInfo = listLiveInfo;
    }

    public List<LiveInfo> listLiveInfo;
    public String name;
    public int icon;
    public int englishImage;
    public View GridView;
}
