/*
 * Relays JSON requests from the game to a platform SDK and queues each result as a JSON string
 * until getRet delivers it to AppActivity.setResult. parseReq admits one request at a time by
 * storing its command in mSdkCmd, and the handler's result then frees it again. Results are kept
 * in one slot per numeric key: 0 for the init check, 1 for request results, 9 for trim memory and
 * 11 for low memory. A newer result therefore replaces an undelivered one under the same key. The
 * handlers here answer at once with fixed results, and subclasses override init, doSdkReq and the
 * empty lifecycle hooks to reach a real SDK.
 */
package org.cocos2dx.lua;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AsynSdkReq implements PfHandler, PfProtocol {
	protected static final int SDK_REQ_END = 100;

	/**
	 * retCode values for handled requests; parseReq's rejections use -1 (not initialised), -2 (no
	 * sdkCmd), -3 (another request pending) and -4 (null request).
	 */
	protected static final int RET_OP_FAIL = -1;
	protected static final int RET_OP_SUCCESS = 0;
	
	/**
	 * Values of a request's sdkCmd field; doSdkReq here dispatches only LOGIN, PAY, QUIT, LOGOUT
	 * and ISLOGIN.
	 */
	protected static final int LOGIN = 1;
	protected static final int PAY = 2;
	protected static final int QUIT = 3;
	protected static final int SWITCH_ACCOUNT = 4;
	protected static final int EXTENDDATA = 5;
	protected static final int GET_PF_INFO = 6;
	protected static final int SHARE = 7;
	protected static final int LOGOUT = 8;
	protected static final int GET_GAME_TOP_FRIEND = 9;
	protected static final int GET_GAME_TOP = 10;
	protected static final int INVITE_FIREND = 11;
	protected static final int DISPLAY_RANK = 12;
	protected static final int BBS = 14;
	protected static final int INVITE_FRIEND = 13;
	protected static final int SOCIAL = 15;
	protected static final int UPLOAD_SCORE = 16;
	protected static final int REALNAMEREG= 17;
	protected static final int ANTADDITION = 18;
	protected static final int SET_APP_USER_INFO = 19;
	protected static final int GET_CONTACT_CONTENT = 20;
	protected static final int AFTER_LOGIN = 21; // 游戏登陆成功后调用的接口
	protected static final int CONNECT_STATE = 23;
	protected static final int UPDATE_INFO = 24;
	protected static final int UPDATE_MISSION = 25;
	protected static final int PAY_CALLBACK = 26;
	protected static final int SELECT_ROLE = 27;
	protected static final int INVALID_TOKEN = 28;  // 无效的token
	protected static final int ISLOGIN = 29;
	protected static final int QUERYPAY = 30;
	protected static final int CHECKAPK = 31;
	protected static final int LOAD_DURATION = 32;
	protected static final int GET_CER_STAT = 37;				// 查询是否实名制状态

	
	protected static final int CREATE_ROLE = 39;
	
	protected static final int USERCERTIFICATION = 38;
	
	protected static final int USER_CENTER = 36;				// 用户中心

	/**
	 * errno values placed inside the result's data object; they carry the outcome, while retCode
	 * stays RET_OP_SUCCESS even for a failure or cancel.
	 */
	protected static final int RET_LOGIN_SUCCESS = 1;
	protected static final int RET_LOGIN_CANCEL = 2;
	protected static final int RET_LOGIN_FAIL = 3;
	protected static final int RET_LOGIN_INVALIDPARAM = 4;
	protected static final int RET_LOGIN_DONE = 5;

	protected static final int RET_PAY_SUCCESS = 11;
	protected static final int RET_PAY_CANCEL = 12;
	protected static final int RET_PAY_FAIL = 13;
	protected static final int RET_PAY_INVALIDPARAM = 14;
	protected static final int RET_PAY_WAIT = 15;
	protected static final int RET_PAY_DONE = 16;
	protected static final int RET_PAY_TOKEN_INVALID  = 17;
	protected static final int RET_PAY_PASS           = 18;

	protected static final int RET_LOGOUT_SUCCESS = 21;
	protected static final int RET_LOGOUT_CANCEL = 22;
	protected static final int RET_LOGOUT_FAIL = 23;
	
	protected static final int RET_SWITCHACCOUNT_SUCCESS = 31;
	protected static final int RET_SWITCHACCOUNT_CANCEL = 32;
	protected static final int RET_SWITCHACCOUNT_FAIL = 33;
	protected static final int RET_SWITCHACCOUNT_INVALIDPARAM = 34;
	protected static final int RET_SWITCHACCOUNT_WAIT = 35;


	protected static final int RET_END_CODE = 1000;
	
	/**
	 * Until init sets this, parseReq rejects every request with -1.
	 */
	protected boolean isSdkInit = false;
	/**
	 * Code that checkInitSdk reports while not initialised; reset to -3 after each such report and
	 * by initSdk.
	 */
	protected int initSdkRetCode = -3;
	protected boolean isLogin = false;
	/**
	 * Command of the request in progress, or -1 when none; set by parseReq, cleared by setRet or
	 * cancelSdkReq.
	 */
	protected int mSdkCmd = -1;

	/**
	 * Static, so the activity from the latest init is shared by every instance and subclass.
	 */
	protected static Activity curActivity;
	/**
	 * Undelivered results as JSON strings keyed by slot; every method that touches the map locks
	 * on the map itself.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, String> resultList = new HashMap<Integer, String>();

	/**
	 * Wraps a result as {retType, retCode, data:{sdkCmd, data}}, embedding data as an object when
	 * it parses as JSON and omitting it when null; e.g. setRet(1, 2, 0, '{"errno":21}', 8) stores
	 * {"retType":2,"retCode":0,"data":{"sdkCmd":8,"data":{"errno":21}}} under key 1.
	 */
	protected void setRet(int resultKey, int retType, int retCode, String data, int sdkCmd) {
		JSONObject jsonData = null;
		if(data != null) {
			try {
				jsonData = new JSONObject(data);
			} catch (JSONException e) {
				// ignore
			}
		}

		JSONObject ret = new JSONObject();
		try {
			ret.put("retType", retType);
			ret.put("retCode", retCode);
			JSONObject jsonRet = new JSONObject();
			jsonRet.put("sdkCmd", sdkCmd);
			if(jsonData != null) {
				jsonRet.put("data", jsonData);
			}
			else if(data != null) {
				jsonRet.put("data", data);
			}
			ret.put("data", jsonRet);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A request's own result (key 1, code 0 or above) clears the command and frees parseReq to
		// accept the next request; every path that ends a request must reach setRet, or later
		// requests keep failing with -3. Rejections (negative codes) and results under other keys
		// leave a pending command in place.
		if (resultKey == 1 && retCode >= RET_OP_SUCCESS) {
			mSdkCmd = -1;
		}
		synchronized(resultList) {
			// put replaces any undelivered result under the same key, so only the latest per key
			// reaches getRet.
			resultList.put(resultKey, ret.toString());
		}
	}

	/**
	 * Tags the result with mSdkCmd; for a parseReq rejection with -3 that is the earlier command
	 * still in progress, not the rejected one.
	 */
	protected void setRet(int resultKey, int retType, int retCode, String data) {
		setRet(resultKey, retType, retCode, data, mSdkCmd);
	}

	/**
	 * Delivers every queued result in HashMap order rather than key order; holding the lock across
	 * delivery and clear keeps a result set meanwhile from being cleared undelivered.
	 */
	protected void getRet() {
		synchronized(resultList) {
			for (Integer ret : resultList.keySet())
			{
				AppActivity.setResult(resultList.get(ret));
			}
			resultList.clear();
		}
	}

	/**
	 * True when no key-1 result awaits getRet; results under other keys do not count.
	 */
	protected boolean checkReqEmpty() {
		boolean isEmpty = true;
		synchronized(resultList) {
			for (Integer ret : resultList.keySet()) {
				if (ret == 1) {
					isEmpty = false;
					break;
				}
			}
		}
		return isEmpty;

	}

	/**
	 * Checks, in order, init, non-null request, sdkCmd present, nothing pending, and no
	 * undelivered key-1 result. The last check returns null without recording anything, so that
	 * request is dropped silently. On success it stores sdkCmd and returns the request's data
	 * object, or an empty object when that is missing, so handlers never get null.
	 */
	protected JSONObject parseReq(JSONObject data) {
		if (isSdkInit == false) {
			setRet(1, 2, -1, null);
			return null;
		}
		if(data == null) {
			setRet(1, 2, -4, null);
			return null;
		}

		int sdkCmd = data.optInt("sdkCmd", -1);
		if(sdkCmd == -1) {
			setRet(1, 2, -2, null);
			return null;
		}
		if(mSdkCmd != -1) {
			setRet(1, 2, -3, null);
			return null;
		}
		if (!checkReqEmpty()) {
			return null;
		}

		mSdkCmd = sdkCmd;
		JSONObject optData = data.optJSONObject("data");
		return optData == null ? new JSONObject() : optData;
	}
	
	@Override
	public void init(Activity activity) {
		curActivity = activity;
		isSdkInit = true;
	}

	/**
	 * The onCreate hook runs before init, so it still sees any curActivity from an earlier init.
	 */
	public void initSdk(Activity activity, Bundle bundle){
		initSdkRetCode = -3;
		onCreate(bundle);
		init(activity);
	}
	
	/**
	 * Reports under key 0 with retType 0: code 0 once initialised, otherwise the stored init code,
	 * which is then reset to -3.
	 */
	public void checkInitSdk(){
		if(isSdkInit)
			setRet(0, 0, 0, null);
		else{
			setRet(0, 0, initSdkRetCode, null);
			initSdkRetCode = -3;
		}
	}
	
	@Override
	public void destroy() {
		
	}

	/**
	 * A command with no case here gets no result, so mSdkCmd stays set and later requests get -3
	 * until cancelSdkReq.
	 */
	@Override
	public void doSdkReq(JSONObject data) {
		JSONObject jsonData = parseReq(data);
		if(jsonData == null) {
			return;
		}

		switch(mSdkCmd) {
			case LOGIN:
				doSdkLogin(jsonData);
				break;
			case PAY:
				doSdkPay(jsonData);
				break;
			case QUIT:
				doSdkQuit(jsonData);
				break;
			case LOGOUT:
				doSdkLogout();
				break;
			case ISLOGIN:
				isLogin();
				break;
		}
	}

	/**
	 * Answers at once with errno RET_LOGOUT_SUCCESS, leaving isLogin unchanged.
	 */
	private void doSdkLogout() {

        JSONObject ret = new JSONObject();
        try {
            ret.put("errno", RET_LOGOUT_SUCCESS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
		setRet(1, 2, RET_OP_SUCCESS, ret.toString(), LOGOUT);
	}


	private void doSdkLogin(JSONObject data) {
        setRet(1, 2, RET_OP_SUCCESS, null);
	}

	/**
	 * Reads title, msg, ok and cancel; a missing key throws there and skips the builder calls
	 * after it, yet the dialog is still shown. Only the positive button ends the game, calling
	 * destroy before AppActivity.exitGame.
	 */
	protected void showQuit(JSONObject data){
        AlertDialog.Builder builder = new AlertDialog.Builder(curActivity);
        try {
            builder.setTitle(data.getString("title"));
            builder.setMessage(data.getString("msg"));
            builder.setPositiveButton(data.getString("ok"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AsynSdkReq.this.destroy();
                                AppActivity.exitGame();
                            }
                        }
            );
            builder.setCancelable(true);
            builder.setNegativeButton(data.getString("cancel"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }
                        });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Showing a dialog on a finishing activity can throw, so it is skipped then.
        if (curActivity.isFinishing() == false) {
            builder.show();
        }
	}
	
	/**
	 * The result is recorded as soon as the dialog is built, before the player picks a button.
	 */
	protected void doSdkQuit(JSONObject data) {
		showQuit(data);
        setRet(1, 2, RET_OP_SUCCESS, null, QUIT);
	}


	/**
	 * Echoes the request data back with errno RET_PAY_SUCCESS added; no payment is made.
	 */
	private void doSdkPay(JSONObject data) {
		try {
			data.put("errno", RET_PAY_SUCCESS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setRet(1, 2, RET_OP_SUCCESS, data.toString(), PAY);
	}

	protected void isLogin() {
		JSONObject ret = new JSONObject();
		try {
			ret.put("isLogin", isLogin);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setRet(1, 2, RET_OP_SUCCESS, ret.toString(), ISLOGIN);
	}

	/**
	 * Returning false leaves key events unconsumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

    protected void onStart(){
	}
    protected void onStop(){
	}
    protected void onRestart(){
    }
    protected void onResume() {
    }
    protected void onPause() {
    }
    protected void onNewIntent(Intent intent){
	}
    protected void onSaveInstanceState(Bundle outState){}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

	public boolean isEnablePullMsg() {
		return true;
	}
	
	protected void onCreate(Bundle savedInstanceState) {}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

	protected void onDestroy(){}
	
	/**
	 * Reports memory pressure under key 9, retType 10; e.g. level 20 gives data {"level":20},
	 * tagged with whatever command is pending.
	 */
	public void onTrimMemory(int level){
		JSONObject json = new JSONObject();
		try {
			json.put("level", level);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setRet(9, 10, 0, json.toString());
	}
	
	public void onLowMemory(){
		setRet(11, 12, 0, null);
	}
	
	/**
	 * Frees parseReq for a new request without recording any result for the abandoned one.
	 */
	public void cancelSdkReq() {
		mSdkCmd = -1;
	}
}
