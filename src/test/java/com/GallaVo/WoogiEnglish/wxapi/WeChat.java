/*
 * Imitates the WeChat app for the tests. It builds SDK reply or request bundles, sends them with
 * MMessageActV2 as WeChat would, takes back the intent Robolectric recorded, and launches the
 * target on it. unity() and waitForUnity read what reached the game from the Unity log tag.
 */
package com.GallaVo.WoogiEnglish.wxapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// WeChat's side: sends a reply or request to the app through the SDK's own channel.
class WeChat {
	static Intent send(Class<?> target, Bundle bundle) {
		Application app = RuntimeEnvironment.getApplication();
		// The SDK's handleIntent checks this key and value before passing the bundle on.
		bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		// An empty class name makes MMessageActV2 use the package's .wxapi.WXEntryActivity, so
		// other targets are named in full.
		args.targetClassName = target == WXEntryActivity.class ? "" : target.getName();
		args.bundle = bundle;
		MMessageActV2.send(app, args);
		// Robolectric only records started activities, so the intent is returned for the caller to
		// launch.
		return shadowOf(app).getNextStartedActivity();
	}

	static <T extends Activity> ActivityController<T> open(Class<T> target, Bundle bundle) {
		return Robolectric.buildActivity(target, send(target, bundle)).setup();
	}

	static Bundle reply(BaseResp resp, int errCode) {
		Bundle bundle = new Bundle();
		// errCode is set before toBundle copies the fields into the bundle.
		resp.errCode = errCode;
		resp.toBundle(bundle);
		return bundle;
	}

	static Bundle request(BaseReq req) {
		Bundle bundle = new Bundle();
		req.toBundle(bundle);
		return bundle;
	}

	static Bundle show(String messageExt) {
		ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
		req.message = new WXMediaMessage();
		req.message.messageExt = messageExt;
		// WXEntryActivityTest looks for the fixed T1 transaction in the onReq log line.
		req.transaction = "T1";
		return request(req);
	}

	static Bundle subscribe(String openId, String action) {
		return show("weixin://?wx_internal_resptype=subscribemessage&ret=0&openid=" + openId
				+ "&template_id=T1&scene=1&action=" + action);
	}

	static List<String> waitForUnity(int lines) throws InterruptedException {
		// Polls every 50 ms for up to 200 rounds, about 10 seconds, then returns whatever is
		// logged, even if it has fewer lines than asked for.
		for (int i = 0; i < 200 && unity().size() < lines; i++) {
			Thread.sleep(50);
		}
		return unity();
	}

	static List<String> unity() {
		return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
	}
}
