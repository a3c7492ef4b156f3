package com.jalnobex.zance;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on every call. They stay within the lower 16 bits, the range that
 * every API level accepts for a request code.
 */
final class UniqueIds
{
    private static final AtomicInteger lastId = new AtomicInteger((int)(System.currentTimeMillis() & 0x7fff));

    private UniqueIds() {}

    static int getAPIAdjustedUniqueID()
    {
        return lastId.incrementAndGet() & 0xffff;
    }
}
