/*
 * Connects AuctionHouse to Guildhall at runtime through reflection, so it needs no compile-time
 * dependency on that mod. discover checks that the mod is loaded and resolves the needed classes
 * and methods once, then wraps them in a ReflectionProvider. If the mod is absent or any lookup
 * fails, it returns GuildhallProvider.EMPTY, whose defaults report level 0 and ignore XP awards.
 * Each provider call fetches the guild service again and turns every reflective failure into that
 * same fallback.
 */
package com.zendalia.auctionhouse.integration;

import com.zendalia.auctionhouse.EchoesAuctionHouseMod;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;

/** Keeps AuctionHouse playable without Guildhall, while exposing its perks when present. */
public final class GuildhallIntegration {
   private GuildhallIntegration() {
   }

   public static GuildhallProvider discover() {
      // Checking the loader first avoids Class.forName on classes that cannot exist, and skips the
      // warning meant for a broken API.
      if (!FabricLoader.getInstance().isModLoaded("echoesguildhall")) {
         return GuildhallProvider.EMPTY;
      }
      try {
         Class<?> modClass = Class.forName("com.zendalia.guildhall.EchoesGuildhallMod");
         Class<?> serviceClass = Class.forName("com.zendalia.guildhall.guild.GuildService");
         Class<?> guildClass = Class.forName("com.zendalia.guildhall.guild.Guild");
         Method guildService = modClass.getMethod("guildService");
         Method guildFor = serviceClass.getMethod("guildFor", UUID.class);
         // getMethod needs the exact parameter types, so a Guildhall signature using Integer
         // instead of primitive int would fail here.
         Method awardActivityXp = serviceClass.getMethod("awardActivityXp", ServerPlayer.class, int.class, String.class);
         Method level = guildClass.getMethod("level");
         EchoesAuctionHouseMod.LOGGER.info("EchoesAuctionHouse connected to EchoesGuildhall perks.");
         return new ReflectionProvider(guildService, guildFor, awardActivityXp, level);
      } catch (ReflectiveOperationException exception) {
         EchoesAuctionHouseMod.LOGGER.warn("EchoesGuildhall was detected, but AuctionHouse could not connect to its API.", exception);
         return GuildhallProvider.EMPTY;
      }
   }

   private record ReflectionProvider(Method guildService, Method guildFor, Method awardActivityXp, Method level) implements GuildhallProvider {
      @Override
      public int guildLevel(ServerPlayer player) {
         try {
            Object service = service();
            if (service == null) {
               return 0;
            }
            Object value = guildFor.invoke(service, player.getUUID());
            // If guildFor returns a non-Optional, such as null, this falls back to level 0.
            if (!(value instanceof Optional<?> optional) || optional.isEmpty()) {
               return 0;
            }
            Object levelValue = level.invoke(optional.get());
            // A Long level of 7 becomes 7 through intValue, while a non-numeric result becomes 0.
            return levelValue instanceof Number number ? number.intValue() : 0;
         } catch (ReflectiveOperationException ignored) {
            return 0;
         }
      }

      @Override
      public void awardGuildXp(ServerPlayer player, int amount, String reason) {
         // Zero or negative amounts return before any reflective call.
         if (amount <= 0) {
            return;
         }
         try {
            Object service = service();
            if (service != null) {
               awardActivityXp.invoke(service, player, amount, reason);
            }
         } catch (ReflectiveOperationException ignored) {
         }
      }

      private Object service() throws ReflectiveOperationException {
         // The method is invoked with no receiver, so it is treated as a static accessor, and it
         // is looked up again on each call.
         return guildService.invoke(null);
      }
   }
}
