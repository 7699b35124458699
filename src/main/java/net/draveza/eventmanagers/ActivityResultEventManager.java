/*
 * Keeps one process-wide list of activity-result listeners and passes each result it is given to
 * all of them. Whoever receives a result calls notifyOnActivityResultListeners. Every listener
 * then sees the same requestCode, resultCode and data, so each one has to filter by requestCode
 * itself.
 */
package net.draveza.eventmanagers;

import android.content.Intent;

import java.util.ArrayList;

public class ActivityResultEventManager {

	/**
	 * Static, so a registration lasts beyond any single activity until it is removed.
	 */
	private static final ArrayList<OnActivityResultListener> sOnActivityResultListenerList = new ArrayList<OnActivityResultListener>();
	
	public interface OnActivityResultListener {
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}
	
	public static void addOnActivityResultListener(OnActivityResultListener onActivityResultListener) {
		// Null and already-registered listeners are ignored, so registering twice still gives one
		// callback per result.
		if(onActivityResultListener != null && !sOnActivityResultListenerList.contains(onActivityResultListener)) {
			sOnActivityResultListenerList.add(onActivityResultListener);
		}
	}
	
	public static void removeOnActivityResultListener(OnActivityResultListener onActivityResultListener) {
		if(onActivityResultListener != null) {
			try {
				sOnActivityResultListenerList.remove(onActivityResultListener);
			} catch(Exception e) {}
		}
	}
	
	public static void notifyOnActivityResultListeners(int requestCode, int resultCode, Intent data) {
		// Runs on the caller's thread over a copy, so a listener may remove itself in its callback.
		for(OnActivityResultListener onActivityResultListener : new ArrayList<OnActivityResultListener>(sOnActivityResultListenerList)) {
			if(onActivityResultListener != null) {
				onActivityResultListener.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
}
