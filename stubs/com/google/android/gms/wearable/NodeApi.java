// Stand-in for Play services' wearable API (not served here): the watches connected to this
// phone. None is connected until a caller connects one; a client that is not connected sees none.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NodeApi {
    private final List<Node> nodes = new CopyOnWriteArrayList<>();

    public void connect(Node node) {
        nodes.add(node);
    }

    public void disconnect(Node node) {
        nodes.remove(node);
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final List<Node> connected = client.isConnected() ? new ArrayList<>(nodes) : new ArrayList<Node>();
        return new PendingResult<GetConnectedNodesResult>(() -> connected);
    }

    public interface GetConnectedNodesResult {
        List<Node> getNodes();
    }
}
