package com.draravan.cfpapp.eventbusevents;

/**
 * Payload-free EventBus signal: the company lists reload with the newly chosen featured sponsor.
 */
public class UpdateFeaturedSponsorCompanyListEvent {
    public UpdateFeaturedSponsorCompanyListEvent() {}
}
