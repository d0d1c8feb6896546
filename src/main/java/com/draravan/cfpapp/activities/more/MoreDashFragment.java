package com.draravan.cfpapp.activities.more;

import android.support.v4.app.Fragment;

import com.draravan.cfpapp.activities.NavTabFragment;

/**
 * The More menu. Written under the main-screen issue.
 */
public class MoreDashFragment extends Fragment {

    // Container Activity must implement this interface
    public interface OnMoreResourceSelectedListener {
        void onMoreSubmenuResourceSelected(NavTabFragment fragment);
    }
}
