/*
 * Holds fixed branding strings and a logo size in dp; the private constructor blocks
 * instantiation.
 */
package com.ralrevio.player;

public final class Brand {
    public static final String NAME = "Sample Player";
    public static final String PHONE = "0500000000";
    public static final String WHATSAPP = "966500000000";
    public static final int LOGO_SIZE_DP = 112;
    private Brand() {}
}
