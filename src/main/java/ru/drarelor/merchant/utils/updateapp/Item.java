/*
 * Immutable title and description pair for one change in a build's list; both are stored as given,
 * without checks.
 */
package ru.drarelor.merchant.utils.updateapp;

/**
 * One change listed in a build.
 */
public class Item {

    private final String title;
    private final String description;

    public Item(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
