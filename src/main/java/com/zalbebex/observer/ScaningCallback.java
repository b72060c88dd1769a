/*
 * Receives each scanned NCDevice, or an NCError through errorBlock.
 */
package com.zalbebex.observer;

import com.zalbebex.model.NCDevice;
import com.zalbebex.model.NCError;

public interface ScaningCallback {

    void scanBlock(NCDevice device);

    void errorBlock(NCError error);
}
