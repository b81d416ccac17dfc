/*
 * Starts the air status service once the device finishes booting, by sending an explicit start
 * intent to the service package; any other broadcast is only logged as an error.
 */
package com.teltario.airstatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AirStatusClient extends BroadcastReceiver {

    /**
     * Setting the package makes the start request explicit; the one intent instance is reused on
     * every boot broadcast.
     */
    private static final Intent StartIntent = new Intent( "com.teltario.airstatus.START" ).setPackage( "com.teltario.airstatus" );

    @Override
	public void onReceive( Context context, Intent intent ) {

        Log.d("airstatus_client", "Received intent " + intent.toString());
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d("airstatus_client", "Received ACTION_BOOT_COMPLETED intent " + intent.toString());
            context.startService( StartIntent );
        } else {
            Log.e( "airstatus_client", "Received unexpected intent " + intent.toString() );
        }
	}
}
