/*
 * A dialog button handler that saves the shared preferences, marks the service as started, starts
 * the vault through ApplockerActivity's static methods, and then closes the owning activity.
 */
package com.alsalor.applock;

import android.content.DialogInterface;

class StartVaultListener implements DialogInterface.OnClickListener {
    final ApplockerActivity owner;

    StartVaultListener(ApplockerActivity inst) {
        owner = inst;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        ApplockerActivity.SaveSharedPref();
        ApplockerActivity.setStartedService(true);
        ApplockerActivity.StartVault();
        owner.finish();
    }
}
