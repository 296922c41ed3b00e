// Stand-in for Play services' wearable API (not served here): hands a message to a connected
// watch, and fails for a node that is not connected.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class MessageApi {
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        for (Node node : Wearable.NodeApi.getConnectedNodes(client).await().getNodes()) {
            if (node.getId().equals(nodeId)) {
                node.getReceived().add(new MessageEvent(path, data));
                return new PendingResult<SendMessageResult>(() -> new Status(true));
            }
        }
        return new PendingResult<SendMessageResult>(() -> new Status(false));
    }

    public interface SendMessageResult {
        Status getStatus();
    }
}
