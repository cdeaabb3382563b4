/* Stand-in for the TalkingData SDK's account: each change is recorded by TalkingDataGA. */
package com.tendcloud.tenddata;

public class TDGAAccount {
	public enum AccountType {
		ANONYMOUS, TYPE1, TYPE2, TYPE3, TYPE4, TYPE5, TYPE6, TYPE7
	}

	private final String accountId;

	private TDGAAccount(String accountId) {
		this.accountId = accountId;
	}

	public static TDGAAccount setAccount(String accountId) {
		// Only logged and kept in TalkingDataGA.calls here, whereas the TalkingData SDK sends
		// account data to its analytics service.
		TalkingDataGA.record("setAccount", accountId);
		return new TDGAAccount(accountId);
	}

	public void setGameServer(String gameServer) {
		TalkingDataGA.record("setGameServer", accountId, gameServer);
	}

	public void setAccountType(AccountType type) {
		TalkingDataGA.record("setAccountType", accountId, type);
	}

	public void setLevel(int level) {
		TalkingDataGA.record("setLevel", accountId, level);
	}
}
