/*
 * Supplies the hosting activity and receives notice of successful activation.
 */
package com.melviza.common.activation;

import android.app.Activity;

public interface ActivationUser
{
    public void activationProcessed();
    public Activity getActivity();
}
