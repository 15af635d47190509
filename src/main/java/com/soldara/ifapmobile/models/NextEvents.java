/*
 * Holds an event's name, description and date as three strings, all fixed at construction and
 * exposed only through getters, so an instance never changes.
 */
package com.soldara.ifapmobile.models;

public final class NextEvents {

    private final String eventName;
    private final String eventDescription;
    private final String eventDate;

    public NextEvents(String eventName, String eventDescription, String eventDate) {
        this.eventName = eventName;
        this.eventDescription = eventDescription;
        this.eventDate = eventDate;
    }

    public final String getEventDate() {
        return eventDate;
    }

    public final String getEventDescription() {
        return eventDescription;
    }

    public final String getEventName() {
        return eventName;
    }
}
