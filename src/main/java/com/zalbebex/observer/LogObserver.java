/*
 * Receives debug message strings through its single method.
 */
package com.zalbebex.observer;

public interface LogObserver {
    void debug(String message);
}
