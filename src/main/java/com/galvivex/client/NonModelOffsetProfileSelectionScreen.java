/*
 * Lists every stored profile as a button, marks the one bound to the model, and rebinds the model
 * when a button is clicked. The returning flag tells leaving through returnToParent apart from
 * being replaced some other way. It is set before the parent is shown, so method_25432, which runs
 * when this screen is removed, sees it and skips onAbandon.
 */
package com.galvivex.client;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Lists the offset profiles for one model. Choosing one binds it to the model and returns to the
 * parent screen with a successful result; back or close return with no change. Removal any other
 * way, without returning to the parent, runs the abandon callback.
 */
public final class NonModelOffsetProfileSelectionScreen extends class_437 {
    private static final int BUTTON_WIDTH = 200;

    private final class_437 parent;
    private final NonModelOffsetProfilesClient.ModelDescriptor model;
    private final Consumer<Result> onResult;
    private final Runnable onAbandon;
    private boolean returning;

    public record Result(boolean successful) {
    }

    public NonModelOffsetProfileSelectionScreen(
            class_437 parent,
            NonModelOffsetProfilesClient.ModelDescriptor model,
            Consumer<Result> onResult,
            Runnable onAbandon) {
        super(class_2561.method_43469("screen.needsofnature.profile_selection.title", model.displayName()));
        this.parent = parent;
        this.model = model;
        this.onResult = onResult;
        this.onAbandon = onAbandon;
    }

    @Override
    protected void method_25426() {
        // Centres the column: on a 400-wide screen x = (400 - 200) / 2 = 100. Each entry takes 20
        // pixels plus a 4-pixel gap, and the back button sits 8 more below the last entry.
        int x = (field_22789 - BUTTON_WIDTH) / 2;
        int y = 30;
        for (NonModelOffsetProfilesClient.ProfileSummary profile
                : NonModelOffsetProfilesClient.currentModelProfiles(model).profiles()) {
            method_37063(class_4185.method_46430(class_2561.method_43469(profile.active()
                                    ? "screen.needsofnature.profile_selection.entry_active"
                                    : "screen.needsofnature.profile_selection.entry",
                            profile.name(), profile.provider()), button -> choose(profile))
                    .method_46434(x, y, BUTTON_WIDTH, 20).method_46431());
            y += 24;
        }
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.back"), button -> method_25419())
                .method_46434(x, y + 8, BUTTON_WIDTH, 20).method_46431());
    }

    private void choose(NonModelOffsetProfilesClient.ProfileSummary profile) {
        NonModelOffsetProfilesClient.bind(model, profile.id());
        // The result is delivered only after the parent is shown again, so the callback runs with
        // the parent current and the binding already written.
        returnToParent();
        onResult.accept(new Result(true));
    }

    private void returnToParent() {
        returning = true;
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the title centred at y 12, above the first button at 30, before super draws the
        // widgets.
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xFFFFFFFF);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25419() {
        returnToParent();
    }

    @Override
    public void method_25432() {
        if (!returning) {
            onAbandon.run();
        }
        super.method_25432();
    }
}
