/* Stand-in for the Facebook SDK's SharePhoto: a bitmap to share. */
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto {

    /**
     * Never read back here, while the SDK has getBitmap().
     */
    private final Bitmap bitmap;

    private SharePhoto(Builder builder) {
        this.bitmap = builder.bitmap;
    }

    public static final class Builder {

        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
