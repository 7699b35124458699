package net.draveza.utils;

import java.util.Timer;
import java.util.TimerTask;

import net.draveza.FFXStreetStyleApp;

public class UpdateTimer {
	/** Timer for updating the notifications */
	private static Timer notificationTimer;

	public static void startNotificationUpdateTimer() {
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
                // Login is checked on every run, so ticks while logged out only perform the check.
                if (FFXStreetStyleApp.getUser_2().isLoggedIn()) {
                    Updater.updateNotifications();
				}
			}
		};

		// schedule new timer
		notificationTimer = new Timer();
		// The first run comes 100 ms after scheduling, then every 300000 ms.
		notificationTimer.schedule(task, 100L, 300000L); // every 5 minutes (5*60*1000)
	}

	/**
	 * Stops the currently running notification timer-task
	 */
	public static void stopNotificationUpdateTimer() {
		if (notificationTimer != null) {
			notificationTimer.cancel();
		}
	}

	/**
	 * Cancel all running timers
	 */
	public static void stopAllTimers() {
		stopNotificationUpdateTimer();
	}
}
