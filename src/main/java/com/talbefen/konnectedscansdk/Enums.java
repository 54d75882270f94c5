package com.talbefen.konnectedscansdk;

public final class Enums {

    /**
     * Outcome of a finished document scan, sent along with the balance deduction.
     */
    public enum ActivityStatus {
        SUCCESS_WITH_VALID_ID,
        SUCCESS_WITH_INVALID_ID
    }
}
