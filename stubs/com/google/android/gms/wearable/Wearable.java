// Stand-in for Play services' wearable API (not served here) and the paired watch, a device:
// watches are the nodes a caller connects to NodeApi.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api API = new Api();
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();
}
