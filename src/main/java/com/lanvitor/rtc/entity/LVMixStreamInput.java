/*
 * Places one input stream on the mix canvas by its id, size and x/y position. The class only holds
 * data, and its toString prints the id in quotes.
 */
package com.lanvitor.rtc.entity;

public class LVMixStreamInput {
    /**
     * 流id
     */
    public String userId;
    /**
     * 流的宽度
     */
    public int width;
    /**
     * 流的高度
     */
    public int height;
    /**
     * 流在画面上的 x position
     */
    public int xPosition;
    /**
     * 流在画面上的 y position
     */
    public int yPosition;
    @Override
    public String toString() {
        return "LVMixStreamInput{" +
                "userId='" + userId + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", xPosition=" + xPosition +
                ", yPosition=" + yPosition +
                '}';
    }
}
