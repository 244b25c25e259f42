/*
 * Checks the start path: SplashScreen launched with a notification extra is run for 1300 ms of
 * looper time, and it must start BrowserActivity carrying that extra and be finishing. The test
 * then builds BrowserActivity from the same intent, waits until its list has an adapter with more
 * than 30 items, and draws the decor view into a PNG at SCREENSHOT. Native graphics mode makes the
 * drawing produce real pixels.
 */
package pl.net.ixtetro.NativeMedAbbrev;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import java.time.Duration;

import eu.ixtetro.NativeMedAbbrevLib.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, which is also the start command (see README): the launcher activity opens the
 * browser screen, which lists the dictionary; the screen is saved to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * A relative path, resolved against the working directory; FileOutputStream fails if the
     * target directory does not exist.
     */
    static final String SCREENSHOT = "target/start-screen.png";

    @Test
    public void splashOpensTheBrowserWithItsExtras() throws IOException {
        AppHost.prepare();
        Intent incoming = new Intent().putExtra("eu.ixtetro.NotifID", "n1");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, incoming).setup().get();
        // 1300 ms of looper time is enough for the splash screen's delayed start to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));

        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("n1", started.getStringExtra("eu.ixtetro.NotifID"));
        assertTrue(splash.isFinishing());

        // Building from the started intent carries the notification extra into the browser.
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, started).setup();
        RecyclerView list = controller.get().findViewById(R.id.rvItemsGrid);
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null));
        // Counts adapter items, not drawn rows, so items off screen count too.
        assertTrue(list.getAdapter().getItemCount() > 30);

        View screen = controller.get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(SCREENSHOT)) {
            // Quality 100 has no effect for PNG, which is lossless; try-with-resources closes the
            // file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
