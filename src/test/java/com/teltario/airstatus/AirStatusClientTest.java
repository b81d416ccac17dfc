package com.teltario.airstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AirStatusClientTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheService() {
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(AirStatusService.class.getName(),
                application.getPackageManager().resolveService(started, 0).serviceInfo.name);
    }

    @Test
    public void otherActionStartsNothing() {
        new AirStatusClient().onReceive(application, new Intent(Intent.ACTION_SCREEN_ON));

        assertNull(shadowOf(application).getNextStartedService());
    }
}
