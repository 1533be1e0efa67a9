/*
 * Returns the address string Android reports for an audio device.
 */
package audio.device;

import android.media.AudioDeviceInfo;

public final class AudioDeviceAddress {
    /**
     * Requires a non-null info, or this throws NullPointerException.
     */
    public static String addressOf(AudioDeviceInfo info) {
        return info.getAddress();
    }
}
