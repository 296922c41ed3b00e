// Stand-in for Play services (not served here): names an API that a GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Api {
}
