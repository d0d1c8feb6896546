/*
 * Checks the booth and day-attending texts CompanyPresenter builds from one company row. The test
 * stores a chosen organization ("smu", app 12, fair 101), runs a full sync against a TestServer
 * serving stubs/data and stops the server, then reads company rows back through the content
 * provider. It then marks every field row inactive and checks that the texts fall back.
 */
package com.draravan.cfpapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.draravan.cfpapp.provider.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CompanyPresenterTest {

    /**
     * Opens the company row whose id is appended to the companies URI and returns its booth text
     * and its day text, in that order. The cursor is closed before the texts are returned.
     */
    private String[] texts(int companyId, String daysAttending) {
        Cursor cursor = DraraVan.getAppContext().getContentResolver().query(
                Uri.withAppendedPath(Server.Companies.CONTENT_URI, String.valueOf(companyId)), null, null, null, null);
        cursor.moveToFirst();
        String[] texts = {CompanyPresenter.getCombinedBoothDisplayName(cursor),
                CompanyPresenter.getCombinedDayAttendingDisplayName(cursor, daysAttending)};
        cursor.close();
        return texts;
    }

    /** Booth and day texts from the sample data's fields: display names, missing values, inactive fields. */
    @Test
    public void boothAndDayTextsFollowTheFairsFields() throws IOException {
        TestServer server = TestServer.start(new File("stubs/data"));
        // ServerPathGen builds each organization file URL from selectedAppShortName, so the choice
        // must be stored before the sync runs.
        DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).edit()
                .putString("selectedAppShortName", "smu").putInt("selectedAppID", 12).putInt("selectedFairID", 101).commit();
        // A full sync. The server can stop right after it, because the rows now live in the
        // provider.
        TestServer.sync(false);
        server.stop();

        assertEquals("Booth A1", texts(1, "true")[0]);
        assertEquals("Day Friday", texts(1, "true")[1]);
        // With daysAttending "false", the day text is empty even though company 1 has a day.
        assertEquals("", texts(1, "false")[1]);
        // Company 4 has no booth in the sample data, so the placeholder text is shown.
        assertEquals("Booth not yet assigned", texts(4, "true")[0]);

        ContentValues inactive = new ContentValues();
        inactive.put("is_active", "false");
        // A null selection updates every field row, so the booth and day fields both turn
        // inactive.
        DraraVan.getAppContext().getContentResolver().update(Server.Fields.CONTENT_URI, inactive, null, null);
        assertEquals("Booth not yet assigned", texts(1, "true")[0]);
        assertEquals("", texts(2, "true")[1]);
    }
}
