/*
 * Empty marker event; FairListParentDialog rebuilds its toolbar whenever one arrives.
 */
package com.draravan.cfpapp.activities.fairlist;

public class UpdateFairListEvent {
    public UpdateFairListEvent() {}
}
