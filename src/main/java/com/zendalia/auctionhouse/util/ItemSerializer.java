/*
 * Turns item stacks into SNBT text and back using ItemStack.CODEC over NBT ops bound to the given
 * registries. encode throws when the codec fails, while decode returns ItemStack.EMPTY on any
 * failure.
 */
package com.zendalia.auctionhouse.util;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;

/** Converts item stacks to and from SNBT strings through the registry-aware item codec. */
public final class ItemSerializer {
   private ItemSerializer() {
   }

   public static String encode(ItemStack stack, HolderLookup.Provider registries) {
      RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
      return ItemStack.CODEC.encodeStart(ops, stack).getOrThrow().toString();
   }

   public static ItemStack decode(String data, HolderLookup.Provider registries) {
      try {
         RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
         // parseFully rejects trailing text, and malformed SNBT or an unknown item both end in the
         // catch. Callers therefore cannot tell a failed decode from an empty stack.
         return ItemStack.CODEC.parse(ops, TagParser.create(NbtOps.INSTANCE).parseFully(data)).getOrThrow();
      } catch (Exception exception) {
         return ItemStack.EMPTY;
      }
   }
}
