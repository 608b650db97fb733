package game;

/**
 * Names of the tile sheets and of the animation images, and the sheets each level draws.
 */
public final class ResourceTable
{
    /** Tile sheets; loadTiles prepends "/". */
    static final String[] tileFiles = { "t0.png" };

    /** Per level 0..11, the tile sheet of each drawn layer 0..2, as indices into tileFiles. */
    static final int[][] levelTiles = {
        { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
        { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }
    };

    /** One name per image of /ai.bin, in its order. */
    static final String[] animImageFiles = {
        "hero.png", "icon.png", "arrow_up.png", "arrow_down.png", "arrow_left.png",
        "arrow_right.png", "ball_left.png", "ball_right.png", "lifter.png", "slider.png",
        "victim.png", "player.png", "man.png", "woman.png"
    };
}
