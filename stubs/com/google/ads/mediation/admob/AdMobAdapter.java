// Stand-in for the mobile ads SDK: only what this project calls.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
