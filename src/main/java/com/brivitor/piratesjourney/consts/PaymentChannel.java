/*
 * Maps each stored channel number to its constant and back; valueOf(int) scans values() in order
 * and returns null for an unknown number such as 0.
 */
package com.brivitor.piratesjourney.consts;

/**
 * Where an order is paid; value() is what order_info.payment_channel stores.
 */
public enum PaymentChannel {
    GOOGLE_PLAY(1),
    PLATFORM_360(2);

    private final int value;

    PaymentChannel(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static PaymentChannel valueOf(int value) {
        for (PaymentChannel channel : values()) {
            if (channel.value == value) {
                return channel;
            }
        }
        return null;
    }
}
