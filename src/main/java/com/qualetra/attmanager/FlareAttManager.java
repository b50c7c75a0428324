/*
 * Reports whether ad tracking may be treated as authorized, based on the limit-ad-tracking flag of
 * the Google Play services advertising ID. The static entry point puts the listener and context
 * into a parameter object and starts an AsyncTask. The task's doInBackground reads the ID info and
 * reports AUTHORIZED when tracking is not limited. It reports RESTRICTED when tracking is limited
 * or when the lookup throws. The listener is called on the task's worker thread, not on the main
 * thread.
 */
package com.qualetra.attmanager;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class FlareAttManager {

    /**
     * Returns at once; the result arrives later through the listener.
     */
    public static void getTrackingAuthorizationStatus(@NonNull IFlareAttAuthorizationStatusListener listener, @NonNull Context context) {
        new GetTrackingAuthorizationTask().execute(new GetTrackingAuthorizationTaskParams(listener, context));
    }

    // Private classes

    private static class GetTrackingAuthorizationTask extends AsyncTask<GetTrackingAuthorizationTaskParams, Void, Void> {
        @Override
        protected Void doInBackground(GetTrackingAuthorizationTaskParams... tasks) {
            // Only the first parameter object is read; the one caller of execute passes exactly
            // one.
            IFlareAttAuthorizationStatusListener listener = tasks[0].listener;
            Context context = tasks[0].context;

            try {
                // getAdvertisingIdInfo blocks and must not run on the main thread, so it is called
                // from the background task.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (!adInfo.isLimitAdTrackingEnabled()) {
                    listener.onResult(FlareAttAuthorizationStatus.AUTHORIZED);
                    return null;
                }
            } catch (Exception e) {
                // Any failure, such as Play services being unavailable, is printed and then falls
                // through to RESTRICTED.
                e.printStackTrace();
            }

            // Reached both when tracking is limited and after an exception, so each task calls the
            // listener exactly once.
            listener.onResult(FlareAttAuthorizationStatus.RESTRICTED);

            return null;
        }
    }

    private static class GetTrackingAuthorizationTaskParams {
        IFlareAttAuthorizationStatusListener listener;
        Context context;

        GetTrackingAuthorizationTaskParams(IFlareAttAuthorizationStatusListener listener, Context context) {
            this.listener = listener;
            this.context = context;
        }
    }

}
