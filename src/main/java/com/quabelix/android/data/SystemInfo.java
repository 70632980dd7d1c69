package com.quabelix.android.data;

/**
 * Just a container for transferring system-level information
 * blocks between activities and/or services.
 */
public class SystemInfo {
    /**
     * Height comes before width in the parameters. Sizes are stored exactly as passed.
     */
    public SystemInfo(int nScreenHeightIn, int nScreenWidthIn, int nTotalMBytesIn, int nAvailableMBytesIn) {
        screenHeight = nScreenHeightIn;
        screenWidth = nScreenWidthIn;

        totalSDSpaceMBs = nTotalMBytesIn;
        availableSDSpaceMBs = nAvailableMBytesIn;
    }

    public int availableSDSpaceMBs;
    public int totalSDSpaceMBs;

    public int screenWidth;
    public int screenHeight;
}
