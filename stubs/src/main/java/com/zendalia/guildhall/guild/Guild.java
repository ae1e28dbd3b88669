// Stand-in for the Guildhall mod's guild: its XP, and a level for every 100 of it.
package com.zendalia.guildhall.guild;

import java.util.concurrent.atomic.AtomicInteger;

public final class Guild {
    private final AtomicInteger xp = new AtomicInteger();

    void addXp(int amount) {
        xp.addAndGet(amount);
    }

    public int level() {
        return xp.get() / 100;
    }
}
