/*
 * Checks that assets the code refers to are on the test classpath. Every registered sound event
 * needs a sounds.json entry whose files exist as .ogg. Each GeckoLib model's model, texture and
 * animation paths must resolve. Every stage of each static RawAnimation on the entity classes must
 * appear in the animation file. The shepherd bullet damage type must carry its msgId. Files are
 * opened through the class loader, so a missing one shows up as a null stream.
 */
package com.brinero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.client.model.RenavModel;
import com.brinero.client.model.ShepherdModel;
import com.brinero.entity.RenavEntity;
import com.brinero.entity.ShepherdEntity;
import com.brinero.registry.ModDamageTypes;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.HostExample;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.model.GeoModel;

class ResourcesTest {
    @Test
    void everyResourceTheCodeNamesIsShipped(@TempDir Path gameDir) throws Exception {
        HostExample host = new HostExample(gameDir, 0L);

        JsonObject sounds = json("assets/brinero/sounds.json");
        // Every key in the registry is looked up by its path alone, so any registered sound,
        // whatever its namespace, needs an entry with that path.
        for (ResourceLocation id : ForgeRegistries.SOUND_EVENTS.getKeys()) {
            assertTrue(sounds.has(id.getPath()), id::toString);
            for (JsonElement sound : sounds.getAsJsonObject(id.getPath()).getAsJsonArray("sounds")) {
                // A sound name without a namespace is read by ResourceLocation as minecraft, so
                // its .ogg would be sought under that namespace's folder.
                ResourceLocation file = new ResourceLocation(sound.getAsString());
                assertNotNull(resource("assets/" + file.getNamespace() + "/sounds/" + file.getPath() + ".ogg"), file::toString);
            }
        }

        assertAnimations(ShepherdEntity.class, new ShepherdModel());
        assertAnimations(RenavEntity.class, new RenavModel());

        // The damage type is fetched from the level's registry access by the ModDamageTypes key,
        // and its msgId must be exactly shepherd_bullet.
        assertEquals("shepherd_bullet", host.level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageTypes.SHEPHERD_BULLET).value().msgId());
    }

    /**
     * Every animation the entity hands to RawAnimation is in the model's animation file, and the
     * model's three paths name files on the classpath.
     */
    private static void assertAnimations(Class<?> entity, GeoModel<?> model) throws Exception {
        // The models are called with null, so these resource methods must not depend on the
        // animatable passed in.
        for (ResourceLocation path : new ResourceLocation[]{model.getModelResource(null), model.getTextureResource(null),
                model.getAnimationResource(null)}) {
            assertNotNull(resource("assets/" + path.getNamespace() + "/" + path.getPath()), path::toString);
        }
        ResourceLocation file = model.getAnimationResource(null);
        JsonObject animations = json("assets/" + file.getNamespace() + "/" + file.getPath()).getAsJsonObject("animations");
        int checked = 0;
        for (Field field : entity.getDeclaredFields()) {
            // Only static RawAnimation fields are read, so field.get(null) needs no instance;
            // setAccessible allows private constants to be read.
            if (field.getType() == RawAnimation.class && Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                for (RawAnimation.Stage stage : ((RawAnimation) field.get(null)).getAnimationStages()) {
                    assertTrue(animations.has(stage.animationName()), stage::animationName);
                    checked++;
                }
            }
        }
        // At least three stages must be found, so a class with no matching fields cannot pass by
        // checking nothing.
        assertTrue(checked >= 3);
    }

    /**
     * Returns null when the path is absent, which the assertNotNull calls rely on.
     */
    private static InputStream resource(String path) {
        return ResourcesTest.class.getClassLoader().getResourceAsStream(path);
    }

    /**
     * A missing file gives a null stream here, which makes the InputStreamReader constructor throw
     * and fails the test.
     */
    private static JsonObject json(String path) throws Exception {
        try (InputStream in = resource(path)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
