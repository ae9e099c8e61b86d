package com.pelralio.java.core.model;

/**
 * One piece of report data attached to a step, such as a REST query or a data table.
 */
public class ReportData {

    private String id;
    private String title;
    private String contents;
    private String path;

    public ReportData(String id, String title, String contents, String path) {
        this.id = id;
        this.title = title;
        this.contents = contents;
        this.path = path;
    }
}
