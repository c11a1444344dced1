/*
 * Wraps a RetryPolicy of type RP, forwarding the current timeout and retry count queries to it and
 * handing back the wrapped policy unchanged through getPolicy.
 */
package com.selnofen.core.network;

import com.selnofen.core.volley.RetryPolicy;

final class RetryPolicyDelegate<RP extends RetryPolicy> implements IRetryPolicy<RP> {
    private RP policy;

    public RetryPolicyDelegate(RP policy) {
        this.policy = policy;
    }

    @Override
    public final int getCurrentTimeout() {
        return this.policy.getCurrentTimeout();
    }

    @Override
    public final int getCurrentRetryCount() {
        return this.policy.getCurrentRetryCount();
    }

    @Override
    public final RP getPolicy() {
        return this.policy;
    }
}
