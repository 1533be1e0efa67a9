/*
 * Gives a plugin access to its activity and lets it register new-intent, activity-result and state
 * listeners from ActivityPluginListeners. Result and new-intent listeners can be added and
 * removed, but state listeners can only be added. The nested ActivityStateListener is a separate
 * type from the StateListener the add method takes.
 */
package app.activity;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import plugin.ActivityPluginListeners;

public interface ActivityPluginBinding {

    void addOnNewIntentListener(@NonNull ActivityPluginListeners.NewIntentListener listener);

    void removeActivityResultListener(@NonNull ActivityPluginListeners.ResultListener listener);

    void addActivityResultListener(@NonNull ActivityPluginListeners.ResultListener listener);

    void removeOnNewIntentListener(@NonNull ActivityPluginListeners.NewIntentListener listener);

    void addActivityStateListener(@NonNull ActivityPluginListeners.StateListener listener);

    @NonNull
    Activity getActivity();

    interface ActivityStateListener {
        void onSaveInstanceState(@NonNull Bundle outState);

        void onRestoreInstanceState(@Nullable Bundle savedInstanceState);
    } // ActivityStateListener

}
