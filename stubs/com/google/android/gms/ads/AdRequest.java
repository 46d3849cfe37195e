/* Stand-in for AdMob's AdRequest (pre-v20 API): a request that goes nowhere. */
package com.google.android.gms.ads;

/**
 * Builder drops test devices and gender; AdMob's records them.
 */
public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder setGender(int gender) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
