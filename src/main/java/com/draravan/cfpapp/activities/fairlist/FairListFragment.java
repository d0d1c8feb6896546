package com.draravan.cfpapp.activities.fairlist;

import android.support.v4.app.ListFragment;

/**
 * The chosen organization's active fairs. Written under the fair-list issue.
 */
public class FairListFragment extends ListFragment {
}
