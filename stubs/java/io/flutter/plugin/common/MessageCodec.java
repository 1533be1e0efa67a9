// Stand-in for the Flutter embedding (io.flutter.*).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** Turns values into binary messages and back. */
public interface MessageCodec<T> {
    ByteBuffer encodeMessage(T message);

    T decodeMessage(ByteBuffer message);
}
