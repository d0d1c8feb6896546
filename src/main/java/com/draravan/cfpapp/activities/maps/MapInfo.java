package com.draravan.cfpapp.activities.maps;

/**
 * A map's name (its tab title) and app id.
 */
public class MapInfo {

    private final String mMapName;
    private final int mMapID;

    public MapInfo(String mapName, int mapID) {
        mMapName = mapName;
        mMapID = mapID;
    }

    public String getmMapName() {
        return mMapName;
    }

    public int getmMapID() {
        return mMapID;
    }
}
