/*
 * Holds one PFT result and is Serializable so it can travel as an intent extra, as EventsHistory
 * does with "score". The array constructor fills a saved result, and the no-argument one starts an
 * empty result for entry. The exemption flags and the group id are the only fields that can change
 * after construction; the others are set only through the array constructor.
 */
package com.talredex.Mirivex.calculator.model;

import java.io.Serializable;

/**
 * A PFT result: the saved values of each event (-1 or 0 when exempt or not taken; times as
 * minutes.seconds decimals), and while entering, which events are exempt.
 */
public class MyScore implements Serializable {
    private int id;
    private String dated;
    private int age;
    private String gender;
    /**
     * Filled from values[0] to values[6] in the order they are declared here.
     */
    private double runTime, hamrShuttles, pushUps, hrPushUps, sitUps, clrCrunch, foreARMPlank;
    /**
     * Kept as text and shown unchanged in the history rows.
     */
    private String total;
    private int groupId;
    /**
     * These default to false, and the saved-result constructor never sets them, so a loaded result
     * reports no exemptions until a setter runs.
     */
    private boolean exRunTime, exHAMRShuttles, exPushUps, exHRPushUps, exSitUps, exCLRCrunch, exForeARMPlank;

    /**
     * Leaves every number at 0, every string at null and every flag false.
     */
    public MyScore() {
    }

    /** A saved result; values in the order run time, HAMR, push-ups, HR push-ups, sit-ups, CLR crunch, plank. */
    public MyScore(int id, String dated, int age, String gender, double[] values, int groupId, String total) {
        this.id = id;
        this.dated = dated;
        this.age = age;
        this.gender = gender;
        runTime = values[0];
        hamrShuttles = values[1];
        pushUps = values[2];
        hrPushUps = values[3];
        sitUps = values[4];
        clrCrunch = values[5];
        foreARMPlank = values[6];
        this.groupId = groupId;
        this.total = total;
    }

    public int getId() {
        return id;
    }

    public String getDated() {
        return dated;
    }

    public int getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    public double getRunTime() {
        return runTime;
    }

    public double getHamrShuttles() {
        return hamrShuttles;
    }

    public double getPushUps() {
        return pushUps;
    }

    public double getHrPushUps() {
        return hrPushUps;
    }

    public double getSitUps() {
        return sitUps;
    }

    public double getClrCrunch() {
        return clrCrunch;
    }

    public double getForeARMPlank() {
        return foreARMPlank;
    }

    public String getTotal() {
        return total;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public boolean isExRunTime() {
        return exRunTime;
    }

    public void setExRunTime(boolean exRunTime) {
        this.exRunTime = exRunTime;
    }

    public boolean isExHAMRShuttles() {
        return exHAMRShuttles;
    }

    public void setExHAMRShuttles(boolean exHAMRShuttles) {
        this.exHAMRShuttles = exHAMRShuttles;
    }

    public boolean isExPushUps() {
        return exPushUps;
    }

    public void setExPushUps(boolean exPushUps) {
        this.exPushUps = exPushUps;
    }

    public boolean isExHRPushUps() {
        return exHRPushUps;
    }

    public void setExHRPushUps(boolean exHRPushUps) {
        this.exHRPushUps = exHRPushUps;
    }

    public boolean isExSitUps() {
        return exSitUps;
    }

    public void setExSitUps(boolean exSitUps) {
        this.exSitUps = exSitUps;
    }

    public boolean isExCLRCrunch() {
        return exCLRCrunch;
    }

    public void setExCLRCrunch(boolean exCLRCrunch) {
        this.exCLRCrunch = exCLRCrunch;
    }

    public boolean isExForeARMPlank() {
        return exForeARMPlank;
    }

    public void setExForeARMPlank(boolean exForeARMPlank) {
        this.exForeARMPlank = exForeARMPlank;
    }
}
