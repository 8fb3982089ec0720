/*
 * Singleton entry point that a game drives with its Activity. init stores the host Activity, reads
 * the game and zone ids from manifest metadata into SdkConfig, picks the Google pay channel and
 * sends start-up reports. login, switchAccount, logout, upgrade and pay then act on that stored
 * Activity and report back through the listeners the game registered. The lifecycle hooks
 * (onResume, onPause, onDestory, onActivityResult, onRequestPermissionsResult) show, hide and
 * release the float ball and pass third-party results on. State is shared between the fields here
 * and static SdkConfig fields; SdkConfig.logLimit decides where activity results and logout go.
 */
package com.melretec.ossdk.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.melretec.ossdk.agent.pay.GooglePayChannel;
import com.melretec.ossdk.agent.pay.PayChannel;
import com.melretec.ossdk.agent.listener.OSBindingListener;
import com.melretec.ossdk.agent.listener.OSCrashInfoListener;
import com.melretec.ossdk.agent.listener.OSInitStatusListener;
import com.melretec.ossdk.agent.listener.OSLoginListener;
import com.melretec.ossdk.agent.listener.OSLogoutListener;
import com.melretec.ossdk.agent.listener.OSPayListener;
import com.melretec.ossdk.agent.listener.OSSwitchAccountListener;
import com.melretec.ossdk.agent.login.FacebookLogin;
import com.melretec.ossdk.agent.login.GooglePlugin;
import com.melretec.ossdk.agent.login.LoginChecker;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.model.FyosRoleInfo;
import com.melretec.ossdk.agent.model.OSOrderParam;
import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.permission.PermissionManager;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.ui.BaseActivity;
import com.melretec.ossdk.agent.ui.OS3LoginActivity;
import com.melretec.ossdk.agent.ui.OSQuickLoginActivity;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.util.CommonUtil;
import com.melretec.ossdk.agent.util.DeviceUtils;
import com.melretec.ossdk.agent.util.LanguageUtil;
import com.melretec.ossdk.agent.util.ReportScheduler;
import com.melretec.ossdk.agent.util.SdkConfig;
import com.melretec.ossdk.agent.widget.FloatBallWidget;

public class FoyoOSSDK {

  /**
   * Set only by init and never cleared, so pay and upgrade do nothing before init.
   */
  private Activity activity;
  /**
   * Assigned in init only while null, so a repeated init keeps the same channel; onDestory
   * releases it but does not clear it.
   */
  private PayChannel payManager;

  private OSLoginListener loginListener;
  private OSLogoutListener logoutListener;
  private OSPayListener payListener;
  private OSInitStatusListener initStatusListener;
  private OSSwitchAccountListener switchAccountListener;
  private OSBindingListener bindingListener;
  private OSCrashInfoListener crashInfoListener;
  /**
   * Bound to the main looper, so runnables posted through runOnMainThread run on the UI thread
   * from whatever thread posts them.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Created lazily by onResume for a logged-in user and set back to null by onDestory.
   */
  private FloatBallWidget floatView;
  /**
   * Set by upgrade after the float menu opens and cleared by getBindingListener, which ties the
   * bind listener to one upgrade request.
   */
  private boolean bindingPending = false;
  private long lastActionTime = 0;
  private boolean permissionRequested = false;

  /**
   * Holder idiom: the JVM initialises this class on the first getInstance call, and class
   * initialisation is thread-safe, so exactly one instance is built without locking.
   */
  private static class InstanceHolder {

    private static FoyoOSSDK instance = new FoyoOSSDK();
  }

  private FoyoOSSDK() {
  }

  public static FoyoOSSDK getInstance() {
    return InstanceHolder.instance;
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
      Log.i("OSSDKrequestCode", "requestCode = " + requestCode + "       resultCode = " + resultCode);
      Log.i("OSSDK", "onActivityResult");
        // Only one branch runs, chosen by SdkConfig.logLimit: 50 goes to GooglePlugin, 51 to
        // FacebookLogin, 53 to the pay channel. Only the pay branch returns its handler's answer.
        // With logLimit 51, Facebook handles the result and the method still returns false.
        if (GooglePlugin.getInstance() != null && SdkConfig.logLimit == 50) {
            // Google login result
            GooglePlugin.getInstance().onActivityResult(requestCode, resultCode, data);
        } else if (FacebookLogin.getInstance() != null && SdkConfig.logLimit == 51) {
            // Facebook login result
            FacebookLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        } else if (payManager != null && SdkConfig.logLimit == 53) {
            return payManager.onActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  public void requestPermission() {
    permissionRequested = true;
    PermissionManager.getInstance().requestAll();
  }

  public void onResume(Activity activity) {
    Log.i("OSSDK", "onResume");
    // Runs before the login check, so permissions are asked for again after a return from the
    // settings screen, even with nobody logged in.
    if (PermissionManager.getInstance().hasReturnedFromSettings()) {
      requestPermission();
    }
    if (AccountUtils.getCurrentUser() == null) {
      return;
    }
    // An already visible ball is left alone, so repeated resumes do not rebuild it.
    if(floatView != null && floatView.isFloatShown()) {
      return;
    }

    // The widget keeps the Activity it was first built with until onDestory clears it; later
    // onResume calls with other activities reuse it.
    if (floatView == null)
      floatView = new FloatBallWidget(activity);

    // If floating is disabled, the widget is still created but stays hidden.
    if (ConfigManager.getInstance().isFloatingEnabled()) {
      floatView.showFloat();
    }
  }

  public void onPause(Activity activity) {
    Log.i("OSSDK", "onPause");
    // Only hides the ball; the widget stays so the next onResume can show it again.
    if (floatView != null) {
      floatView.hideFloat();
    }
  }

  public synchronized void onDestory() {
    Log.i("OSSDK", "onDestory");
    if (floatView != null) {
      floatView.destroy();
      floatView = null;
    }
    // Releases through the Activity stored by init, not through one passed here.
    if(payManager != null && payManager.isEnabled()){
      payManager.release(activity);
    }
    ReportScheduler.stop();
  }

    public void submitData(final FyosRoleInfo roleInfo) {
      if (roleInfo == null) {
          Log.e("OSSDK", "submitData : roleInfo is null");
          return;
      }
      Log.i("OSSDK", "submitData = " + roleInfo.type);
      String action = "";
      // Maps the role info type to a report action code: 10 gives "108", 11 gives "107" and 12
      // gives "109".
      switch (roleInfo.type) {
          case 10:
              action = "108";
              break;
          case 11:
              action = "107";
              break;
          case 12:
              action = "109";
              break;
          default:
              Log.e("OSSDK", "submit data type incorrect");
              break;
      }

        ApiClient.getInstance().reportStatistic(action, roleInfo, 0);
    }

  /**
   * Init FoyoOSSDK
   */
  public void init(final Activity activity) {
    Log.i("OSSDK", "init");
    this.activity = activity;
    // Cleared at the start so a repeated init lets the float ball show again after the user
    // closed it.
    SdkConfig.floatClosed = false;

      int gameId = CommonUtil.getMetaDataInt(activity, SdkConfig.gameIdKey);
      int areaId = CommonUtil.getMetaDataInt(activity, SdkConfig.zoneIdKey);

      // Stored as strings; the zero check below and the "5002" comparison work on these strings.
      SdkConfig.platformId = String.valueOf(gameId);
      SdkConfig.channelId = String.valueOf(areaId);

      //如果gameId在AndroidManiFiest中未设置(默认值为0）需要提示游戏方设置该参数
      if ("0".equals(SdkConfig.platformId) || "0".equals(SdkConfig.channelId)) {
        Log.i("OSSDK", "please config  melretec game id or zone id!");
        // Status 3 reaches the listener only if it was set before init, and init carries on rather
        // than stopping here.
        initStatusCallback(3, "foyo game id or zone id is empty!please check config");
      }

      ApiClient.getInstance().reportStatistic("101", null, 0);

      // Google Play is the only pay channel this class assigns.
      if (payManager == null) {
          payManager = GooglePayChannel.getInstance();
      }

      // Only platform id 5002 asks for permissions during init; other games call requestPermission
      // themselves.
      if(SdkConfig.platformId.equalsIgnoreCase("5002")) {
        requestPermission();
      }
      ApiClient.getInstance().prefetchBaseHost();
      // Device info is reported twice: once now and once more 1000 ms later on the main thread.
      ApiClient.getInstance().reportDeviceInfo(this.activity);

      runOnMainThread(new Runnable() {
        @Override
        public void run() {
          ApiClient.getInstance().reportDeviceInfo(FoyoOSSDK.this.activity);
        }
      }, 1000);
  }

  public void runOnMainThread(Runnable runnable, long delay) {
    // A positive delay uses postDelayed; zero or a negative delay posts straight to the queue, so
    // the runnable still runs later, even when called from the main thread.
    if(mainHandler != null && delay > 0) {
      mainHandler.postDelayed(runnable, delay);
      return;
    }
    if(mainHandler != null) {
      mainHandler.post(runnable);
      return;
    }
  }

  public FloatBallWidget getFloatView() {
    return floatView;
  }


  public void initStatusCallback(int status, String msg) {
    // Without a registered listener the status is dropped.
    if (initStatusListener != null) initStatusListener.callbackStatus(status, msg);
  }

  public void onCreate(Activity activity) {

  }

  /**
   * Switch account
   */
  public void switchAccount(Activity act) {
    goLogin(act, 1, false);
  }

  public void login(final Activity activity) {
    Log.i("OSSDK", "login");
    // Reset before login; logout resets it too.
    BaseActivity.loginType = 0;
    //Run on the UI thread
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Check if SDK is initialized
        if (!ConfigManager.getInstance().isInitialized()) {
          if(getLoginListener() != null)
            getLoginListener().osLoginFail("Failed to initialize the interface，please  wait a later");
          return;
        }

        UserInfo lastLoginedUser = AccountUtils.getLastUserInfo();
        if (lastLoginedUser == null) {
          goLogin(activity, 0, false);
        } else {
          // A VIP user goes to quick login only when remember-password is on, quick-login records
          // exist and the account allows quick login. Every other VIP case opens the normal login
          // page.
          if (lastLoginedUser.isVip()) {

            boolean showloginPage = true;
            //Check if remember password is enabled
            if(lastLoginedUser.isRememberPwd()) {
              //Check if there are any quick login records
              if(!AccountUtils.getQuickLoginRecords().isEmpty()) {
                //Check if the account supports quick login
                if(lastLoginedUser.isQuickLogin()) {
                  // Quick login opens with type 0 and no binding.
                  OSQuickLoginActivity.start(activity, 0, false);
                  showloginPage = false;
                }
              }
            }

            if(showloginPage)
              goLogin(activity, 0, false);

          } else {
            // not vip path
            LoginChecker.getInstance().checkLogin(FoyoOSSDK.this.activity,
                lastLoginedUser.getUserId(), lastLoginedUser.getToken(),
                lastLoginedUser.getNickName(),
                new LoginChecker.LoginCheckCallback() {
                  @Override
                  public void onCheckFailed() {
                    goLogin(activity, 0, false);
                  }
                });
          }
        }
      }
    });
  }

  /**
   * type is passed straight to OS3LoginActivity: login passes 0 and switchAccount passes 1.
   */
  public void goLogin(Activity activity, int type, boolean needBind) {
    Log.i("OSSDK", "goLogin");
    OS3LoginActivity.start(activity, type, needBind);
  }

  public void logout() {
    Log.i("OSSDK", "ossdk logout");
    BaseActivity.loginType = 0;
    // With no current user, the listener still gets LogoutSuccess, so callers see success either
    // way.
    if (AccountUtils.getCurrentUser() == null) {
      OSLogoutListener listener = getLogoutListener();
      if (listener != null) listener.LogoutSuccess();
      return;
    }

    // Signs out of the third-party login chosen by logLimit (50 Google, 51 Facebook) before
    // clearing the current user.
    switch (SdkConfig.logLimit) {
      case 50:
        GooglePlugin plugin = GooglePlugin.getInstance();
        if (plugin != null) plugin.signOut(null);
        break;
      case 51:
        FacebookLogin facebookLogin = FacebookLogin.getInstance();
        if (facebookLogin != null) facebookLogin.logout();
        break;
      default:
        break;
    }

    AccountUtils.setCurrentUser(null);
    if (null != floatView) {
      floatView.hideFloat();
    }

    OSLogoutListener listener = getLogoutListener();
    if (listener != null) listener.LogoutSuccess();

    ReportScheduler.stop();
  }

  public void upgrade() {
    /* bind */
    if(activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Opens the float menu and marks a bind as pending.
          if (AccountUtils.isLoggedIn() && getFloatView() != null) {
            // Opens the float menu and marks a bind as pending. getFloatView returns null until
            // onResume has created the widget for a logged-in user and after onDestory; then, as
            // without a login, the bind fails.
            getFloatView().showMenu(false);
            bindingPending = true;
          } else {
            if (FoyoOSSDK.this.bindingListener != null) {
              FoyoOSSDK.this.bindingListener.bindFailed("please  login");
            }
          }
        }
      });
    }
  }

  public OSBindingListener getBindingListener() {
    // One-shot: returns the listener only while a bind is pending, then clears the flag, so a
    // second call returns null until the next upgrade.
    if(bindingPending) {
      bindingPending = false;
      return this.bindingListener;
    }
    return null;
  }

  public void setBindingListener(OSBindingListener listener) {
    this.bindingListener = listener;
  }

  public String getDeviceUuid() {
    return DeviceUtils.getDeviceId();
  }

  /**
   * Pay
   */
  public void pay(final OSOrderParam orderParam) {
    Log.i("OSSDK", "pay");

    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          payManager.pay(orderParam);
        }
      });
    }
  }

  /**
   * Switch the language
   */
  public void switchLanguage(int lang) {
    Log.i("OSSDK", "switchLanguage = " + lang);
    LanguageUtil.setLanguage(lang);
  }

  public void setDebug(boolean debug) {
    SdkConfig.debugEnabled = debug;
  }

  public Activity getActivity() {
    return activity;
  }

  public void setLoginListener(OSLoginListener listener) {
    loginListener = listener;
  }

  public void setLogoutListener(OSLogoutListener listener) {
    logoutListener = listener;
  }

  public void setPayListener(OSPayListener listener) {
    payListener = listener;
  }

  public OSLoginListener getLoginListener() {
    return loginListener;
  }

  public OSLogoutListener getLogoutListener() {
    return logoutListener;
  }

  public OSPayListener getPayListener() {
    return payListener;
  }

  public OSInitStatusListener getInitStatusListener() {
    return initStatusListener;
  }

  public void setInitStatusListener(OSInitStatusListener initStatusListener) {
    this.initStatusListener = initStatusListener;
  }

  public OSSwitchAccountListener getSwitchAccountListener() {
    return switchAccountListener;
  }

  public void setSwitchAccountListener(OSSwitchAccountListener switchAccountListener) {
    this.switchAccountListener = switchAccountListener;
  }

    public OSCrashInfoListener getCrashInfoListener() {
      return crashInfoListener;
    }

    public void setCrashInfoListener(OSCrashInfoListener listener) {
      this.crashInfoListener = listener;
    }
}
