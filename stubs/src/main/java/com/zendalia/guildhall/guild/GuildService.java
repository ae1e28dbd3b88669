// Stand-in for the Guildhall mod's guild service: each player's guild, made by the first XP awarded.
package com.zendalia.guildhall.guild;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GuildService {
    private static final Logger LOGGER = LoggerFactory.getLogger("echoesguildhall");
    private final Map<UUID, Guild> guilds = new ConcurrentHashMap<>();

    public Optional<Guild> guildFor(UUID playerUuid) {
        return Optional.ofNullable(guilds.get(playerUuid));
    }

    public void awardActivityXp(ServerPlayer player, int amount, String reason) {
        guilds.computeIfAbsent(player.getUUID(), uuid -> new Guild()).addXp(amount);
        LOGGER.info("{} +{} guild XP ({})", player.getGameProfile().name(), amount, reason);
    }
}
