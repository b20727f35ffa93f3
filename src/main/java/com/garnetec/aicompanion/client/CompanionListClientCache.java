/*
 * Holds the newest companion summary list from the server for client code to read. A counter rises
 * on each update, so readers can tell a new list arrived by comparing versions even when the
 * contents match.
 */
package com.garnetec.aicompanion.client;

import com.garnetec.aicompanion.network.CompanionListResponsePayload;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Client-side cache for the latest companion roster sent by the server.
 */
public final class CompanionListClientCache {
    /**
     * Starts as an empty list, so readers see no null before the first update.
     */
    private static volatile List<CompanionListResponsePayload.Summary> companions = List.of();
    private static final AtomicInteger VERSION = new AtomicInteger();

    private CompanionListClientCache() {
    }

    public static void update(List<CompanionListResponsePayload.Summary> newCompanions) {
        companions = newCompanions;
        // The version is bumped after the list is swapped in, so a reader that sees the new
        // version reads the new list.
        VERSION.incrementAndGet();
    }

    public static List<CompanionListResponsePayload.Summary> getCompanions() {
        return companions;
    }

    public static int getVersion() {
        return VERSION.get();
    }
}
