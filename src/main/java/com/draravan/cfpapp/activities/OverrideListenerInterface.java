package com.draravan.cfpapp.activities;

/**
 * Implemented by screens that re-apply the server's colour and title overrides after a sync.
 */
public interface OverrideListenerInterface {

    public void updateDrawablesColors();

    public void updateTitleTextViews();
}
