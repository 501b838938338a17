// Stand-in for Minecraft's Player (plain host stand-in; see README): name, empty hands, attributes.
package net.minecraft.world.entity.player;

import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final String name;
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();

    public Player(Level level, String name) {
        super(level);
        this.name = name;
        bbHeight = 1.8f;
        eyeHeight = 1.62f;
        attributes.put(Attributes.MOVEMENT_SPEED, new AttributeInstance(0.1));
    }

    @Override public String getScoreboardName() { return name; }
    /**
     * Hands are always empty here; Minecraft returns the held stack.
     */
    public ItemStack getItemInHand(InteractionHand hand) { return ItemStack.EMPTY; }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    public void sendSystemMessage(Component message) { }

    /** Throws the stack from the player's eyes; the item entity is added to the level. */
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        e.setPickUpDelay(40);
        // Look vector times 0.3; both flags are ignored, and Minecraft's random spread and upward
        // lift are left out.
        e.setDeltaMovement(getLookAngle().scale(0.3));
        level().addFreshEntity(e);
        return e;
    }
}
