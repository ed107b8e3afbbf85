// Stand-in for Cobblemon's AddExperienceResult: the levels before and after experience was added.
package com.cobblemon.mod.common.pokemon;

public class AddExperienceResult {

    private final int oldLevel;
    private final int newLevel;
    private final int experienceAdded;

    public AddExperienceResult(int oldLevel, int newLevel, int experienceAdded) {
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
        this.experienceAdded = experienceAdded;
    }

    public int getOldLevel() { return oldLevel; }

    public int getNewLevel() { return newLevel; }

    public int getExperienceAdded() { return experienceAdded; }
}
