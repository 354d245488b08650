package com.dalvifen.dictbox;

/** Placeholder until [main] brings in the real main screen; DictBoxApp and ServiceFloating name it. */
public class MainActivity extends android.app.Activity {
}
