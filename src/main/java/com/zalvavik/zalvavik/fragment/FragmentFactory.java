/*
 * Builds fragments for screen types and remembers the one most recently built or set. A single
 * shared instance is handed out by getInstance. getFragment and setCurrentFragment both write the
 * same field that getCurrentFragment reads.
 */
package com.zalvavik.zalvavik.fragment;

import com.zalvavik.zalvavik.base.BaseFragment;
import com.zalvavik.zalvavik.enums.EScreenType;
import com.zalvavik.zalvavik.module.home.fragment.HomeFragment;
import com.zalvavik.zalvavik.module.home.fragment.ProfileFragment;

public class FragmentFactory {

    private final String TAG = FragmentFactory.class.getSimpleName();
    private static FragmentFactory fragmentFactory;
    private BaseFragment baseFragment;

    /**
     * The shared instance is created lazily on the first call and reused after that.
     */
    public static FragmentFactory getInstance() {
        if (fragmentFactory == null) {
            fragmentFactory = new FragmentFactory();
        }

        return fragmentFactory;
    }


    /**
     * Each call builds a new fragment for HOME_SCREEN or PROFILE_SCREEN. A type with no case, such
     * as CAMERA_ROLL_SCREEN, returns the previously stored fragment, or null if none was stored. A
     * null type throws a NullPointerException at the switch.
     */
    public BaseFragment getFragment(EScreenType type) {
        switch (type) {
            case HOME_SCREEN:
                baseFragment = new HomeFragment();
                break;

            case PROFILE_SCREEN:
                baseFragment = new ProfileFragment();
                break;
        }

        return baseFragment;
    }

    public BaseFragment getCurrentFragment() {
        return baseFragment;
    }

    public void setCurrentFragment(BaseFragment baseFragment) {
        this.baseFragment = baseFragment;
    }

}
