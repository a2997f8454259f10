/*
 * Realm model holding the live stream's HLS address, which BrandedApplication seeds on a first
 * run.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The live stream's address.
 */
public class StreamingPlayer extends RealmObject {

    private String hlsUrl;

    public String getHlsUrl() {
        return hlsUrl;
    }

    public void setHlsUrl(String hlsUrl) {
        this.hlsUrl = hlsUrl;
    }
}
