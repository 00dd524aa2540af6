/*
 * Starts the Python script stubs/rockdsp.py on two paths in a temp directory, opens a
 * RockIOManifold on the same paths, and checks that commands are acknowledged, that a refused
 * command is reported and that data packets arrive. A background thread runs the front end's
 * receive loop: it waits for data, drains packets, hands acks back to the manifold and keeps
 * decoded data packets. Meanwhile the test thread sends commands and then polls the two shared
 * vectors. After each test, end stops that loop, cleans up the manifold and destroys the process.
 */
package kmi.rock;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The NSSP link against the DSP board stand-in (stubs/rockdsp.py): acks, failures and data. */
class RockIOManifoldTest
{
    @TempDir
    Path dir;
    private Process dsp;
    private RockIOManifold rim;
    /**
     * Written by end on the test thread and read by the receive thread's loop; volatile makes the
     * new value visible to that thread.
     */
    private volatile boolean stop;

    @AfterEach
    void end()
    {
        // Set before cleanup so the receive loop ends at its next check rather than polling a
        // manifold that has been cleaned up.
        stop = true;
        if (rim != null)
            rim.cleanup();
        if (dsp != null)
            dsp.destroy();
    }

    @Test
    void commandsAreAckedAndDataFlows() throws Exception
    {
        String io = dir.resolve("nssp").toString(), ctl = dir.resolve("nssp_ctl").toString();
        dsp = new ProcessBuilder("python3", new File("stubs/rockdsp.py").getAbsolutePath(), io, ctl).start();
        // Blocks until the script's first output line, which must be "ready", before the manifold
        // opens the two paths.
        assertEquals("ready", new BufferedReader(new InputStreamReader(dsp.getInputStream())).readLine());
        rim = new RockIOManifold(2, io, ctl);
        rim.setXferSize(8192);
        // The control path must hold the board count given to the constructor and the transfer
        // size just set, in that order.
        assertTrue(Files.readString(Path.of(ctl)).contains("boards=2\nxfer=8192\n"));
        // Vector is synchronized, so the receive thread can add while the test thread reads.
        Vector data = new Vector();
        Vector fails = new Vector();
        // The front end's receive loop: acks go back to the manifold, data is kept.
        Thread rx = new Thread(() -> {
            while (!stop)
            {
                try
                {
                    rim.waitForData(200);
                }
                catch (InterruptedException e)
                {
                    return;
                }
                RockDSPPacket p;
                while ((p = rim.getNextDSPPkt()) != null)
                {
                    // A non-null result from notifyAckRx marks a failed ack, and the manifold's
                    // ackInfo for it is recorded.
                    if (p.getTypeCode() == RockDSPPacket.TYPE_ACK && rim.notifyAckRx(p) != null)
                        fails.add(rim.ackInfo());
                    if (p.getTypeCode() == RockDSPPacket.TYPE_DATA)
                        data.add(new RockDPktType_Data(p));
                }
            }
        });
        rx.start();
        assertTrue(rim.sendDSPPktWaitForAck(new RockDSPPacket("sps,1,2,50", 0), 1, 5000));
        assertTrue(rim.sendDSPPktWaitForAck(new RockDSPPacket("run", 0), -1, 5000));
        // This command must be refused, so the send returns false and its failing ack also reaches
        // fails.
        assertFalse(rim.sendDSPPktWaitForAck(new RockDSPPacket("sps,2,0", 0), 0, 5000));
        // Polls for up to 5 s until at least one data packet and one failure have arrived.
        long end = System.currentTimeMillis() + 5000;
        while ((data.isEmpty() || fails.isEmpty()) && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertEquals("sps,1", fails.get(0));
        RockDPktType_Data d = (RockDPktType_Data) data.get(0);
        assertEquals(6, d.getChannelIndex());
        assertEquals(50, d.getSPS());
        assertEquals(50, d.getSamples().length);
        // Fifty samples at 50 sps make one second, and its time must lie within 3 s of the wall
        // clock in whole seconds.
        assertTrue(Math.abs(d.getTimeSec() - System.currentTimeMillis() / 1000) < 3);
        assertFalse(rim.isBFError());
    }
}
