package cn.com.heaton.blelibrary.ble.queue.reconnect;

/**
 * Implementations receive the object whose connection state changed; the type parameter leaves the
 * kind of checker open.
 */
public interface ReconnectHandlerCallback<T> {
    /**
     * Notifies the handler that the client has a connection event
     */
    void onConnectionChanged(T checker);
}
