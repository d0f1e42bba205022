/*
 * Records which of the three outcomes a channel handler reported, so a test can inspect it after
 * invokeMethod returns. Only the error code is kept; the message and details are dropped.
 */
package de.valrevan.app;

import io.flutter.plugin.common.MethodChannel;

/** What a channel answered to one call, as the Dart side receives it. */
public class Answer implements MethodChannel.Result {
    public Object value;
    public String errorCode;
    public boolean notImplemented;

    @Override
    public void success(Object result) {
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        this.errorCode = errorCode;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
    }

    @Override
    public String toString() {
        // notImplemented wins, then an error, else success; a success with a null result prints
        // "success null".
        return notImplemented ? "notImplemented" : errorCode != null ? "error " + errorCode : "success " + value;
    }
}
