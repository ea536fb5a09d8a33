/*
 * Builds a list of notification texts from one read of NotificationStore and maps a clicked row
 * back to its notification by position. The store is changed only on a click, before the result is
 * set and the activity finishes.
 */
package org.belrito.iris.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrito.android.logging.Logger2;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.Notification;
import org.belrito.iris.manager.NotificationStore;

/**
 * Lists the pending in-app notifications. Choosing one takes it off the list and returns its id
 * as the int extra "id", so the caller opens what it is about.
 */
public class SystemNotificationsActivity extends AppCompatActivity {

    private static final String TAG = "SystemNotificationsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_notifications);

        // texts is filled in the same order as notifications, so row i shows notifications.get(i),
        // and the click handler relies on that order.
        final List<Notification> notifications = NotificationStore.getInstance().getNotifications();
        List<String> texts = new ArrayList<>();
        for (Notification notification : notifications) {
            texts.add(notification.getText());
        }
        ListView list = findViewById(R.id.notifications_list);
        // The ListView shows the empty view by itself whenever the adapter has no rows.
        list.setEmptyView(findViewById(R.id.notifications_empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, texts));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This indexes the snapshot read in onCreate, not the store, so the notification
                // taken is the one that was shown even if the store has changed since.
                Notification notification = notifications.get(position);
                Logger2.d(TAG, "Opening notification " + notification.getId());
                NotificationStore.getInstance().remove(notification.getId());
                setResult(Activity.RESULT_OK, new Intent().putExtra("id", notification.getId()));
                finish();
            }
        });
    }
}
