/*
 * Prints the game's messages from one full run: five WeChat deliveries, then a profile fetch whose
 * two extra lines make seven.
 */
package com.GallaVo.WoogiEnglish.wxapi;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wechat.api.SignInServer;

// The start: WeChat's replies reach the real activities, then the profile fetch runs against the sign-in stand-in.
// It prints each message that reached the game. Run: mvn -B -q test -Dtest=WeChatExample
@RunWith(RobolectricTestRunner.class)
public class WeChatExample {
	@Test
	public void run() throws Exception {
		SendAuth.Resp login = new SendAuth.Resp();
		login.code = "CODE-1234";
		// Only this activity is kept, because the fetch fills its fields.
		WXEntryActivity activity = WeChat.open(WXEntryActivity.class, WeChat.reply(login, 0)).get();
		// A failed login leaves the static code at CODE-1234, which the token URL below still
		// uses.
		WeChat.open(WXEntryActivity.class, WeChat.reply(new SendAuth.Resp(), -2));
		WeChat.open(WXEntryActivity.class, WeChat.reply(new SendMessageToWX.Resp(), 0));
		WeChat.open(WXEntryActivity.class, WeChat.subscribe("openid-5678", "confirm"));
		WeChat.open(WXPayEntryActivity.class, WeChat.reply(new PayResp(), -2));

		SignInServer server = new SignInServer();
		WXEntryActivity.apiUrl = server.url();
		activity.furl = server.url() + "/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&code=" + WXEntryActivity.code;
		WXEntryActivity.HTTPrequest request = activity.new HTTPrequest();
		request.start();
		request.join();
		// Seven lines: one per delivery plus the userinfo URL and profile JSON. The poll stops
		// early once all have arrived.
		WeChat.waitForUnity(7).forEach(System.out::println);
		server.stop();
	}
}
