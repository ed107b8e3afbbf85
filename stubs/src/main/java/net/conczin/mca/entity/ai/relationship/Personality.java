// Stand-in for MCA's Personality: a villager's character.
package net.conczin.mca.entity.ai.relationship;

public enum Personality {
    ATHLETIC, FRIENDLY, EXTROVERTED, UPBEAT, PLAYFUL, GLOOMY, INTROVERTED, ANXIOUS, FLIRTY,
    SENSITIVE, PEACEFUL, GREEDY, CRABBY, ODD, RELAXED
}
