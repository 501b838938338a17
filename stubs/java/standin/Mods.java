// Stand-in for FML's mod construction (runs inside the loader's class loader; see Loader).
package standin;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingContext;

public final class Mods {
    private Mods() {}

    /** Builds the ModList of {@code ids} and constructs each entry {class, mod id, dists} in order. */
    public static void construct(Set<String> ids, List<String[]> entries) throws ReflectiveOperationException {
        ModList list = ModList.of(ids);
        Map<String, IEventBus> buses = new HashMap<>();
        for (String[] entry : entries) {
            ModContainer container = list.getModContainerById(entry[1]).orElseThrow();
            // Takes whichever public constructor comes first and never checks that it is the only
            // one, unlike FML, which rejects a mod class without exactly one public constructor.
            Constructor<?> constructor = Class.forName(entry[0], false, Mods.class.getClassLoader()).getConstructors()[0];
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == IEventBus.class) args[i] = buses.computeIfAbsent(entry[1], id -> BusBuilder.builder().build());
                else if (types[i] == ModContainer.class) args[i] = container;
                else if (types[i] == Dist.class) args[i] = standin.Loader.client() ? Dist.CLIENT : Dist.DEDICATED_SERVER;
                else throw new IllegalArgumentException("@Mod " + entry[0] + ": unsupported constructor argument " + types[i]);
            }
            ModLoadingContext.get().setActiveContainer(container);
            try {
                constructor.newInstance(args);
            } finally {
                ModLoadingContext.get().setActiveContainer(null);
            }
        }
    }
}
