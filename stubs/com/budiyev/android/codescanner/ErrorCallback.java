// Stand-in for the code scanner library's interface of this name (no registry serves the
// library): only what the app calls, written from its callers.
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    /**
     * Called on a background thread.
     */
    void onError(Exception error);
}
