/*
 * Holds the tags read from a 0x0504 header in file order, keyed by tag number; the map is mutable
 * and filled directly by CCacheInputStream.readHeader.
 */
package com.ibm.security.krb5.internal.ccache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The header of a version 0x0504 credentials cache: its tags, each a tag
 * number and its data (tag 1, DeltaTime, holds the KDC time offset in
 * seconds and microseconds).
 */
public class CacheHeader {
    public final Map<Integer, byte[]> tags = new LinkedHashMap<Integer, byte[]>();
}
