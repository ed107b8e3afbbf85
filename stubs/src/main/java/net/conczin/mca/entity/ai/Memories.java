// Stand-in for MCA's Memories: what a villager remembers of one player, here its hearts for them.
package net.conczin.mca.entity.ai;

public class Memories {

    private int hearts;

    public int getHearts() { return hearts; }

    public void setHearts(int hearts) { this.hearts = hearts; }
}
