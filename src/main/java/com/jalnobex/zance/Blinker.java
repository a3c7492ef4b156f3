package com.jalnobex.zance;

import android.os.Handler;

/**
 * Runs an action every interval milliseconds on the main thread while running is set. The caller
 * posts runnable to start the blink and removes it to stop.
 */
final class Blinker
{
    final Handler handler = new Handler();
    final long interval = 500;
    final Runnable runnable;
    boolean running;

    Blinker(final Runnable action)
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                action.run();

                if (running)
                {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
