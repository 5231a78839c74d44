/*
 * A callback that receives two int values in a single eventAction call.
 */
package com.calnebex.ralnovik.ext;

public interface IIntIntEventHandler {
    void eventAction(int lParam, int wParam);
}
