/*
 * Builds CompanionListResponsePayload summaries from roster snapshots, taken either from a live
 * entity or from stored data. All public entry points funnel into the private fromSnapshot. That
 * method converts tick times into whole seconds at 20 ticks per second, truncates the activity log
 * and assembles the nested records.
 */
package com.garnetec.aicompanion.network;

import com.garnetec.aicompanion.entity.ActivityLog;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.CompanionRosterSavedData;

import java.util.ArrayList;
import java.util.List;

public final class CompanionSummaryFactory {
    private CompanionSummaryFactory() {
    }

    /**
     * Takes a fresh snapshot of the entity, then treats it as live.
     */
    public static CompanionListResponsePayload.Summary fromEntity(CompanionEntity companion) {
        return fromLive(CompanionRosterSavedData.Snapshot.fromEntity(companion), companion);
    }

    /**
     * Live companions are tracked and use the entity's current display state ordinal. Log ages and
     * snapshot age are both measured against the snapshot's own tick, so the age always comes out
     * as zero.
     */
    public static CompanionListResponsePayload.Summary fromLive(CompanionRosterSavedData.Snapshot snapshot, CompanionEntity companion) {
        return fromSnapshot(snapshot, true, companion.getDisplayState().ordinal(), snapshot.updatedTick(), snapshot.updatedTick());
    }

    /**
     * For stored snapshots, log ages stay relative to the snapshot tick, while serverNow only
     * feeds the snapshot's age. For example, updatedTick 1000 and serverNow 2400 give
     * (2400-1000)/20 = 70 seconds when untracked.
     */
    public static CompanionListResponsePayload.Summary fromSnapshot(CompanionRosterSavedData.Snapshot snapshot, boolean tracked, int displayState, long serverNow) {
        return fromSnapshot(snapshot, tracked, displayState, snapshot.updatedTick(), serverNow);
    }

    private static CompanionListResponsePayload.Summary fromSnapshot(CompanionRosterSavedData.Snapshot snapshot, boolean tracked, int displayState, long logNow, long serverNow) {
        List<CompanionListResponsePayload.LogEntry> activityLog = new ArrayList<>();
        for (ActivityLog.Entry e : snapshot.activityLog()) {
            // Keeps the first MAX_LOG_ENTRIES entries in iteration order, so the list fits
            // Combat's list codec.
            if (activityLog.size() >= CompanionListResponsePayload.MAX_LOG_ENTRIES) break;
            // Age is in whole seconds, floored by integer division and clamped at zero. For
            // example, logNow 1000 and entry tick 610 give 390/20 = 19, and an entry tick after
            // logNow gives 0.
            activityLog.add(new CompanionListResponsePayload.LogEntry(e.id(), (int) Math.max(0L, (logNow - e.tick()) / 20L), e.kind(), e.label(), e.count()));
        }
        // tracked 的伴侣 ageSeconds 恒为 0, 其余按 serverNow 与快照更新时刻之差计算 (20 tick = 1 秒)
        int updatedAge = tracked ? 0 : (int) Math.max(0L, (serverNow - snapshot.updatedTick()) / 20L);

        List<CompanionListResponsePayload.ItemEntry> entries = new ArrayList<>();
        for (CompanionRosterSavedData.WorkEntry entry : snapshot.workEntries()) {
            entries.add(new CompanionListResponsePayload.ItemEntry(entry.label(), entry.count(), entry.current()));
        }
        // Work items are collected even when inactive but are used only when workActive is true;
        // otherwise the shared NONE placeholder is sent.
        CompanionListResponsePayload.WorkStatus workStatus = snapshot.workActive()
                ? new CompanionListResponsePayload.WorkStatus(true, snapshot.workModeName(), snapshot.storageRadius(), snapshot.visualizeRange(), entries)
                : CompanionListResponsePayload.WorkStatus.NONE;

        CompanionListResponsePayload.Meta meta = new CompanionListResponsePayload.Meta(
                snapshot.dimension(),
                workStatus,
                new CompanionListResponsePayload.Flags(snapshot.teleportFollowEnabled(), tracked, displayState, snapshot.craftLabel(), snapshot.craftRequested(), snapshot.craftProduced()),
                snapshot.skinId(),
                snapshot.roleName(),
                new CompanionListResponsePayload.Combat(snapshot.combatRangeName(), snapshot.shieldGuardHpRatio(), activityLog, updatedAge)
        );
        return new CompanionListResponsePayload.Summary(
                snapshot.id(),
                snapshot.displayName(),
                snapshot.health(),
                snapshot.maxHealth(),
                new CompanionListResponsePayload.Position(snapshot.x(), snapshot.y(), snapshot.z()),
                meta
        );
    }

}
