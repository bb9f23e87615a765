package com.selbenix.entity;

/** One alarm message: its text, and the device model and time line. */
public class AlarmRecordEntity {

    private String alarmWholeMsg;
    private String alarmWholeModule;

    public String getAlarmWholeMsg() {
        return alarmWholeMsg;
    }

    public void setAlarmWholeMsg(String alarmWholeMsg) {
        this.alarmWholeMsg = alarmWholeMsg;
    }

    public String getAlarmWholeModule() {
        return alarmWholeModule;
    }

    public void setAlarmWholeModule(String alarmWholeModule) {
        this.alarmWholeModule = alarmWholeModule;
    }
}
