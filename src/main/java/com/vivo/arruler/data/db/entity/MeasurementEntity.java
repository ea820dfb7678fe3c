/*
 * A mutable holder for one saved measurement, with no logic of its own. It has sixteen private
 * fields, and each is read and written only through its own getter and setter or set all at once
 * by the full constructor. Nothing checks the values or links them to each other, so any field may
 * hold any value, including null strings and zero or negative numbers. Keeping the rectangle and
 * body figures consistent with type is left to the code that fills the object.
 */
package com.vivo.arruler.data.db.entity;

// one saved measurement: a row of MEASUREMENT_ENTITY (see MeasurementEntityDao)
public class MeasurementEntity {
    private long time;
    private int type;
    private String name;
    private String tempName;
    private String screenshotPath;
    /**
     * The only measurement value held as text; its format is whatever callers write, since this
     * class never parses it.
     */
    private String pointLength;
    /**
     * This field and the eight below it are int, so they hold whole numbers only; any fraction
     * must be rounded or scaled by whoever calls the setters.
     */
    private int bodyHeight;
    private int rectLength;
    private int rectWidth;
    private int rectDiagonal;
    private int bodyArmLength;
    private int bodyShoulderWidth;
    private int bodyBust;
    private int bodyWaist;
    private int bodyHip;
    private boolean isCheck;

    /**
     * Leaves every number at 0, every string null and isCheck false, so code that builds an entity
     * this way must call the setters before the values mean anything.
     */
    public MeasurementEntity() {
    }

    /**
     * Copies its 16 arguments into the fields in declaration order, with no checks. Eleven are int
     * or long and four are String, so swapping two neighbours, such as rectLength and rectWidth,
     * still compiles and stores each value in the wrong field.
     */
    public MeasurementEntity(long time, int type, String name, String tempName, String screenshotPath,
            String pointLength, int bodyHeight, int rectLength, int rectWidth, int rectDiagonal, int bodyArmLength,
            int bodyShoulderWidth, int bodyBust, int bodyWaist, int bodyHip, boolean isCheck) {
        this.time = time;
        this.type = type;
        this.name = name;
        this.tempName = tempName;
        this.screenshotPath = screenshotPath;
        this.pointLength = pointLength;
        this.bodyHeight = bodyHeight;
        this.rectLength = rectLength;
        this.rectWidth = rectWidth;
        this.rectDiagonal = rectDiagonal;
        this.bodyArmLength = bodyArmLength;
        this.bodyShoulderWidth = bodyShoulderWidth;
        this.bodyBust = bodyBust;
        this.bodyWaist = bodyWaist;
        this.bodyHip = bodyHip;
        this.isCheck = isCheck;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTempName() {
        return tempName;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    public String getScreenshotPath() {
        return screenshotPath;
    }

    public void setScreenshotPath(String screenshotPath) {
        this.screenshotPath = screenshotPath;
    }

    public String getPointLength() {
        return pointLength;
    }

    public void setPointLength(String pointLength) {
        this.pointLength = pointLength;
    }

    public int getBodyHeight() {
        return bodyHeight;
    }

    public void setBodyHeight(int bodyHeight) {
        this.bodyHeight = bodyHeight;
    }

    public int getRectLength() {
        return rectLength;
    }

    public void setRectLength(int rectLength) {
        this.rectLength = rectLength;
    }

    public int getRectWidth() {
        return rectWidth;
    }

    public void setRectWidth(int rectWidth) {
        this.rectWidth = rectWidth;
    }

    public int getRectDiagonal() {
        return rectDiagonal;
    }

    public void setRectDiagonal(int rectDiagonal) {
        this.rectDiagonal = rectDiagonal;
    }

    public int getBodyArmLength() {
        return bodyArmLength;
    }

    public void setBodyArmLength(int bodyArmLength) {
        this.bodyArmLength = bodyArmLength;
    }

    public int getBodyShoulderWidth() {
        return bodyShoulderWidth;
    }

    public void setBodyShoulderWidth(int bodyShoulderWidth) {
        this.bodyShoulderWidth = bodyShoulderWidth;
    }

    public int getBodyBust() {
        return bodyBust;
    }

    public void setBodyBust(int bodyBust) {
        this.bodyBust = bodyBust;
    }

    public int getBodyWaist() {
        return bodyWaist;
    }

    public void setBodyWaist(int bodyWaist) {
        this.bodyWaist = bodyWaist;
    }

    public int getBodyHip() {
        return bodyHip;
    }

    public void setBodyHip(int bodyHip) {
        this.bodyHip = bodyHip;
    }

    /**
     * The flag is reached only through getIsCheck and setIsCheck; there is no isCheck() accessor.
     */
    public boolean getIsCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }
}
