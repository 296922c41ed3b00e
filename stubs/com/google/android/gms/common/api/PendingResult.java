// Stand-in for Play services (not served here): the stand-in answers at once, so await() only
// hands on the result.
package com.google.android.gms.common.api;

public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
