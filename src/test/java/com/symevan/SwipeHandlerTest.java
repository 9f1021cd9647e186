package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
        LinkedBlockingQueue<String> cardData = new LinkedBlockingQueue<>();
        SwipeHandler reader = new SwipeHandler(context);
        reader.addSwipeListener(new SwipeListener() {
            public void onConnected(SwipeEvent e) {}
            public void onDisconnected(SwipeEvent e) {}
            public void onStarted(SwipeEvent e) {}
            public void onStopped(SwipeEvent e) {}
            public void onReadData(SwipeEvent e) {}
            public void onParseData(SwipeEvent e) { cardData.add(e.getValue()); }
        });
        DataParser parser = new DataParser(reader, 2, 44100, (short) 600, "0");
        parser.start2();
        parser.addSamples(frame(";4276550012345678=2512?"));
        String data = cardData.poll(5, TimeUnit.SECONDS);
        reader.onDestroy();
        assertEquals(";4276550012345678=2512?", text(data));
    }

    @Test
    public void stopReturnsWhenTheParserIsStartedAndStoppedForEachSwipe() throws Exception {
        SwipeHandler reader = new SwipeHandler(RuntimeEnvironment.getApplication());
        DataParser parser = new DataParser(reader, 2, 44100, (short) 600, "0");
        Thread swipes = new Thread(() -> {
            for (int i = 0; i < 40; i++) {
                parser.start2();
                try { Thread.sleep(5); } catch (InterruptedException e) {}   // the swipe, while the parser's thread runs
                parser.stop();
            }
        });
        swipes.setDaemon(true);
        swipes.start();
        swipes.join(10000);
        reader.onDestroy();
        assertFalse("stop() still waits", swipes.isAlive());
    }

    /** The audio of one reader response carrying the given bytes (0x25, length, key bytes, data). */
    static short[] frame(String payload) {
        List<Integer> bytes = new ArrayList<>(List.of(0x25, payload.length() + 1, 0, (int) payload.charAt(0), 0));
        for (int i = 1; i < payload.length(); i++) bytes.add((int) payload.charAt(i));
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < 8; i++) widths.add(10);
        for (int b : bytes)
            for (int bit = 0; bit < 8; bit++)            // least significant bit first
                for (int p = 0; p < ((b >> bit & 1) == 1 ? 4 : 2); p++) widths.add((b >> bit & 1) == 1 ? 4 : 10);
        for (int i = 0; i < 8; i++) widths.add(10);
        List<Short> samples = new ArrayList<>();
        for (int i = 0; i < 100; i++) samples.add((short) 0);
        for (int i = 0; i < widths.size(); i++)
            for (int s = 0; s < widths.get(i); s++) samples.add((short) (i % 2 == 0 ? 10000 : -10000));
        short[] out = new short[samples.size()];
        for (int i = 0; i < out.length; i++) out[i] = samples.get(i);
        return out;
    }

    /** The characters of the hex bytes the reader sent, up to the zero padding. */
    static String text(String hex) {
        StringBuilder s = new StringBuilder();
        for (String b : hex.split(" ")) if (!b.equals("00")) s.append((char) Integer.parseInt(b, 16));
        return s.toString();
    }
}
