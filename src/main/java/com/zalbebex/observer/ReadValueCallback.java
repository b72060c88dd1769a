/*
 * Hands back raw bytes from a characteristic or descriptor read, else an NCError.
 */
package com.zalbebex.observer;

import com.zalbebex.model.NCError;

public interface ReadValueCallback {

    void successBlock(byte[] value);

    void errorBlock(NCError error);
}
