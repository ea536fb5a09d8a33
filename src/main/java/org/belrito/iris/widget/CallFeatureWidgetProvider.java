/*
 * Builds the widget's views each time the launcher asks for an update, and every widget id gets
 * the same views. The status line reads signed in with the stored user name, and it does so only
 * while the session is authenticated. The settings button opens the app's launch activity with the
 * action widget_settings.
 */
package org.belrito.iris.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;

/**
 * The call-control home-screen widget: it shows who is signed in and opens the call control
 * settings. The home screen enables it while call control is on.
 */
public class CallFeatureWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_call_feature);
        String user = AppPreferences.getString("uName", null);
        // Both conditions are needed: a stored name without an authenticated session still shows
        // signed out.
        if (user != null && UserSession.getInstance().isAuthenticated()) {
            views.setTextViewText(R.id.widget_status, context.getString(R.string.widget_signed_in, user));
        } else {
            views.setTextViewText(R.id.widget_status, context.getString(R.string.widget_signed_out));
        }
        // When the package has no launch intent, the button gets no click action.
        Intent settings = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (settings != null) {
            settings.setAction("widget_settings");
            // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT
            // alone. That flag makes a matching earlier PendingIntent with request code 0 take
            // this intent's extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            views.setOnClickPendingIntent(R.id.widget_settings, PendingIntent.getActivity(context, 0, settings, flags));
        }
        return views;
    }
}
