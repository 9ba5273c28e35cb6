package com.i2e1.swapp.events;

/**
 * Posted when the stored bookmarks changed.
 */
public class BookmarksChangedEvent {
}
