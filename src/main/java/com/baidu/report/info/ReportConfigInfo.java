package com.baidu.report.info;

/**
 * Ids and types of the report lines of one sdk, handed to Reporter.init.
 */
public class ReportConfigInfo {
    public String aliveInfoId;
    public int aliveInfoType;
    public String appListInfoId;
    public int appListInfoType;
    public String installInfoId;
    public int installInfoType;
    public int behaviorInfoType;
    public String sdkVersion;
}
