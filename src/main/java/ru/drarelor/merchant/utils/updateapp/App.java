package ru.drarelor.merchant.utils.updateapp;

/**
 * The update descriptor of the app: its latest build.
 */
public class App {

    private final Build build;

    public App(Build build) {
        this.build = build;
    }

    public Build getBuild() {
        return build;
    }

    @Override
    public String toString() {
        // Throws when build is null.
        return "App{" + build.getBuildVersion() + "}";
    }
}
