/*
 * Callback interface that receives an asynchronous API call's return code and result text, with a
 * second form that also receives a Bundle.
 */
package com.jalsavan;

import android.os.Bundle;

public interface AsyncApiCallOnTaskCompleted {
    public void onTaskCompleted(int returnCode, String results);
    public void onTaskCompleted(int returnCode, Bundle bundle, String results);
}
