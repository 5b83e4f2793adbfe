/*
 * One method per ratio mode; nextRatio calls exactly one of them on each call.
 */
package net.prisario.config;

/**
 * Called by {@link RateDialog#nextRatio(RateCallback)} with the ratio mode it moved to.
 */
public interface RateCallback {

    void onSquareRatio();

    void onRectRatio();

    void onFullRatio();
}
