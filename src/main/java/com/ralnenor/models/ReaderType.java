package com.ralnenor.models;

/**
 * Reader device types enum representation.
 */
public enum ReaderType {

    /**
     * These integers are stored in preferences and accepted by the int constructors, so each
     * constant must keep its number.
     */
    AUTO_DETECT(0),

    SHUTTLE_READER(1),
    RAMBLER_READER(2),
    /**
     * Adding a constant raises the attempt limit in Reader.isReaderAttached(), which counts
     * values().
     */
    WALKER_READER(3);

    public final int value;

    ReaderType(int value) {

        this.value = value;
    }

    /**
     * Builds enum from provided integer.
     * @param value to build with.
     * @param defaultReader is the fall back when the provided integer is not recognized.
     * @return reading type.
     */
    public static ReaderType fromInteger(int value, ReaderType defaultReader) {

        // Unknown integers return the fallback: 7 with a fallback of AUTO_DETECT gives
        // AUTO_DETECT.
        ReaderType type = defaultReader;

        switch (value) {

            case 0:
                type = AUTO_DETECT;
            break;
            case 1:
                type = SHUTTLE_READER;
            break;
            case 2:
                type = RAMBLER_READER;
            break;
            case 3:
                type = WALKER_READER;
            break;
            default:
            break;
        }

        return type;
    }

    /**
     * String representation of the reader type
     * @return string representation.
     */
    @Override
    public String toString() {

        String name;

        switch (this) {

            case SHUTTLE_READER:
            name = "SHUTTLE";
            break;
            case RAMBLER_READER:
            name = "RAMBLER";
            break;
            case WALKER_READER:
            name = "WALKER";
            break;
            default:
            // AUTO_DETECT prints as "NO READER".
            name = "NO READER";
            break;
        }

        return name;
    }

    /**
     * Public facing name of the reader types.
     * @return for string representation.
     */
    public String getPublicName() {

        String name;

        switch (this) {

            case SHUTTLE_READER:
                name = "Shuttle";
                break;
            case RAMBLER_READER:
                name = "Swipe Reader";
                break;
            case WALKER_READER:
                name = "EMV Reader";
                break;
            default:
                name = "No Reader";
                break;
        }

        return name;
    }

    /**
     * Number of reading types in the enum.
     * @return enum table value.
     */
    public int NumberOfReaderSupported() {

        return ReaderType.values().length;
    }
}
