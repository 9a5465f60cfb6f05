package com.baidu.report.info;

/**
 * One report event, as queued by Reporter and kept in ReportDatabase.
 */
public class ReportEvent {
    /** Row id in ReportDatabase. */
    public int id;
    public String sdkName;
    public String sdkVersion;
    public String infoId;
    /** 1 install, 2 alive, 3 behavior, 4 app list. */
    public int category;
    /** 1 once, 2 daily. */
    public int frequency;
    public String data;
    /** Seconds. */
    public long time;
    public boolean isCount;
    public boolean isJson;
}
