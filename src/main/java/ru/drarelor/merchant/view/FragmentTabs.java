package ru.drarelor.merchant.view;

/**
 * The history tabs screen (declined, approved, voided) that the intent creator names; a swipe
 * there moves between the tabs, as in TabsPager.
 */
public class FragmentTabs extends TabsPager {
}
