package com.miretro.cambridgeconnect.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told when the user dismisses the service's notification, so that the service stops refreshing
 * it until it shows it again.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * volatile, so a write on one thread is seen by readers on others.
	 */
	private static volatile boolean isNotificationVisible;

	public static boolean isNotificationIsVisible()
	{
		return isNotificationVisible;
	}

	public static void setIsNotificationIsVisible(boolean visible)
	{
		isNotificationVisible = visible;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Only this action clears the flag; it has to match the action of the notification's
		// delete intent.
		if ("notification_cancelled".equals(intent.getAction()))
			isNotificationVisible = false;
	}
}
