package com.dalvifen.dictbox;

/**
 * The dictionary of the camera lookup ("dbg_cam"), loaded but kept out of the dictionary list.
 */
public class CameraDict extends BaseDict {
    public CameraDict(String ifoBasePath, boolean system) {
        super(ifoBasePath, system);
    }
}
