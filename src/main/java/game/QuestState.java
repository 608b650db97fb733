/*
 * Holds two static flags shared across the game, both starting false.
 */
package game;

public final class QuestState
{
    static boolean started = false;
    static boolean finished = false;
}
