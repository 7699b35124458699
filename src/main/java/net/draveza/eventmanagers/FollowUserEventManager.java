/*
 * Broadcasts follow and unfollow changes for a user to every registered listener on the main
 * thread. Listeners join with add and leave with remove. Notifying can be called from any thread,
 * because delivery is posted to the main looper, so listeners may touch views directly.
 */
package net.draveza.eventmanagers;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import net.draveza.objects.User;

public class FollowUserEventManager {

	public interface FollowUserEventListener {
		public void onFollowUser(User user, boolean isFollowing);
	}
	
	public final static ArrayList<FollowUserEventListener> sFollowUserEventListenerList = new ArrayList<FollowUserEventListener>();
	
	public static void addFollowUserEventListener(FollowUserEventListener followUserEventListener) {
		if(followUserEventListener != null && !sFollowUserEventListenerList.contains(followUserEventListener)) {
			sFollowUserEventListenerList.add(followUserEventListener);
		}
	}
	
	public static void removeFollowUserEventListener(FollowUserEventListener followUserEventListener) {
		if(followUserEventListener != null && sFollowUserEventListenerList.contains(followUserEventListener)) {
			sFollowUserEventListenerList.remove(followUserEventListener);
		}
	}
	
	public static void notifiyFollowUserListeners(final User user, final boolean isFollowing) {
		final Handler handler = new Handler(Looper.getMainLooper());
		// Each call posts its own Runnable, so the call returns before any listener runs, and
		// listeners see events in the order they were posted.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Listeners are called in registration order.
				for(int i = 0; i < sFollowUserEventListenerList.size(); i++) {
					FollowUserEventListener onFollowUserListener = sFollowUserEventListenerList.get(i);
					
					if(onFollowUserListener != null) {
						onFollowUserListener.onFollowUser(user, isFollowing);
					}
				}
			}
		});
	}
	
}
