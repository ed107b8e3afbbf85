// Stand-in for Cobblemon's BattleStartResult: a battle that started, or the errors that stopped it.
package com.cobblemon.mod.common.battles;

public interface BattleStartResult {
}
