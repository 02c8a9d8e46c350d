/*
 * Called by Animator.isRunning(): each value past the delay, then one end call.
 */
package com.obvalix.common.gl;

public interface AnimatorListener {
    void onUpdate(AnimValue animValue);

    void onFinished();
}
