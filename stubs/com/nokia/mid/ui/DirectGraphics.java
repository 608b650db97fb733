/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
 * member the game calls. DirectUtils hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /**
     * Draws the image with a manipulation: 0 none, 8192 horizontal flip, 16384 vertical flip,
     * 90, 180 or 270 degrees turned counter-clockwise.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
