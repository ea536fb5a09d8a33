/*
 * Bare Android service with no work of its own; binding is refused because onBind returns null.
 */
package org.belrito.iris.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service of the floating IM "head"; nothing starts it. The home screen stops it when it
 * resumes.
 */
public class IMHeadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
