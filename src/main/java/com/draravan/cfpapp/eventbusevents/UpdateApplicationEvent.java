package com.draravan.cfpapp.eventbusevents;

/**
 * Payload-free EventBus signal: the screen showing requests a partial data update on receipt.
 */
public class UpdateApplicationEvent {
    public UpdateApplicationEvent() {}
}
