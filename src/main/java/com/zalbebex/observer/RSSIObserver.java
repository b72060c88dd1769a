package com.zalbebex.observer;

import com.zalbebex.model.NCDevice;
import com.zalbebex.model.NCError;

public interface RSSIObserver {
    /**
     * read rssi from remote device
     */
    void didReadRSSI(NCDevice device, int rssi, NCError error);
}
