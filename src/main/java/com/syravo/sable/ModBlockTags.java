package com.syravo.sable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** Block tags used by tree physics. */
public final class ModBlockTags {
    /** Blocks treated as tree material by tree physics. */
    public static final TagKey<Block> TREE_PHYSICS_MATERIAL = TagKey.create(
        Registries.BLOCK,
        ResourceLocation.fromNamespaceAndPath("draggeds_treechopper", "tree_physics_material"));

    /** Common {@code c:leaves} tag. */
    public static final TagKey<Block> C_LEAVES = TagKey.create(
        Registries.BLOCK,
        ResourceLocation.fromNamespaceAndPath("c", "leaves"));

    /** Hanging growth and other decoration blocks that belong to a tree. */
    public static final TagKey<Block> HANGING_GROWTH_TREE_DECOR = TagKey.create(
        Registries.BLOCK,
        ResourceLocation.fromNamespaceAndPath("draggeds_treechopper", "hanging_growth_tree_decor"));

    /** Blocks that tree physics treats as having no collision. */
    public static final TagKey<Block> TREE_PHYSICS_NO_COLLISION = TagKey.create(
        Registries.BLOCK,
        ResourceLocation.fromNamespaceAndPath("draggeds_treechopper", "tree_physics_no_collision"));

    private ModBlockTags() {}
}
