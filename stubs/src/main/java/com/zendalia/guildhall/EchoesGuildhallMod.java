// Stand-in for the Guildhall mod, which can't be had here: only the members that the auction house finds
// by reflection. Its plain rule: a player's guild exists once the player has been awarded guild XP, and
// its level is that XP / 100.
package com.zendalia.guildhall;

import com.zendalia.guildhall.guild.GuildService;

public final class EchoesGuildhallMod {
    private static final GuildService GUILD_SERVICE = new GuildService();

    private EchoesGuildhallMod() {
    }

    public static GuildService guildService() {
        return GUILD_SERVICE;
    }
}
