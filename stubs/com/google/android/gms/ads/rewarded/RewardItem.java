// Stand-in for the mobile ads SDK: only what this project calls.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
