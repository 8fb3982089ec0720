/*
 * Adds the two operations every payment channel must implement: starting a payment and handling
 * activity results.
 */
package com.melretec.ossdk.agent.pay;

import android.content.Intent;

import com.melretec.ossdk.agent.model.OSOrderParam;

public abstract class PayChannel extends PayComponent {

    public abstract void pay(OSOrderParam orderParam);

    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

}
