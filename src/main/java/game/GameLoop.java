package game;

import javax.microedition.lcdui.Canvas;

final class GameLoop extends Thread
{
    private QuakeCanvas world;

    GameLoop(QuakeCanvas main)
    {
        world = main;
    }

    public final void run()
    {
        // The loop ends only at exactly 265; the clamp below keeps an overshoot from running
        // forever.
        while (world.frameTicks != 265)
        {
            world.frameTicks += world.frameStep;
            if (world.throttled)
            {
                if (world.allowSpeedup)
                {
                    world.frameStep += 10;
                    if (world.frameStep > 10)
                        world.frameStep=10;
                }
                else world.frameTicks = 265;
            }
            // From frameTicks 215 on (21500 / 265 = 81) this spins until another thread sets
            // throttled.
            while (world.frameTicks * 100 / 265 > 80 && !world.throttled)
                Thread.yield();

            if (world.frameTicks > 265) world.frameTicks = 265;
            try
            {
                ((Canvas)world).repaint();
                ((Canvas)world).serviceRepaints();
                Thread.sleep(30);
                System.gc();
            }
            catch (InterruptedException ep)
            {
                ep.printStackTrace();
            }
        }
    }
}
