package eu.ixtetro.NativeMedAbbrev;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import eu.ixtetro.NativeMedAbbrevLib.R;

/**
 * The type Splash screen base. It implements methods to handle actions during splash screen displaying.
 * It include abstract method, so in subclasses it can be in the way, it is supposed to be implemented.
 */
public abstract class SplashScreenBase extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent incomingIntent = getIntent();

		setContentView(R.layout.activity_splash);
		// Subclasses start their next activity from onCreate, after the splash layout has been
		// set.
		startNewActivity(incomingIntent);
	}

	/**
	 * Starts new activity using intent for incoming activity.
	 *
	 * @param incomingIntent the incoming intent
	 */
	public abstract void startNewActivity(Intent incomingIntent);
}
