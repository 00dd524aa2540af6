/*
 * Test module that polls broadcast.txt in the working directory every 200 ms on a daemon thread.
 * Each line becomes a Parameters set of Argc and Argv0 onward, which is broadcast, and the file is
 * then deleted.
 */
package kmi.smarts.module;

import java.io.File;
import java.nio.file.Files;
import java.util.StringTokenizer;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * Test helper module: broadcasts each line of broadcast.txt in the working directory ("Argv0
 * Argv1 …") as the command console would, then deletes the file.
 */
public class TestBroadcaster extends SMARTSModule
{
    protected void onCreate()
    {
        // The loop ends once isQuit is true, and as a daemon the thread doesn't keep the JVM
        // alive.
        Thread t = new Thread(() -> {
            File f = new File("broadcast.txt");
            while (!isQuit())
            {
                try
                {
                    if (f.exists())
                    {
                        for (String line : Files.readAllLines(f.toPath()))
                        {
                            StringTokenizer st = new StringTokenizer(line);
                            Parameters p = new Parameters();
                            // Argc is counted before any token is consumed: for "a b c" it is 3,
                            // with Argv0 a, Argv1 b and Argv2 c.
                            p.setValue("Argc", "" + st.countTokens());
                            for (int i = 0; st.hasMoreTokens(); i++)
                                p.setValue("Argv" + i, st.nextToken());
                            broadcast(p);
                        }
                        // If reading or a broadcast throws, this delete is skipped, so the whole
                        // file is sent again on the next poll.
                        f.delete();
                    }
                }
                catch (Exception e)
                {
                }
                Misc.sleep(200);
            }
        });
        t.setDaemon(true);
        t.start();
        // Shutdown readiness is set at creation, without waiting for the polling thread.
        setReadyForShutdown();
    }

    protected void onArrival(String name, SMARTSData data)
    {
    }

    public String getCategory()
    {
        return "Test";
    }
}
