package com.zalralor.models;

import java.io.Serializable;
import java.util.HashMap;

/** One track of the music feed: artist, title, album and its stream url. */
public class MediaItem implements Serializable {
    private final HashMap<String, Object> values;

    public MediaItem(HashMap<String, Object> values) {
        this.values = values;
    }

    public String getValue(String key) {
        return (String) values.get(key);
    }
}
