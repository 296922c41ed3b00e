// Stand-in for a paired watch, a device: it keeps the messages that reach it.
package com.google.android.gms.wearable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Node {
    private final String id;
    private final String displayName;
    private final List<MessageEvent> received = new CopyOnWriteArrayList<>();

    public Node(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<MessageEvent> getReceived() {
        return received;
    }
}
