/*
 * Watches the phone's service state and forwards radio on or off changes as text lines through the
 * local socket server. onCreate registers the listener and builds the server, onStartCommand
 * starts the server thread and the gpsd system service, and onDestroy unregisters the listener and
 * closes the server socket. The server sits in a static field that the listener and the lifecycle
 * methods share.
 */
package com.teltario.airstatus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemService;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;

public class AirStatusService extends Service {

    private static AirStatusServer mAirServer;

    @Override
    public void onCreate() {

        Log.d("airstatus_service", "service onCreate");
        super.onCreate();

        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A state change reported before any client connects is dropped by SendMsg.
        telephonyManager.listen(mPhoneStateListener,
            PhoneStateListener.LISTEN_SERVICE_STATE );
        mAirServer = new AirStatusServer(this);
    }

    @Override
    public void onDestroy() {
        Log.e( "airstatus_service", "service onDestroy" );
        ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener,
            PhoneStateListener.LISTEN_NONE );
        try {
            // Only the socket is closed here; the accept thread is not stopped or joined, and
            // close errors are ignored.
            if( mAirServer.server != null )
                mAirServer.server.close();
        } catch (IOException e1) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind( Intent intent ) {
        return null;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        super.onStart( intent, startId );
        Log.e( "airstatus_service", "service onStartCommand" );
        try {
            // Repeated start commands do not create a second server because start returns false
            // once its thread exists, but gpsd is requested again each time. If creating the
            // socket throws, gpsd is not started.
            mAirServer.start();
            SystemService.start("gpsd");
        } catch (IOException e1) {
            Log.e( "airstatus_service","====>>> IO Exception error with starting Server <<<===" );
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    PhoneStateListener mPhoneStateListener = new PhoneStateListener(){
        @Override
        public void onServiceStateChanged(ServiceState serviceState){

            boolean inAirplaneMode = false;

            // Only STATE_POWER_OFF counts as airplane mode; out of service and emergency-only
            // states still send radio on.
            if (serviceState.getState()==ServiceState.STATE_POWER_OFF )
                inAirplaneMode = true;

            Log.i("airstatus_service", "inAirplaneMode = " + inAirplaneMode);

            // Write failures are swallowed, so a broken client costs only this one message.
            try{
                if(inAirplaneMode==true){
                    mAirServer.SendMsg("radio off");
                }else{
                    mAirServer.SendMsg("radio on");
                }
            }
            catch (IOException e1) {

            }
        }
    };

    // Only logs the received action; it is not registered anywhere.
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("airstatus_service", "Event : " + intent.getAction());
        }
    };

}
