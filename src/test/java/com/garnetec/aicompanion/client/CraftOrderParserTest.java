/*
 * Tests the pure chat parser that splits a line into a target companion, an item phrase and a
 * count, with no world needed. The owned list is given as UUID and name pairs. A result is either
 * accepted, passed through as ordinary chat, or rejected with a reason.
 */
package com.garnetec.aicompanion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CraftOrderParserTest {

    private static final UUID BOB = UUID.randomUUID();
    private static final UUID BOBBY = UUID.randomUUID();
    /**
     * "Bob" is a prefix of "Bobby", so the same list also shows which name wins when both could
     * match.
     */
    private static final List<CraftOrderParser.Companion> OWNED = List.of(
            new CraftOrderParser.Companion(BOB, "Bob"), new CraftOrderParser.Companion(BOBBY, "Bobby"));

    @Test
    void verbAnywhereLastNumberWinsAndIsClamped() {
        // The verb comes after the item and two numbers appear: the last one, 99 from "x99", is
        // taken and clamped down to 64.
        CraftOrderParser.Result r = CraftOrderParser.parse("Bob torch 3 craft x99", OWNED);
        assertEquals(CraftOrderParser.Status.ACCEPTED, r.status());
        assertEquals(BOB, r.targetId());
        assertEquals("torch", r.phrase());
        assertEquals(64, r.count());
        // A count of 0 is clamped up to 1, and a counter suffix on the number with a non-English
        // verb is still understood.
        assertEquals(1, CraftOrderParser.parse("Bob 0個 松明 作って", OWNED).count());
    }

    @Test
    void aVerbInsideTheItemNameIsNotTheVerb() {
        // "crafting" holds the word craft but is kept as part of the item phrase, and the trailing
        // "make" is taken as the verb.
        CraftOrderParser.Result r = CraftOrderParser.parse("Bob 2 crafting table make", OWNED);
        assertEquals("crafting table", r.phrase());
        assertEquals(2, r.count());
    }

    @Test
    void longestCompanionNameWins() {
        CraftOrderParser.Result r = CraftOrderParser.parse("Bobby craft 4 torch", OWNED);
        assertEquals(BOBBY, r.targetId());
        assertEquals(4, r.count());
    }

    @Test
    void ambiguousNameEmptyPhraseAndNoVerb() {
        // Two names that differ only in case both match "Bob", so the order is rejected and both
        // names are listed.
        List<CraftOrderParser.Companion> twins = List.of(
                new CraftOrderParser.Companion(BOB, "Bob"), new CraftOrderParser.Companion(BOBBY, "bob"));
        CraftOrderParser.Result ambiguous = CraftOrderParser.parse("Bob craft torch", twins);
        assertEquals(CraftOrderParser.Reject.NPC_NAME_AMBIGUOUS, ambiguous.reject());
        assertEquals(List.of("Bob", "bob"), ambiguous.candidates());
        // Once the name, verb and number are removed nothing is left, hence EMPTY_PHRASE.
        assertEquals(CraftOrderParser.Reject.EMPTY_PHRASE, CraftOrderParser.parse("Bob craft 3", OWNED).reject());
        // With no verb the line is ordinary chat, and so is a line with a name nobody owns.
        assertEquals(CraftOrderParser.Status.PASS_THROUGH, CraftOrderParser.parse("Bob hello there", OWNED).status());
        assertEquals(CraftOrderParser.Status.PASS_THROUGH, CraftOrderParser.parse("Alice craft torch", OWNED).status());
    }
}
