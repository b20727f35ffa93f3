package com.garnetec.aicompanion.client;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a player's outgoing chat line for a craft order (&lt;NPC名&gt; &lt;item&gt; &lt;数&gt;個 作成して)
 * against the set of {@link Companion}s the player owns. Pure Java — no
 * Minecraft/NeoForge types.
 *
 * <p>A message that does not address one of the player's companions, or carries no
 * craft verb, is reported as {@link Status#PASS_THROUGH} — just ordinary chat.
 */
public final class CraftOrderParser {

    /** The upper bound for an order quantity (one stack). */
    public static final int MAX_COUNT = 64;

    private static final String SEPARATORS = "、。,.:：\u3000 ";
    private static final String EDGE_PARTICLES = "をのがはへにと・,、。. 　";

    /**
     * Craft verbs. Matching is by containment, so the verb may sit anywhere in the
     * body (a Latin verb only as a whole word, never inside an item name such as
     * "crafting table"); on a tie at the same position the longer verb wins.
     */
    private static final String[] CRAFT_VERBS = {
        "作成して", "クラフトして", "つくって", "作成", "クラフト", "作って", "つくる", "作れ", "作る"
        , "create", "build", "craft", "make"
    };

    /** Count patterns, most-specific first: "<n>個" / "x<n>" style, or a bare "<n>". */
    private static final Pattern COUNT_PATTERN = Pattern.compile(
            "(\\d+)\\s*(?:個|こ|つ|本|枚|セット)|[xX×*]\\s*(\\d+)|(\\d+)");

    private CraftOrderParser() {
    }

    /** One owned companion an order can address, by its {@code name}. */
    public record Companion(UUID uuid, String name) {
    }

    public enum Status {
        /** Not addressed at an owned companion / no craft verb — leave it as ordinary chat. */
        PASS_THROUGH,
        /** A fully-parsed craft order to dispatch to {@link Result#targetId()}. */
        ACCEPTED,
        /** Addressed, but as an order that must be rejected rather than dispatched. */
        REJECTED
    }

    /** Why a {@link Status#REJECTED} order was rejected. */
    public enum Reject {
        /** Two or more owned companions tie for the longest matching NPC name. */
        NPC_NAME_AMBIGUOUS,
        /** Addressed to a companion but no item phrase remained after the NPC name, count, and verb were removed. */
        EMPTY_PHRASE
    }

    /**
     * @param targetId                  set only for {@link Status#ACCEPTED}
     * @param phrase                    set only for {@link Status#ACCEPTED}; normalized, not yet item-resolved
     * @param count                     set only for {@link Status#ACCEPTED}; defaults to 1 when no count was given
     * @param reject                    set only for {@link Status#REJECTED}
     * @param candidates                set only for {@link Status#REJECTED} with {@link Reject#NPC_NAME_AMBIGUOUS}
     */
    public record Result(
            Status status,
            UUID targetId,
            String phrase,
            int count,
            Reject reject,
            List<String> candidates
    ) {
        static Result passThrough() {
            return new Result(Status.PASS_THROUGH, null, null, 0, null, List.of());
        }

        static Result accepted(UUID targetId, String phrase, int count) {
            return new Result(Status.ACCEPTED, targetId, phrase, count, null, List.of());
        }

        static Result rejected(Reject reject, List<String> candidates) {
            return new Result(Status.REJECTED, null, null, 0, reject, List.copyOf(candidates));
        }
    }

    /**
     * @param rawMessage        the player's outgoing chat line, exactly as they typed it
     * @param ownedCompanions   the companions the player owns, in any order
     */
    public static Result parse(String rawMessage, List<Companion> ownedCompanions) {
        // Null input or no owned companions means nothing can be addressed.
        if (rawMessage == null || ownedCompanions == null || ownedCompanions.isEmpty()) {
            return Result.passThrough();
        }
        // Message and names go through the same normalization, so width and case differences
        // (full-width "ＡＬＩＣＥ" vs "alice") still match.
        String msg = normalize(rawMessage);
        if (msg.isEmpty()) {
            return Result.passThrough();
        }

        // Longest-prefix NPC-name match: of every owned companion whose name the
        // message starts with, only the longest length can be the intended target.
        List<Companion> matches = new ArrayList<>();
        int maxLen = 0;
        for (Companion companion : ownedCompanions) {
            String name = companion.name() == null ? "" : normalize(companion.name());
            // No separator is required after the name, so a name that is a prefix of a longer one
            // matches too. The longest-length filter below settles that.
            if (!name.isEmpty() && msg.startsWith(name)) {
                matches.add(companion);
                maxLen = Math.max(maxLen, name.length());
            }
        }
        if (matches.isEmpty()) {
            return Result.passThrough();
        }
        List<Companion> longest = new ArrayList<>();
        for (Companion c : matches) {
            // Only matched companions reach here, so c.name() is non-null.
            if (normalize(c.name()).length() == maxLen) {
                longest.add(c);
            }
        }
        if (longest.size() > 1) {
            // Equal-length name collisions: ask rather than guess.
            List<String> names = new ArrayList<>();
            for (Companion c : longest) {
                // Candidates are listed with their names as typed, not normalized.
                names.add(c.name());
            }
            return Result.rejected(Reject.NPC_NAME_AMBIGUOUS, names);
        }
        Companion target = longest.get(0);

        String rest = msg.substring(normalize(target.name()).length());

        // Drop one separator directly after the name.
        if (!rest.isEmpty() && SEPARATORS.indexOf(rest.charAt(0)) >= 0) {
            rest = rest.substring(1);
        }
        // Not an order for this companion at all (e.g. chatting to them) — leave untouched.
        String verb = firstVerb(rest);
        if (verb == null) {
            return Result.passThrough();
        }
        // Remove the verb (wherever it sits) so it never bleeds into the phrase.
        int vi = verbIndex(rest, verb);
        // Only this one occurrence is removed; a second copy of a verb stays in the phrase.
        rest = rest.substring(0, vi) + rest.substring(vi + verb.length());

        // Read the quantity: the last number found wins and every number is removed
        // from the phrase; oversized values are clamped.
        int count = 1;
        Matcher m = COUNT_PATTERN.matcher(rest);
        List<int[]> spans = new ArrayList<>();
        String lastDigits = null;
        // Example: "alice 鉄 2個 3 作って" leaves "鉄 2個 3 " after the verb. The matches are "2個" and
        // "3", so count is 3 and the phrase is "鉄". Digits inside an item name are removed as
        // well.
        while (m.find()) {
            // Exactly one of the three groups is set per match, the one for the alternative that
            // hit.
            lastDigits = m.group(1) != null ? m.group(1)
                    : (m.group(2) != null ? m.group(2) : m.group(3));
            spans.add(new int[] {m.start(), m.end()});
        }
        if (lastDigits != null) {
            count = clampCount(lastDigits);
            StringBuilder sb = new StringBuilder(rest);
            // Deleting from the last span backwards keeps earlier offsets valid.
            for (int i = spans.size() - 1; i >= 0; i--) {
                sb.delete(spans.get(i)[0], spans.get(i)[1]);
            }
            rest = sb.toString();
        }

        String phrase = trimEdges(rest);
        if (phrase.isEmpty()) {
            return Result.rejected(Reject.EMPTY_PHRASE, List.of());
        }
        return Result.accepted(target.uuid(), phrase, count);
    }

    /**
     * Earliest craft verb present, preferring the longer verb on a tie so a match
     * never leaves a truncated verb fragment behind (e.g. 作成して over 作成).
     */
    private static String firstVerb(String rest) {
        String best = null;
        int bestIdx = Integer.MAX_VALUE;
        for (String v : CRAFT_VERBS) {
            int i = verbIndex(rest, v);
            // An earlier index always wins, even for a shorter verb. Length only breaks ties at
            // the same index.
            if (i >= 0 && (i < bestIdx || (i == bestIdx && best != null && v.length() > best.length()))) {
                best = v;
                bestIdx = i;
            }
        }
        return best;
    }

    /** First index of the verb in {@code rest} that is not inside a longer Latin word, or -1. */
    private static int verbIndex(String rest, String v) {
        int i = rest.indexOf(v);
        // The word check applies only to verbs starting with an ASCII char. Only lowercase ASCII
        // letters count as word chars, since input is already lowercased: "crafting" is skipped,
        // while "craft3" still matches.
        while (i >= 0 && v.charAt(0) < 0x80 && (isLatinLetter(rest, i - 1) || isLatinLetter(rest, i + v.length()))) {
            i = rest.indexOf(v, i + 1);
        }
        return i;
    }

    private static boolean isLatinLetter(String s, int i) {
        return i >= 0 && i < s.length() && s.charAt(i) >= 'a' && s.charAt(i) <= 'z';
    }

    /** Digits → clamped int in [1, {@link #MAX_COUNT}]. */
    private static int clampCount(String digits) {
        try {
            long n = Long.parseLong(digits);
            // The pattern only captures digits, so n is never negative; 0 becomes 1.
            if (n < 1) return 1; // "0個" -> minimum meaningful order
            return (int) Math.min(n, MAX_COUNT);
        } catch (NumberFormatException e) {
            // Example: a 20-digit count exceeds long range and becomes 64.
            return MAX_COUNT; // digit strings too long for a long
        }
    }

    /**
     * Strips particles from both ends only, never from the middle: "の鉄のツルハシを" -> "鉄のツルハシ".
     */
    private static String trimEdges(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && EDGE_PARTICLES.indexOf(s.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && EDGE_PARTICLES.indexOf(s.charAt(end - 1)) >= 0) {
            end--;
        }
        return s.substring(start, end);
    }

    /** NFKC + lowercase + trim, with internal runs of whitespace collapsed to a single ASCII space. */
    static String normalize(String s) {
        if (s == null) {
            return "";
        }
        // NFKC runs before lowercasing, folding full-width letters and digits to ASCII first. \s
        // matches only ASCII whitespace, so a run of spaces and tabs becomes one space.
        String n = Normalizer.normalize(s, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).trim();
        return n.replaceAll("\\s+", " ");
    }
}
