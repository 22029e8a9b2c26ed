/*
 * Builds diary books directly through ShepherdDiaries with a RandomSource whose draws are fixed,
 * so each case picks a known book. The first test collects the diaries for indexes 0 to 14, the
 * rare one and a renav page, and checks how their text is cut into pages. The second maps roll
 * values onto the rare, common and renav slices and checks the names, title, author and generation
 * of the results. Each test starts a host first; the second also sets the rare drop chance in its
 * config.
 */
package com.brinero.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.TestWorld;
import com.brinero.item.ShepherdDiaries;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShepherdDiariesTest {
    /** A source whose every double roll is the given value and every int draw the given index. */
    private static RandomSource fixed(double roll, int index) {
        // The int override ignores bound, so index must fit whatever list the caller draws from.
        return new RandomSource(new Random()) {
            @Override
            public double m_188500_() {
                return roll;
            }

            @Override
            public int m_188503_(int bound) {
                return index;
            }
        };
    }

    private static String name(ItemStack book) {
        return book.getHoverName().getString();
    }

    private static List<String> pages(ItemStack book) {
        // Tag type 8 selects string entries; each entry is JSON whose "text" field holds the
        // page's words.
        ListTag tag = book.getTag().m_128437_("pages", 8);
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < tag.size(); i++) {
            pages.add(JsonParser.parseString(tag.m_128778_(i)).getAsJsonObject().get("text").getAsString());
        }
        return pages;
    }

    @Test
    void pagesEndAtTheLastSentenceBreakWithin230Characters(@TempDir Path gameDir) {
        // The host is started before any book is built.
        TestWorld.start(gameDir, "");
        List<ItemStack> books = new ArrayList<>();
        for (int index = 0; index < 15; index++) {
            books.add(ShepherdDiaries.createRandom(fixed(0.0, index)));
        }
        books.add(ShepherdDiaries.createRare());
        // Roll 0.5 falls in a renav slice, as the second test shows, so the Optional is present.
        books.add(ShepherdDiaries.createRenavDrop(fixed(0.5, 0)).orElseThrow());
        int split = 0;
        for (ItemStack book : books) {
            List<String> pages = pages(book);
            assertFalse(pages.isEmpty(), name(book));
            for (int i = 0; i < pages.size(); i++) {
                String page = pages.get(i);
                assertEquals(page.strip(), page, name(book));
                // Every page is capped at 231 characters, one more than the 230 used for the carry
                // check below.
                assertTrue(page.length() <= 231, name(book) + " page " + i + " has " + page.length());
                if (i + 1 < pages.size()) {
                    split++;
                    // A page before the last must exceed 115 characters, half of 230, and end on
                    // '.', '!' or '?'.
                    assertTrue(page.length() > 115 && ".!?".indexOf(page.charAt(page.length() - 1)) >= 0, page);
                    // No later sentence break fits: the text up to index 230 continues without one.
                    String carried = pages.get(i + 1).substring(0, Math.max(0, 230 - page.length()));
                    assertTrue(carried.chars().noneMatch(c -> ".!?".indexOf(c) >= 0), page + " | " + carried);
                }
            }
        }
        // More than 20 page breaks across the 17 books keep the checks above from passing with
        // almost nothing to check.
        assertTrue(split > 20, "only " + split + " splits");
        // createRare takes no random source, and its text is checked at both ends.
        List<String> freed = pages(ShepherdDiaries.createRare());
        assertTrue(freed.get(0).startsWith("I found her. The city."), freed.get(0));
        assertTrue(freed.get(freed.size() - 1).endsWith("That was the only thing that ever mattered."));
    }

    @Test
    void rollsFallIntoTheRareAndRenavSlices(@TempDir Path gameDir) {
        TestWorld.start(gameDir, "[drops]\nrare_note_drop_chance = 0.1\n");

        // Shepherd: rare slices of 0.1 each from the config, then a common diary by index
        ItemStack rare = ShepherdDiaries.createAnyShepherd(fixed(0.05, 9));
        assertEquals("Freed Girl Diary", name(rare));
        assertEquals("She Was Free", rare.getTag().m_128461_("title"));
        assertEquals("The Shepherd", rare.getTag().m_128461_("author"));
        assertEquals(2, rare.getTag().m_128451_("generation"));
        assertEquals("When I was a child", name(ShepherdDiaries.createAnyShepherd(fixed(0.15, 9))));
        assertEquals("Faded Pond Page", name(ShepherdDiaries.createAnyShepherd(fixed(0.2, 3))));

        // Renav: five common slices of 0.10, two rare of 0.05 above them, nothing from 0.60
        ItemStack common = ShepherdDiaries.createRenavDrop(fixed(0.23, 9)).orElseThrow();
        assertEquals("Stream-Red Page", name(common));
        assertEquals("Renav", common.getTag().m_128461_("author"));
        assertEquals("Cold Cell Page", name(ShepherdDiaries.createRenavDrop(fixed(0.49, 9)).orElseThrow()));
        assertEquals("Still Page", name(ShepherdDiaries.createRenavDrop(fixed(0.5, 9)).orElseThrow()));
        assertEquals("My Brithday", name(ShepherdDiaries.createRenavDrop(fixed(0.57, 9)).orElseThrow()));
        // Roll 0.61 is past the last slice, which ends at 0.60, so no book drops.
        assertEquals(Optional.empty(), ShepherdDiaries.createRenavDrop(fixed(0.61, 9)));
    }
}
