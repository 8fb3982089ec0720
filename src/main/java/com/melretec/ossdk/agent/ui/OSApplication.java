/*
 * Application subclass that runs one-time SDK setup when the process starts and keeps the app
 * language in line with configuration changes. onCreate stores the context in a static field,
 * reads the Facebook app id from manifest meta-data, builds a networking config, and then
 * initialises Facebook login, the language settings and the crash handler, asking it to upload to
 * the server.
 */
package com.melretec.ossdk.agent.ui;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.melretec.ossdk.agent.common.CrashHandler;
import com.melretec.ossdk.agent.login.FacebookLogin;
import com.melretec.ossdk.agent.util.CommonUtil;
import com.melretec.ossdk.agent.util.LanguageUtil;
import com.yanzhenjie.nohttp.c.e;
import com.yanzhenjie.nohttp.j;
import com.yanzhenjie.nohttp.k;
import com.yanzhenjie.nohttp.n;
import com.yanzhenjie.nohttp.s;

public class OSApplication extends Application {

    public static Context sContext;

    @Override
    public void onCreate() {
        sContext = this;
        String facebookId=CommonUtil.getMetaDataString(getApplicationContext(),"com.facebook.sdk.ApplicationId");
        // An empty id is only logged; setup continues and FacebookLogin.initSdk still receives the
        // empty id.
        if ("".equals(facebookId))
        {
            Log.i(">>>>","facebook is is empty!please check config");
        }
        // NoHttp全局配置
        j config = j.a(this)
                .a(new e(this).a(true))
                .a(new s())
                .a(com.yanzhenjie.nohttp.d.a.a())
                .a(3)
                .a();
        FacebookLogin.initSdk(this,facebookId);  //初始化FaceBook
        n.a(config);
        k.a(false);
        k.a("OSSDK");
        LanguageUtil.init();
        CrashHandler.getInstance().init(this);
        CrashHandler.getInstance().uploadExceptionToServer();
        // The superclass onCreate runs last, after all SDK setup above.
        super.onCreate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The locale is applied after super, once the base context is attached.
        LanguageUtil.applyLocale(base); // 应用语言
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after super has taken in newConfig, so the updated locale follows the new
        // configuration.
        LanguageUtil.updateLocale();
    }
}
