/*
 * Drives a loading transition on its own thread: each pass adds frameStep to the canvas's
 * transitionPhase, repaints and sleeps 30 ms, until the phase is exactly 265. Once
 * transitionLoaded is set, the phase either ends at once or, with showLoading, keeps stepping.
 */
package game;

final class GameLoop extends Thread
{
    private QuakeCanvas world;

    GameLoop(QuakeCanvas canvas)
    {
        world = canvas;
    }

    public final void run()
    {
        while (world.transitionPhase != 265)
        {
            world.transitionPhase += world.frameStep;
            if (world.transitionLoaded)
            {
                if (world.showLoading)
                {
                    world.frameStep += 10;
                    if (world.frameStep > 10)
                        world.frameStep=10;
                }
                else world.transitionPhase = 265;
            }
            // From transitionPhase 215 on (21500 / 265 = 81) this spins until another thread sets
            // transitionLoaded.
            while (world.transitionPhase * 100 / 265 > 80 && !world.transitionLoaded)
                Thread.yield();

            // The loop exits only on exactly 265, so an overshoot such as 260 + 10 = 270 is
            // clamped here.
            if (world.transitionPhase > 265) world.transitionPhase = 265;
            try
            {
                world.repaint();
                world.serviceRepaints();
                Thread.sleep(30);
                System.gc();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
}
