// Stand-in for the Flutter embedding (io.flutter.*).
package io.flutter.plugin.platform;

import android.view.View;

/** A native view that Dart shows in its widget tree. */
public interface PlatformView {
    /**
     * Flutter's interface also has default lifecycle hooks.
     */
    View getView();

    void dispose();
}
