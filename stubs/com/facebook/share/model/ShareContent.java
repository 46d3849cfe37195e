/* Stand-in for the Facebook SDK's ShareContent: the common type of what ShareDialog.show takes. */
package com.facebook.share.model;

public abstract class ShareContent {

    ShareContent() {
    }
}
