// Stand-in for the Paper server's API, written for this project: a player with a world, granted
// permissions, sneaking, a game mode and a main hand item. What the player
// is told through the action bar or chat is kept in order.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public class Player implements Entity {
    private final UUID id = UUID.randomUUID();
    private final World world;
    private final Set<String> permissions = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> received = new ArrayList<>();
    private boolean sneaking;
    private GameMode gameMode = GameMode.SURVIVAL;

    public Player(World world) {
        this.world = world;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    public World getWorld() {
        return world;
    }

    public boolean hasPermission(String permission) {
        // Only permissions added here count; on Paper, op status and permission defaults also
        // grant them.
        return permissions.contains(permission);
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void damageItemStack(EquipmentSlot slot, int amount) {
        // The slot is ignored and the main-hand meta just gains the amount; Paper damages the
        // given slot's item, with game-mode and enchantment checks.
        ItemStack item = inventory.getItemInMainHand();
        ItemMeta meta = item.getItemMeta();
        meta.setDamage(meta.getDamage() + amount);
        item.setItemMeta(meta);
    }

    public void sendActionBar(String message) {
        received.add(message);
    }

    public void sendMessage(String message) {
        received.add(message);
    }

    /** Every action-bar line and chat message the player got, in order. */
    public List<String> getReceived() {
        return received;
    }
}
