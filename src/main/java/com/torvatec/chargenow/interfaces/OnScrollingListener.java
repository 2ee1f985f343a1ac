package com.torvatec.chargenow.interfaces;

/**
 * Interface used to manage the scrolling of a layout.
 */
public interface OnScrollingListener {

    /**
     * Smooth the scrolling to the top.
     */
    void smoothScrollToTop();
}
