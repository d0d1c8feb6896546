package com.draravan.cfpapp.activities.fairlist;

import android.content.Intent;
import android.widget.ListView;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.TestServer;
import com.draravan.cfpapp.activities.ListData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.draravan.cfpapp.activities.ListData.prefs;
import static com.draravan.cfpapp.activities.ListData.rows;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FairListActivityTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void updateExtraLoadsTheChosenOrganizationsFairs() throws Exception {
        TestServer server = ListData.serve(mFolder.getRoot());
        prefs().edit().putBoolean("appSelected", true).putString("selectedAppShortName", "alpha")
                .putInt("selectedAppID", 8).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FairListActivity.class).putExtra("update", true);
        FairListActivity activity = Robolectric.buildActivity(FairListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        TestServer.waitFor(() -> list.getCount() == 1);
        assertEquals(Arrays.asList("Alpha Fair"), rows(list, R.id.fairNameTextView));
        assertEquals(Arrays.asList("June 9"), rows(list, R.id.fairDateTextView));
        ListData.drain();
        server.stop();
    }
}
