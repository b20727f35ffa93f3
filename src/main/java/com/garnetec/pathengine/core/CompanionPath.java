/*
 * Immutable planned route whose node list is copied when built. A single shared empty instance
 * stands for a failed plan.
 */
package com.garnetec.pathengine.core;

import java.util.List;

/**
 * 計画済みの経路。{@code nodes().get(0)} は開始セル。
 * ゴールに届かなかった場合はゴールに最も近づけるセルまでの部分経路になる。
 */
public record CompanionPath(List<CompanionPathNode> nodes, boolean reachedGoal) {

    private static final CompanionPath EMPTY = new CompanionPath(List.of(), false);

    public CompanionPath {
        // List.copyOf throws on a null list or null node, and later changes to the caller's list
        // are not seen here.
        nodes = List.copyOf(nodes);
    }

    /** 計画失敗(開始点すら無い)を表す空の経路。 */
    public static CompanionPath empty() {
        return EMPTY;
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }
}
