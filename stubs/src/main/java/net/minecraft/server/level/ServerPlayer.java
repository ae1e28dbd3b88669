// Stand-in for Minecraft's ServerPlayer: an online player with an inventory, the messages they receive
// and the screen they have open. What they see is printed as "[NAME] text" and kept in messages.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Prediction;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

public class ServerPlayer extends Player {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public AbstractContainerMenu containerMenu;
    private final ServerLevel level;
    private final GameProfile profile;
    private final Inventory inventory = new Inventory() {
        @Override
        public boolean add(ItemStack stack) {
            ItemStack taken = stack.copy();
            boolean added = super.add(stack);
            taken.setCount(taken.getCount() - stack.getCount());
            if (!taken.isEmpty()) {
                see("inventory: + " + describe(taken));
            }
            return added;
        }

        @Override
        public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
            super.placeItemBackInInventory(stack, prediction);
            if (!stack.isEmpty()) {
                see("dropped: " + describe(stack));
            }
        }
    };
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        this.level = new ServerLevel(server);
        this.profile = profile;
    }

    public UUID getUUID() {
        return profile.id();
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public ServerLevel level() {
        return level;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getItem(Inventory.SELECTED_SLOT);
    }

    public void sendSystemMessage(Component message) {
        see(message.getString());
    }

    public void openMenu(MenuProvider provider) {
        // The menu id counts up without bound here, unlike Minecraft, which wraps it from 100 back
        // to 1, and a menu already open is not closed first.
        containerMenu = provider.createMenu(++containerCounter, inventory, this);
        see("screen: " + provider.getDisplayName().getString());
        if (containerMenu instanceof ChestMenu chest) {
            for (int slot = 0; slot < chest.getContainer().getContainerSize(); slot++) {
                ItemStack stack = chest.getContainer().getItem(slot);
                if (!stack.isEmpty()) {
                    see("  slot " + slot + ": " + describe(stack));
                    ItemLore lore = stack.get(DataComponents.LORE);
                    if (lore != null) {
                        lore.lines().forEach(line -> see("    " + line.getString()));
                    }
                }
            }
        }
    }

    public void closeContainer() {
        // Closing leaves null in this stub, unlike Minecraft, where containerMenu falls back to
        // the player's own inventory menu and is never null.
        containerMenu = null;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(level.getServer(), this);
    }

    private static String describe(ItemStack stack) {
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        return stack.getItem().id() + " x" + stack.getCount() + (name == null ? "" : " \"" + name.getString() + "\"");
    }

    private void see(String line) {
        messages.add(line);
        System.out.println("[" + profile.name() + "] " + line);
    }
}
