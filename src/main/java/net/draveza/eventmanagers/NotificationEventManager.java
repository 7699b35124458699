/*
 * Relays four kinds of notification event to listeners on the main thread: a new notification, one
 * marked read, one opened, and a new unread count. Listeners implement all four callbacks and sit
 * in one static list that holds no duplicates or nulls. Each notify method posts a Runnable to the
 * main looper, which walks the list in registration order and calls the matching callback.
 */
package net.draveza.eventmanagers;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import net.draveza.objects.Notification;

public class NotificationEventManager {

	public interface NotificationEventListener {
		public void onNotificationReceived(final Notification notification);
		public void onNotificationRead(final Notification notification);
		public void onNotificationOpened(final Notification notification);
		public void onUnreadNotifications(final int unread);
	}
	
	/**
	 * Private and static, so add and remove are the only way in or out. An entry stays until it is
	 * removed, and a listener that is never removed keeps its owner reachable.
	 */
	private final static ArrayList<NotificationEventListener> sNotificationEventListenerList = new ArrayList<NotificationEventListener>();
	
	public static void addNotificationEventListener(NotificationEventListener notificationEventListener) {
		if(notificationEventListener != null && !sNotificationEventListenerList.contains(notificationEventListener)) {
			sNotificationEventListenerList.add(notificationEventListener);
		}
	}
	
	public static void removeNotificationEventListener(NotificationEventListener notificationEventListener) {
		// The contains check makes removing an unregistered listener a no-op.
		if(notificationEventListener != null && sNotificationEventListenerList.contains(notificationEventListener)) {
			sNotificationEventListenerList.remove(notificationEventListener);
		}
	}
	
	public static void notifyNotificationReceived(final Notification notification) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// The list is read when the Runnable runs, not when the notify method was called,
				// so a listener added in between still receives the event.
				for(int i = 0; i < sNotificationEventListenerList.size(); i++) {
					NotificationEventListener notificationListener = sNotificationEventListenerList.get(i);
					
					if(notificationListener != null) {
						notificationListener.onNotificationReceived(notification);
					}
				}
			}
		});
	}
	
	public static void notifyNotificationRead(final Notification notification) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				for(int i = 0; i < sNotificationEventListenerList.size(); i++) {
					NotificationEventListener notificationListener = sNotificationEventListenerList.get(i);
					
					if(notificationListener != null) {
						notificationListener.onNotificationRead(notification);
					}
				}
			}
		});
	}
	
	public static void notifyNotificationOpened(final Notification notification) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				for(int i = 0; i < sNotificationEventListenerList.size(); i++) {
					NotificationEventListener notificationListener = sNotificationEventListenerList.get(i);
					
					if(notificationListener != null) {
						notificationListener.onNotificationOpened(notification);
					}
				}
			}
		});
	}
	
	/**
	 * Carries only the count; Notification objects go through the other three notify methods.
	 */
	public static void notifiyUnreadNotifications(final int unread) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				for(int i = 0; i < sNotificationEventListenerList.size(); i++) {
					NotificationEventListener notificationListener = sNotificationEventListenerList.get(i);
					
					if(notificationListener != null) {
						notificationListener.onUnreadNotifications(unread);
					}
				}
			}
		});
	}
	
}
