// Stand-in for Create's mod class (names reached by registry id and reflection; see README): registers the
// mechanical saw and, when a server starts, its cutting recipes.
package com.simibubi.create;

import com.simibubi.create.content.kinetics.saw.CuttingRecipe;
import com.simibubi.create.content.kinetics.saw.SawBlock;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

@Mod("create")
public class Create {
    private static boolean registered;

    public Create() {
        synchronized (Create.class) {
            if (registered) return;
            registered = true;
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create", "mechanical_saw");
        SawBlock saw = BuiltInRegistries.BLOCK.register(id, new SawBlock());
        AllBlockEntityTypes.MECHANICAL_SAW.set(BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id, new BlockEntityType<>(SawBlockEntity::new, saw)));
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ServerStartedEvent.class, e -> addCuttingRecipes(e.getServer().getRecipeManager()));
    }

    /** One recipe per log or wood (stripped or not) that has planks of its species: it cuts into 6 planks. */
    private static void addCuttingRecipes(RecipeManager recipes) {
        if (!recipes.getAllRecipesFor(CuttingRecipe.TYPE).isEmpty()) return;
        for (ResourceLocation id : List.copyOf(BuiltInRegistries.BLOCK.keySet())) {
            String path = id.getPath();
            if (!path.endsWith("_log") && !path.endsWith("_wood")) continue;
            String species = path.substring(path.startsWith("stripped_") ? 9 : 0, path.length() - (path.endsWith("_log") ? 4 : 5));
            Block planks = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), species + "_planks"));
            if (planks == null) continue;
            recipes.addRecipe(CuttingRecipe.TYPE, new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("create", "cutting/" + path),
                    new CuttingRecipe(Ingredient.of(BuiltInRegistries.BLOCK.get(id)), new ItemStack(planks, 6))));
        }
    }
}
