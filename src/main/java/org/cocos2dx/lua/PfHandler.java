package org.cocos2dx.lua;

import android.app.Activity;
import android.content.res.Configuration;

import org.json.JSONObject;

/**
 * What AppActivity needs of a platform SDK handler.
 */
public interface PfHandler {
	void init(Activity activity);

	void destroy();

	void doSdkReq(JSONObject data);

	void onConfigurationChanged(Configuration newConfig);
}
