package ru.drarelor.merchant;

/**
 * Working mode of the app: standard, or emergency while cash payments are kept offline.
 */
public enum AppMode {
    standard,
    emergency;

    /**
     * The mode with this name; standard for null or an unknown name.
     */
    public static AppMode fromString(String name) {
        // Names match case-sensitively, so "Emergency" gives standard.
        for (AppMode mode : values())
            if (mode.name().equals(name)) return mode;
        return standard;
    }
}
