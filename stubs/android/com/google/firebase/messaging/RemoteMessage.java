// Stand-in for Firebase's push message (the real one arrives from Google's cloud, which can't be
// reached here): made from the data a push would carry.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    /**
     * Firebase builds this from a Bundle or RemoteMessage.Builder, while this stub takes a data
     * map and copies it.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
