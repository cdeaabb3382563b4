/*
 * Forwards Lua "stat" commands to the TalkingData game analytics SDK. The SDK is initialised once,
 * on the Create lifecycle event, from TD_APP_ID and TD_APP_CHANNEL in the application's manifest
 * meta-data. Resume and Pause are passed on to the SDK. sendCommand dispatches on the "ctype"
 * field to handlers for account info, currency rewards, item purchases and uses, missions and
 * custom events. The reward, cost and use handlers log and drop the event when a field they read
 * is missing.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginTalkingData implements InterfacePlugin {
	/**
	 * Guards initialisation, so a second Create event does not initialise the SDK again.
	 */
	private boolean inited = false;
	/**
	 * Created on the first userinfo call and reused afterwards. Later calls only update the level.
	 */
	private TDGAAccount mAccount = null;
	/**
	 * Stored and released on replacement, but nothing in this class sends results to it.
	 */
	private int luaCallback = 0;
	private Activity mContext = PluginUtils.getInstance().getMainActivity();

	@Override
	public void changeConfigs(int callback, JSONObject params) {
		if (this.luaCallback != 0) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
		}

		this.luaCallback = callback;
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
		switch (lifeCycle) {
		case Create: {
			if (!inited) {
				this.inited = true;

				ApplicationInfo appInfo = null;
				try {
					appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
							PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// Both values come from meta-data entries on the manifest's application element.
				String appId = appInfo.metaData.getString("TD_APP_ID");
				String channel = appInfo.metaData.getString("TD_APP_CHANNEL");
				TalkingDataGA.init(mContext, appId, channel);
			}
			break;
		}
		case Resume:
			TalkingDataGA.onResume(this.mContext);
			break;
		case Pause:
			TalkingDataGA.onPause(this.mContext);
			break;
		default:
			break;
		}
	}

	@Override
	public void sendCommand(String func, JSONObject params) {

		if (func.equals("stat")) {
			try {
				// getString throws when "ctype" is absent, which lands in the catch. Unknown types
				// are ignored.
				String statType = params.getString("ctype");
				if (statType != null) {
					if (statType.equals("userinfo")) {
						setUserInfos(params);
					} else if (statType.equals("reward")) {
						onReward(params);
					} else if (statType.equals("cost")) {
						onCost(params);
					} else if (statType.equals("use")) {
						onUse(params);
					} else if (statType.equals("task")) {
						onGameTask(params);
					} else if (statType.equals("custom")) {
						onEvent(params);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public void setUserInfos(JSONObject params) {
		String uid = null;
		String sid = null;
		// Reading stops at the first missing field. For example, a missing "channel" leaves aType
		// as "type7" and level as 0. Missing uid or sid become "" through optString.
		String aType = "type7";
		int level = 0;
		
		try {
			uid = params.optString("uid");
			sid = params.optString("sid");
			aType = params.getString("channel");
			level = params.getInt("level");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		TDGAAccount account = this.mAccount;

		// The server and account type are set only when the account is created. Later calls with
		// another uid or channel do not switch accounts.
		if (this.mAccount == null) {
			account = TDGAAccount.setAccount(uid);
			this.mAccount = account;
			account.setGameServer(sid);
			// Maps channel names onto SDK account types, and any name not listed becomes
			// ANONYMOUS.
			switch (aType) {
			case "facebook":
				account.setAccountType(TDGAAccount.AccountType.TYPE1);
				break;
			case "gamecenter":
				account.setAccountType(TDGAAccount.AccountType.TYPE2);
				break;
			case "google":
				account.setAccountType(TDGAAccount.AccountType.TYPE3);
				break;
			case "weixin":
				account.setAccountType(TDGAAccount.AccountType.TYPE4);
				break;
			case "type5":
				account.setAccountType(TDGAAccount.AccountType.TYPE5);
				break;
			case "type6":
				account.setAccountType(TDGAAccount.AccountType.TYPE6);
				break;
			case "type7":
				account.setAccountType(TDGAAccount.AccountType.TYPE7);
				break;
			default:
				account.setAccountType(TDGAAccount.AccountType.ANONYMOUS);
			}
		}
		account.setLevel(level);
	}

	public void onReward(JSONObject params) {
		try {
			// Here "number" is the currency amount. onCost reads "amount" as the count and
			// "number" as the price, while onUse reads "number" as the count.
			double virtualCurrencyAmount = params.getDouble("number");
			String reason = params.getString("reason");
			TDGAVirtualCurrency.onReward(virtualCurrencyAmount, reason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onCost(JSONObject params) {
		try {
			String item = params.getString("item");
			int itemNumber = params.getInt("amount");
			double priceInVirtualCurrency = params.getDouble("number");
			TDGAItem.onPurchase(item, itemNumber, priceInVirtualCurrency);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void onUse(JSONObject params) {

		try {
			String item = params.getString("item");
			int itemNumber = params.getInt("number");
			TDGAItem.onUse(item, itemNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onGameTask(JSONObject params) {

		try {
			String taskType = params.getString("taskType");
			// Unknown task types are ignored. "fail" also requires a "cause" field.
			switch (taskType) {
			case "begin":
				TDGAMission.onBegin(params.optString("missionId"));
				break;
			case "finish":
				TDGAMission.onCompleted(params.optString("missionId"));
				break;
			case "fail":
				TDGAMission.onFailed(params.optString("missionId"), params.getString("cause"));
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onEvent(JSONObject params) {
		String eventId = null;
		Map<String, Object> map = null;

		try {
			eventId = params.getString("eventId");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			map = new HashMap<String, Object>();
			JSONObject json = params.getJSONObject("params");
			Iterator<String> iterator = json.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// Values keep their parsed JSON types instead of being turned into strings.
				Object v = json.get(key);
				map.put(key, v);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (eventId != null) {
			TalkingDataGA.onEvent(eventId, map);
		}
	}

}
