/*
 * Lists the same nine constants, in the same order, as ConfigReaderActivity's nested State enum.
 */
package ru.drarelor.merchant.view.pages.reader;

enum ConfigReaderActivityState {
        readerNotFound,
        connectingToReader,
        registering,
        registered,
        keysLoading,
        keysLoaded,
        configLoading,
        configLoaded,
        errorRead
}
