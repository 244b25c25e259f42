/*
 * Turns DrawerLayout open and close callbacks into broadcasts to the app's receiver action, with
 * MethodName set to DrawerOpened or DrawerClosed; sliding and state changes are ignored.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**Drawer listener that broadcasts drawer open and close events
 */

public class MyCustomDrawerToggle implements DrawerLayout.DrawerListener{

	Context applicationContext = null;
	
	public MyCustomDrawerToggle(Context actContext)
	{
		// Keeps the application context, not the context passed in, so the listener does not hold
		// that context.
		applicationContext = actContext.getApplicationContext();

		
	}

 
	/**
	 * Slide and state-change callbacks send nothing.
	 */
	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		
	}

	@Override
	public void onDrawerOpened(View drawerView) {
        Intent broadcastIntent = new Intent("eu.ixtetro.NativeMedAbbrev.BBAReceiver");
        broadcastIntent.putExtra("MethodName", "DrawerOpened");
        if (applicationContext!=null) applicationContext.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDrawerClosed(View drawerView) {

        Intent broadcastIntent = new Intent("eu.ixtetro.NativeMedAbbrev.BBAReceiver");
        broadcastIntent.putExtra("MethodName", "DrawerClosed");
        if (applicationContext!=null) applicationContext.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDrawerStateChanged(int newState) {
		
	}

}
