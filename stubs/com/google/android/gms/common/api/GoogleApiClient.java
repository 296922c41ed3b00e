// Stand-in for Play services (not served here): a client whose connection the stand-in grants
// at once.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.TimeUnit;

/**
 * Connects at once and never fails, ignoring blockingConnect's timeout, unlike Play services,
 * whose connection can fail or time out.
 */
public class GoogleApiClient {
    private volatile boolean connected;

    public void connect() {
        connected = true;
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        connect();
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
