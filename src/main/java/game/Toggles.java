package game;

/**
 * Two separate booleans; both start false, and nothing here links them.
 */
public final class Toggles
{
    boolean pressed = false;
    boolean held = false;
}
