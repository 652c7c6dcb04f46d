/*
 * Callback that receives whether an ads initialization attempt succeeded.
 */
package com.dravarix.main;

public interface AdsCallback {
    void onResult(boolean success);
}
