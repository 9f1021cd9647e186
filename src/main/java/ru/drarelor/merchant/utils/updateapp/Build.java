/*
 * Immutable holder for one published build's update information, as returned by App.getBuild().
 * The constructor sets every field once and getters only read them. Values are kept as given,
 * unchecked, so any may be null.
 */
package ru.drarelor.merchant.utils.updateapp;

import java.util.List;

/**
 * A published build: version, date, title, description and the list of changes.
 */
public class Build {

    private final String buildVersion;
    private final String buildDate;
    private final String title;
    private final String description;
    private final List<Item> items;

    public Build(String buildVersion, String buildDate, String title, String description, List<Item> items) {
        this.buildVersion = buildVersion;
        this.buildDate = buildDate;
        this.title = title;
        this.description = description;
        // The list is stored as passed, not copied, so later changes to it show through getItems.
        this.items = items;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<Item> getItems() {
        return items;
    }
}
