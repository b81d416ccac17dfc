/*
 * Robolectric tests that drive AirStatusClient and AirStatusService from the boot broadcast
 * through to the "rild-agps" local socket. start() feeds the intent the receiver starts to a built
 * service, and connect() opens a new client whose lines the tests read. The tests check the "OK"
 * greeting, that ctl.start is set to gpsd, that a name already bound skips gpsd and logs an IO
 * Exception, and that telephony states reach the newest client as "radio off" or "radio on".
 */
package com.teltario.airstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Looper;
import android.os.SystemProperties;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import shadows.ShadowLocalServerSocket;

@RunWith(RobolectricTestRunner.class)
public class AirStatusTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @After
    public void closeSockets() throws IOException {
        // Closes and unbinds every server socket made in the test, including one a test bound
        // itself, so the next test's service can bind "rild-agps" again.
        ShadowLocalServerSocket.reset();
    }

    /**
     * Runs the boot path by hand and checks that onStartCommand returns START_STICKY, so the
     * service asks to be restarted after being killed.
     */
    private AirStatusService start() {
        new AirStatusClient().onReceive(application, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent intent = shadowOf(application).getNextStartedService();
        AirStatusService service = Robolectric.buildService(AirStatusService.class, intent).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1));
        return service;
    }

    /**
     * Each call opens a separate client connection and returns a reader over what the service
     * writes to it.
     */
    private static BufferedReader connect() throws IOException {
        LocalSocket socket = new LocalSocket();
        socket.connect(new LocalSocketAddress("rild-agps"));
        return new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    @Test
    public void bootStartsTheService() {
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues delivery, so idling the main looper makes the receiver run
        // before the started service is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(application).getNextStartedService();
        // Resolving through the package manager checks that the intent leads to the declared
        // AirStatusService, not merely that some intent was sent.
        assertEquals(AirStatusService.class.getName(),
                application.getPackageManager().resolveService(started, 0).serviceInfo.name);
    }

    @Test
    public void otherActionStartsNothing() {
        new AirStatusClient().onReceive(application, new Intent(Intent.ACTION_SCREEN_ON));

        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void startServesOkAndStartsGpsd() throws IOException {
        AirStatusService service = start();
        assertEquals("OK", connect().readLine());
        assertEquals("gpsd", SystemProperties.get("ctl.start"));

        // Clearing the property shows that a second start command sets it again while the socket
        // still answers "OK".
        SystemProperties.set("ctl.start", "");
        service.onStartCommand(null, 0, 2);
        assertEquals("gpsd", SystemProperties.get("ctl.start"));
        assertEquals("OK", connect().readLine());

        // After onDestroy, a new start must bind the name again and start gpsd once more.
        service.onDestroy();
        SystemProperties.set("ctl.start", "");
        start();
        assertEquals("gpsd", SystemProperties.get("ctl.start"));
    }

    @Test
    public void takenNameSkipsGpsd() throws IOException {
        // Binding the name first makes the service's own bind fail, so it must log an IO Exception
        // and leave ctl.start empty.
        new LocalServerSocket("rild-agps");
        start();
        assertEquals("", SystemProperties.get("ctl.start"));
        assertTrue(ShadowLog.getLogsForTag("airstatus_service").stream()
                .anyMatch(log -> log.msg.contains("IO Exception")));
    }

    @Test
    public void serviceStateReachesTheLatestClient() throws IOException {
        start();
        // This first client is never read, so only the later one is expected to receive the state
        // lines.
        connect();
        BufferedReader latest = connect();
        assertEquals("OK", latest.readLine());

        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_POWER_OFF);
        // Setting the state on the shadow TelephonyManager notifies the service, which should
        // write "radio off" for STATE_POWER_OFF.
        shadowOf(application.getSystemService(TelephonyManager.class)).setServiceState(state);
        assertEquals("radio off", latest.readLine());

        // Out of service is still reported as "radio on", so the line tracks whether power is off
        // rather than whether service is available.
        state.setState(ServiceState.STATE_OUT_OF_SERVICE);
        shadowOf(application.getSystemService(TelephonyManager.class)).setServiceState(state);
        assertEquals("radio on", latest.readLine());
    }
}
