package ru.drarelor.merchant.view.pages.reader;

/**
 * A screen that talks to a card reader and is told when the reader is plugged in or out.
 */
public interface ICardReader {

        /**
         * Called with true when the reader is plugged in, false when removed.
         */
        public void setDongleReady(boolean state);
}
