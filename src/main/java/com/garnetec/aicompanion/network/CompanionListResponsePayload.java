/*
 * Defines a payload carrying a list of companion summaries, plus the nested records and stream
 * codecs that serialize each summary. Summary keeps identity, health and position on its top level
 * and groups everything else under Meta, which in turn nests WorkStatus, Flags and Combat. The
 * flat accessors on Summary and Meta reach through that nesting, so readers need not know the
 * grouping. Each codec is a StreamCodec.composite, which writes fields in the order its arguments
 * list them and reads them back in that same order, so both ends must share this exact layout.
 * String and list lengths are capped per field, and the caps are enforced during both encoding and
 * decoding.
 */
package com.garnetec.aicompanion.network;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CompanionListResponsePayload(List<Summary> companions) implements CustomPacketPayload {
    public static final Type<CompanionListResponsePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("aicompanion", "companion_list_response"));

    /**
     * At most 64 summaries fit in one payload; the list codec rejects a larger list, so more
     * companions than that fail to encode.
     */
    public static final StreamCodec<ByteBuf, CompanionListResponsePayload> STREAM_CODEC =
            StreamCodec.composite(
                    Summary.STREAM_CODEC.apply(ByteBufCodecs.list(64)),
                    CompanionListResponsePayload::companions,
                    CompanionListResponsePayload::new
            );

    /**
     * Shared cap on activity log entries: Combat's list codec uses it, and CompanionSummaryFactory
     * stops copying log entries once this many are collected.
     */
    public static final int MAX_LOG_ENTRIES = 30;

    public record Summary(
            UUID id,
            String displayName,
            float health,
            float maxHealth,
            Position position,
            Meta meta
    ) {
        /**
         * Wire layout, in order: a 16-byte UUID, a display name of at most 64 characters, health
         * and max health as 4-byte floats, then Position and Meta.
         */
        public static final StreamCodec<ByteBuf, Summary> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC,
                Summary::id,
                ByteBufCodecs.stringUtf8(64),
                Summary::displayName,
                ByteBufCodecs.FLOAT,
                Summary::health,
                ByteBufCodecs.FLOAT,
                Summary::maxHealth,
                Position.STREAM_CODEC,
                Summary::position,
                Meta.STREAM_CODEC,
                Summary::meta,
                Summary::new
        );

        // 平铺访问器: 实际存储收进 Meta 及其子记录
        public ResourceLocation dimension() { return meta.dimension(); }
        public WorkStatus workStatus() { return meta.workStatus(); }
        public boolean teleportFollowEnabled() { return meta.teleportFollowEnabled(); }
        public boolean tracked() { return meta.tracked(); }
        public int displayState() { return meta.displayState(); }
        public String craftLabel() { return meta.flags().craftLabel(); }
        public int craftRequested() { return meta.flags().craftRequested(); }
        public int craftProduced() { return meta.flags().craftProduced(); }
        public String skinId() { return meta.skinId(); }
        public String roleName() { return meta.roleName(); }
        public String combatRangeName() { return meta.combatRangeName(); }
        /**
         * The log list and its age both come from Combat; CompanionSummaryFactory sets
         * logUpdatedAgeSeconds to 0 for tracked companions.
         */
        public List<LogEntry> activityLog() { return meta.combat().activityLog(); }
        public int logUpdatedAgeSeconds() { return meta.combat().updatedAgeSeconds(); }
        public float shieldGuardRatio() { return meta.shieldGuardRatio(); }
    }

    /**
     * Three 8-byte doubles, 24 bytes on the wire, which keeps full coordinate precision.
     */
    public record Position(double x, double y, double z) {
        public static final StreamCodec<ByteBuf, Position> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.DOUBLE,
                Position::x,
                ByteBufCodecs.DOUBLE,
                Position::y,
                ByteBufCodecs.DOUBLE,
                Position::z,
                Position::new
        );
    }

    // Summary 的分组字段: dimension / workStatus / flags / skinId / roleName / combat
    public record Meta(ResourceLocation dimension, WorkStatus workStatus, Flags flags, String skinId, String roleName, Combat combat) {
        /**
         * skinId shares SetCompanionSkinPayload's length cap, so any skin id that payload accepts
         * also fits here; roleName is capped at 32 characters.
         */
        public static final StreamCodec<ByteBuf, Meta> STREAM_CODEC = StreamCodec.composite(
                ResourceLocation.STREAM_CODEC, Meta::dimension,
                WorkStatus.STREAM_CODEC, Meta::workStatus,
                Flags.STREAM_CODEC, Meta::flags,
                ByteBufCodecs.stringUtf8(SetCompanionSkinPayload.MAX_SKIN_ID_LENGTH), Meta::skinId,
                ByteBufCodecs.stringUtf8(32), Meta::roleName,
                Combat.STREAM_CODEC, Meta::combat,
                Meta::new);

        // 委托到 flags / combat 的访问器
        public boolean teleportFollowEnabled() { return flags.teleportFollowEnabled(); }
        public boolean tracked() { return flags.tracked(); }
        public int displayState() { return flags.displayState(); }
        public String combatRangeName() { return combat.rangeName(); }
        public float shieldGuardRatio() { return combat.shieldGuardRatio(); }
    }

    /**
     * rangeName is capped at 32 characters and the log at MAX_LOG_ENTRIES entries;
     * updatedAgeSeconds, as a VarInt, takes one byte up to 127 and two bytes up to 16383.
     */
    public record Combat(String rangeName, float shieldGuardRatio, List<LogEntry> activityLog, int updatedAgeSeconds) {
        public static final StreamCodec<ByteBuf, Combat> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32), Combat::rangeName,
                ByteBufCodecs.FLOAT, Combat::shieldGuardRatio,
                LogEntry.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_LOG_ENTRIES)), Combat::activityLog,
                ByteBufCodecs.VAR_INT, Combat::updatedAgeSeconds,
                Combat::new);
    }

    /**
     * Every int field here is a VarInt, so ages under 128 seconds take one byte; label is capped
     * at 64 characters.
     */
    public record LogEntry(int id, int ageSeconds, int kind, String label, int count) {
        public static final StreamCodec<ByteBuf, LogEntry> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, LogEntry::id,
                ByteBufCodecs.VAR_INT, LogEntry::ageSeconds,
                ByteBufCodecs.VAR_INT, LogEntry::kind,
                ByteBufCodecs.stringUtf8(64), LogEntry::label,
                ByteBufCodecs.VAR_INT, LogEntry::count,
                LogEntry::new);
    }

    /**
     * Groups the teleport, tracking and display flags with the craft progress fields; craftLabel
     * is capped at 64 characters.
     */
    public record Flags(boolean teleportFollowEnabled, boolean tracked, int displayState, String craftLabel, int craftRequested, int craftProduced) {
        // 显示状态未知时的占位值
        public static final int DISPLAY_STATE_UNKNOWN = -1;

        /**
         * displayState goes out as a VarInt, so DISPLAY_STATE_UNKNOWN (-1) costs five bytes, as
         * does any negative value, while small non-negative states cost one.
         */
        public static final StreamCodec<ByteBuf, Flags> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Flags::teleportFollowEnabled,
                ByteBufCodecs.BOOL, Flags::tracked,
                ByteBufCodecs.VAR_INT, Flags::displayState,
                ByteBufCodecs.stringUtf8(64), Flags::craftLabel,
                ByteBufCodecs.VAR_INT, Flags::craftRequested,
                ByteBufCodecs.VAR_INT, Flags::craftProduced,
                Flags::new);
    }

    /**
     * entries is capped at 5 items by its list codec, and modeLabel at 32 characters.
     */
    public record WorkStatus(boolean active, String modeLabel, int storageRadius, boolean visualizeRange, List<ItemEntry> entries) {
        public static final StreamCodec<ByteBuf, WorkStatus> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, WorkStatus::active,
                ByteBufCodecs.stringUtf8(32), WorkStatus::modeLabel,
                ByteBufCodecs.VAR_INT, WorkStatus::storageRadius,
                ByteBufCodecs.BOOL, WorkStatus::visualizeRange,
                ItemEntry.STREAM_CODEC.apply(ByteBufCodecs.list(5)), WorkStatus::entries,
                WorkStatus::new);
        /**
         * Shared placeholder for an inactive companion: an empty mode label, radius 0, no range
         * visualization and an immutable empty item list.
         */
        public static final WorkStatus NONE = new WorkStatus(false, "", 0, false, List.of());
    }

    /**
     * One work item line: a label of up to 64 characters plus two VarInt counters.
     */
    public record ItemEntry(String label, int count, int current) {
        public static final StreamCodec<ByteBuf, ItemEntry> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), ItemEntry::label,
                ByteBufCodecs.VAR_INT, ItemEntry::count,
                ByteBufCodecs.VAR_INT, ItemEntry::current,
                ItemEntry::new);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
