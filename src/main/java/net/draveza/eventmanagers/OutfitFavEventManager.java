/*
 * Broadcasts an outfit being added to or removed from favourites, with isFav telling which, to
 * every registered listener on the main thread. Calling it from a background thread works because
 * delivery is posted to the main looper.
 */
package net.draveza.eventmanagers;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import net.draveza.objects.Outfit;

public class OutfitFavEventManager {

	public interface OutfitFavEventListener {
		public void onOutfitFav(final Outfit outfit, final boolean isFav);
	}
	
	public final static ArrayList<OutfitFavEventListener> sOutfitFavEventListenerList = new ArrayList<OutfitFavEventListener>();
	
	public static void addOnOutfitFavEventListener(OutfitFavEventListener outfitFavEventListener) {
		// Null and duplicate registrations are dropped, so a listener is called at most once per
		// event.
		if(outfitFavEventListener != null && !sOutfitFavEventListenerList.contains(outfitFavEventListener)) {
			sOutfitFavEventListenerList.add(outfitFavEventListener);
		}
	}
	
	public static void removeOnOutfitFavListener(OutfitFavEventListener outfitFavEventListener) {
		if(outfitFavEventListener != null && sOutfitFavEventListenerList.contains(outfitFavEventListener)) {
			sOutfitFavEventListenerList.remove(outfitFavEventListener);
		}
	}
	
	public static void notifiyOnOutfitFav(final Outfit outfit, final boolean isFav) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Listeners are called in registration order, reading the list as it stands when
				// the Runnable runs.
				for(int i = 0; i < sOutfitFavEventListenerList.size(); i++) {
					OutfitFavEventListener outfitFavEventListener = sOutfitFavEventListenerList.get(i);
					
					if(outfitFavEventListener != null) {
						outfitFavEventListener.onOutfitFav(outfit, isFav);
					}
				}
			}
		});
	}
	
}
