// Stands in for the Flutter engine's messenger. Each side, the Android one and the app's Dart one,
// has its own messenger with the handlers that this side registered; a call sent on a channel goes
// to the handler that the other side registered under the same name, and its reply comes back.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final BinaryMessenger otherSide;

    /** A messenger for the Android side; otherSide() is the app's side of the same engine. */
    public BinaryMessenger() {
        otherSide = new BinaryMessenger(this);
    }

    private BinaryMessenger(BinaryMessenger otherSide) {
        this.otherSide = otherSide;
    }

    public BinaryMessenger otherSide() {
        return otherSide;
    }

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void send(String channel, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.Result reply = callback != null ? callback : new MethodChannel.Result() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void notImplemented() {
            }
        };
        MethodChannel.MethodCallHandler handler = otherSide.handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }
}
