// Stand-in for Minecraft's Blocks (plain host stand-in; see README): the vanilla blocks the mod and its tags need.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block(Properties.of().air().replaceable().noLootTable().sound(SoundType.EMPTY)));
    public static final Block STONE = register("stone", new Block(Properties.of()));
    public static final Block DIRT = register("dirt", new Block(Properties.of().sound(SoundType.GRAVEL)));
    /**
     * No snowy property, unlike Minecraft's grass block.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().sound(SoundType.GRASS)));
    /**
     * One state with plain water fluid, while Minecraft's water block has a level property with
     * sixteen values.
     */
    public static final Block WATER = register("water", new Block(Properties.of().replaceable().noOcclusion().noLootTable().sound(SoundType.EMPTY)) {
        @Override public FluidState getFluidState(BlockState state) { return FluidState.WATER; }
    });
    public static final Block FIRE = register("fire", new BaseFireBlock(Properties.of().replaceable().noOcclusion().noLootTable().sound(SoundType.WOOL)));
    /** Snow layers (1..8); a single layer can be replaced. */
    public static final Block SNOW = register("snow", new Block(Properties.of().noOcclusion().noLootTable().sound(SoundType.SNOW)) {
        // Layers drop nothing here, unlike Minecraft's snow layer, which has a loot table.
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(BlockStateProperties.LAYERS); }
        @Override public boolean canBeReplaced(BlockState state) { return state.getValue(BlockStateProperties.LAYERS) == 1; }
    });
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().sound(SoundType.SNOW)));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().noOcclusion().noLootTable().sound(SoundType.POWDER_SNOW)));
    public static final Block VINE = vine("vine"), WEEPING_VINES = vine("weeping_vines"), WEEPING_VINES_PLANT = vine("weeping_vines_plant"),
            TWISTING_VINES = vine("twisting_vines"), TWISTING_VINES_PLANT = vine("twisting_vines_plant"),
            CAVE_VINES = vine("cave_vines"), CAVE_VINES_PLANT = vine("cave_vines_plant");
    /**
     * Saplings are plain blocks here, without the stage property and growth of Minecraft's
     * saplings.
     */
    public static final Block OAK_LOG = log("oak_log"), OAK_WOOD = log("oak_wood"), STRIPPED_OAK_LOG = log("stripped_oak_log"),
            OAK_PLANKS = register("oak_planks", new Block(wood())), OAK_SAPLING = register("oak_sapling", new Block(plant(SoundType.GRASS))),
            OAK_LEAVES = register("oak_leaves", new LeavesBlock(OAK_SAPLING, plant(SoundType.GRASS)));
    public static final Block BIRCH_LOG = log("birch_log"), BIRCH_WOOD = log("birch_wood"), STRIPPED_BIRCH_LOG = log("stripped_birch_log"),
            BIRCH_PLANKS = register("birch_planks", new Block(wood())), BIRCH_SAPLING = register("birch_sapling", new Block(plant(SoundType.GRASS))),
            BIRCH_LEAVES = register("birch_leaves", new LeavesBlock(BIRCH_SAPLING, plant(SoundType.GRASS)));
    public static final Block SPRUCE_LOG = log("spruce_log"), SPRUCE_WOOD = log("spruce_wood"), STRIPPED_SPRUCE_LOG = log("stripped_spruce_log"),
            SPRUCE_PLANKS = register("spruce_planks", new Block(wood())), SPRUCE_SAPLING = register("spruce_sapling", new Block(plant(SoundType.GRASS))),
            SPRUCE_LEAVES = register("spruce_leaves", new LeavesBlock(SPRUCE_SAPLING, plant(SoundType.GRASS)));
    public static final Block JUNGLE_LOG = log("jungle_log"), JUNGLE_WOOD = log("jungle_wood"), STRIPPED_JUNGLE_LOG = log("stripped_jungle_log"),
            JUNGLE_PLANKS = register("jungle_planks", new Block(wood())), JUNGLE_SAPLING = register("jungle_sapling", new Block(plant(SoundType.GRASS))),
            JUNGLE_LEAVES = register("jungle_leaves", new LeavesBlock(JUNGLE_SAPLING, plant(SoundType.GRASS)));
    public static final Block ACACIA_LOG = log("acacia_log"), ACACIA_WOOD = log("acacia_wood"), STRIPPED_ACACIA_LOG = log("stripped_acacia_log"),
            ACACIA_PLANKS = register("acacia_planks", new Block(wood())), ACACIA_SAPLING = register("acacia_sapling", new Block(plant(SoundType.GRASS))),
            ACACIA_LEAVES = register("acacia_leaves", new LeavesBlock(ACACIA_SAPLING, plant(SoundType.GRASS)));
    public static final Block DARK_OAK_LOG = log("dark_oak_log"), DARK_OAK_WOOD = log("dark_oak_wood"), STRIPPED_DARK_OAK_LOG = log("stripped_dark_oak_log"),
            DARK_OAK_PLANKS = register("dark_oak_planks", new Block(wood())), DARK_OAK_SAPLING = register("dark_oak_sapling", new Block(plant(SoundType.GRASS))),
            DARK_OAK_LEAVES = register("dark_oak_leaves", new LeavesBlock(DARK_OAK_SAPLING, plant(SoundType.GRASS)));

    private static Properties wood() { return Properties.of().sound(SoundType.WOOD); }
    private static Properties plant(SoundType sound) { return Properties.of().noOcclusion().sound(sound); }
    private static Block log(String name) { return register(name, new RotatedPillarBlock(wood())); }
    /**
     * Plain, replaceable, property-less blocks that drop nothing; in Minecraft only the vine
     * itself is replaceable, and these vines have facing or age properties and their own sounds.
     */
    private static Block vine(String name) { return register(name, new Block(plant(SoundType.VINE).replaceable().noLootTable())); }
    private static Block register(String name, Block block) { return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block); }

    /** Stand-in hook: loads this class, so the vanilla blocks are registered. */
    public static void bootstrap() {}
}
