/*
 * Delays the move from the splash screen to BrowserActivity. startNewActivity posts a runnable on
 * a Handler. After SPLASH_TIMEOUT milliseconds, the runnable starts the browser with the incoming
 * intent's extras copied over and then finishes the splash.
 */
package pl.net.ixtetro.NativeMedAbbrev;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import eu.ixtetro.NativeMedAbbrev.SplashScreenBase;

import java.lang.ref.WeakReference;

public class SplashScreen extends SplashScreenBase {

	public final static int SPLASH_TIMEOUT = 1300;

	/**
	 * Holds the activity and intent only through weak references. If the activity has been
	 * collected by run time, nothing happens. If only the intent is gone, the browser opens
	 * without extras.
	 */
	private static class MyRunnable implements Runnable {
		private static WeakReference<SplashScreen> parentActivityRef;
		private static WeakReference<Intent> intentRef;

		MyRunnable(SplashScreen parent, Intent intent) {
			parentActivityRef = new WeakReference<SplashScreen>(parent);
			intentRef = new WeakReference<Intent>(intent);
		}

		@Override
		public void run() {
			final SplashScreen parent = parentActivityRef.get();
			final Intent incomingIntent = intentRef.get();

			if (parent != null) {
				Intent browserIntent = new Intent(parent, BrowserActivity.class);
				if (incomingIntent != null) {
					Bundle bundle = incomingIntent.getExtras();
					if (bundle != null)
						browserIntent.putExtras(bundle);
				}
				parent.startActivity(browserIntent);
				parent.finish();
			}
		}
	}

	@Override
	public void startNewActivity(Intent intent) {
		// Open the browser after the splash delay
		new Handler().postDelayed(new MyRunnable(this, intent), SPLASH_TIMEOUT);
	}

}
