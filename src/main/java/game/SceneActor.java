package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The sprite player under Actor. It plays one sequence of its animation at a time: each step
 * shows one frame for its number of ticks. A sequence plays once and holds its last frame, unless
 * the animation marks it as looping or setLooping(true) was called.
 */
public class SceneActor
{
    public int posX;
    public int posY;
    /** The drawn Y; posY is the one used for boxes and tiles. */
    public int drawnY;
    AnimationData animation;
    Image[] images;

    private int sequence;
    private int step;
    private int ticks;
    private boolean finished;
    private boolean active;
    private boolean paused = true;
    private boolean looping;

    /**
     * Starts sequence seq from its first step; the same sequence restarts only with reset.
     * play false holds the current frame.
     */
    public final void setSequence(int seq, boolean reset, boolean play)
    {
        if (reset || seq != sequence)
        {
            sequence = seq;
            step = 0;
            ticks = 0;
            finished = false;
        }
        active = true;
        paused = !play;
    }

    /** The current sequence. */
    public final int getState()
    {
        return sequence;
    }

    /** Advances the current sequence by one tick. */
    public final void tick()
    {
        if (!active || paused || animation == null) return;
        byte[] steps = animation.steps[sequence];
        if (++ticks < (steps[(step << 1) + 1] & 0xFF)) return;
        ticks = 0;
        if ((step + 1) << 1 < steps.length)
        {
            step++;
            return;
        }
        finished = true;
        if (looping || animation.loops[sequence]) step = 0;
    }

    /** The animation frame shown now. */
    public final int getFrame()
    {
        return animation.steps[sequence][step << 1] & 0xFF;
    }

    /** True once the current sequence has played its last step to the end. */
    public final boolean isFinished()
    {
        return finished;
    }

    final void clearPlayback()
    {
        sequence = 0;
        step = 0;
        ticks = 0;
        finished = false;
    }

    final void setActive(boolean active)
    {
        this.active = active;
    }

    final void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    final void setLooping(boolean looping)
    {
        this.looping = looping;
    }

    /**
     * Draws the current frame with its offset from the point (x, y); a flip mirrors the offset
     * too, so the sprite stays on its point.
     */
    public final void drawSprite(Graphics g, int x, int y, boolean flipH, boolean flipV)
    {
        if (!active || images == null) return;
        short[] frame = animation.frames[getFrame()];
        Image img = images[frame[0]];
        if (img == null) return;
        int w = frame[3];
        int h = frame[4];
        int dx = flipH ? -frame[5] - w : frame[5];
        int dy = flipV ? -frame[6] - h : frame[6];
        int transform = flipH ? (flipV ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                              : (flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        g.drawRegion(img, frame[1], frame[2], w, h, transform, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
    }

    /** True when box a (minX, minY, maxX, maxY) and box b overlap by more than an edge. */
    public static boolean boxesOverlap(int aMinX, int aMinY, int aMaxX, int aMaxY,
                                       int bMinX, int bMinY, int bMaxX, int bMaxY)
    {
        return aMinX < bMaxX && bMinX < aMaxX && aMinY < bMaxY && bMinY < aMaxY;
    }
}
