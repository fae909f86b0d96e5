package com.j2.fax.jobqueue;

/**
 * Posted on the EventBus, on the main thread, when FaxImagePrecachingJob gives up; message is
 * the text to show the user.
 */
public class FaxImagePrecachingEvent {

    public final String message;

    public FaxImagePrecachingEvent(String message) {
        this.message = message;
    }
}
