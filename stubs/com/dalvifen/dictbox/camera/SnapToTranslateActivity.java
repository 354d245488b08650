/*
 * Plain stand-in for snap to translate (a camera photo whose text is recognised and translated),
 * a device this project cannot have. With no camera it reads no text: it ends at once with
 * RESULT_CANCELED, and the main screen, which started it without waiting for a result, stays as
 * it was. The caller's "AutoFocus" and "UseFlash" extras have nothing to set.
 */
package com.dalvifen.dictbox.camera;

import android.app.Activity;
import android.os.Bundle;

public class SnapToTranslateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
