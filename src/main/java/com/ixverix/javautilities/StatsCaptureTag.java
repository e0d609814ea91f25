package com.ixverix.javautilities;

/**
 * A group of tags to use for time-stamping and counting events throughout the stats capture process
 */
public enum StatsCaptureTag {
    /** Type of stat capture tag */
    AP_CAPTURE_GRAB_SCREEN_START() { @Override public int getTag() { return 0; } },
    /** Type of stat capture tag */
    AP_CAPTURE_GRAB_SCREEN_END() { @Override public int getTag() { return 1; } },
    /** Type of stat capture tag */
    AP_CAPTURE_SCALE_START() { @Override public int getTag() { return 2; } },
    /** Type of stat capture tag */
    AP_CAPTURE_SCALE_END() { @Override public int getTag() { return 3; } },
    /** Type of stat capture tag */
    AP_CAPTURE_COLOR_CONVERT_START() { @Override public int getTag() { return 4; } },
    /** Type of stat capture tag */
    AP_CAPTURE_COLOR_CONVERT_END() { @Override public int getTag() { return 5; } },
    /** Type of stat capture tag */
    AP_CAPTURE_ENCODE_START() { @Override public int getTag() { return 6; } },
    /** Type of stat capture tag */
    AP_CAPTURE_ENCODE_END() { @Override public int getTag() { return 7; } },
    /** Type of stat capture tag */
    AP_SEND_QUEUE_START() { @Override public int getTag() { return 8; } },
    /** Type of stat capture tag */
    AP_SEND_QUEUE_END() { @Override public int getTag() { return 9; } },
    /** Type of stat capture tag */
    AP_SEND_ENCRYPT_START() { @Override public int getTag() { return 10; } },
    /** Type of stat capture tag */
    AP_SEND_ENCRYPT_END() { @Override public int getTag() { return 11; } },
    /** Type of stat capture tag */
    AP_SEND_TRANSMIT_START() { @Override public int getTag() { return 12; } },
    /** Type of stat capture tag */
    AP_SEND_TRANSMIT_END() { @Override public int getTag() { return 13; } },
    /** Type of stat capture tag */
    AP_TX_BYTES() { @Override public int getTag() { return 0; } },
    /** Type of stat capture tag */
    AP_TX_FRAMES() { @Override public int getTag() { return 1; } },
    /** Type of stat capture tag */
    AP_CAPTURE_ENCODE_SUBMISSIONS() { @Override public int getTag() { return 2; } },
    /** Type of stat capture tag */
    AP_CAPTURE_ENQUEUE() { @Override public int getTag() { return 3; } },
    /** Type of stat capture tag */
    AP_CAPTURE_DEQUEUE() { @Override public int getTag() { return 4; } };

    /**
     * @return - The integer ID of the tag
     */
    public abstract int getTag();
}
