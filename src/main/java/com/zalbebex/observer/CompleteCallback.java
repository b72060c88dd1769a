/*
 * Reports success or failure; NCDevice calls errorBlock before any connect.
 */
package com.zalbebex.observer;

import com.zalbebex.model.NCError;

public interface CompleteCallback {
    void successBlock();
    void errorBlock(NCError error);
}
