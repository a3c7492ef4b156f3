package com.jalnobex.zance;

/**
 * An observer of the audio cache that a screen keeps while the cache service is connected. The
 * screen drops it when the service disconnects.
 */
final class CacheObserver
{
}
