/*
 * Runs a local socket server on its own thread that serves one client at a time and writes text
 * lines to it. start creates the socket and launches the thread; run then loops, accepting each
 * new client, closing the previous one and greeting the new one with OK. SendMsg can be called
 * from other threads and writes to whichever client is current, which the volatile field keeps
 * visible between threads.
 */
package com.teltario.airstatus;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import java.io.IOException;
import java.io.PrintStream;

public class AirStatusServer implements Runnable {

    private Context mContext;
    private Thread mThread;
    private volatile LocalSocket client;

    public AirStatusServer(Context context) {

        Log.e( "airstatus_server", "Constructor" );

        mContext = context;
    }

    public boolean start() throws IOException {

        // The thread field is never cleared, so each instance starts at most once and later calls
        // return false.
        if( mThread != null )
            return false;
        CreateSocket();
        mThread = new Thread( this, "Air status Server" );
        mThread.start();
        return true;
    }

    /**
     * Package-private so the owning service can close the socket directly.
     */
    LocalServerSocket server = null;

    @Override
    public void run() {
        try {
            Log.e("airstatus_server", "enter run\n");
            for (;;) {
                // The new client is published before the old one is closed, so messages go only to
                // the newest connection.
                LocalSocket last = client;
                client = ResponseSocket();
                if( last != null )
                    last.close();
                SendMsg("OK");
            }
        } catch (IOException t) {
            Log.e("airstatus_server", "got IO exception");
            System.out.println( t );
        }
    }


    private void CreateSocket() throws IOException{
        server = new LocalServerSocket("rild-agps");
    }

    private LocalSocket ResponseSocket() throws IOException{

        LocalSocket tempClient;

        Log.d("airstatus_server", "wait for new a socket client");
        tempClient = server.accept();
        Log.d("airstatus_server", "accept socket client" );
        return tempClient;

    }

    public synchronized void SendMsg(String Msg) throws IOException{
        // With no client connected yet, the message is dropped silently.
        if( client!= null ){
            // A new PrintStream wraps the socket stream on each call; synchronized keeps
            // concurrent messages from interleaving.
            PrintStream out = new PrintStream(client.getOutputStream());
            out.println( Msg );

        }
    }

}
