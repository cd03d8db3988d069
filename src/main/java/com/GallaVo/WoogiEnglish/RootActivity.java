/*
 * Holds the log tag that DebugLog writes under and that tests filter on.
 */
package com.GallaVo.WoogiEnglish;

import android.app.Activity;
import android.util.Log;

public class RootActivity extends Activity {
	public static final String TAG = "WoogiEnglish";

	public static void DebugLog(String text) {
		Log.d(TAG, text);
	}
}
