package com.zendalia.auctionhouse.integration;

import net.minecraft.server.level.ServerPlayer;

/** Optional guild perks; EMPTY falls back to the no-op defaults. */
public interface GuildhallProvider {
   /**
    * Overrides nothing, so every call uses the defaults: level 0 and no XP awarded.
    */
   GuildhallProvider EMPTY = new GuildhallProvider() {
   };

   default int guildLevel(ServerPlayer player) {
      return 0;
   }

   default void awardGuildXp(ServerPlayer player, int amount, String reason) {
   }
}
