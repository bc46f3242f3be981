package com.synetec.stub;

/**
 * Stand-in for the backend's writers, their handwriting samples, the font catalogue and lock, and the order group chats.
 */
public final class Writers {
    private final Backend b;

    Writers(Backend b) {
        this.b = b;
    }
}
