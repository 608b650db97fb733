package game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One animation of /a.bin. Entry layout after the u16 that the loader skips, big-endian:
 * <pre>
 * u8  flags: bit 0 no images, bit 1 solid against other actors, bit 2 two such actors pass
 * u8  image count, then that many u16 image ids into /ai.bin
 * u8  frame count, then per frame 11 s16: image (index into the image ids), source x, y,
 *     width, height, draw offset x, y from the actor's point, box minX, minY, maxX, maxY
 * u8  sequence count, then per sequence: 5 stat bytes (mask, X speed, Y speed, accelY,
 *     accelX), u8 loop (1 plays it again from the start), u8 step count, then per step
 *     u8 frame and u8 ticks
 * </pre>
 */
public final class AnimationData
{
    int flags;
    int[] imageIds;
    short[][] frames;
    /** Per sequence: frame and ticks of each step. */
    byte[][] steps;
    boolean[] loops;
    private byte[] stats;

    void load(DataInputStream in) throws IOException
    {
        flags = in.readUnsignedByte();
        imageIds = new int[in.readUnsignedByte()];
        for (int i = 0; i < imageIds.length; i++)
            imageIds[i] = in.readUnsignedShort();
        frames = new short[in.readUnsignedByte()][11];
        for (int i = 0; i < frames.length; i++)
            for (int j = 0; j < 11; j++)
                frames[i][j] = in.readShort();
        int count = in.readUnsignedByte();
        stats = new byte[count * 5];
        steps = new byte[count][];
        loops = new boolean[count];
        for (int i = 0; i < count; i++)
        {
            in.readFully(stats, i * 5, 5);
            loops[i] = in.readByte() == 1;
            steps[i] = new byte[in.readUnsignedByte() << 1];
            in.readFully(steps[i]);
        }
    }

    /**
     * Edge 0..3 of a frame's box: minX, minY, maxX, maxY. Flipped mirrors the box on X.
     */
    int frameBound(int frame, int edge, boolean flipped)
    {
        if (flipped && (edge & 1) == 0)
            return -frames[frame][7 + (2 - edge)];
        return frames[frame][7 + edge];
    }

    /** Five bytes a sequence: mask, X speed, Y speed, accelY, accelX. */
    byte[] frameStats()
    {
        return stats;
    }
}
