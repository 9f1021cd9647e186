package com.symevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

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
        parser.addSamples(ReaderAudio.frame(";4276550012345678=2512?"));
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

    /** The characters of the hex bytes the reader sent, up to the zero padding. */
    static String text(String hex) {
        StringBuilder s = new StringBuilder();
        for (String b : hex.split(" ")) if (!b.equals("00")) s.append((char) Integer.parseInt(b, 16));
        return s.toString();
    }
}
