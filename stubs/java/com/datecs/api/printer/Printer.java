/*
 * Stand-in for the Datecs printer API (com.datecs.api.printer.Printer) that drives the DPP-250
 * receipt printer. There is no printer here: what would be printed is written as plain text to
 * the transcript, which can be read back.
 */
package com.datecs.api.printer;

import java.io.IOException;

/**
 * Prints text, tagged text ({br} breaks a line, other tags only set the layout), images and
 * paper feeds.
 */
public class Printer {

    /** What was printed: text, "[image WxH]" for each image and a line break for each feed. */
    public final StringBuilder transcript = new StringBuilder();

    /** The selected code table; reset() drops it, as it does on the printer. */
    private int codetable;

    public void reset() throws IOException {
        codetable = 0;
    }

    public void selectCodetable(int table) throws IOException {
        codetable = table;
    }

    public void printText(String text, String charset) throws IOException {
        // Code table 17 text arrives shifted down into 0xC0-0xFF; shift it back to Cyrillic.
        // Under another code table those characters stay as they are, as other glyphs.
        for (char c : text.toCharArray()) {
            transcript.append(codetable == 17 && c >= 0xC0 && c <= 0xFF ? (char) (c + 848) : c);
        }
    }

    public void printTaggedText(String text) throws IOException {
        printTaggedText(text, null);
    }

    public void printTaggedText(String text, String charset) throws IOException {
        printText(text.replace("{br}", "\n").replaceAll("\\{[a-z]+\\}", ""), charset);
    }

    public void feedPaper(int lines) throws IOException {
        transcript.append('\n');
    }

    public void printImage(int[] argb, int width, int height, int align, boolean dither) throws IOException {
        transcript.append("[image ").append(width).append('x').append(height).append("]\n");
    }
}
