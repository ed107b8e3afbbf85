// Stand-in for Cobblemon's ErroredBattleStart: why a battle could not start.
package com.cobblemon.mod.common.battles;

import java.util.List;

public class ErroredBattleStart implements BattleStartResult {

    private final List<String> generalErrors;

    public ErroredBattleStart(List<String> generalErrors) {
        this.generalErrors = generalErrors;
    }

    public List<String> getGeneralErrors() { return generalErrors; }
}
