package com.draravan.cfpapp.custom;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.TextView;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.provider.ColorOverrides;

/**
 * The search field of the list screens' toolbars: shows the hint in the toolbar text colour and,
 * while its menu item is expanded, hides the menu's other items.
 */
public class CFPSearchView extends SearchView {

    public CFPSearchView(Context context) {
        super(context);
    }

    /**
     * The toolbar holds the menu; nothing of it is changed here.
     */
    public void setupSearchView(final Menu menu, final MenuItem searchItem, Toolbar toolbar, String hint) {
        setQueryHint(hint);

        // Color Overrides
        int actionbarTextColor = ColorOverrides.getInstance().getColor(R.color.actionbar_text_color);
        int searchTextId = getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchTextView = (TextView) findViewById(searchTextId);
        if (searchTextView != null) {
            searchTextView.setTextColor(actionbarTextColor);
            searchTextView.setHintTextColor(actionbarTextColor);
        }

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                setOtherItemsVisible(menu, searchItem, false);
                // The support toolbar only expands its own CollapsibleActionView, so the field is
                // opened here.
                onActionViewExpanded();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                setOtherItemsVisible(menu, searchItem, true);
                // Clears the query, so the query listener reloads the unfiltered list.
                onActionViewCollapsed();
                return true;
            }
        });
    }

    private void setOtherItemsVisible(Menu menu, MenuItem searchItem, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != searchItem) {
                item.setVisible(visible);
            }
        }
    }
}
