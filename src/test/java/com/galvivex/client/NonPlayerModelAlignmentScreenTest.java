/*
 * Checks which animation instance and actors the alignment editor opens on, and how its step,
 * scope, reset and drag controls change values and layout. It also checks how mob profiles are
 * keyed by the resolved Gecko model. FemaleCow reports the female gender mask, so the resolver
 * picks a different model file than for a plain cow.
 */
package com.galvivex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galvivex.GenderHolder;
import com.galvivex.internal.animation.client.render.gecko.GenderedModelResolver;
import com.galvivex.internal.animation.client.runtime.ClientAnimationRuntime;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2960;

import org.junit.jupiter.api.Test;

class NonPlayerModelAlignmentScreenTest extends ClientTestBase {
    private static final class_1299 COW = new class_1299(class_2960.method_60656("cow"));

    private static final class FemaleCow extends class_1309 implements GenderHolder {
        FemaleCow() {
            super(COW, UUID.randomUUID());
        }

        @Override
        public int getGenderMask() {
            return GenderedModelResolver.FEMALE_MASK;
        }
    }

    @Test
    void keyOpensOnTheLocalPlayerWithEveryLoadedActorOfItsInstance() {
        // The second cow is never added to the world, so only two actors are loaded; the editor
        // opens on the player, listed as actor 2/2 with role2.
        start(instance, DANCE, cow, new class_1309(COW, UUID.randomUUID()), player);
        openEditor();
        client.clickButton("Actor 2/2: Alex (role2)");
        assertShows("Actor 1/2: Cow (role0)");
    }

    @Test
    void nothingOpensWhenThePlayerIsInNoRunningInstance() {
        start(instance, DANCE, cow);
        openEditor();
        assertNull(client.field_1755);
        UUID ended = UUID.randomUUID();
        start(ended, DANCE, player);
        ClientAnimationRuntime.stopInstance(ended);
        openEditor();
        assertNull(client.field_1755);
    }

    @Test
    void theNewestInstanceOfThePlayerIsEdited() {
        start(instance, DANCE, player, cow);
        // The wave instance started later, so it is the one edited, even though the player is also
        // in the dance.
        start(UUID.randomUUID(), class_2960.method_60655("test", "wave"), player);
        openEditor();
        assertShows("Actor 1/1: Alex (role0)");
        assertShows("Animation: test:wave");
    }

    @Test
    void editorCyclesScopeAndStepNudgesResetsAndDrags() {
        start(instance, DANCE, player, cow);
        openEditor();
        // Two step clicks lower the step to 0.005. Right and a scroll in role scope then give
        // +0.005 on X and Y, and Forward in model scope gives -0.005 on Z. Reset then brings the
        // effective Z back to zero while the role's X and Y stay.
        client.clickButton("Step: 0.05");
        client.clickButton("Step: 0.01");
        client.clickButton("Right");
        client.scroll(524, 140, 1);
        client.clickButton("Scope: role");
        client.clickButton("Forward");
        assertShows("Z -0.005");
        assertShows("Effective: +0.005 +0.005 -0.005");
        client.clickButton("Reset");
        assertShows("Effective: +0.005 +0.005 +0.000");

        int saveX = button("Save").method_46426();
        // Dragging from x 420 to x 120 moves Save left by 300. A later Right adds 0.005 to the
        // model X, making the effective X 0.010.
        client.drag(420, 10, 120, 40);
        assertEquals(saveX - 300, button("Save").method_46426());
        client.clickButton("Right");
        assertShows("Effective: +0.010 +0.005 +0.000");
    }

    @Test
    void mobsAreNamedByTheirResolvedGeckoModelElseTheirType() {
        start(instance, DANCE, player, cow, add(new FemaleCow()), mob("pig"));
        openEditor();
        client.clickButton("Scope: role");
        for (int actor = 1; actor <= 3; actor++) {
            // The first rendered line is the actor button, so each click moves to the next actor
            // before Right nudges that actor's model X.
            client.clickButton(client.render(0, 0).get(0));
            client.clickButton("Right");
        }
        client.clickButton("Save");
        // Keys join the entity type with the resolved model file, or repeat the type when no file
        // resolves, as for the pig.
        assertEquals(List.of(
                        "gecko:minecraft:cow|test:geo/b/cow.geo.json",
                        "gecko:minecraft:cow|test:geo/a/cow_female.geo.json",
                        "gecko:minecraft:pig|minecraft:pig"),
                NonModelOffsetProfilesClient.allProfiles().stream()
                        .map(NonModelOffsetProfilesClient.ProfileSummary::modelKey).toList());
    }
}
