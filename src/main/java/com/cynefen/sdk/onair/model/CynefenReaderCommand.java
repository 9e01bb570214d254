/*
 * Holds one reader command with its schedule, swipe and delay settings, its input device state and
 * status, and three lists of groups, access points and outputs. Values are set field by field
 * through setters, except id, which in this class only the four-argument constructor assigns. No
 * method checks or links the fields, so any rule between them must come from the callers.
 */
package com.cynefen.sdk.onair.model;

import java.util.List;

public class CynefenReaderCommand {
    private String id;
    private String name;
    private int scheduleId;
    private int numberOfSwipes;
    private int swipeDelay;
    private int outputDelay;
    private int inputDeviceObjectId;
    private String inputDeviceName;
    private int inputDeviceState;
    /**
     * The status update time is kept as text and is not parsed.
     */
    private String inputDeviceStatusUpdated;
    private int inputDeviceStatus;
    /**
     * Boxed Boolean, so it can be null, meaning unset, as well as true or false; unboxing a null
     * value into a boolean throws NullPointerException.
     */
    private Boolean inSchedule;
    /**
     * These three lists start as null, not empty, and neither constructor fills them, so callers
     * must check for null before iterating.
     */
    private List<CynefenReaderCommandGroup> readerCommandGroups = null;
    private List<CynefenReaderCommandAccessPoint> readerCommandAccessPoints = null;
    private List<CynefenReaderCommandOutput> readerCommandOutputs = null;
    private String description;
    private String scheduleName;

    /**
     * Leaves every int at 0 and every String, Boolean and List at null.
     */
    public CynefenReaderCommand() {
    }

    /**
     * Sets only id, name, description and inputDeviceState; every other field keeps its default of
     * 0 or null.
     */
    public CynefenReaderCommand(String id, String name, String description, int inputDeviceState) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.inputDeviceState = inputDeviceState;
    }

    /**
     * id has no setter, so an object made with the no-argument constructor keeps a null id.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Prints only four fields, and the quoting differs by field: for id "a", name "b",
        // description "c" and state 2 the result is CynefenReaderCommand{id='a', name='b',
        // description=c, inputDeviceState='2}.
        return "CynefenReaderCommand{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", description=" + description +
                ", inputDeviceState='" + inputDeviceState + '}';
    }

    public int getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public int getNumberOfSwipes() {
        return numberOfSwipes;
    }

    public void setNumberOfSwipes(int numberOfSwipes) {
        this.numberOfSwipes = numberOfSwipes;
    }

    public int getSwipeDelay() {
        return swipeDelay;
    }

    public void setSwipeDelay(int swipeDelay) {
        this.swipeDelay = swipeDelay;
    }

    public int getOutputDelay() {
        return outputDelay;
    }

    public void setOutputDelay(int outputDelay) {
        this.outputDelay = outputDelay;
    }

    public int getInputDeviceObjectId() {
        return inputDeviceObjectId;
    }

    public void setInputDeviceObjectId(int inputDeviceObjectId) {
        this.inputDeviceObjectId = inputDeviceObjectId;
    }

    public String getInputDeviceName() {
        return inputDeviceName;
    }

    public void setInputDeviceName(String inputDeviceName) {
        this.inputDeviceName = inputDeviceName;
    }

    public Boolean getInSchedule() {
        return inSchedule;
    }

    public void setInSchedule(Boolean inSchedule) {
        this.inSchedule = inSchedule;
    }

    public List<CynefenReaderCommandGroup> getReaderCommandGroups() {
        return readerCommandGroups;
    }

    public void setReaderCommandGroups(List<CynefenReaderCommandGroup> readerCommandGroups) {
        this.readerCommandGroups = readerCommandGroups;
    }

    public List<CynefenReaderCommandAccessPoint> getReaderCommandAccessPoints() {
        return readerCommandAccessPoints;
    }

    public void setReaderCommandAccessPoints(List<CynefenReaderCommandAccessPoint> readerCommandAccessPoints) {
        this.readerCommandAccessPoints = readerCommandAccessPoints;
    }

    public List<CynefenReaderCommandOutput> getReaderCommandOutputs() {
        return readerCommandOutputs;
    }

    public void setReaderCommandOutputs(List<CynefenReaderCommandOutput> readerCommandOutputs) {
        this.readerCommandOutputs = readerCommandOutputs;
    }

    public int getInputDeviceStatus() {
        return inputDeviceStatus;
    }

    public void setInputDeviceStatus(int inputDeviceStatus) {
        this.inputDeviceStatus = inputDeviceStatus;
    }

    public int getInputDeviceState() {
        return inputDeviceState;
    }

    public void setInputDeviceState(int inputDeviceState) {
        this.inputDeviceState = inputDeviceState;
    }

    public String getInputDeviceStatusUpdated() {
        return inputDeviceStatusUpdated;
    }

    public void setInputDeviceStatusUpdated(String inputDeviceStatusUpdated) {
        this.inputDeviceStatusUpdated = inputDeviceStatusUpdated;
    }
}
