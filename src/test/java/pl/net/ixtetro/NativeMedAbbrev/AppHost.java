package pl.net.ixtetro.NativeMedAbbrev;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.UnpaidStoreService;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Sets Robolectric up as the device the app runs on: no Google advertising-id service, and the
 * store's billing service answered by the unpaid stand-in. Also waits for work that the app hands
 * to other threads.
 */
public class AppHost {

    public static UnpaidStoreService prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to the advertising-id service fails, as on a device without it.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        UnpaidStoreService store = new UnpaidStoreService();
        // The intent must have exactly the action and package the app binds with, or the binding
        // falls through.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    /** Runs the main looper, giving other threads time, until the condition holds or 20 s pass. */
    public static boolean waitFor(BooleanSupplier condition) {
        // Each round moves the looper clock 50 ms and sleeps 10 ms. 400 rounds give 20 s of looper
        // time and about 4 s of real time.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the loop goes on.
                Thread.currentThread().interrupt();
            }
        }
        // One last check after the final round.
        return condition.getAsBoolean();
    }
}
