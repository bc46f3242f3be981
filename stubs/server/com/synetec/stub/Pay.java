package com.synetec.stub;

/**
 * Stand-in for the backend's payments: bills, online trades through the payment provider, and transfer proofs.
 */
public final class Pay {
    private final Backend b;

    Pay(Backend b) {
        this.b = b;
    }
}
