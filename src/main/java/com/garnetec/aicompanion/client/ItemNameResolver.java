/*
 * Resolves a free-text item phrase to a registered item by comparing it with the normalized
 * display names of every registry entry except air. The phrase is normalized, split into tokens
 * with stop words dropped and short forms expanded. Each item then counts either as an exact match
 * (the whole phrase, the space-joined tokens, or their singular form) or as a match that contains
 * every token. Exact matches win over token matches: one hit gives RESOLVED, none gives NOT_FOUND,
 * and several give AMBIGUOUS with up to eight display names, shortest first.
 */
package com.garnetec.aicompanion.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 依頼文で参照されたアイテムを、表示名での検索で特定する。
 * 一意に決まらなければ AMBIGUOUS、見つからなければ NOT_FOUND を返す。
 */
public final class ItemNameResolver {

    private ItemNameResolver() {}

    /** AMBIGUOUS 時に返す候補名の最大数。 */
    private static final int MAX_CANDIDATES = 8;

    /** シノニム辞書: 依頼文でよく使われる表記 -> 正式名に含まれる形 */
    private static final String[][] SYNONYMS = {
        {"ダイヤ", "ダイヤモンド"},
        {"ネザ", "ネザライト"},
        {"レッスト", "レッドストーン"},
        {"レドスト", "レッドストーン"},
        {"エンチャ", "エンチャント"},
    };

    /** トークン区切り文字: の・ドット・半角カンマ・半角空白・全角空白・読点 */
    private static final String TOKEN_DELIMITERS = "の・, 　、";

    /** トークンとして扱わない語。 */
    private static final Set<String> STOP_TOKENS = Set.of("a", "an", "the", "of", "some", "me", "please");

    public enum Kind {
        RESOLVED,
        AMBIGUOUS,
        NOT_FOUND
    }

    /**
     * item is set only for RESOLVED and candidates is filled only for AMBIGUOUS; otherwise they
     * are null and an empty list.
     */
    public record Result(Kind kind, Item item, List<String> candidates) {}

    /**
     * 自然言語文字列からアイテムを特定する。正規化＋表示名の完全一致／AND部分一致で検索。
     */
    public static Result resolve(String phrase) {
        String target = CraftOrderParser.normalize(phrase);
        if (target.isEmpty()) return new Result(Kind.NOT_FOUND, null, List.of());
        List<String> tokens = tokenize(target);
        // Joining with single spaces lets a phrase split on other delimiters, such as the
        // full-width space, still equal a space-separated display name.
        String tokenJoined = String.join(" ", tokens);
        // singularize looks only at the end of the string, so only the last word changes; for
        // example a joined "diamond swords" is compared as "diamond sword".
        String tokenJoinedSingular = singularize(tokenJoined);

        List<Item> exact = new ArrayList<>();
        List<Item> tokenAnd = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            // A fresh stack is built for each item to read its hover name, which goes through the
            // same normalize as the phrase so both sides compare alike.
            String displayName = CraftOrderParser.normalize(new ItemStack(item).getHoverName().getString());
            if (displayName.isEmpty()) continue;

            if (displayName.equals(target)
                || displayName.equals(tokenJoined)
                || displayName.equals(tokenJoinedSingular)) {
                exact.add(item);
            } else if (containsAllTokens(displayName, tokens)) {
                tokenAnd.add(item);
            }
        }

        // Token matches are used only when no exact match exists, so a phrase equal to one name is
        // never reported as ambiguous with longer names that contain it.
        List<Item> pick = !exact.isEmpty() ? exact : tokenAnd;
        if (pick.isEmpty()) return new Result(Kind.NOT_FOUND, null, List.of());
        if (pick.size() == 1) return new Result(Kind.RESOLVED, pick.get(0), List.of());

        // 短い表示名を優先する。同じ長さなら登録順のまま（安定ソート）。
        pick.sort(Comparator.comparingInt(it -> new ItemStack(it).getHoverName().getString().length()));
        List<String> names = new ArrayList<>();
        // At most MAX_CANDIDATES names are returned; the match list itself is not trimmed.
        for (int i = 0; i < Math.min(MAX_CANDIDATES, pick.size()); i++) {
            names.add(new ItemStack(pick.get(i)).getHoverName().getString());
        }
        return new Result(Kind.AMBIGUOUS, null, names);
    }

    /**
     * 正規化済みの文字列を区切り文字「の」「・」「、」などでトークンに分解し、
     * ストップワードを除去、シノニムを正式名に置き換える。
     */
    private static List<String> tokenize(String target) {
        List<String> tokens = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < target.length(); i++) {
            char c = target.charAt(i);
            if (TOKEN_DELIMITERS.indexOf(c) >= 0) {
                addToken(tokens, cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        addToken(tokens, cur.toString());
        // This happens when every piece was empty or a stop word; for example an input of only
        // "the" becomes the single token "the".
        if (tokens.isEmpty()) {
            // トークンが残らなかった場合は、正規化済み入力全体を1トークンとして使う
            tokens.add(expandSynonyms(target));
        }
        return tokens;
    }

    private static void addToken(List<String> tokens, String raw) {
        // Empty pieces come from adjacent or trailing delimiters; stop words are matched against
        // the whole raw piece, before synonym expansion.
        if (raw.isEmpty() || STOP_TOKENS.contains(raw)) return;
        tokens.add(expandSynonyms(raw));
    }

    /** 英語複数形の単純な単数化。 */
    private static String singularize(String w) {
        // Checked in order: "berries" becomes "berry", "torches" becomes "torch", "bows" becomes
        // "bow", and "glass" stays as it is; the length guards keep short words such as "bus"
        // unchanged.
        if (w.length() > 4 && w.endsWith("ies")) {
            return w.substring(0, w.length() - 3) + "y";
        }
        if (w.length() > 4 && (w.endsWith("ches") || w.endsWith("shes") || w.endsWith("sses")
            || w.endsWith("xes") || w.endsWith("zes"))) {
            return w.substring(0, w.length() - 2);
        }
        if (w.length() > 3 && w.endsWith("s") && !w.endsWith("ss")) {
            return w.substring(0, w.length() - 1);
        }
        return w;
    }

    private static String expandSynonyms(String token) {
        String t = token;
        for (String[] pair : SYNONYMS) {
            // Skipping when the full form is already present prevents a double expansion. The
            // lookahead letter is the full form's character right after the short form; for
            // {"ダイヤ", "ダイヤモンド"} it is モ, which gives the pattern ダイヤ(?![ーモ]).
            if (t.contains(pair[0]) && !t.contains(pair[1])) {
                // 長音や正式名の続きが後に来る所 (ネザーラック、ネザライ) は長い語の一部なので置き換えない
                t = t.replaceAll(pair[0] + "(?![ー" + pair[1].charAt(pair[0].length()) + "])", pair[1]);
            }
        }
        return t;
    }

    /**
     * A token may match anywhere inside the name, not only as a whole word. An empty token list
     * would match every name, but tokenize never returns an empty list.
     */
    private static boolean containsAllTokens(String displayName, List<String> tokens) {
        for (String token : tokens) {
            // 単数形／複数形どちらの綴りでも表示名に含まれていればOK（「Miners」→「Miner」一致）
            if (!displayName.contains(token) && !displayName.contains(singularize(token))) {
                return false;
            }
        }
        return true;
    }
}
