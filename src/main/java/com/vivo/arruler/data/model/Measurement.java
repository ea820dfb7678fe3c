package com.vivo.arruler.data.model;

/**
 * One measured line on the screen: its end points and label centre (pixels), its length (metres) and label size.
 */
public class Measurement {
    public ScreenPoint center;
    public ScreenPoint start;
    public ScreenPoint end;
    /**
     * Metres, whereas MeasureData and MeasureLabel hold centimetres.
     */
    public double distance;
    public int tagWidth;
    public int tagHeight;
    public int frameCount;
    public boolean flipped;
    private boolean overlapped;

    public boolean isOverlapped() {
        return overlapped;
    }

    public void setOverlapped(boolean overlapped) {
        this.overlapped = overlapped;
    }

    /**
     * Whether the line on the screen is shorter than its label.
     */
    public boolean isCompact() {
        // False while either end is unset. Ends 30 px apart with a tagWidth of 40 give true; 40 px
        // apart give false.
        return start != null && end != null && Math.hypot(end.x - start.x, end.y - start.y) < tagWidth;
    }
}
