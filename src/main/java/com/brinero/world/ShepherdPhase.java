/*
 * Ten phase constants, with NONE first; ordinals follow this declaration order.
 */
package com.brinero.world;

public enum ShepherdPhase {
    NONE,
    OBSERVATION_COUNTDOWN,
    OBSERVE,
    RETREAT,
    CHASE_COUNTDOWN,
    COMBAT_READY,
    COMBAT,
    STARE,
    FLEE,
    PATROL
}
