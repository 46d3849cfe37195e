/* Stand-in for the Facebook SDK's ShareDialog. There is no Facebook app or service to share through: canShow answers
 * false for every content type (the app then tells the user Facebook is missing), and show() only logs. */
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareContent;

public class ShareDialog {

    private static final String TAG = "FacebookStandIn";

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return false;
    }

    public void show(ShareContent content) {
        Log.d(TAG, "share dialog not shown (no Facebook app): " + (content == null ? null : content.getClass().getSimpleName()));
    }
}
