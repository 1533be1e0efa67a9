// Stand-in for the Flutter embedding (io.flutter.*).
package io.flutter.plugin.common;

/** An error envelope: what a platform handler answered with Result.error. */
public class FlutterException extends RuntimeException {
    public final String code;

    /**
     * Unlike Flutter's FlutterException, this one keeps no error details.
     */
    FlutterException(String code, String message) {
        super(message);
        this.code = code;
    }
}
