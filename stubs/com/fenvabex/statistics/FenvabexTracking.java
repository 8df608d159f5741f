package com.fenvabex.statistics;

/** Stand-in for the maker's analytics (not rebuilt): nothing is tracked, so there is nothing to end. */
public class FenvabexTracking {
    public static void destroy() {
    }
}
