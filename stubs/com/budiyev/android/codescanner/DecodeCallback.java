// Stand-in for the code scanner library's interface of this name (no registry serves the
// library): only what the app calls, written from its callers.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    /**
     * Called on the main thread.
     */
    void onDecoded(Result result);
}
