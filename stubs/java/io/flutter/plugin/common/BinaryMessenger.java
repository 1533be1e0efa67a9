// Stand-in for the Flutter embedding (io.flutter.*): the app's side of the channels to Dart.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** Carries binary messages between the app and Dart, one channel name each. */
public interface BinaryMessenger {
    /** Sends a message to Dart; the reply (null when Dart has no handler) goes to callback. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Sets (or, with null, clears) the handler of the messages Dart sends on that channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /**
     * Flutter's interface also offers a send without a reply and overloads that take a task queue,
     * which this stub leaves out.
     */
    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }
}
