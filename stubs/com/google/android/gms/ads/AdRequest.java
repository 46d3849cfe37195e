/* Stand-in for AdMob's AdRequest (pre-v20 API): the request's targeting, kept but sent nowhere. */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private final List<String> testDevices;
    private final int gender;

    private AdRequest(Builder builder) {
        this.testDevices = Collections.unmodifiableList(new ArrayList<String>(builder.testDevices));
        this.gender = builder.gender;
    }

    public List<String> getTestDevices() {
        return testDevices;
    }

    public int getGender() {
        return gender;
    }

    public static final class Builder {

        private final List<String> testDevices = new ArrayList<String>();
        private int gender = GENDER_UNKNOWN;

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
