/*
 * Drives WXEntryActivity through the WeChat helper, which delivers SDK bundles as intents, and
 * checks what reached the game in the Unity log. Login, share and subscribe replies must each
 * finish the activity, while a request leaves it open until a reply comes by newIntent. The static
 * code and apiUrl fields are shared across tests, so tests set them before relying on them. The
 * profile test runs HTTPrequest on its own thread against SignInServer and polls the Unity log
 * with waitForUnity instead of reading it as soon as join returns.
 */
package com.GallaVo.WoogiEnglish.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.GallaVo.WoogiEnglish.RootActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import wechat.api.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
	/**
	 * Failed logins pass a null code, and WeChat.reply adds the errCode.
	 */
	private static Bundle login(int errCode, String code) {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = code;
		return WeChat.reply(resp, errCode);
	}

	/**
	 * True when the activity finished itself while handling the reply during setup.
	 */
	private static boolean finished(Bundle reply) {
		return WeChat.open(WXEntryActivity.class, reply).get().isFinishing();
	}

	@Test
	public void loginSendsTheCodeOrTheErrCodeAndFinishes() {
		// code is static and can carry over from another test, so it is cleared before checking
		// that failed logins leave it untouched.
		WXEntryActivity.code = "";
		assertTrue(finished(login(-2, null)));
		assertTrue(finished(login(-4, null)));
		assertEquals("", WXEntryActivity.code);
		assertTrue(finished(login(0, "C1")));
		assertEquals("C1", WXEntryActivity.code);
		// Failures send only the errCode, while success sends errCode;code, in delivery order.
		assertEquals(List.of("MainCamera.WechatAuthorizedLoginAndroid(-2)", "MainCamera.WechatAuthorizedLoginAndroid(-4)",
				"MainCamera.WechatAuthorizedLoginAndroid(0;C1)"), WeChat.unity());
	}

	@Test
	public void shareSendsOnlySuccessAndFinishes() {
		assertTrue(finished(WeChat.reply(new SendMessageToWX.Resp(), -3)));
		assertTrue(finished(WeChat.reply(new SendMessageToWX.Resp(), -2)));
		assertTrue(finished(WeChat.reply(new SendMessageToWX.Resp(), 0)));
		// The -3 and -2 replies send nothing, so only errCode 0 reaches Canvas.
		assertEquals(List.of("Canvas.GetReSult( Share Succeed)"), WeChat.unity());
	}

	@Test
	public void subscribeSendsActionAndOpenIdAndFinishes() {
		// This arrives as a ShowMessageFromWX request, yet it still finishes the activity and
		// sends action;openid taken from its messageExt.
		assertTrue(finished(WeChat.subscribe("O1", "confirm")));
		assertEquals(List.of("MainCamera.WechatSubscribeAndroid(confirm;O1)"), WeChat.unity());
	}

	@Test
	public void requestKeepsTheActivityOpenForTheReply() {
		ActivityController<WXEntryActivity> controller = WeChat.open(WXEntryActivity.class, WeChat.show("plain"));
		assertFalse(controller.get().isFinishing());
		assertTrue(WeChat.unity().isEmpty());
		assertTrue(ShadowLog.getLogsForTag(RootActivity.TAG).stream().anyMatch(item -> item.msg.equals("onReq:T1")));
		// The reply reaches the same instance as a new intent, and only then does it finish.
		controller.newIntent(WeChat.send(WXEntryActivity.class, login(0, "C2")));
		assertTrue(controller.get().isFinishing());
		assertEquals(List.of("MainCamera.WechatAuthorizedLoginAndroid(0;C2)"), WeChat.unity());
	}

	@Test
	public void toastShowsOnTheGameActivity() {
		// currentActivity must point at a created activity before ShowToast is called, and only
		// the latest toast's text is checked.
		UnityPlayer.currentActivity = Robolectric.buildActivity(RootActivity.class).setup().get();
		Robolectric.buildActivity(WXEntryActivity.class).setup().get().ShowToast("Logged in");
		assertEquals("Logged in", ShadowToast.getTextOfLatestToast());
		Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().ShowToast("Paid");
		assertEquals("Paid", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void userProfileFetchFillsTheActivityAndSendsTheJson() throws Exception {
		SignInServer server = new SignInServer();
		String url = server.url();
		// apiUrl is static and gives the base of the userinfo URL that appears in the second
		// expected line.
		WXEntryActivity.apiUrl = url;
		WXEntryActivity activity = WeChat.open(WXEntryActivity.class, login(0, "C3")).get();
		// code still holds C3 here because the login reply set it.
		activity.furl = url + "/sns/oauth2/access_token?appid=A&code=" + WXEntryActivity.code;
		WXEntryActivity.HTTPrequest request = activity.new HTTPrequest();
		request.start();
		request.join();
		// Three lines: the login reply, the userinfo URL sent to the same method, and the profile
		// JSON read back from activity.response.
		List<String> lines = WeChat.waitForUnity(3);
		server.stop();
		assertEquals(List.of("MainCamera.WechatAuthorizedLoginAndroid(0;C3)",
				"MainCamera.WechatAuthorizedLoginAndroid(" + url + "/sns/userinfo?access_token=" + activity.AppToken + "&openid=openid-C3)",
				"Canvas.GetUserInfo(" + activity.response + ")"), lines);
		assertEquals("openid-C3", activity.UserInfoOpenID);
		assertEquals("union-openid-C3", activity.UserInfoUnionid);
		assertEquals(1, activity.UserSex);
		assertEquals("https://127.0.0.1/head/openid-C3", activity.HeadImgUrl);
		assertEquals("Player openid-C3", activity.NickName);
		assertEquals("", WXEntryActivity.code);

		// code is now empty, and a second run adds no line; the size is read right after join,
		// without polling.
		request = activity.new HTTPrequest();
		request.start();
		request.join();
		assertEquals(3, WeChat.unity().size());
	}
}
