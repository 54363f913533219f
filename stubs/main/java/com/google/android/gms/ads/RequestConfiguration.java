// Stand-in for Google Mobile Ads' RequestConfiguration (play-services-ads): ads are not rebuilt on
// this host; every load ends in "no fill", so the test devices named here change nothing.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {

    public static class Builder {
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
