/*
 * Robolectric tests of the reader drivers. One test feeds an audio frame through DataParser into a
 * SwipeHandler and waits on a queue for the listener's parsed data. Two tests repeat start/stop or
 * release on a daemon thread and fail if that thread is still alive after a 10-second join. Two
 * tests drive BluetoothReader from an in-memory stream, checking that a stop from its own handler
 * leaves no thread and no uncaught throwable, and that reading ends at the end of the stream.
 */
package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio reader driver: one response of the reader, decoded by DataParser, reaches the SwipeHandler listener as card data. */
@RunWith(RobolectricTestRunner.class)
public class SwipeHandlerTest {

    @Test
    public void responseFromReaderReachesListener() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The blocking queue lets the test thread wait for the listener, which may be called from
        // another thread.
        LinkedBlockingQueue<String> cardData = new LinkedBlockingQueue<>();
        SwipeHandler reader = new SwipeHandler(context);
        reader.addSwipeListener(new SwipeListener() {
            public void onConnected(SwipeEvent e) {}
            public void onDisconnected(SwipeEvent e) {}
            public void onStarted(SwipeEvent e) {}
            public void onStopped(SwipeEvent e) {}
            public void onReadData(SwipeEvent e) {}
            // Only the parsed data is checked; the other callbacks are left empty.
            public void onParseData(SwipeEvent e) { cardData.add(e.getValue()); }
        });
        DataParser parser = new DataParser(reader, 2, 44100, (short) 600, "0");
        parser.start();
        parser.addSamples(ReaderAudio.frame(";4276550012345678=2512?"));
        // poll returns null after 5 seconds if nothing arrived; text(null) then throws and the
        // test fails there.
        String data = cardData.poll(5, TimeUnit.SECONDS);
        // The reader is torn down before the comparison, so a failing assert does not skip the
        // teardown.
        reader.onDestroy();
        assertEquals(";4276550012345678=2512?", text(data));
    }

    @Test
    public void stopReturnsWhenTheParserIsStartedAndStoppedForEachSwipe() throws Exception {
        SwipeHandler reader = new SwipeHandler(RuntimeEnvironment.getApplication());
        DataParser parser = new DataParser(reader, 2, 44100, (short) 600, "0");
        // 40 start/stop rounds, each with a 5 ms pause, so stop always comes while the parser's
        // thread is running.
        Thread swipes = new Thread(() -> {
            for (int i = 0; i < 40; i++) {
                parser.start();
                try { Thread.sleep(5); } catch (InterruptedException e) {}   // the swipe, while the parser's thread runs
                parser.stop();
            }
        });
        // As a daemon, a thread stuck in a call does not keep the JVM alive after the test.
        swipes.setDaemon(true);
        swipes.start();
        // join gives up after 10 seconds, and isAlive then shows whether a call never returned.
        swipes.join(10000);
        reader.onDestroy();
        assertFalse("stop() still waits", swipes.isAlive());
    }

    @Test
    public void releaseReturnsWhileTheParserDecodes() throws Exception {
        SwipeHandler reader = new SwipeHandler(RuntimeEnvironment.getApplication());
        short[] audio = ReaderAudio.frame(";4276550012345678=2512?");
        Thread releases = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                // Each round a fresh parser is given 100 frames, then released at once, so release
                // comes while decoding is still going on.
                DataParser parser = new DataParser(reader, 2, 44100, (short) 600, "0");
                parser.start();
                for (int j = 0; j < 100; j++) parser.addSamples(audio);
                parser.release();   // as the capture does with the decoder it no longer needs
            }
        });
        releases.setDaemon(true);
        releases.start();
        releases.join(10000);
        reader.onDestroy();
        assertFalse("release() still waits", releases.isAlive());
    }

    @Test
    public void bluetoothReaderStoppedByItsHandlerEndsWithoutCrashing() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Threads started from a thread in this group join the group by default. This lets the
        // test count the reader's threads and collect their uncaught throwables.
        ThreadGroup group = new ThreadGroup("reader") {
            @Override public void uncaughtException(Thread t, Throwable e) { crashes.add(e); }
        };
        // The one-element array lets the handler lambda refer to the reader before the constructor
        // has returned.
        BluetoothReader[] reader = new BluetoothReader[1];
        // The handler stops the reader once it has the packet, while the reader is still on it.
        reader[0] = new BluetoothReader(data -> reader[0].stop(), new ByteArrayInputStream(new byte[] {37, 3, 0x41, 0x42}));
        Thread starter = new Thread(group, reader[0]::start);
        starter.start();
        starter.join();
        // Waits at most 100 × 20 ms = 2 s for the group's threads to end.
        for (int i = 0; i < 100 && group.activeCount() > 0; i++) Thread.sleep(20);
        assertEquals(0, group.activeCount());
        // An empty list prints as "[]", so a failure message shows any throwable that was caught.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void bluetoothReaderStopsReadingAtTheEndOfTheStream() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        ByteArrayInputStream wire = new ByteArrayInputStream(new byte[] {37, 3, 0x41, 0x42}) {
            // Counting each read call shows whether the reader goes on reading after the stream
            // has ended.
            @Override public synchronized int read(byte[] b, int off, int len) {
                reads.incrementAndGet();
                return super.read(b, off, len);
            }
        };
        LinkedBlockingQueue<String> packets = new LinkedBlockingQueue<>();
        new BluetoothReader(packets::add, wire).start();
        assertEquals("41 42", packets.poll(5, TimeUnit.SECONDS));
        // The pause gives a further read time to happen and be counted.
        Thread.sleep(300);
        // One read returns the packet and the next returns -1 at the end of the stream; a third
        // read would mean the loop went on.
        assertEquals("the packet, then the end", 2, reads.get());
    }

    /** The characters of the hex bytes the reader sent, up to the zero padding. */
    static String text(String hex) {
        StringBuilder s = new StringBuilder();
        // Splits on spaces, drops "00" padding bytes and turns each hex pair into a character; for
        // example, "41 42 00" becomes "AB".
        for (String b : hex.split(" ")) if (!b.equals("00")) s.append((char) Integer.parseInt(b, 16));
        return s.toString();
    }
}
