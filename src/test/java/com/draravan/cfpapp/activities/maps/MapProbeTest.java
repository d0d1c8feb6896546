package com.draravan.cfpapp.activities.maps;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.provider.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapProbeTest {

    private void insert(Uri uri, String... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) v.put(kv[i], kv[i + 1]);
        DraraVan.getAppContext().getContentResolver().insert(uri, v);
    }

    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-")
                + " vis=" + v.getVisibility() + " cd=" + v.getContentDescription() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight()
                + (v instanceof android.widget.TextView ? " text=" + ((android.widget.TextView) v).getText() : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    @Test
    public void probe() {
        DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).edit().putInt("selectedFairID", 3).commit();
        insert(Server.Fairs.CONTENT_URI, "app_id", "3", "is_multi_day", "true", "is_active", "true");
        insert(Server.Fields.CONTENT_URI, "fair_id", "3", "field_name", "day_attending", "display_name", "Attending", "is_active", "true");
        insert(Server.Filters.CONTENT_URI, "fair_id", "3", "field_name", "day_attending", "value", "Day 1", "is_active", "true");
        insert(Server.Filters.CONTENT_URI, "fair_id", "3", "field_name", "day_attending", "value", "Day 2", "is_active", "true");
        insert(Server.Maps.CONTENT_URI, "fair_id", "3", "app_id", "11", "name", "Hall A", "is_active", "true", "image_url", "http://127.0.0.1:1/a.png");
        insert(Server.Maps.CONTENT_URI, "fair_id", "3", "app_id", "12", "name", "Hall B", "is_active", "true", "image_url", "null");
        insert(Server.Companies.CONTENT_URI, "fair_id", "3", "name", "Acme", "map_app_id", "11", "x1", "100", "y1", "50", "is_active", "true", "day_attending", "Day 1", "is_favorite", "true");
        insert(Server.Companies.CONTENT_URI, "fair_id", "3", "name", "Beta", "map_app_id", "11", "x1", "200", "y1", "80", "is_active", "true", "day_attending", "Day 2");
        insert(Server.Companies.CONTENT_URI, "fair_id", "3", "name", "Gamma", "map_app_id", "12", "x1", "20", "y1", "30", "is_active", "true", "day_attending", "Day 1,Day 2");
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        a.setTheme(R.style.AppTheme);
        ViewGroup root = new android.widget.FrameLayout(a);
        root.setId(android.R.id.custom);
        a.setContentView(root);
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.custom, new MapDashFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        dump(root, "");
    }
}
