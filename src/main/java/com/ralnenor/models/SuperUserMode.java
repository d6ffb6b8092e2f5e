package com.ralnenor.models;

/**
 * Operation enumerator: Production - Staging - Beta - Custom.
 */
public enum SuperUserMode {

    PRODUCTION(0),
    STAGING(1),
    BETA(2),
    CUSTOM(3);

    int code;

    SuperUserMode(int code) { this.code = code; }

    /**
     *
     * @return the 'int' equivalent of the provided super user mode value code.
     */
    public int getCode() { return code; }

    /**
     *
     * @param code for the generation of the respective mode.
     * @return the mode for the provided code, null if out of range.
     */
    public static SuperUserMode assignByCode(int code) {

        // Indexes by declaration order, so each code must equal its constant's position. Code 4
        // returns null.
        return (code < SuperUserMode.values().length) ? SuperUserMode.values()[code]:null;
    }
}
