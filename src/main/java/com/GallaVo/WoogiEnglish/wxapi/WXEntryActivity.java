/*
 * Receives WeChat Open SDK callbacks, turns login, subscribe-message and share results into
 * UnitySendMessage calls to Unity objects, and closes the activity after handling them. onCreate
 * and onNewIntent both pass the launching intent to api.handleIntent, which calls back into onReq
 * or onResp. A successful login stores the authorization code in the static field code and
 * forwards it to Unity. Two thread classes share the fields furl (the URL to request) and response
 * (the body read). HTTPrequest parses a token reply, builds the userinfo URL into furl and starts
 * HTTPGetUserInfo, which parses the user profile into the public fields. furl must hold a URL
 * before HTTPrequest is started.
 */
package com.GallaVo.WoogiEnglish.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.GallaVo.WoogiEnglish.RootActivity;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	public String response;
	public String openId;
	/**
	 * Static, so it is shared by every instance; set on login success and reset to empty by
	 * HTTPGetUserInfo after its request, whether or not that request succeeded.
	 */
	public static String code = "";
	public static String apiUrl = "https://api.weixin.qq.com";
	/**
	 * Read once at the start of each thread's run; HTTPrequest overwrites it with the userinfo URL
	 * before starting HTTPGetUserInfo.
	 */
	public String furl;
	
	/**
	 * Gson fills the fields by their exact names, so openid and access_token must match the JSON
	 * keys; a key absent from the JSON leaves its field null.
	 */
	public class Attribute {
	    private String openid;
	    public String getOpenID() { return openid; }
	    public void setOpenID(String value) { this.openid = value; }

	    private String access_token;
	    public String GetToken() { return access_token; }
	    public void SetToken(String value) { this.access_token = value; }
	}
	
	/**
	 * Parsed by Gson with the same exact-name matching; a missing sex key leaves 0 and missing
	 * string keys leave null.
	 */
	public class UserInfo {
	    private String openid;
	    public String getOpenID() { return openid; }
	    public void setOpenID(String value) { this.openid = value; }

	    private String unionid;
	    public String getUnionid() { return unionid; }
	    public void setUnionid(String value) { this.unionid = value; }

	    private int sex;
	    public int getSex() { return sex; }
	    public void setSex(int value) { this.sex = value; }

	    private String headimgurl;
	    public String getHeadImgUrl() { return headimgurl; }
	    public void setHeadImgUrl(String value) { this.headimgurl = value; }

	    private String nickname;
	    public String getNickName() { return nickname; }
	    public void setNickName(String value) { this.nickname = value; }
	}

	/**
	 * Both fields are set by GetToken and then used to build the userinfo URL.
	 */
	public String AppToken;
	public String AppOpenID;

	/**
	 * All five fields are written from the HTTPGetUserInfo thread, not the UI thread.
	 */
	public String UserInfoOpenID;
	public String UserInfoUnionid;
	public int UserSex;
	public String HeadImgUrl;
	public String NickName;

	/**
	 * Created in onCreate; onNewIntent relies on it already being set.
	 */
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
        RootActivity.DebugLog("WXEntryActivity ------------->");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		RootActivity.DebugLog("SET Intent!!!!!!!!!!");
		// Replacing the stored intent makes later getIntent calls return the new intent instead of
		// the one that first launched the activity.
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
        
        RootActivity.DebugLog("onFinish errCode = " + resp.errCode);
        //login            
        if (resp.getType()==ConstantsAPI.COMMAND_SENDAUTH) {
        	RootActivity.DebugLog("onFinish errCode = " + resp.errCode + ", pay type: " + resp.getType());
            switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                RootActivity.DebugLog("User refused " + resp.openId);
                UnityPlayer.UnitySendMessage("MainCamera", "WechatAuthorizedLoginAndroid",String.valueOf(resp.errCode));
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                RootActivity.DebugLog("User Cancel");
                UnityPlayer.UnitySendMessage("MainCamera", "WechatAuthorizedLoginAndroid",String.valueOf(resp.errCode));
                break;
            case BaseResp.ErrCode.ERR_OK:
                // The cast holds because the type check above guarantees a SendAuth response.
                SendAuth.Resp newResp = (SendAuth.Resp) resp;
                RootActivity.DebugLog("User agree to login with WeChat!");
                code = newResp.code;
                RootActivity.DebugLog("login with WeChat code received");
                UnityPlayer.UnitySendMessage("MainCamera", "WechatAuthorizedLoginAndroid",String.valueOf(resp.errCode) + ";" + code );
             
                break;
			default:
				UnityPlayer.UnitySendMessage("MainCamera", "WechatAuthorizedLoginAndroid", String.valueOf(resp.errCode));
				break;
            }
        	finish();
        }
        //subscribeMessage
        else if (resp.getType()==ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE){
            switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
            	RootActivity.DebugLog("onFinish COMMAND_SUBSCRIBE_MESSAGE");
	        	SubscribeMessage.Resp sResp = (SubscribeMessage.Resp) resp;
	        	RootActivity.DebugLog("User openId -> " + sResp.openId);
	        	RootActivity.DebugLog("User templateID -> " + sResp.templateID);
	        	RootActivity.DebugLog("User action -> " + sResp.action);
	        	RootActivity.DebugLog("User scene -> " + sResp.scene);
	        	UnityPlayer.UnitySendMessage(
						"MainCamera", "WechatSubscribeAndroid",
						String.valueOf(sResp.action) + ";" + sResp.openId
					);

				break;
			default:
				UnityPlayer.UnitySendMessage("MainCamera", "WechatSubscribeAndroid", String.valueOf(resp.errCode));
            }
        	finish();
        }
        else{
            // Share result. Only success reaches Unity, through the GetReSult method on Canvas;
            // failure and cancel are only logged, and other codes do nothing. Responses of any
            // other type reach no branch, so the activity stays open.
            if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                RootActivity.DebugLog("Share Failed");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                RootActivity.DebugLog("Share Cancel");
                break;
            case BaseResp.ErrCode.ERR_OK:
                UnityPlayer.UnitySendMessage("Canvas", "GetReSult", " Share Succeed");
                RootActivity.DebugLog("Share Share Succeed");
                break;
            }
        	finish();
        }
    }
        
	}
	
	/**
	 * Parses a JSON token reply into Attribute and copies the token and openid into AppToken and
	 * AppOpenID for the next request. Malformed JSON makes Gson throw.
	 */
	public void GetToken(String result)
	{
		Gson gson = new Gson();
        Attribute gda = gson.fromJson(result, Attribute.class);

        AppToken = gda.GetToken();
        AppOpenID = gda.getOpenID();
        
        RootActivity.DebugLog("OpenID: "+gda.getOpenID()+ " ");
	}
	
	public class HTTPrequest extends Thread{
        public void run(){  
            // The URL is read once here, so a later change to furl does not affect this request.
            String urlget = furl;
            response = "";
            try { 
            	URL url = new URL(urlget);
                HttpsURLConnection httpURLConnection = (HttpsURLConnection) url.openConnection();
                httpURLConnection.setDoOutput(true);  
                httpURLConnection.setDoInput(true);   
                // 10000 ms, a 10 second limit on connecting only; no read timeout is set, so
                // reading can wait indefinitely.
                httpURLConnection.setConnectTimeout(10000);   
                httpURLConnection.setRequestMethod("GET");     
                httpURLConnection.connect();
                InputStreamReader inputStm = new InputStreamReader(httpURLConnection.getInputStream(), "utf-8");

                int ch;
                // Reads the body one character at a time and appends each one to the shared
                // response field.
                while((ch=inputStm.read()) != -1){
                	response = response + (char)ch;
                }
           }catch (Exception e) 
           {
        	   RootActivity.DebugLog(urlget+"HTTP defield");
                // Any failure in connecting or reading replaces the body with this marker, which
                // the check below tests for.
                response="http error";
          }
            
            if(response!="http error")
            {
            	// Only when openId is null does it parse the token and go on to the user-info
            	// request.
            	if(openId == null)
            	{
            		GetToken(response);
            	
            		// For example, token T and openid O give apiUrl +
            		// "/sns/userinfo?access_token=T&openid=O".
            		furl = apiUrl + "/sns/userinfo?access_token="+AppToken+"&openid="+AppOpenID;
            		// Sends the built URL to the same Unity method that receives login results.
            		UnityPlayer.UnitySendMessage("MainCamera", "WechatAuthorizedLoginAndroid",furl);
            		RootActivity.DebugLog("furl is out");
            		 // furl was just set, so the new thread picks up the userinfo URL when its run
            		 // begins.
            		 HTTPGetUserInfo get = new HTTPGetUserInfo();
                     get.start();
            	}
            	else{
            		RootActivity.DebugLog("furl is out +++++++");
                  }
            	
                
            }
            
	}
	}
	
	 /**
	  * Fetches the user profile from furl using the same request steps as HTTPrequest.
	  */
	 public class HTTPGetUserInfo extends Thread{
	        public void run(){  
	            String urlget = furl;
	            response = "";
	            try { 
	            	URL url = new URL(urlget);
	                HttpsURLConnection httpURLConnection = (HttpsURLConnection) url.openConnection();
	                httpURLConnection.setDoOutput(true);  
	                httpURLConnection.setDoInput(true);   
	                httpURLConnection.setConnectTimeout(10000);   
	                httpURLConnection.setRequestMethod("GET");     
	                httpURLConnection.connect();
	                InputStreamReader inputStm = new InputStreamReader(httpURLConnection.getInputStream(), "utf-8");

	                int ch;
	                while((ch=inputStm.read()) != -1){
	                	response = response + (char)ch;
	                }
	                RootActivity.DebugLog("HTTP Sucess!"+response);
	           }catch (Exception e) 
	           {
	        	   RootActivity.DebugLog(urlget+"HTTP defield");
	                response="http error";
	          }	           
	            code="";
	            if(response!="http error")
	            {	    	
	            	 Gson gson = new Gson();
	                 // Gson maps the profile JSON onto UserInfo, and its values are copied into
	                 // the activity's public fields.
	                 UserInfo gda = gson.fromJson(response, UserInfo.class);

	                 UserInfoOpenID = gda.getOpenID();
	                 UserInfoUnionid = gda.getUnionid();
	                 UserSex = gda.getSex();
	                 HeadImgUrl = gda.getHeadImgUrl();
	                 NickName = gda.getNickName();
	                     	    
	            	// Unity receives the raw JSON body, not the parsed fields.
	            	UnityPlayer.UnitySendMessage("Canvas", "GetUserInfo",response);
	            }
	            
		}
		}
	 
	public void ShowToast(final String content)
    {
    	// The toast is posted to the UI thread of UnityPlayer.currentActivity so the method can be
    	// called from any thread; the text uses this activity's application context.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable()        
    	{
    	         public void run()         
    	        {             
    	          Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();            
    	        }
    	});
    }
}
