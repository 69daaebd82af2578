/*
 * Turns the status broadcast of a PackageInstaller session into calls to na.a. A
 * pending-user-action status launches the system confirmation screen carried in EXTRA_INTENT and
 * calls na.a only when that intent is missing. Success, user abort and every other status each
 * lead to one na.a call, the last passing the raw status code and the installer's message.
 */
package com.norvarel.talkpal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import unnamed.na;
import unnamed.no;
import unnamed.x5;

/**
 * Receives the OS status broadcast from the PackageInstaller session.
 * STATUS_PENDING_USER_ACTION carries an installer-activity Intent: launch it
 * here (a non-activity Context needs FLAG_ACTIVITY_NEW_TASK). Other statuses
 * are handed to na.
 */
public final class UpdateStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no status extra defaults to STATUS_FAILURE and so reaches the default
        // branch with that code.
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                Intent prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (prompt != null) {
                    // A receiver's Context is not an Activity, so the confirmation screen must
                    // start in a new task.
                    context.startActivity(prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    na.a(new x5(1));
                }
                break;
            }
            case PackageInstaller.STATUS_SUCCESS:
                na.a(new x5(2));
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                na.a(new x5(3));
                break;
            default:
                na.a(new no(
                                status,
                                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                        ));
                break;
        }
    }
}
