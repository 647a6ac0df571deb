// Stand-in for the code scanner library's view of this name (no registry serves the library): an
// empty view where the camera preview would be.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CodeScannerView extends View {
    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
