package com.draravan.cfpapp.custom;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

/**
 * The search field of the list screens' toolbars. Written under the organization-list issue.
 */
public class CFPSearchView extends SearchView {

    public CFPSearchView(Context context) {
        super(context);
    }

    public void setupSearchView(Menu menu, MenuItem searchItem, Toolbar toolbar, String hint) {
        setQueryHint(hint);
    }
}
