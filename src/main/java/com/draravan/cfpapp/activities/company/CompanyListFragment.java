package com.draravan.cfpapp.activities.company;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

/**
 * One tab of the company list. Written under the companies issue.
 */
public class CompanyListFragment extends ListFragment {

    public static CompanyListFragment newInstance(int position) {
        CompanyListFragment fragment = new CompanyListFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean restartLoadersWithQueryText(String queryText) {
        return true;
    }
}
