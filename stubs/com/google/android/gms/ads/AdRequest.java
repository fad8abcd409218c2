// Stand-in for the Google Mobile Ads SDK's AdRequest, which is not served.
package com.google.android.gms.ads;

public final class AdRequest {
    /** Error code of a request whose ad unit id is not valid. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
