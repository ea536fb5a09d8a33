package org.belrito.iris.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.logging.Logger2;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageStore;

/**
 * Shows the floating IM "head" over other apps while it runs: a bubble with the number of unread
 * messages that opens the app when tapped, for a signed-in user. The home screen stops it when it
 * resumes.
 */
public class IMHeadService extends Service {

    private static final String TAG = "IMHeadService";

    private TextView headView;

    private final BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCount();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (headView == null) {
            if (!((IrisApp) getApplication()).isLoggedIn()
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))) {
                Logger2.d(TAG, "Not signed in, or no permission to draw over other apps");
                stopSelf();
                return START_NOT_STICKY;
            }
            showHead();
        }
        updateCount();
        return START_NOT_STICKY;
    }

    private void showHead() {
        int size = getResources().getDimensionPixelSize(R.dimen.im_head_size);
        headView = new TextView(this);
        headView.setBackgroundResource(R.drawable.im_head);
        headView.setGravity(Gravity.CENTER);
        headView.setTextColor(Color.WHITE);
        headView.setOnClickListener(v -> {
            Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (open != null) {
                startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            stopSelf();
        });
        int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(headView, params);
        LocalBroadcastManager.getInstance(this).registerReceiver(unreadReceiver,
                new IntentFilter(MessageStore.ACTION_UPDATE_UNREAD_COUNT));
    }

    /** Shows the number of unread messages of the store. */
    private void updateCount() {
        MessageStore store = ((IrisApp) getApplication()).getMessageStore();
        if (headView != null && store != null) {
            headView.setText(String.valueOf(store.getUnreadCount()));
        }
    }

    @Override
    public void onDestroy() {
        if (headView != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(unreadReceiver);
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(headView);
            headView = null;
        }
        super.onDestroy();
    }
}
