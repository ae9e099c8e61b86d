/*
 * Holds a titled request and response text pair with its timing, all set once by the constructor
 * and exposed only through getters, with no setters.
 */
package com.pelralio.java.core.model;

public class APIData {

    private String title;
    private String request;
    private String response;
    private long startTime;
    private long endTime;
    private long duration;

    public APIData(String title, String request, String response, long startTime, long duration) {
        this.request = request;
        this.response = response;
        this.title = title;
        this.startTime = startTime;
        this.duration = duration;
        // End time is derived rather than passed in, so startTime 1000 and duration 250 give
        // endTime 1250, in whatever unit the caller uses.
        this.endTime = startTime+duration;
    }

    public String getTitle() {
        return title;
    }

    public String getRequest() {
        return request;
    }

    public String getResponse() {
        return response;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getDuration() {
        return duration;
    }
}
