/*
 * Declares the callbacks a plugin receives over an Android activity's life: attachment with an
 * activity provider and its Lifecycle, detachment, reattachment after a configuration change,
 * creation, activity and permission results, new intents, state saving and the user-leave hint.
 */
package app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import component.ActivityProvider;

public interface ActivityPlugin {

    void onCreate(@Nullable Bundle savedInstanceState);

    void onDetachedFromActivity();

    void onAttachedToActivity(@NonNull ActivityProvider<Activity> provider,
                              @NonNull Lifecycle lifecycle);

    void onReattachedToActivityForConfigChanges();

    boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data);

    void onNewIntent(@NonNull Intent intent);

    boolean onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

    void onSaveInstanceState(@NonNull Bundle outState);

    void onUserLeaveHint();
}
