package com.draravan.cfpapp.custom;

import android.content.ContentValues;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.provider.Overrides;
import com.draravan.cfpapp.provider.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CFPSearchViewTest {

    @Test
    public void searchHidesTheOtherItemsWhileExpandedAndTakesTheOverriddenTextColour() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ContentValues override = new ContentValues();
        override.put("name", "actionbar_text_color");
        override.put("value", "#FF0000");
        activity.getContentResolver().insert(Server.Overrides.CONTENT_URI, override);
        Overrides.reload();

        Toolbar toolbar = new Toolbar(activity);
        Menu menu = toolbar.getMenu();
        MenuItem filters = menu.add(0, 1, 0, "Filters");
        MenuItem search = menu.add("Search");
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        CFPSearchView searchView = new CFPSearchView(activity);
        searchView.setupSearchView(menu, search, toolbar, "Search fairs");
        search.setActionView(searchView);

        TextView field = searchView.findViewById(activity.getResources().getIdentifier("android:id/search_src_text", null, null));
        assertEquals("Search fairs", searchView.getQueryHint().toString());
        assertEquals(Color.RED, field.getCurrentHintTextColor());
        assertEquals(Color.RED, field.getCurrentTextColor());

        search.expandActionView();
        assertFalse(filters.isVisible());
        searchView.setQuery("fall", false);
        search.collapseActionView();
        assertTrue(filters.isVisible());
        assertEquals("", searchView.getQuery().toString());
    }
}
