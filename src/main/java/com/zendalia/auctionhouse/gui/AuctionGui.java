/*
 * Builds server-side chest menus for browsing auction listings and a player's claims. openAuctions
 * and openClaims fetch a page from the auction manager asynchronously, then on the server thread
 * fill a 54-slot container with decoded items, add navigation buttons on the bottom row and open
 * it through AuctionScreenFactory. The resulting AuctionScreenHandler turns each server-side click
 * on those 54 slots into a call on that menu's ClickHandler, which reopens a menu for another
 * page, runs the echoes command, buys out a listing or moves a claimed item into the player's
 * inventory. Each handler keeps its own menu's slot map.
 */
package com.zendalia.auctionhouse.gui;

import com.zendalia.auctionhouse.EchoesAuctionHouseMod;
import com.zendalia.auctionhouse.auction.AuctionListing;
import com.zendalia.auctionhouse.auction.AuctionManager;
import com.zendalia.auctionhouse.auction.ClaimRecord;
import com.zendalia.auctionhouse.util.ItemSerializer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ItemLike;

public final class AuctionGui {

    /**
     * Bottom-row slots of the 9x6 chest used as buttons; listing and claim items fill slots from 0
     * upward, and the buttons are set after them, so a button wins any slot both would use.
     */
    private static final int PREVIOUS_SLOT = 45;
    private static final int REFRESH_SLOT = 49;
    private static final int HUB_SLOT = 51;
    private static final int NEXT_SLOT = 53;

    private final AuctionManager manager;

    public AuctionGui(AuctionManager manager) {
        this.manager = manager;
    }

    public void openAuctions(ServerPlayer player, int page) {
        // The page arrives on whatever thread completes the future, so building the container and
        // opening the menu are handed to the server's execute queue.
        manager.page(page).thenAccept(listings -> player.level().getServer().execute(() -> {
            SimpleContainer inventory = new SimpleContainer(54);
            Map<Integer, Long> listingSlots = new HashMap<>();
            // Stops at whichever is smaller, the fetched list or PAGE_SIZE, so a longer result
            // never fills more than one page's worth of slots.
            for (int index = 0; index < listings.size() && index < EchoesAuctionHouseMod.PAGE_SIZE; index++) {
                AuctionListing listing = listings.get(index);
                ItemStack stack = ItemSerializer.decode(listing.itemData(), player.level().getServer().registryAccess());
                // A listing whose item decodes to empty leaves its slot blank and unmapped, so a
                // click there does nothing.
                if (!stack.isEmpty()) {
                    // The auction lore is written onto a copy, and the slot index is mapped to the
                    // listing id that a click will buy out.
                    inventory.setItem(index, withAuctionLore(stack.copy(), listing));
                    listingSlots.put(index, listing.id());
                }
            }

            inventory.setItem(PREVIOUS_SLOT, namedButton(Items.ARROW, "Previous Page"));
            inventory.setItem(REFRESH_SLOT, namedButton(Items.EMERALD, "Refresh Auctions"));
            inventory.setItem(HUB_SLOT, namedButton(Items.NETHER_STAR, "Echoes Hub"));
            inventory.setItem(NEXT_SLOT, namedButton(Items.ARROW, "Next Page"));
            // The title shows page + 1, so page 0 reads as Page 1.
            player.openMenu(new AuctionScreenFactory(
                    Component.literal(EchoesAuctionHouseMod.config().auctionHouseName() + " - Page " + (page + 1)),
                    inventory,
                    new AuctionClickHandler(player, page, listingSlots)
            ));
        }));
    }

    public void openClaims(ServerPlayer player, int page) {
        // Mirrors openAuctions, but asks the manager for this player's claims and maps slots to
        // whole claim records, which the click handler needs both to hand the item over and to
        // delete the claim.
        manager.claims(player, page).thenAccept(claims -> player.level().getServer().execute(() -> {
            SimpleContainer inventory = new SimpleContainer(54);
            Map<Integer, ClaimRecord> claimSlots = new HashMap<>();
            for (int index = 0; index < claims.size() && index < EchoesAuctionHouseMod.PAGE_SIZE; index++) {
                ClaimRecord claim = claims.get(index);
                ItemStack stack = ItemSerializer.decode(claim.itemData(), player.level().getServer().registryAccess());
                if (!stack.isEmpty()) {
                    // Claim items are shown as they are, with no auction lore.
                    inventory.setItem(index, stack.copy());
                    claimSlots.put(index, claim);
                }
            }

            inventory.setItem(PREVIOUS_SLOT, namedButton(Items.ARROW, "Previous Page"));
            inventory.setItem(REFRESH_SLOT, namedButton(Items.CHEST, "Refresh Claims"));
            inventory.setItem(HUB_SLOT, namedButton(Items.NETHER_STAR, "Echoes Hub"));
            inventory.setItem(NEXT_SLOT, namedButton(Items.ARROW, "Next Page"));
            player.openMenu(new AuctionScreenFactory(
                    Component.literal(EchoesAuctionHouseMod.config().auctionHouseName() + " Claims - Page " + (page + 1)),
                    inventory,
                    new ClaimClickHandler(player, page, claimSlots)
            ));
        }));
    }

    /**
     * Buttons carry only a custom name; click handlers recognise them by slot index, not by item.
     */
    private static ItemStack namedButton(ItemLike item, String name) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    /**
     * Closes the current menu first, then runs the echoes command through the player's own command
     * source, as if the player had typed it.
     */
    private static void openHub(ServerPlayer player) {
        player.closeContainer();
        player.level().getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), "echoes");
    }

    /**
     * Builds the tooltip from any lore the item already had plus a blank separator, then the
     * auction id, seller, buyout price or None, current and next bid, the top bidder only when
     * there is a bid, time left and the click hint; the result replaces the LORE component.
     */
    private static ItemStack withAuctionLore(ItemStack stack, AuctionListing listing) {
        List<Component> lines = new ArrayList<>();
        ItemLore existingLore = stack.get(DataComponents.LORE);
        if (existingLore != null && !existingLore.lines().isEmpty()) {
            lines.addAll(existingLore.lines());
            lines.add(Component.empty());
        }

        lines.add(Component.literal("Auction #" + listing.id()).withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.literal("Seller: ").withStyle(ChatFormatting.GRAY).append(Component.literal(listing.sellerName()).withStyle(ChatFormatting.WHITE)));
        if (listing.hasBuyout()) {
            lines.add(Component.literal("Buyout: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(String.valueOf(listing.buyoutPrice())).withStyle(ChatFormatting.GOLD)));
        } else {
            lines.add(Component.literal("Buyout: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("None").withStyle(ChatFormatting.DARK_GRAY)));
        }
        lines.add(Component.literal("Current Bid: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.valueOf(listing.highestBid())).withStyle(ChatFormatting.AQUA)));
        lines.add(Component.literal("Next Bid: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.valueOf(listing.nextBidMinimum())).withStyle(ChatFormatting.AQUA)));
        if (listing.hasBid()) {
            lines.add(Component.literal("Top Bidder: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(listing.highestBidderName()).withStyle(ChatFormatting.WHITE)));
        }
        lines.add(Component.literal("Expires In: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(formatRemaining(listing.expiresAt())).withStyle(ChatFormatting.YELLOW)));
        lines.add(Component.literal("Click to buyout").withStyle(ChatFormatting.GREEN));
        stack.set(DataComponents.LORE, new ItemLore(lines));
        return stack;
    }

    /**
     * Shows remaining time coarsely: 1 day 2 hours 3 minutes left gives 1d 2h, 2 hours 5 minutes
     * gives 2h 5m, and anything under a minute, including an expiry already passed and clamped to
     * 0, gives 1m.
     */
    private static String formatRemaining(long expiresAt) {
        long millis = Math.max(0L, expiresAt - System.currentTimeMillis());
        Duration duration = Duration.ofMillis(millis);
        long days = duration.toDays();
        long hours = duration.toHoursPart();
        long minutes = duration.toMinutesPart();
        if (days > 0) {
            return days + "d " + hours + "h";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        return Math.max(1L, minutes) + "m";
    }

    /**
     * Handed to openMenu, which calls createMenu with a fresh sync id; every menu built from it
     * shares this container and click handler.
     */
    private record AuctionScreenFactory(Component title, SimpleContainer inventory, ClickHandler clickHandler) implements MenuProvider {

        @Override
        public Component getDisplayName() {
            return title;
        }

        @Override
        public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player player) {
            return new AuctionScreenHandler(syncId, playerInventory, inventory, clickHandler);
        }
    }

    private static final class AuctionScreenHandler extends ChestMenu {

        private final ClickHandler clickHandler;

        private AuctionScreenHandler(int syncId, Inventory playerInventory, Container inventory, ClickHandler clickHandler) {
            // GENERIC_9x6 with 6 rows matches the 54-slot container that openAuctions and
            // openClaims build.
            super(MenuType.GENERIC_9x6, syncId, playerInventory, inventory, 6);
            this.clickHandler = clickHandler;
        }

        // Clicks on the 54 chest slots act as buttons and never move items.
        @Override
        public void clicked(int slotIndex, int button, ContainerInput actionType, Player player) {
            // Indices 0 to 53 are the chest; higher ones belong to the player's own inventory and
            // fall through to normal handling, and the ServerPlayer check confines the button
            // logic to the server side.
            if (slotIndex >= 0 && slotIndex < 54 && player instanceof ServerPlayer) {
                clickHandler.click(slotIndex, button);
                return;
            }
            super.clicked(slotIndex, button, actionType, player);
        }

        @Override
        public ItemStack quickMoveStack(Player player, int slot) {
            // Returning empty makes shift-click a no-op, so items cannot be moved into or out of
            // the chest that way.
            return ItemStack.EMPTY;
        }
    }

    private interface ClickHandler {
        void click(int slot, int button);
    }

    /**
     * Bound to one opened auction page; slot numbers are looked up in the map built when that page
     * was filled.
     */
    private final class AuctionClickHandler implements ClickHandler {

        private final ServerPlayer player;
        private final int page;
        private final Map<Integer, Long> slots;

        private AuctionClickHandler(ServerPlayer player, int page, Map<Integer, Long> slots) {
            this.player = player;
            this.page = page;
            this.slots = slots;
        }

        @Override
        public void click(int slot, int button) {
            if (slot == PREVIOUS_SLOT) {
                // Previous stops at page 0, while next is not capped here and always asks the
                // manager for page + 1.
                openAuctions(player, Math.max(0, page - 1));
                return;
            }
            if (slot == NEXT_SLOT) {
                openAuctions(player, page + 1);
                return;
            }
            if (slot == REFRESH_SLOT) {
                openAuctions(player, page);
                return;
            }
            if (slot == HUB_SLOT) {
                openHub(player);
                return;
            }

            // Slots without a listing, such as empty ones or those whose item failed to decode,
            // find no id and are ignored.
            Long listingId = slots.get(slot);
            if (listingId == null) {
                return;
            }

            // Whatever the buyout outcome, its message is sent and the same page is reopened on
            // the server thread, so the menu is rebuilt from freshly fetched listings.
            manager.buyout(player, listingId).thenAccept(result -> player.level().getServer().execute(() -> {
                player.sendSystemMessage(Component.literal(result.message()));
                openAuctions(player, page);
            }));
        }
    }

    /**
     * Bound to one opened claims page; unlike the auction map, its entries are removed as claims
     * are taken.
     */
    private final class ClaimClickHandler implements ClickHandler {

        private final ServerPlayer player;
        private final int page;
        private final Map<Integer, ClaimRecord> slots;

        private ClaimClickHandler(ServerPlayer player, int page, Map<Integer, ClaimRecord> slots) {
            this.player = player;
            this.page = page;
            this.slots = slots;
        }

        @Override
        public void click(int slot, int button) {
            if (slot == PREVIOUS_SLOT) {
                openClaims(player, Math.max(0, page - 1));
                return;
            }
            if (slot == NEXT_SLOT) {
                openClaims(player, page + 1);
                return;
            }
            if (slot == REFRESH_SLOT) {
                openClaims(player, page);
                return;
            }
            if (slot == HUB_SLOT) {
                openHub(player);
                return;
            }

            // Removing the claim first means a second click on the same slot, while deletion is
            // still pending, finds nothing; each failure path below puts it back.
            ClaimRecord claim = slots.remove(slot);
            if (claim == null) {
                return;
            }

            ItemStack stack = ItemSerializer.decode(claim.itemData(), player.level().getServer().registryAccess());
            // If the item no longer decodes, the claim is kept and nothing is handed out.
            if (stack.isEmpty()) {
                slots.put(slot, claim);
                return;
            }

            // The inventory receives a copy so the decoded stack stays as it was; add() leaves in the
            // copy what found no room and answers false even when part of the stack went in.
            ItemStack copy = stack.copy();
            boolean inserted = player.getInventory().add(copy) || copy.getCount() < stack.getCount();
            if (!inserted) {
                slots.put(slot, claim);
                player.sendSystemMessage(Component.literal("Make room in your inventory first."));
                return;
            }

            // Once part of the stack is in, the claim is spent: the rest is placed back as a failed
            // listing's item is, and what finds no room drops at the player's feet.
            if (!copy.isEmpty()) player.getInventory().placeItemBackInInventory(copy, Prediction.SERVER_ONLY);

            // The claim is deleted by id and player UUID, and only after that completes is the
            // claims page reopened on the server thread.
            manager.deleteClaim(claim.id(), player.getUUID()).thenRun(() -> player.level().getServer().execute(() -> openClaims(player, page)));
        }
    }
}
