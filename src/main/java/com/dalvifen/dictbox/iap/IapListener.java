package com.dalvifen.dictbox.iap;

/**
 * Marks the receiver of in-app billing state (the application).
 */
public interface IapListener {
}
