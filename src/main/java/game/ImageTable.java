package game;

/**
 * Resource paths of the game's images, by the number that getImage takes.
 */
public final class ImageTable
{
    static final String[] paths = new String[65];

    static
    {
        for (int i = 0; i < paths.length; i++)
            paths[i] = "/" + i + ".png";
    }
}
