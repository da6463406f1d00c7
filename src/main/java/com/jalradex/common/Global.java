/*
 * Holds one shared DoubleArrayAllocator, created when the class loads and reachable through
 * Global.ALLOCATOR.
 */
package com.jalradex.common;

import com.jalradex.DoubleArrayAllocator;

public class Global
{
    public static final DoubleArrayAllocator ALLOCATOR = new DoubleArrayAllocator(2_066_000L);
}
