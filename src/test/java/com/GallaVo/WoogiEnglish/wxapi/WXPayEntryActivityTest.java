/*
 * Checks WXPayEntryActivity. A LaunchFromWX request leaves it open, and a PayResp delivered by
 * newIntent finishes it. Each pay reply sends its errCode to WeChatPayResult and logs PAY DONE or
 * PAY FAILED under the app tag.
 */
package com.GallaVo.WoogiEnglish.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.GallaVo.WoogiEnglish.RootActivity;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
	@Test
	public void paySendsTheErrCodeAndFinishes() {
		// WeChat.send names WXPayEntryActivity in full, unlike WXEntryActivity.
		ActivityController<WXPayEntryActivity> controller = WeChat.open(WXPayEntryActivity.class, WeChat.request(new LaunchFromWX.Req()));
		assertFalse(controller.get().isFinishing());
		controller.newIntent(WeChat.send(WXPayEntryActivity.class, WeChat.reply(new PayResp(), 0)));
		assertTrue(controller.get().isFinishing());
		// A reply on a fresh launch finishes the activity at once.
		assertTrue(WeChat.open(WXPayEntryActivity.class, WeChat.reply(new PayResp(), -2)).get().isFinishing());
		assertEquals(List.of("MainCamera.WeChatPayResult(0)", "MainCamera.WeChatPayResult(-2)"), WeChat.unity());
		// Only the PAY lines are compared, in order, and other lines under the app tag are
		// dropped.
		assertEquals(List.of("PAY DONE!!!!!!!!!!", "PAY FAILED!!!!!!!!!!"), ShadowLog.getLogsForTag(RootActivity.TAG).stream()
				.map(item -> item.msg).filter(msg -> msg.startsWith("PAY")).collect(Collectors.toList()));
	}
}
