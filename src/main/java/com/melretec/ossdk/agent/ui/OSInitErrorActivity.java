/*
 * Error screen shown when initialization fails, with no way out except "try again". That button
 * resends the device information through `ApiClient` and then closes the screen.
 */
package com.melretec.ossdk.agent.ui;

import android.os.Bundle;
import android.view.View;

import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.util.ResourceUtil;

public class OSInitErrorActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes("fyos_activity_init_error"));

        // `INVISIBLE` hides the back and close icons but keeps their layout space.
        findViewById(getIdRes("iv_back")).setVisibility(View.INVISIBLE);
        findViewById(getIdRes("iv_close")).setVisibility(View.INVISIBLE);

        findViewById(ResourceUtil.getIdId("btn_try_again")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiClient.getInstance().reportDeviceInfo(OSInitErrorActivity.this);
                finish();
            }
        });
    }
}
