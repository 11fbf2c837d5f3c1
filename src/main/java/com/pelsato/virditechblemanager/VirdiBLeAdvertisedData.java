package com.pelsato.virditechblemanager;

/**
 * What a scan record advertises: its device name, null when the record has none.
 */
public class VirdiBLeAdvertisedData {
    private final String mName;

    public VirdiBLeAdvertisedData(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
