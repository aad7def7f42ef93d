/*
 * Builds the home-screen widget's RemoteViews and keeps each widget's stored name in step with its
 * life. onUpdate wires the off and on buttons to broadcasts sent to WidgetManagerReceiver, and the
 * set button to WidgetManagerActivity, each carrying the widget id. It then shows the name kept in
 * AppPreferences, and onDeleted drops that name. WidgetManagerActivity also uses the two static
 * PendingIntent builders when it redraws a widget after configuration.
 */
package com.Welrerio.LEDBluetoothV2.AppWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.Welrerio.LEDBluetoothV2.Common.AppPreferences;
import com.easyinno.meshblelight.R;

public class ExampleAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            AppPreferences.getInstance().removeWidgetName(appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
        // This is called when the last instance of the widget is removed from
        // the screen.
    }

    @Override
    public void onEnabled(Context context) {
        // This is called when the first instance of the widget is created.
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout_main);
            views.setOnClickPendingIntent(R.id.widget_layout_main_btnOff,
                    getActionPendingIntent(context, "action.widget.PowerOff", appWidgetId));
            views.setOnClickPendingIntent(R.id.widget_layout_main_btnOn,
                    getActionPendingIntent(context, "action.widget.PowerOn", appWidgetId));
            views.setOnClickPendingIntent(R.id.widget_layout_main_btnSet,
                    getConfigPendingIntent(context, appWidgetId));
            String name = AppPreferences.getInstance().getWidgetName(appWidgetId);
            // An empty stored name leaves the label text from the layout in place.
            if (!name.equals("")) {
                views.setTextViewText(R.id.widget_layout_main_tvName, name);
            }
            // 更新Widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    public static PendingIntent getConfigPendingIntent(Context context,
                                                       int appWidgetId) {
        Intent intent = new Intent();
        intent.setClass(context, WidgetManagerActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id doubles as the request code, so each widget gets its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces any earlier one with the same id and intent, so the extra
        // is always current.
        return PendingIntent.getActivity(context, appWidgetId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getActionPendingIntent(Context context,
                                                       String action, int appWidgetId) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setClass(context, WidgetManagerReceiver.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Off and on share the same request code but differ in action, so Android treats them as
        // separate PendingIntents for the same widget.
        return PendingIntent.getBroadcast(context, appWidgetId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
