/*
 * Holds one reader command output as plain values: ids for the object and its panel, a board
 * number, a point address, behavior settings, an output type and a panel name. All numeric fields
 * are primitive ints that default to 0.
 */
package com.cynefen.sdk.onair.model;

public class CynefenReaderCommandOutput {
    private int objectId;
    private int boardNumber;
    private String pointAddressId;
    private int panelObjectId;
    private int behavior;
    private int behaviorArgument;
    private String panelName;
    private int outputType;

    public int getObjectId() {
        return objectId;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    /**
     * Boxes the int field into an Integer, so the result is never null; an unset board number
     * comes back as 0.
     */
    public Integer getBoardNumber() {
        return boardNumber;
    }

    public void setBoardNumber(int boardNumber) {
        this.boardNumber = boardNumber;
    }

    public String getPointAddressId() {
        return pointAddressId;
    }

    public void setPointAddressId(String pointAddressId) {
        this.pointAddressId = pointAddressId;
    }

    public int getPanelObjectId() {
        return panelObjectId;
    }

    public void setPanelObjectId(int panelObjectId) {
        this.panelObjectId = panelObjectId;
    }

    public int getBehavior() {
        return behavior;
    }

    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }

    public int getBehaviorArgument() {
        return behaviorArgument;
    }

    public void setBehaviorArgument(int behaviorArgument) {
        this.behaviorArgument = behaviorArgument;
    }

    public int getOutputType() {
        return outputType;
    }

    public void setOutputType(int outputType) {
        this.outputType = outputType;
    }

    public String getPanelName() {
        return panelName;
    }

    public void setPanelName(String panelName) {
        this.panelName = panelName;
    }
}
