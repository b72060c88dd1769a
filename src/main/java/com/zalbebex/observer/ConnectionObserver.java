/*
 * Receives the NCDevice whose link came up or went down.
 */
package com.zalbebex.observer;

import com.zalbebex.model.NCDevice;

public interface ConnectionObserver {

    void connected(NCDevice device);

    void disconnected(NCDevice device);

}
