/*
 * Registers an Application subclass that starts ACRA crash reporting for the process. Reports are
 * sent silently, with 30-second connection and socket timeouts.
 */
package com.lorrirex.productsensor;

import com.lorrirex.service.SerialDeviceService;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formUri = "http://crashreports.example/acrav/www/submit.php",
        mode = ReportingInteractionMode.SILENT,
        connectionTimeout = 30000,
        socketTimeout = 30000
)


public class Application extends android.app.Application {
    private SerialDeviceService service;

    @Override
    public void onCreate() {
        super.onCreate();

        // Called in onCreate so that reporting covers the rest of the process's lifetime.
        ACRA.init(this);
    }

}
