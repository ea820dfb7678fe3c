/*
 * Mutable holder for one measured line: its length, its two screen end points, and selected and
 * valid flags. It is filled through setters and read through getters, and nothing here checks or
 * links the fields.
 */
package com.vivo.arruler.data.model;

import android.graphics.Point;

/**
 * A measured line for the TextView label overlay: its length (cm) and end points on the screen.
 */
public class MeasureData {
    private int length;
    /**
     * Point coordinates are whole pixels, and the setters store the references as given.
     */
    private Point startPoint;
    private Point endPoint;
    private boolean selected;
    private boolean valid;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public Point getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(Point startPoint) {
        this.startPoint = startPoint;
    }

    public Point getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(Point endPoint) {
        this.endPoint = endPoint;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
