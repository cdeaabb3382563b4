/* Stand-in for the TalkingData SDK's virtual currency events: each call is recorded by TalkingDataGA. */
package com.tendcloud.tenddata;

public class TDGAVirtualCurrency {
	public static void onReward(double virtualCurrencyAmount, String reason) {
		TalkingDataGA.record("onReward", virtualCurrencyAmount, reason);
	}
}
