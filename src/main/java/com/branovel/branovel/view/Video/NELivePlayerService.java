/*
 * A bare Android Service whose onBind returns null, so clients cannot bind to it.
 */
package com.branovel.branovel.view.Video;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class NELivePlayerService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
