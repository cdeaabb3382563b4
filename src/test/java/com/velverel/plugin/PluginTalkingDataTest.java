/*
 * Robolectric tests for the PluginTalkingData plugin that compare, in order, the calls reaching
 * TalkingDataGA, which records each call as one string in its calls list. Host.start already logs
 * init and onResume, so the later tests clear that list before sending stat commands.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tendcloud.tenddata.TalkingDataGA;
import com.velverel.lastlegend.Host;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTalkingDataTest {
	/**
	 * Sends json as a stat command; its ctype field picks the SDK call that follows.
	 */
	private static void stat(String json) {
		PluginUtils.luaSendCommand("PluginTalkingData", "stat", json);
	}

	@Test
	public void startInitsTheSdkFromTheManifestAndStartsTheSession() {
		Host.start();
		// Init carries the app id and channel values the plugin reads, followed by onResume for
		// the session.
		assertEquals(Arrays.asList("init td_app_id td_channel", "onResume"), TalkingDataGA.calls);
	}

	@Test
	public void userinfoSetsTheAccountOnceThenOnlyTheLevel() {
		Host.start();
		TalkingDataGA.calls.clear();
		stat("{\"ctype\":\"userinfo\",\"uid\":\"u1\",\"sid\":\"s9\",\"channel\":\"google\",\"level\":3}");
		// A second userinfo with another uid only adds setLevel, and that call is still for u1.
		stat("{\"ctype\":\"userinfo\",\"uid\":\"u2\",\"sid\":\"s2\",\"channel\":\"weixin\",\"level\":4}");
		// The account, server and type are set once, for the first uid, and the channel google
		// comes out as TYPE3.
		assertEquals(Arrays.asList("setAccount u1", "setGameServer u1 s9", "setAccountType u1 TYPE3", "setLevel u1 3",
				"setLevel u1 4"), TalkingDataGA.calls);
	}

	@Test
	public void statsReachTheSdkWithTheirValues() {
		Host.start();
		TalkingDataGA.calls.clear();
		// A stat with no ctype makes no SDK call, which is why the list starts at onReward.
		stat("{\"number\":5}");
		stat("{\"ctype\":\"reward\",\"number\":50,\"reason\":\"daily\"}");
		stat("{\"ctype\":\"cost\",\"item\":\"sword\",\"amount\":2,\"number\":30}");
		stat("{\"ctype\":\"use\",\"item\":\"potion\",\"number\":1}");
		stat("{\"ctype\":\"task\",\"taskType\":\"begin\",\"missionId\":\"m1\"}");
		stat("{\"ctype\":\"task\",\"taskType\":\"finish\",\"missionId\":\"m1\"}");
		stat("{\"ctype\":\"task\",\"taskType\":\"fail\",\"missionId\":\"m2\",\"cause\":\"boss\"}");
		stat("{\"ctype\":\"custom\",\"eventId\":\"shop\",\"params\":{\"tab\":\"gems\"}}");
		// The number fields of reward and cost arrive as doubles, so 50 becomes 50.0, while amount
		// and the use count stay integers. Custom params arrive as a map.
		assertEquals(Arrays.asList("onReward 50.0 daily", "onPurchase sword 2 30.0", "onUse potion 1", "onBegin m1",
				"onCompleted m1", "onFailed m2 boss", "onEvent shop {tab=gems}"), TalkingDataGA.calls);
	}
}
