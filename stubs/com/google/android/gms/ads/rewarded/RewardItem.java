/*
 * Stand-in for Google Mobile Ads, which no registry here serves: only the members that the SDK
 * calls, with plain behaviour computed from the arguments. No ad is requested from a network.
 */
package com.google.android.gms.ads.rewarded;

public class RewardItem {

    private final int amount;
    private final String type;

    public RewardItem(int amount, String type) {
        this.amount = amount;
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public String getType() {
        return type;
    }
}
