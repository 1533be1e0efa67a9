// Stand-in for the Flutter embedding (io.flutter.*): the messenger between the app and Dart.
// Dart itself is played by whoever sets DartExecutor.dart (the start program or a test).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Flutter's DartExecutor talks to a running Dart isolate, but here the static dart field plays
 * Dart, and with none set, send answers null at once.
 */
public class DartExecutor implements BinaryMessenger {
    /** What plays Dart: it gets every message the app sends to Dart. */
    public interface Dart {
        void onMessage(String channel, ByteBuffer message, BinaryReply reply);
    }

    public static volatile Dart dart;

    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        Dart side = dart;
        if (side != null) {
            side.onMessage(channel, message, callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Dart sends a message on the channel; with no handler there, the reply is null. */
    public void dispatch(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
