package com.valtarex.protocols.socket;

import java.util.LinkedHashMap;

/**
 * Cache of SSL contexts keyed by SSLContextKey, kept in access order.
 */
class SessionCache extends LinkedHashMap
{
    SessionCache(int initialCapacity, float loadFactor, boolean accessOrder)
    {
        super(initialCapacity, loadFactor, accessOrder);
    }
}
