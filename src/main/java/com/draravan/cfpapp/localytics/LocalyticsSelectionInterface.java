package com.draravan.cfpapp.localytics;

/**
 * Implemented by screens that log their Localytics events when they are shown.
 */
public interface LocalyticsSelectionInterface {

    public void logLocalyticsEvents();
}
