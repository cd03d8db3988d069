/*
 * Receives WeChat Pay results from the WeChat Open SDK and forwards them to Unity. onCreate and
 * onNewIntent pass the intent to api.handleIntent, which calls back into onReq or onResp.
 */
package com.GallaVo.WoogiEnglish.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.GallaVo.WoogiEnglish.RootActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	// Binds the SDK to this activity with the app id; handleIntent then calls onReq or onResp
    	// on this handler.
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
        RootActivity.DebugLog("WXPAYENtryActivaty ------------->");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		RootActivity.DebugLog("SET Intent!!!!!!!!!!");
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
        
        RootActivity.DebugLog("onReq:" + req.transaction);
        Log.d(RootActivity.TAG, "onReq, errCode ======================= ");
	}

	@Override
	public void onResp(BaseResp resp) {
		
        
		Log.d(RootActivity.TAG, "onPayFinish, errCode = " + resp.errCode);
        RootActivity.DebugLog("onPayFinish errCode = " + resp.errCode);
        // Only pay responses are forwarded; other types are only logged and leave the activity
        // open.
        if(resp.getType()==ConstantsAPI.COMMAND_PAY_BY_WX) {
        	if(resp.errCode == BaseResp.ErrCode.ERR_OK) {
        		// pay done
        		RootActivity.DebugLog("PAY DONE!!!!!!!!!!");
        	} else {
        		// pay failed
        		RootActivity.DebugLog("PAY FAILED!!!!!!!!!!");
        	}
        	
        	// Success and failure both send just the raw errCode to WeChatPayResult on MainCamera,
        	// so Unity tells them apart by its value.
        	UnityPlayer.UnitySendMessage("MainCamera", "WeChatPayResult", String.valueOf(resp.errCode));
        	finish();
        }
	}
	
	/**
	 * Posts the toast to the UI thread of UnityPlayer.currentActivity so callers need not be on
	 * it.
	 */
	public void ShowToast(final String content)
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable()        
    	{
    	         public void run()         
    	        {             
    	          Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();            
    	        }
    	});
    }
	
	
}
