package eu.ixtetro.NativeMedAbbrev;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Home of the push-token service. This build has no push messaging (Firebase Cloud Messaging is
 * not available), so there is no token to fetch, store or send, and nothing in the app reads one.
 */
public class TokenService {

    /**
     * Holder only; the service is the nested class, so this class is never instantiated.
     */
    private TokenService() {
    }

    /**
     * Started from BaseBrowserActivity.onPostResume with "ServiceOrderKey" 1 to hand the push
     * token on. With no push service it only logs the order and stops itself.
     */
    public static class InnerTokenService extends Service {

        private static final String TAG = "InnerTokenService";

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // A null intent or a missing extra is logged as order 0.
            int order = (intent != null) ? intent.getIntExtra("ServiceOrderKey", 0) : 0;
            Log.d(TAG, "Order " + order + ": no push service, so there is no token to handle");
            // stopSelf(startId) does not stop the service while a newer start is pending.
            // START_NOT_STICKY keeps the system from restarting it.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
