/*
 * Mutable bean holding an id, a start and an end time as longs, and a list of strings. It does no
 * checks, so endTime may be earlier than startTime and the list may be null.
 */
package com.pellanex.sdk.core.device.bt.domain;

import java.util.ArrayList;

public class TrajectoryData {

    public long startTime;
    public long endTime;
    public String id;
    public ArrayList<String> trajectoryList;


    public long getEndTime() {
        return endTime;
    }

    public String getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public ArrayList<String> getTrajectoryList() {
        return trajectoryList;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes the caller makes show up here
     * and in toString.
     */
    public void setTrajectoryList(ArrayList<String> trajectoryList) {
        this.trajectoryList = trajectoryList;
    }

    @Override
    public String toString() {
        return "TrajectoryData{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", id='" + id + '\'' +
                ", trajectoryList=" + trajectoryList +
                '}';
    }
}
