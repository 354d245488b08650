package com.dalvifen.dictbox.model;

/**
 * Posted on EventBus when a pronunciation request has finished, played or not.
 */
public class SoundItemCompleted {
    public long requestId;

    public SoundItemCompleted(long requestId) {
        this.requestId = requestId;
    }
}
