package game;

import java.util.Vector;

/**
 * The items the player holds.
 */
public final class AchievementList
{
    private final Vector items = new Vector();

    boolean add(Item item)
    {
        items.addElement(item);
        return true;
    }

    /** False when the item is not held. */
    boolean remove(Item item)
    {
        return items.removeElement(item);
    }

    Item find(int id)
    {
        for (int i = 0; i < items.size(); i++)
            if (((Item)items.elementAt(i)).id == id)
                return (Item)items.elementAt(i);
        return null;
    }
}
