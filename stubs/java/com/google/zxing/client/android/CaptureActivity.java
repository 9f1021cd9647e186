// Stand-in for the zxing QR scanner screen (com.google.zxing.client.android.CaptureActivity),
// which is not available as a library. It "scans" the text the run puts in CaptureActivity.code.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Returns the code text set by the run as the "value" extra, or cancels when there is none.
 */
public class CaptureActivity extends Activity {

    /** The text of the code to be "scanned"; set by the run. */
    public static String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (code != null) {
            setResult(RESULT_OK, new Intent().putExtra("value", code));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
