/*
 * Base for fragments that react to follow and favourite changes. It registers itself with both
 * event managers in onCreate and unregisters in onDestroy, so a subclass that overrides either
 * lifecycle method must call super. Both callbacks arrive on the main thread and do nothing here
 * unless overridden.
 */
package net.draveza.fragments;

import android.app.Fragment;
import android.os.Bundle;

import net.draveza.eventmanagers.FollowUserEventManager;
import net.draveza.eventmanagers.OutfitFavEventManager;
import net.draveza.objects.Outfit;
import net.draveza.objects.User;

public class BaseFragment extends Fragment implements FollowUserEventManager.FollowUserEventListener, OutfitFavEventManager.OutfitFavEventListener {
	
	public void onBecomeVisibleFromBackstack() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FollowUserEventManager.addFollowUserEventListener(BaseFragment.this);
		OutfitFavEventManager.addOnOutfitFavEventListener(BaseFragment.this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		FollowUserEventManager.removeFollowUserEventListener(BaseFragment.this);
		OutfitFavEventManager.removeOnOutfitFavListener(BaseFragment.this);
	}
	
	@Override
	public void onFollowUser(User user, boolean isFollowing) {}

	@Override
	public void onOutfitFav(Outfit outfit, boolean isFav) {}
	
	public String getFragmentIdentifier() {
		return getClass().getName();
	}
}
