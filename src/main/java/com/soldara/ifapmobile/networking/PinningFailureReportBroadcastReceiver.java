/*
 * Logs the certificate pinning failure report carried in a received broadcast. The "Report" extra
 * is read as a Serializable and written at info level under the public tag. The companion holder
 * has only a private constructor and no members.
 */
package com.soldara.ifapmobile.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class PinningFailureReportBroadcastReceiver extends BroadcastReceiver {
    public static final String PinningFailureReportBroadcastReceiverTAG = "PinningFailureReport";
    public static final Companion Companion = new Companion();

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the extra is absent this is null, and String.valueOf logs the text "null".
        Object pinningFailureReport = intent.getSerializableExtra("Report");
        Log.i(PinningFailureReportBroadcastReceiverTAG, String.valueOf(pinningFailureReport));
    }

    public static final class Companion {
        private Companion() {}
    }
}
