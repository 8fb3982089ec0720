/*
 * Callbacks for a payment outcome: success with its result, cancellation, or a status message.
 */
package com.melretec.ossdk.agent.listener;

import com.melretec.ossdk.agent.model.PayResult;

public interface OSPayListener {
    void onSuccess(PayResult payResult);

    void onCancel();

    void onGpStatus(String message);
}
