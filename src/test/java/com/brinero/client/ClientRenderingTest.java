/*
 * Checks the client side of both entities. EntityRenderers must map each registered type to its
 * renderer class. On one combat shepherd, the GeckoLib "main" controller and the packed overlay
 * must follow its state from idle, to a timed action, to chasing and into death. animation()
 * processes the controller on every call, so each reading matches the entity at that moment.
 */
package com.brinero.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.TestWorld;
import com.brinero.client.renderer.RenavRenderer;
import com.brinero.client.renderer.ShepherdRenderer;
import com.brinero.entity.ShepherdEntity;
import com.brinero.registry.ModEntities;

import host.HostExample;

import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.bernie.geckolib.core.animation.AnimationController;

class ClientRenderingTest {
    /**
     * One default Context is shared by every create call, and both renderers are built from it
     * without further setup.
     */
    private static final EntityRendererProvider.Context CONTEXT = new EntityRendererProvider.Context();

    @Test
    void renderersAreRegisteredForBothEntitiesOnTheClient(@TempDir Path gameDir) {
        new HostExample(gameDir, 0L);

        // Providers are keyed by entity type, so they are re-keyed by registry id string to be
        // looked up by name.
        Map<String, EntityRendererProvider<?>> providers = EntityRenderers.providers().entrySet().stream()
                .collect(Collectors.toMap(entry -> ForgeRegistries.ENTITY_TYPES.getKey(entry.getKey()).toString(), Map.Entry::getValue));
        assertInstanceOf(ShepherdRenderer.class, providers.get("brinero:shepherd").create(CONTEXT));
        assertInstanceOf(RenavRenderer.class, providers.get("brinero:renav").create(CONTEXT));
    }

    /**
     * Walks one combat shepherd through still, a timed action, chasing and dying, asking its
     * "main" controller each time, and checks the fixed overlay while the death plays.
     */
    @Test
    void shepherdAnimationAndOverlayFollowItsState(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, "[combat]\nshotgun_pellet_damage = 0.0\npunch_damage = 0.0\n");
        TestWorld.run(host, "/shepherd force_forest", "/shepherd spawn_phase2");
        ShepherdEntity shepherd = TestWorld.all(host, ShepherdEntity.class).get(0);
        // Freshly spawned, the combat shepherd first plays misc.stare.
        assertEquals("misc.stare", animation(shepherd));

        // Within shotgun range the timed aim/shoot actions play as their own animations.
        for (int tick = 0; tick < 200 && shepherd.getDebugAnimationActionTicks() <= 0; tick++) {
            host.run("tick");
        }
        assertTrue(shepherd.getDebugAnimationAction().startsWith("action."), shepherd.getDebugAnimationAction());
        // While the action lasts, the main controller must be playing that same animation name.
        assertEquals(shepherd.getDebugAnimationAction(), animation(shepherd));

        // Out of range the shepherd chases, and a move loop plays once no action is left.
        host.run("tp " + shepherd.m_20185_() + " 65 " + (shepherd.m_20189_() + 30));
        String chasing = "";
        // Polls every tick because the move loop starts only after the current action runs out.
        for (int tick = 0; tick < 200 && !chasing.startsWith("move."); tick++) {
            host.run("tick");
            chasing = animation(shepherd);
        }
        assertTrue(chasing.startsWith("move."), chasing);

        ShepherdRenderer renderer = (ShepherdRenderer) EntityRenderers.providers().get(ModEntities.SHEPHERD.get()).create(CONTEXT);
        // While the shepherd is alive, the overlay at partial tick 0.5 must differ from
        // OverlayTexture.f_118083_.
        assertNotEquals(OverlayTexture.f_118083_, renderer.getPackedOverlay(shepherd, 0.5F, 0.0F));
        // Two blocks away the attack lands; 100000 damage kills in one hit, and 10 ticks stays
        // inside the 25-tick death, so the entity remains.
        TestWorld.run(host, "tp " + shepherd.m_20185_() + " 65 " + (shepherd.m_20189_() + 2), "attack 100000", "tick 10");
        assertTrue(TestWorld.all(host, ShepherdEntity.class).contains(shepherd), "still in its 25-tick death");
        assertEquals(OverlayTexture.f_118083_, renderer.getPackedOverlay(shepherd, 0.5F, 0.0F));
        // Both getPackedOverlay overloads must give the same value during the death.
        assertEquals(OverlayTexture.f_118083_, renderer.getPackedOverlay(shepherd, 0.0F));
        assertEquals("misc.death", animation(shepherd));
    }

    private static String animation(ShepherdEntity shepherd) {
        // The manager is looked up with m_19879_ as the id, and "main" must match the controller
        // name the entity registers.
        AnimationController<?> main = shepherd.getAnimatableInstanceCache()
                .getManagerForId(shepherd.m_19879_()).getAnimationControllers().get("main");
        // process() updates the current animation before it is read, so the name reflects the
        // latest state.
        main.process();
        // Only the name of the first stage is compared.
        return main.getCurrentRawAnimation().getAnimationStages().get(0).animationName();
    }
}
