package com.fenvabex.libpromo.tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's promo tracker (not rebuilt): an event is built, then start() records
 * and prints it instead of sending it to the maker's analytics.
 */
public class PromoteTracker {
    /** Every event started so far, as "moregame_entry ACTION ENTRY". */
    public static final List<String> tracked = new ArrayList<>();

    public static Event trackMoreGameEntry() {
        return new Event("moregame_entry");
    }

    public static class Event {
        private final String name;
        private String action = "";
        private String entry = "";

        private Event(String name) {
            this.name = name;
        }

        public Event click() {
            action = "click";
            return this;
        }

        public Event show() {
            action = "show";
            return this;
        }

        public Event entry(String entry) {
            this.entry = entry;
            return this;
        }

        public void start() {
            String event = name + " " + action + " " + entry;
            tracked.add(event);
            System.out.println("track: " + event);
        }
    }
}
