/*
 * Immutable pair of an asset path and its byte length, both public and final.
 */
package com.lanredex.container;

/** One file listed in a json_info asset: its path and its length in bytes. */
public final class AssetEntry {
    public final String name;
    public final long size;

    public AssetEntry(String name, long size) {
        this.name = name;
        this.size = size;
    }
}
