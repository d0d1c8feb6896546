package com.draravan.cfpapp.activities.fairlist;

import android.support.v7.app.AppCompatActivity;

/**
 * Lists the chosen organization's fairs. Written under the fair-list issue.
 */
public class FairListActivity extends AppCompatActivity {
}
