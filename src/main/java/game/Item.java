package game;

/**
 * An item the player can hold; its name is the string of the same id in /s.bin.
 */
public final class Item
{
    final int id;
    final String name;

    Item(int id)
    {
        this.id = id;
        name = QuakeCanvas.readStringResource(id);
    }
}
