package com.fenvabex.libpromo;

/**
 * Stand-in for the maker's promo ad library (not rebuilt): what the more-games ad reports.
 */
public interface IPromoteAdListener {
    void onShown();

    void onClose();

    /** Does nothing; override what you need. */
    class PromoteAdDefaultListener implements IPromoteAdListener {
        @Override
        public void onShown() {
        }

        @Override
        public void onClose() {
        }
    }
}
