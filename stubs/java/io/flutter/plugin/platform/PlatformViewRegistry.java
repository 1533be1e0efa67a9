// Stand-in for the Flutter embedding (io.flutter.*).
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    /** False when the type is registered already. */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
