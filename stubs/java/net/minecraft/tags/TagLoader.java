// Stand-in for Minecraft's tag loading (plain host stand-in; see README): reads data/<ns>/tags/<registry>/<name>.json
// from the class path (every copy found, merged), following "#ns:tag" references; results are cached.
package net.minecraft.tags;

import blue.endless.jankson.*;
import java.io.InputStream;
import java.net.URL;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public final class TagLoader {
    private TagLoader() {}
    private static final Map<TagKey<?>, Set<ResourceLocation>> CACHE = new ConcurrentHashMap<>();
    private static final Jankson JANKSON = Jankson.builder().build();

    /** The ids the tag holds, nested tags flattened. */
    public static Set<ResourceLocation> resolve(TagKey<?> tag) {
        Set<ResourceLocation> done = CACHE.get(tag);
        if (done == null) {
            done = Collections.unmodifiableSet(collect(tag, new HashSet<>()));
            CACHE.put(tag, done);
        }
        return done;
    }

    private static Set<ResourceLocation> collect(TagKey<?> tag, Set<ResourceLocation> visiting) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        if (!visiting.add(tag.location())) return out;
        for (String entry : entries(tag)) {
            if (entry.startsWith("#")) out.addAll(collect(new TagKey<>(tag.registry(), ResourceLocation.parse(entry.substring(1))), visiting));
            else out.add(ResourceLocation.parse(entry));
        }
        return out;
    }

    private static List<String> entries(TagKey<?> tag) {
        String path = "data/" + tag.location().getNamespace() + "/tags/" + tag.registry().location().getPath() + "/" + tag.location().getPath() + ".json";
        Set<String> seen = new HashSet<>();
        List<String> out = new ArrayList<>();
        for (ClassLoader cl : new ClassLoader[] {Thread.currentThread().getContextClassLoader(), TagLoader.class.getClassLoader()}) {
            if (cl == null) continue;
            try {
                for (URL url : Collections.list(cl.getResources(path))) {
                    if (!seen.add(url.toString())) continue;
                    try (InputStream in = url.openStream()) {
                        // Only "values" is read: "replace" is ignored, so every copy is merged,
                        // where in Minecraft a copy with replace true drops earlier ones.
                        JsonArray values = JANKSON.load(in).get(JsonArray.class, "values");
                        if (values == null) continue;
                        for (JsonElement e : values) {
                            // An object entry counts by its id alone; its "required" flag is
                            // ignored.
                            if (e instanceof JsonPrimitive p) out.add(p.asString());
                            else if (e instanceof JsonObject o && o.get(String.class, "id") != null) out.add(o.get(String.class, "id"));
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read tag " + path, e);
            }
        }
        return out;
    }
}
