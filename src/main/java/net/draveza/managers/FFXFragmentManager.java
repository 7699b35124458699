/*
 * Keeps an ordered stack of fragments shown in one container view of an activity, with the last
 * entry as the visible top. Showing a fragment may first evict an old entry once five are open,
 * then hides the current top and adds the new fragment with a tag. A random tag is drawn when none
 * is given, and the action bar title is recorded under the tag. Removing a fragment drops it from
 * the stack, the static tag registry and the title map. Popping removes the top and shows the
 * entry beneath it. The stack and title map can be swapped in through the setters.
 */
package net.draveza.managers;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;

import net.draveza.fragments.BaseFragment;
import net.draveza.fragments.UserInterests;
import net.draveza.helper.MathHelper;

public class FFXFragmentManager {

    /**
     * Stack size checked in showFragment before each add; reaching it triggers one eviction.
     */
    public final int MAX_OPENED_FRAGMENTS = 5;
    private FragmentManager mActivityFragmentManager;
    /**
     * Index 0 is the oldest fragment and the last index is the one currently shown.
     */
    private ArrayList<BaseFragment> mFragmentStack = new ArrayList<>();
    /**
     * Static, so tags drawn by getUniqueFragmentTag stay unique across every manager instance;
     * removeFragment frees a tag for reuse.
     */
    private static final ArrayList<String> sCurrentFragmentTags = new ArrayList<>();
    /**
     * Maps a fragment tag to its action bar title; entries are added in showFragment and dropped
     * in removeFragment.
     */
    private HashMap<String, String> mActionBarTitles = new HashMap<>();
    private Activity mActivity;
    private int mFragmentViewContainerId;

    public FFXFragmentManager(Activity activity, int fragmentViewId) {
        mActivity = activity;
        mFragmentViewContainerId = fragmentViewId;

        // With a null activity the fragment manager stays null, and showFragment, removeFragment
        // and popFragmentFromBackstack then change nothing.
        if (mActivity != null) {
            mActivityFragmentManager = mActivity.getFragmentManager();
        }
    }

    public void showFragment(BaseFragment fragment, String fragmentTag, String actionbarTitle) {

        // Example: a stack of [UserInterests, A, B, C, D] loses A, so UserInterests stays at the
        // bottom; a stack of [A, B, C, D, E] loses A.
        if (mFragmentStack.size() >= MAX_OPENED_FRAGMENTS) {
            if (mFragmentStack.get(0) instanceof UserInterests) {
                if (mFragmentStack.size() > 1)
                    removeFragment(mFragmentStack.get(1));
            } else {
                removeFragment(mFragmentStack.get(0));
            }
        }

        if (mActivityFragmentManager != null) {
            FragmentTransaction fragmentTransaction = mActivityFragmentManager.beginTransaction();

            // Hides the old top in the same transaction, so only the new fragment is visible after
            // commit.
            if (mFragmentStack.size() > 0) {
                fragmentTransaction.hide(mFragmentStack.get(mFragmentStack.size() - 1));
            }

            try {
                // Only tags drawn here go into the static registry; a tag passed in by the caller
                // is not registered.
                if (fragmentTag == null) {
                    fragmentTag = getUniqueFragmentTag();
                }
                fragmentTransaction.add(mFragmentViewContainerId, fragment, fragmentTag);
                mFragmentStack.add(fragment);
                fragmentTransaction.show(fragment);

                if (fragmentTag != null) {
                    mActionBarTitles.put(fragmentTag, actionbarTitle);
                }
            } catch (Exception ex) {
                // If the add fails, this tries to show the last stack entry again, since the
                // previous top was hidden above; it needs at least two entries.
                int stackIndex = mFragmentStack.size() - 1;

                if (stackIndex > 0 && stackIndex < mFragmentStack.size()) {
                    BaseFragment frag = mFragmentStack.get(stackIndex);
                    if (frag != null) {
                        fragmentTransaction.show(frag);
                    }
                }
            }

            fragmentTransaction.commit();
            // Runs the committed transaction right away, so the fragment is attached before the
            // method returns.
            mActivityFragmentManager.executePendingTransactions();
        }
    }

    public String getActionBarTitle(BaseFragment fragment) {
        if (fragment != null && fragment.getTag() != null) {
            // Null when no title was stored under this tag.
            return mActionBarTitles.get(fragment.getTag());
        }

        return null;
    }

    public void removeFragment(BaseFragment fragment) {
        if (fragment != null) {
            if (mActivityFragmentManager != null) {
                try {
                    FragmentTransaction fragmentTransaction = mActivityFragmentManager.beginTransaction();
                    fragmentTransaction.remove(fragment);

                    fragmentTransaction.commit();
                    // Removal is by reference; dropping the tag and title afterwards keeps the
                    // registry and title map in step with the stack.
                    mFragmentStack.remove(fragment);

                    if (fragment.getTag() != null && sCurrentFragmentTags != null) {
                        sCurrentFragmentTags.remove(fragment.getTag());
                    }

                    if (fragment.getTag() != null && mActionBarTitles != null) {
                        mActionBarTitles.remove(fragment.getTag());
                    }
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Never pops the bottom entry: it needs at least two entries, and returns the new top or null.
     */
    public BaseFragment popFragmentFromBackstack() {
        if (mFragmentStack.size() > 1) {
            removeFragment(mFragmentStack.get(mFragmentStack.size() - 1));

            if (mActivityFragmentManager != null) {
                try {
                    FragmentTransaction fragmentTransaction = mActivityFragmentManager.beginTransaction();
                    // Shows the fragment that was hidden when the popped one was added.
                    fragmentTransaction.show(mFragmentStack.get(mFragmentStack.size() - 1));

                    fragmentTransaction.commit();

                    return mFragmentStack.get(mFragmentStack.size() - 1);
                } catch (Exception ex) {

                }
            }
        }
        return null;
    }

    public BaseFragment getCurrentFragment() {
        BaseFragment fragment = null;

        if (mFragmentStack.size() > 0) {
            fragment = mFragmentStack.get(mFragmentStack.size() - 1);
        }

        return fragment;
    }

    public ArrayList<BaseFragment> getFragmentStack() {
        // Returns the list itself, so a caller's changes alter the stack directly.
        return mFragmentStack;
    }

    /**
     * Draws numbers from MathHelper.getRandomNumber(100000, 999999) until one is not yet
     * registered, records it, and returns it as text, e.g. 482913 becomes "482913".
     */
    public static String getUniqueFragmentTag() {
        String tag = "";
        int newTag;

        do {
            newTag = MathHelper.getRandomNumber(100000, 999999);
        } while (sCurrentFragmentTags.contains(newTag+""));

        sCurrentFragmentTags.add(newTag+"");

        tag += newTag;
        return tag;
    }

    public void setFragmentStack(ArrayList<BaseFragment> backStack) {

        if (backStack != null) {
            // The given list is used as the stack itself; null resets to an empty stack.
            mFragmentStack = backStack;
        }
        else {
            mFragmentStack = new ArrayList<>();
        }
    }

    public HashMap<String, String> getActionBarTitles() {
        return mActionBarTitles;
    }

    public void setActionBarTitles(HashMap<String, String> actionBarTitles) {
        if (actionBarTitles != null) {
            // The given map is used directly; null resets to an empty map.
            mActionBarTitles = actionBarTitles;
        }
        else {
            mActionBarTitles = new HashMap<>();
        }
    }
}
