package com.draravan.cfpapp.eventbusevents;

/**
 * Payload-free sticky EventBus signal: posted when the main screen stops, removed when it starts.
 */
public class AppIsInBackgroundEvent {
    public AppIsInBackgroundEvent() {}
}
