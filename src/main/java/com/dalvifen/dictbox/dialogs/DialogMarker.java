package com.dalvifen.dictbox.dialogs;

/**
 * Declares no methods; implementing classes are tagged by type only.
 */
public interface DialogMarker {
}
