/* Stand-in for the Facebook SDK's CallbackManager: the app hands it its onActivityResult calls. The stand-in starts
 * no Facebook activity, so there is never a result of its own to route: onActivityResult reports false. */
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    private CallbackManager() {
    }

    /**
     * This always returns false, whereas the SDK's manager returns true when it handles a result
     * of its own request.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
