/*
 * Holds a width and height; the constructor takes width first.
 */
package com.quavarix.t9.model;

public class WindowInfo {
    public int height, width;

    public WindowInfo(int width, int height) {
        this.height = height;
        this.width = width;
    }
}
