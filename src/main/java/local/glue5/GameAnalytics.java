/*
 * Broadcast receiver that, for each broadcast it receives, submits a game_active event through the
 * analytics client obtained from FirebaseAnalytics.getInstance.
 */
package local.glue5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;

import unnamed.AnalyticsClient;
import unnamed.EventTask;

public final class GameAnalytics extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AnalyticsClient client = FirebaseAnalytics.getInstance(context).client;
        client.submit(new EventTask(client, null, "game_active", null, false));
    }
}
