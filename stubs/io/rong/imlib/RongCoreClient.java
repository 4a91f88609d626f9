// Part of the chat SDK's in-process replacement: connection status listeners.
package io.rong.imlib;

import java.util.ArrayList;
import java.util.List;

public final class RongCoreClient {
    private static final List<IRongCoreListener.ConnectionStatusListener> listeners = new ArrayList<>();

    private RongCoreClient() {
    }

    public static synchronized void addConnectionStatusListener(IRongCoreListener.ConnectionStatusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    static void notifyStatus(IRongCoreListener.ConnectionStatusListener.ConnectionStatus status) {
        List<IRongCoreListener.ConnectionStatusListener> current;
        synchronized (RongCoreClient.class) {
            current = new ArrayList<>(listeners);
        }
        for (IRongCoreListener.ConnectionStatusListener listener : current) {
            listener.onChanged(status);
        }
    }
}
