/*
 * Plain stand-in for the camera word scan (camera preview and on-device text recognition), a
 * device this project cannot have. With no camera it reads no text: it ends at once with
 * RESULT_CANCELED and no data, and the main screen does what it does on a cancel. The caller's
 * "AutoFocus" and "UseFlash" extras have nothing to set.
 */
package com.dalvifen.dictbox.camera;

import android.app.Activity;
import android.os.Bundle;

public class OcrCaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
