package eu.ixtetro.UnknownAbbrevs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service type that FirebaseDBHelper keeps as its parent service (field parentService, constructor
 * parameter). It does no work of its own yet and offers no binding.
 */
public class CheckDBService extends Service {

    /**
     * Returning null means a bindService call gets no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
