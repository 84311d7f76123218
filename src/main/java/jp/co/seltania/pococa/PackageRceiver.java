/*
 * Broadcast receiver with an empty onReceive; MainActivity supplies its behavior by subclassing.
 */
package jp.co.seltania.pococa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageRceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
