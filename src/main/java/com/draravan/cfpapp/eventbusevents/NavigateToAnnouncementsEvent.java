package com.draravan.cfpapp.eventbusevents;

/**
 * Payload-free sticky EventBus signal: the main screen opens the announcements list on receipt.
 */
public class NavigateToAnnouncementsEvent {
    public NavigateToAnnouncementsEvent() {}
}
