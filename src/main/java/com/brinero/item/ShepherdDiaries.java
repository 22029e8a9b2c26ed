/*
 * Builds book item stacks that carry fixed diary texts from four pools: common and rare shepherd
 * diaries, plus common and rare Renav diaries. createRandom picks from the common shepherd pool.
 * createAnyShepherd first tests one roll against rare slices sized by a config chance.
 * createRenavDrop stacks fixed common and rare slices on a single roll and can return nothing.
 * Every path ends in createBook, which writes the name, title, author, generation and page list,
 * and uses splitPages and findSplitPoint to cut the text into pages of about MAX_PAGE_LENGTH
 * characters.
 */
package com.brinero.item;

import com.brinero.config.ShepherdConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ShepherdDiaries {
    /**
     * Target page length for splitting. A page can reach 231 characters when a sentence ends
     * exactly at index 230, because the cut goes after the punctuation.
     */
    private static final int MAX_PAGE_LENGTH = 230;

    /**
     * Fifteen entries, each holding an item name, a book title and a text block. Text blocks drop
     * their shared indentation, and createBook strips the trailing newline.
     */
    private static final Diary[] DIARIES = {
        new Diary("Rain-Soaked Diary", "Wet Grass", """
            Spring. It rained for days. Mother was giving birth. The baby came too early. Blood on the bed. The midwife shook her head. The baby came out quiet. Mother didn't open her eyes again. Father sat by the fire all night. He didn't move. I took the sheep out at dawn. The grass was wet. My boots sank in the mud. I pulled them out. I counted the sheep. All there. I counted again. Still all there.
            """),
        new Diary("Warm Stove Note", "Honey Bread", """
            Winter. I was small. My hands were cold. Grandmother sat me by the stove. She wrapped a wool blanket around me. She said, here, little lamb, warm yourself. She gave me a piece of bread with honey. I asked why I got honey. She said, because you are the only one who helps me with the sheep without being asked. I didn't understand then. Now I do.
            """),
        new Diary("Oak-Buried Diary", "Under the Old Oak", """
            Summer. I came back with the sheep at dusk. The door was open. Grandmother was on the floor by the stove. Blood on her head. Blood on the stones. The pot on the stove was dry. The bottom was red hot. A neighbor said strangers came in the afternoon. He heard things breaking. He didn't come to look. I stood at the door for a long time. I buried her under the old oak. I dug for three hours. My hands blistered. The oak lost its leaves that autumn. It never grew back.
            """),
        new Diary("Faded Pond Page", "The Pond", """
            Summer. My sister took me to the woods. She said, come, I want to show you something. We walked until the trees got thick. Then she pointed. A small pond. Full of frogs. She laughed and said, I come here when I'm sad. She taught me to skip stones. I couldn't do it. She showed me how. She said, keep your wrist loose. I never got it right. But I kept trying. She never got tired of watching me fail. She just laughed. That was all.
            """),
        new Diary("Dusty Barn Note", "Her Shoes", """
            Late autumn. Strangers came to town. They knocked me down in the street. I lay in the mud. Two days later I found my sister in the barn. I knew what they did to her. Everyone knew. She used the new rope. I bought it for tying the sheep. I climbed up and cut her down. The rope was tight. I worked it loose with my fingers. I burned the pieces in the stove. Her shoes are still by the door. I pass them every morning. Sometimes I wipe the dust off. I don't know why.
            """),
        new Diary("Cold Birthday Page", "The Knife", """
            Autumn. My birthday. Father came home with something behind his back. He said, close your eyes. I closed them. He put a knife in my hand. Not a big one. A small one. For skinning rabbits. He said, you are a man now. You need your own blade. I held it. It was cold and heavy. I said thank you. He nodded. Then he went back to work. He didn't say much. But he came home. He remembered.
            """),
        new Diary("Tear-Stained Diary", "Bird Names", """
            Winter. I sat outside the house. I couldn't stop crying. She came down the road. She sat next to me. She didn't say anything for a long time. Then she put her hand on my back. She said it's not your fault. I told her I couldn't protect anyone. She said you're just a boy. She came back the next night. And the night after. She brought bread sometimes. She taught me the names of the birds. She said they always come back in spring. She showed me a scar on her hand. She said she fell when she was a child. I touched it. She didn't pull away. She told me about her mother. About the drinking. About the men who came to the house. She said she didn't talk about it. But she told me. She said she felt safe with me. I didn't understand why. I was nothing. But I believed her.
            """),
        new Diary("Smoke-Dimmed Note", "By the Fire", """
            Winter. She brought me to the village. She said, I want you to meet them. They are my friends. I didn't know what to do. I stood behind her. She pulled me forward. She said, don't be scared. They are good people. They nodded at me. I nodded back. We sat by the fire. They talked about the harvest. I said nothing. But she looked at me sometimes. And she smiled.
            """),
        new Diary("Creek-Washed Page", "The Hunter", """
            Spring. The snow melted. Father got into a fight with the hunters. He came home with a broken arm. I couldn't sleep. I kept seeing her face in my head. So I took the knife. I went to the hunter's house at midnight. I killed him. I killed his two sons. I walked home. My hands were red. I washed them in the creek. The water ran pink. I went to bed. I slept for the first time in weeks. But when I woke, I saw the look on her face. She knew. She was afraid of me. I tried to speak. She ran.
            """),
        new Diary("River Ferry Note", "The Ferry", """
            Summer. She stopped coming. I waited every night. Then I heard. Her mother sold her. Down the river. To the city. A street where men pay for girls who have no other way. I walked to the ferry. I counted my coins. Not enough. The boat left without me. I stood there until dark. I never told her I loved her. I thought I had time. I thought she would always be there. She taught me the names of the birds. She said they always come back. She never came back.
            """),
        new Diary("Grey-Coated Diary", "Grey Coats", """
            Summer again. The cannons came from the north. Soldiers ran through the streets all day. Father told me to hide in the cellar. I didn't. At dusk a group of men in grey coats came into the village. Father stood in the doorway. They hit him with their rifles. Then they shot him. He fell face down in the dirt. I took a gun from one of them. I fired many times. They fell. Several lay on the ground. One ran. I followed him.
            """),
        new Diary("Wheat-Stained Page", "The Wheat Field", """
            He ran into the wheat field. I walked after him. The wheat was tall. It reached above my waist. I kept walking. My boots filled with dirt. Then I heard him breathing. He was leaning against a bank. He saw me. He made a sound. I walked up to him. His face was covered in dirt and sweat. I fired once. Then I stood in the middle of the field. It was dark. The wind came. The wheat rustled. I stood there for a long time. Then I walked back to my father. I held him. His head was gone.
            """),
        new Diary("Rusted Gun Note", "One Bullet", """
            I found one bullet left. I put the barrel in my mouth. I tasted rust and powder. I pulled the trigger. Click. Nothing. I tried again. Nothing. I walked into the forest. I lay down. I slept. I woke up leaning against a tree. The gun was in my hands. I walked to a house by the woods. A man opened the door. He saw me. He screamed. I looked past him at the mirror on the wall. I saw a face I didn't know. Broken. Twisted. Not human. I laughed. I raised the gun. When I walked out, the sun was rising. No one was left inside. I walked back into the woods. I have not left since.
            """),
        new Diary("Torn Forest Page", "The Girl in the Woods", """
            No date. I heard noise in the woods. A girl was running. Men behind her. She fell. They grabbed her hair. She screamed. I stepped out. They saw me. They ran. I shot them all. All of them. The girl was crying. She said, please, please don't. I touched her face. Just once. Then I walked away. She wasn't her. But she could have been.
            """),
        new Diary("Broken Confession", "No More Questions", """
            I wanted to protect. Mother. Grandmother. Sister. Her. Father. Everyone. I saved no one. I carried a knife. I carried a gun. I killed. But the ones I loved, I didn't save. I know what I did. I know I shouldn't have. But I stopped thinking about what I should and shouldn't do. I used to ask why. Now I don't ask. I just do. The forest takes me in. The sheep follow me. And if the world took everything I loved, why should I feel sorry for what I took from it? I didn't ask to become this. But I did. And I don't care anymore.
            """)
    };

    /**
     * Two entries. createAnyShepherd can pick either one, while createRare always returns the
     * first.
     */
    private static final Diary[] RARE_DIARIES = {
        new Diary("Freed Girl Diary", "She Was Free", """
            I found her. The city. The street. The room. She was on the floor. A man was yelling at her. He hit her. She did not cry. I hit him first. He fell. I put the gun in his mouth. He begged. I pulled the trigger. More came. Renav took care of them. I found the man who owned the place. I dragged him to her. I told him to write. He wrote. She signed. I made sure he wrote her free. Then I let Renav finish him. She was shaking. She looked at me. Her eyes were the same. I touched her face once. Then I left. I didn't say anything. I didn't need to. She was free. That was the only thing that ever mattered.
            """),
        new Diary("When I was a child", "When I was a child", """
            I love the birds in the woods.
            They sing.
            I love the sand by the sea.
            It is soft.
            I love the leaves in autumn.
            They are red.
            I love the world.
            I don't know if the world loves me back.
            But I love it anyway.
            """)
    };

    /**
     * Slice width per common Renav diary. Five entries give 0.5 of the roll.
     */
    private static final double RENAV_COMMON_DIARY_CHANCE = 0.10;
    /**
     * Slice width per rare Renav diary. Two entries give 0.1, stacked above the common 0.5, so
     * rolls from 0.6 up drop nothing (40%).
     */
    private static final double RENAV_RARE_DIARY_CHANCE = 0.05;

    /**
     * Five entries. Their order matters, because the index is taken from where the roll falls.
     */
    private static final Diary[] RENAV_COMMON_DIARIES = {
        new Diary("Blood-Warm Page", "The Hen", """
            The hen was warm. I held it. It moved. I twisted its neck. It stopped moving. I waited. It did not move again. I counted to a hundred. Still did not move. I put it down. I saw its leg twitch once. Then nothing. That was the first time. I wanted to see if it would come back. It didn't.
            """),
        new Diary("Grey Cat Note", "The Cat", """
            The cat was grey. It would not come near me. I waited. I held a piece of bread. It came. I grabbed it. It bit me. I did not let go. I held until it stopped moving. Its eyes stayed open. I touched them. They did not close. I kept it in my room for three days. Father found it. He hit me. I said nothing.
            """),
        new Diary("Stream-Red Page", "The Old Sheep", """
            The sheep was old. It could not walk fast. I followed it to the stream. I cut its throat with a stone. It took a long time. I sat and watched. The water turned red. I counted the bubbles until they stopped. I went home. No one asked where I was. The sheep was found the next day. They said wolves did it. I said nothing.
            """),
        new Diary("Wellside Note", "Thirty-Seven", """
            The man was not from the village. He was walking alone. I followed him. I did not know why. He sat by the well. I came up behind him. I had the knife in my pocket. I stabbed him. He turned around. His eyes were wide. He opened his mouth. I stabbed him again. And again. I lost count. I only stopped when he stopped moving. I stood there for a long time. I counted the wounds. Thirty-seven. I went home. I washed my hands. I did not sleep. I sat in the dark until morning. When they came for me, I did not run.
            """),
        new Diary("Cold Cell Page", "The Forest", """
            The cell was cold. I counted the stones every day. Same number. I found a piece of metal in my boot. I waited three months. I cut the chains. I killed the guard with his own key. I killed two more on my way out. I ran until my legs gave out. Then I walked. I did not stop. I went into the forest. I did not know why. I think I knew where I was going. When I saw him, I stopped. He was standing in the trees. His face was broken. He did not see me. I stepped closer. I said, brother. He turned. He looked at me. He did not speak. He did not raise his gun. I stayed. I have not left.
            """)
    };

    /**
     * Two entries, placed right after the common slices.
     */
    private static final Diary[] RENAV_RARE_DIARIES = {
        new Diary("Still Page", "Standing Still", """
            I don't know who I am. I know my name. I know what I look like. But that doesn't mean anything. I cut throats. I count numbers. I stand over bodies and wait for them to move again. They never do. I keep waiting anyway. I have never been happy. Not once. Not a single day. I killed a rabbit when I was six. I held its heart in my hand. It was still warm. It stopped beating while I was holding it. I thought--this is what it feels like to hold something that was alive. I couldn't think of anything that felt better. I've been trying to feel that again ever since. I never did. I never will. When I see him--my brother--I feel something. I don't know what it is. But it's not like the rabbit. It doesn't stop. It stays. I follow him because I don't know what else to do with myself. If I stop following, I will just be standing still again. I have been standing still my whole life. I am tired. But I can't stop. If I stop, there is nothing left. And I don't want to find out what nothing looks like.
            """),
        new Diary("My Brithday", "My Brithday", """
            I don't know why I went in. I saw the lights. I saw people sitting. Eating. Laughing. I thought--maybe I should try that. I sat down. A woman came. She asked what I wanted. I didn't know what to say. I pointed at a picture. A cake. She brought it. It was sweet. Too sweet. I ate it anyway. I looked around. Everyone was talking. No one was alone. I sat there. I didn't talk. No one talked to me. I didn't mind. I didn't mind. Then I felt something. Wet. On my face. I touched it. It was water. I didn't know why it was there. I kept eating. The cake was gone. I left money on the table. I walked out. I don't think I will go back. I don't think I was supposed to be there in the first place.
            """)
    };

    /**
     * Only static factories, so no instances are made.
     */
    private ShepherdDiaries() {
    }

    public static ItemStack createRandom(RandomSource random) {
        // The draw is bounded by DIARIES.length, so adding or removing entries needs no other
        // change.
        Diary diary = DIARIES[random.m_188503_(DIARIES.length)];
        return createBook(diary);
    }

    public static ItemStack createAnyShepherd(RandomSource random) {
        // Each rare diary gets its own slice of the roll; anything above falls back to a common one
        double roll = random.m_188500_();
        // Example: a chance of 0.02 gives rareTotal 0.04. A roll of 0.03 gives index (int) 1.5 =
        // 1, the second rare diary. A chance of 0 makes rareTotal 0, so the branch never runs and
        // nothing divides by zero. A chance of 0.5 or more makes rareTotal at least 1, so every
        // call returns a rare diary.
        double rareChance = ShepherdConfig.RARE_NOTE_DROP_CHANCE.get();
        double rareTotal = RARE_DIARIES.length * rareChance;
        if (roll < rareTotal) {
            // The clamp keeps the index inside the array if floating-point rounding pushes the
            // quotient up to the array length.
            int index = Math.min(RARE_DIARIES.length - 1, (int) (roll / rareChance));
            return createBook(RARE_DIARIES[index]);
        }
        // The common index comes from a fresh draw, not from the roll used above.
        return createRandom(random);
    }

    public static ItemStack createRare() {
        return createBook(RARE_DIARIES[0]);
    }

    public static Optional<ItemStack> createRenavDrop(RandomSource random) {
        // One roll covers the common slices first, then the rare slices stacked above them
        double roll = random.m_188500_();
        double commonTotal = RENAV_COMMON_DIARIES.length * RENAV_COMMON_DIARY_CHANCE;
        if (roll < commonTotal) {
            // Example: a roll of 0.37 gives 3.7, so index 3, the fourth common entry. The clamp
            // covers a roll just under 0.5 whose quotient rounds to 5.
            int index = Math.min(RENAV_COMMON_DIARIES.length - 1, (int) (roll / RENAV_COMMON_DIARY_CHANCE));
            return Optional.of(createBook(RENAV_COMMON_DIARIES[index], "Renav"));
        }

        // Shifts the roll so the rare slices start at zero. Example: a roll of 0.57 gives rareRoll
        // 0.07 and index (int) 1.4 = 1, the second rare entry.
        double rareRoll = roll - commonTotal;
        double rareTotal = RENAV_RARE_DIARIES.length * RENAV_RARE_DIARY_CHANCE;
        if (rareRoll < rareTotal) {
            int index = Math.min(RENAV_RARE_DIARIES.length - 1, (int) (rareRoll / RENAV_RARE_DIARY_CHANCE));
            return Optional.of(createBook(RENAV_RARE_DIARIES[index], "Renav"));
        }

        // Reached for rolls from 0.6 up, so callers must handle an empty result.
        return Optional.empty();
    }

    private static ItemStack createBook(Diary diary) {
        // Shepherd diaries carry this author; Renav drops pass "Renav" instead.
        return createBook(diary, "The Shepherd");
    }

    private static ItemStack createBook(Diary diary, String author) {
        ItemStack stack = new ItemStack(Items.f_42615_);
        // The visible item name comes from itemName and is separate from the "title" tag written
        // below.
        stack.m_41714_(Component.m_237113_(diary.itemName()));

        // The stack's tag is written into in place, so every following entry ends up on the
        // returned stack.
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_("title", diary.title());
        tag.m_128359_("author", author);
        tag.m_128405_("generation", 2);

        ListTag pages = new ListTag();
        // Stripping first keeps the text block's edge whitespace out of the length checks and
        // avoids a blank last page.
        for (String page : splitPages(diary.content().strip())) {
            // Each page is stored as a string tag holding the Serializer output of a literal
            // component, not the raw text.
            pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(page))));
        }
        // An empty or blank content produces an empty list here rather than a list with one blank
        // page.
        tag.m_128365_("pages", pages);
        return stack;
    }

    private static List<String> splitPages(String content) {
        List<String> pages = new ArrayList<>();
        String remaining = content;
        // Only text longer than the limit is cut, which also keeps charAt(MAX_PAGE_LENGTH) in
        // findSplitPoint inside the string. Each cut removes at least one character, so the loop
        // always ends.
        while (remaining.length() > MAX_PAGE_LENGTH) {
            int splitAt = findSplitPoint(remaining);
            // Both sides are stripped, so the space after a sentence does not start the next page.
            pages.add(remaining.substring(0, splitAt).strip());
            remaining = remaining.substring(splitAt).strip();
        }
        // The remainder can be blank after stripping when the text ended exactly at a cut.
        if (!remaining.isBlank()) {
            pages.add(remaining);
        }
        return pages;
    }

    // Prefers ending a page after a sentence, otherwise at the last space, otherwise hard at the limit
    private static int findSplitPoint(String text) {
        // With the limit at 230 this is 115. A sentence end counts only between indices 115 and
        // 230, so a sentence-based cut leaves a page of at least 116 characters.
        int searchStart = Math.min(MAX_PAGE_LENGTH, 115);
        int splitAt = -1;
        // Scanning backward from the limit finds the latest sentence end, so each page holds as
        // much as it can. Example: a '.' at 200 with none from 201 to 230 gives a split at 201.
        for (int i = MAX_PAGE_LENGTH; i >= searchStart; i--) {
            char current = text.charAt(i);
            if (current == '.' || current == '!' || current == '?') {
                // The +1 keeps the punctuation mark on the current page.
                splitAt = i + 1;
                break;
            }
        }
        if (splitAt > 0) {
            return splitAt;
        }

        // The space search also runs backward from index 230. Requiring a result above 0 rules out
        // a cut at 0, which would give an empty page. With no usable space, the cut falls at 230,
        // even in the middle of a word.
        int fallback = text.lastIndexOf(' ', MAX_PAGE_LENGTH);
        return fallback > 0 ? fallback : MAX_PAGE_LENGTH;
    }

    /**
     * Holds the display name, the book title and the raw text before it is stripped and split into
     * pages.
     */
    private record Diary(String itemName, String title, String content) {
    }
}
