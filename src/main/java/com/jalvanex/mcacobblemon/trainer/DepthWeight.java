package com.jalvanex.mcacobblemon.trainer;

/** A depth-bucket key paired with the weight it currently carries for one trainer level. */
record DepthWeight(int depth, double weight) {}
