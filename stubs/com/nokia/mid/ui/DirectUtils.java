/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: only the member
 * the game calls. It draws through MIDP 2.0's Graphics.drawRegion and its transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation)
            {
                int transform;
                switch (manipulation)
                {
                case 8192: transform = Sprite.TRANS_MIRROR; break;
                case 16384: transform = Sprite.TRANS_MIRROR_ROT180; break;
                // Turns here are counter-clockwise, MIDP's are clockwise.
                case 90: transform = Sprite.TRANS_ROT270; break;
                case 180: transform = Sprite.TRANS_ROT180; break;
                case 270: transform = Sprite.TRANS_ROT90; break;
                default: transform = Sprite.TRANS_NONE; break;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
