/*
 * Models a node in a tree of steps that carries a scenario name, step description, status, error
 * text, timing, screenshot media, API data and report data, with further Step objects nested as
 * children. Every value is fixed by the constructor and read through getters, and end time is
 * computed from start plus duration.
 */
package com.pelralio.java.core.model;

import java.util.ArrayList;
import java.util.List;

public class Step {
    private String scenario; // SCENARIO
    /**
     * The constructor replaces this initial list with whatever it receives, so children is null if
     * the caller passes null.
     */
    private List<Step> children = new ArrayList<>(); // Multiple STEPs
    private String stepDescription; // STEP
    private String status;
    private String error;           // NULL | STRING
    private long startTime;
    private long endTime;
    private long duration;
    private List<Media> media;  // screenshot media
    private APIData apiData;
    private List<ReportData> reportDataList;

    public Step(String scenario, List<Step> children, String stepDescription, String status, String error,
                long startTime, long duration, List<Media> media, APIData apiData, List<ReportData> reportDataList) {
        this.scenario = scenario;
        this.children = children;
        this.stepDescription = stepDescription;
        this.status = status;
        this.error = error;
        this.startTime = startTime;
        this.duration = duration;
        this.media = media;
        // Uses the same derivation as APIData, so start 500 with duration 40 gives end 540.
        this.endTime = startTime+duration;
        this.apiData = apiData;
        this.reportDataList = reportDataList;
    }

    public String getScenario() {
        return scenario;
    }

    /**
     * Returns the held list itself rather than a copy, so changes a caller makes to it show up in
     * this Step.
     */
    public List<Step> getChildren() {
        return children;
    }

    public String getStepDescription() {
        return stepDescription;
    }

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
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

    public APIData getApiData() {
        return apiData;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }
     public List<Media> getMedia(){
        return media;
     }

    /**
     * A static nested class pairing a type string with a name for one media item, with no link
     * back to an enclosing Step.
     */
    public static class Media{
        //SCREENSHOT ATTACHMENT EMBEDDING
        private String type;
        private String name;

        public Media(String type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        }

}
