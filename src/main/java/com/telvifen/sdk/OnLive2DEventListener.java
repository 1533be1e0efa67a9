/*
 * Receives a motion's name, index and priority when the motion finishes.
 */
package com.telvifen.sdk;

public interface OnLive2DEventListener {

    void onMotionFinished(String motionName, int index, int priority);

}
