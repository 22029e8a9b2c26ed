// Stand-in for Minecraft's GoalSelector, written from the mod's calls (not the host's code).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Goals by priority (lower first). Each tick running goals that can't continue stop; a goal that
 * can be used starts when no running goal of the same or higher priority holds one of its flags,
 * and takes those flags from lower-priority goals, which stop; then the running goals tick.
 */
public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    public void m_25352_(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(entry -> entry.priority));
    }

    public void tick() {
        for (Entry entry : goals) {
            if (entry.running && !entry.goal.m_8045_()) {
                entry.stop();
            }
        }
        for (Entry entry : goals) {
            if (entry.running || !canTakeFlags(entry) || !entry.goal.m_8036_()) {
                continue;
            }
            for (Entry other : goals) {
                if (other.running && other.priority > entry.priority && shareFlag(entry, other)) {
                    other.stop();
                }
            }
            entry.running = true;
            entry.goal.m_8056_();
        }
        for (Entry entry : goals) {
            if (entry.running) {
                entry.goal.m_8037_();
            }
        }
    }

    private boolean canTakeFlags(Entry entry) {
        for (Entry other : goals) {
            if (other != entry && other.running && other.priority <= entry.priority && shareFlag(entry, other)) {
                return false;
            }
        }
        return true;
    }

    private static boolean shareFlag(Entry first, Entry second) {
        return first.goal.getFlags().stream().anyMatch(second.goal.getFlags()::contains);
    }

    private static final class Entry {
        private final int priority;
        private final Goal goal;
        private boolean running;

        private Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }

        private void stop() {
            running = false;
            goal.stop();
        }
    }
}
