package com.synetec.stub;

/**
 * Stand-in for the backend's support chat (one conversation per customer, attachments) and the staff's order invitations.
 */
public final class Chat {
    private final Backend b;

    Chat(Backend b) {
        this.b = b;
    }
}
