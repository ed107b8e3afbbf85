// Stand-in for Mojang brigadier's Command: what a command node runs, returning its result count.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {

    int run(CommandContext<S> context);
}
