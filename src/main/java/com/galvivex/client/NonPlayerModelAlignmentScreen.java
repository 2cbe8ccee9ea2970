/*
 * Edits alignment offsets for one or more actors in a draggable panel. Each actor gets a mutable
 * Draft, keyed by actor UUID, that holds a model-wide offset and a role offset. Buttons and
 * scrolling go through adjust or resetScope into setSelectedOffset, which checks edit permission,
 * writes the draft and pushes a live preview through NonPlayerModelAlignmentClient. The finalized
 * flag lets only one of save or cancel reach that client: save sends every draft, while the cancel
 * button, a lost context, an abandoned profile selection or removal cancel all sessions.
 * Permission is read again on every update, so editing buttons lock and read-only drafts follow
 * the synchronized offsets.
 */
package com.galvivex.client;

import com.galvivex.internal.animation.util.ModelAlignmentOffset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

/** Compact in-world editor for the model alignment of one or more actors. */
public final class NonPlayerModelAlignmentScreen extends class_437 {
    /**
     * Step sizes that toggleStep cycles through; stepIndex starts at 0, so the first step is 0.05.
     */
    private static final double[] STEPS = {0.05D, 0.01D, 0.005D};
    /**
     * Preferred panel size, which layout shrinks to the screen size minus 8. The bottom row ends
     * at 181 + 16 = 197, inside the 200 height.
     */
    private static final int PANEL_WIDTH = 216;
    private static final int PANEL_HEIGHT = 200;

    private enum Axis {X, Y, Z}
    /**
     * Chooses which of a Draft's two offsets the axis controls edit and which identity the profile
     * button uses; it starts as ANIMATION_ROLE.
     */
    private enum Scope {MODEL_WIDE, ANIMATION_ROLE}

    /**
     * This is a private copy because reloadDrafts replaces entries in place with refreshed
     * sessions. That keeps the list order, so selectedIndex stays valid.
     */
    private final List<NonPlayerModelAlignmentClient.EditSession> sessions;
    /**
     * Keyed by actor UUID; if two sessions share a UUID, the later put wins and both sessions then
     * edit one Draft.
     */
    private final Map<UUID, Draft> drafts = new LinkedHashMap<>();
    /**
     * Fixed at construction and never refreshed; the update override checks only this session to
     * decide whether to close.
     */
    private final NonPlayerModelAlignmentClient.EditSession contextSession;
    /**
     * panelButtons holds every button so dragging can move them all; editingButtons is the subset
     * whose active state follows edit permission.
     */
    private final List<class_4185> panelButtons = new ArrayList<>();
    private final List<class_4185> editingButtons = new ArrayList<>();

    private Scope scope = Scope.ANIMATION_ROLE;
    private int stepIndex;
    /**
     * Declared after stepIndex, so it reads STEPS[0].
     */
    private double step = STEPS[stepIndex];
    private int selectedIndex;

    private class_4185 actorButton;
    private class_4185 profileButton;
    private class_4185 scopeButton;
    private class_4185 stepButton;

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * The first layout places the panel top-right; later layouts keep the dragged position and
     * only clamp it.
     */
    private boolean positionInitialized;
    private boolean dragging;
    private double dragOffsetX;
    private double dragOffsetY;
    /**
     * Set just before switching to the profile selector, so the removal hook does not cancel the
     * sessions; the next layout clears it.
     */
    private boolean openingProfileSelector;
    /**
     * Set by the first save or cancel, so no later close, removal or abandon path reports a second
     * outcome.
     */
    private boolean finalized;

    /**
     * Rejects a null or empty list and clamps the start index: with 3 sessions, 5 becomes 2 and -1
     * becomes 0.
     */
    NonPlayerModelAlignmentScreen(List<NonPlayerModelAlignmentClient.EditSession> sessions, int initialIndex) {
        super(class_2561.method_43471("screen.needsofnature.model_alignment.title"));
        if (sessions == null || sessions.isEmpty()) {
            throw new IllegalArgumentException("Actor alignment screen requires at least one actor");
        }
        this.sessions = new ArrayList<>(sessions);
        this.selectedIndex = Math.max(0, Math.min(initialIndex, this.sessions.size() - 1));
        this.contextSession = this.sessions.get(this.selectedIndex);
        for (NonPlayerModelAlignmentClient.EditSession session : this.sessions) {
            // Each draft starts from the session's current model and role offsets.
            drafts.put(session.context().actorUuid(), new Draft(session.modelOffset(), session.roleOffset()));
        }
    }

    /**
     * Rebuilds the whole layout. The panel is 216x200, capped at the screen size minus 8, so a
     * 200-wide screen gives panelW 192.
     */
    @Override
    protected void method_25426() {
        openingProfileSelector = false;
        panelW = Math.min(PANEL_WIDTH, field_22789 - 8);
        panelH = Math.min(PANEL_HEIGHT, field_22790 - 8);
        if (!positionInitialized) {
            // With screen width 400, the panel starts at x 400 - 216 - 8 = 176, 8 px from the
            // right and top edges.
            panelX = field_22789 - panelW - 8;
            panelY = 8;
            positionInitialized = true;
        } else {
            // Keeps the dragged position with a 2 px margin; if the screen is smaller than the
            // panel, clamp falls back to 2.
            panelX = clamp(panelX, 2, field_22789 - panelW - 2);
            panelY = clamp(panelY, 2, field_22790 - panelH - 2);
        }
        // Buttons are recreated below, so the old ones must leave the lists or a later drag would
        // keep moving them.
        panelButtons.clear();
        editingButtons.clear();

        int innerX = panelX + 7;
        int innerW = panelW - 14;
        int gap = 4;
        // With a 216-wide panel, innerW is 202 and each half is (202 - 4) / 2 = 99.
        int halfW = (innerW - gap) / 2;
        actorButton = addPanelButton(class_4185.method_46430(actorText(), button -> cycleActor())
                .method_46434(innerX, panelY + 16, innerW, 18).method_46431());
        // Registered as an editing button for layout, but updateEditorState skips it and
        // updateProfileButton manages its state instead.
        profileButton = addEditingButton(class_4185.method_46430(profileText(), button -> openProfileSelection())
                .method_46434(innerX, panelY + 36, innerW, 18)
                .method_46436(class_7919.method_47407(class_2561.method_43471(
                        "screen.needsofnature.model_alignment.profile_tooltip")))
                .method_46431());
        scopeButton = addEditingButton(class_4185.method_46430(scopeText(), button -> toggleScope())
                .method_46434(innerX, panelY + 82, halfW, 18).method_46431());
        stepButton = addEditingButton(class_4185.method_46430(stepText(), button -> toggleStep())
                .method_46434(innerX + halfW + gap, panelY + 82, halfW, 18).method_46431());

        // The lambdas read step when clicked, so toggleStep takes effect without rebuilding the
        // buttons.
        addAxisRow(panelY + 107, class_2561.method_43471("screen.needsofnature.model_alignment.left"),
                class_2561.method_43471("screen.needsofnature.model_alignment.right"),
                () -> adjust(Axis.X, -step), () -> adjust(Axis.X, step));
        addAxisRow(panelY + 127, class_2561.method_43471("screen.needsofnature.model_alignment.down"),
                class_2561.method_43471("screen.needsofnature.model_alignment.up"),
                () -> adjust(Axis.Y, -step), () -> adjust(Axis.Y, step));
        // Negative Z is labelled forward and positive Z is labelled back.
        addAxisRow(panelY + 147, class_2561.method_43471("screen.needsofnature.model_alignment.forward"),
                class_2561.method_43471("screen.needsofnature.model_alignment.back"),
                () -> adjust(Axis.Z, -step), () -> adjust(Axis.Z, step));

        int bottomGap = 4;
        // Three buttons share the width: (202 - 8) / 3 = 64 each.
        int bottomW = (innerW - bottomGap * 2) / 3;
        addEditingButton(class_4185.method_46430(class_2561.method_43471("screen.needsofnature.model_alignment.reset_scope"),
                button -> resetScope()).method_46434(innerX, panelY + 181, bottomW, 16).method_46431());
        // Cancel goes through the close override, which cancels the sessions.
        addPanelButton(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> method_25419())
                .method_46434(innerX + bottomW + bottomGap, panelY + 181, bottomW, 16).method_46431());
        addPanelButton(class_4185.method_46430(class_2561.method_43471("screen.needsofnature.model_alignment.save"), button -> saveAndClose())
                .method_46434(innerX + (bottomW + bottomGap) * 2, panelY + 181, bottomW, 16).method_46431());
        // Applies the current actor's lock state to the new buttons.
        updateEditorState();
    }

    /**
     * Every button goes into panelButtons, so dragging moves it, and is then registered with the
     * screen and returned.
     */
    private class_4185 addPanelButton(class_4185 button) {
        button.method_25350(0.78F);
        panelButtons.add(button);
        return method_37063(button);
    }

    private class_4185 addEditingButton(class_4185 button) {
        editingButtons.add(button);
        return addPanelButton(button);
    }

    private void addAxisRow(int y, class_2561 negativeText, class_2561 positiveText, Runnable negativeAction,
            Runnable positiveAction) {
        // Width stays between 44 and 58: for panelW 216 it is (216 - 116) / 2 = 50. Both buttons
        // sit 7 px from the edges, leaving a middle strip for the value that axisAt treats as a
        // scroll target.
        int buttonW = Math.min(58, Math.max(44, (panelW - 116) / 2));
        addEditingButton(class_4185.method_46430(negativeText, button -> negativeAction.run())
                .method_46434(panelX + 7, y, buttonW, 18).method_46431());
        addEditingButton(class_4185.method_46430(positiveText, button -> positiveAction.run())
                .method_46434(panelX + panelW - 7 - buttonW, y, buttonW, 18).method_46431());
    }

    /**
     * Wraps around, so with 3 actors index 2 goes to 0. It is not permission-gated, so read-only
     * actors can still be viewed. The editor state is refreshed because permission can differ per
     * actor.
     */
    private void cycleActor() {
        selectedIndex = (selectedIndex + 1) % sessions.size();
        actorButton.method_25355(actorText());
        updateEditorState();
    }

    /**
     * The profile button changes too, because profileIdentity depends on the scope.
     */
    private void toggleScope() {
        if (!canEditCurrent()) {
            return;
        }
        scope = scope == Scope.MODEL_WIDE ? Scope.ANIMATION_ROLE : Scope.MODEL_WIDE;
        scopeButton.method_25355(scopeText());
        updateProfileButton();
    }

    /**
     * The profile descriptor comes from the identity for the current scope. On a successful result
     * the client is notified, all drafts are reloaded and the label is refreshed; a failed result
     * changes nothing.
     */
    private void openProfileSelection() {
        if (!canEditCurrent()) {
            return;
        }
        NonPlayerModelAlignmentClient.ModelIdentity identity = profileIdentity();
        NonModelOffsetProfilesClient.ModelDescriptor model = descriptor(identity);
        // Set before the screen switch, so the removal hook sees it.
        openingProfileSelector = true;
        class_310.method_1551().method_1507(new NonModelOffsetProfileSelectionScreen(this, model, result -> {
            if (!result.successful()) {
                return;
            }
            NonPlayerModelAlignmentClient.profileSelectionChanged();
            reloadDrafts();
            updateProfileButton();
        }, this::abandonProfileSelection));
    }

    /**
     * Passed to the selection screen as its abandon path; it cancels every session once, unless
     * already finalized.
     */
    private void abandonProfileSelection() {
        if (finalized) {
            return;
        }
        NonPlayerModelAlignmentClient.cancel(sessions);
        finalized = true;
    }

    /**
     * Drops all unsaved draft edits for every actor and rebuilds the drafts from refreshed
     * sessions, replacing each list entry at the same index.
     */
    private void reloadDrafts() {
        drafts.clear();
        for (int index = 0; index < sessions.size(); ++index) {
            NonPlayerModelAlignmentClient.EditSession refreshed =
                    NonPlayerModelAlignmentClient.refreshSession(sessions.get(index));
            sessions.set(index, refreshed);
            drafts.put(refreshed.context().actorUuid(),
                    new Draft(refreshed.modelOffset(), refreshed.roleOffset()));
        }
    }

    /**
     * For a read-only actor, the draft is first overwritten with the synchronized offsets so the
     * display follows the controller. Each editing button except the profile button is then
     * enabled or locked with a reason tooltip.
     */
    private void updateEditorState() {
        NonPlayerModelAlignmentClient.EditPermission permission = currentPermission();
        if (!permission.editable()) {
            syncReadOnlyDraft();
        }
        class_2561 lock = lockText(permission);
        for (class_4185 button : editingButtons) {
            if (button == profileButton) {
                continue;
            }
            button.field_22763 = permission.editable();
            // A null tooltip clears the lock reason once the actor is editable again.
            button.method_47400(permission.editable() ? null : class_7919.method_47407(lock));
        }
        updateProfileButton();
    }

    private void syncReadOnlyDraft() {
        NonPlayerModelAlignmentClient.DisplayOffsets offsets =
                NonPlayerModelAlignmentClient.synchronizedDisplayOffsets(currentSession());
        Draft draft = currentDraft();
        draft.modelOffset = offsets.modelOffset();
        draft.roleOffset = offsets.roleOffset();
    }

    private boolean canEditCurrent() {
        return currentPermission().editable();
    }

    private NonPlayerModelAlignmentClient.EditPermission currentPermission() {
        return NonPlayerModelAlignmentClient.editPermission(currentSession());
    }

    /**
     * Only OTHER_PLAYER and MOB_CONTROLLED name a controller; any other reason gives empty text.
     */
    private class_2561 lockText(NonPlayerModelAlignmentClient.EditPermission permission) {
        if (permission.reason() == NonPlayerModelAlignmentClient.LockReason.OTHER_PLAYER) {
            return class_2561.method_43469("screen.needsofnature.model_alignment.read_only_player",
                    permission.controllerName());
        }
        if (permission.reason() == NonPlayerModelAlignmentClient.LockReason.MOB_CONTROLLED) {
            return class_2561.method_43469("screen.needsofnature.model_alignment.read_only_mob",
                    permission.controllerName());
        }
        return class_2561.method_43473();
    }

    private void updateProfileButton() {
        // Returns early until layout has created the profile button.
        if (profileButton == null) {
            return;
        }
        NonPlayerModelAlignmentClient.EditPermission permission = currentPermission();
        if (!permission.editable()) {
            profileButton.method_25355(class_2561.method_43471(
                    "screen.needsofnature.model_alignment.profile_read_only"));
            profileButton.field_22763 = false;
            profileButton.method_47400(class_7919.method_47407(lockText(permission)));
            return;
        }
        NonModelOffsetProfilesClient.CurrentModelProfiles state =
                NonModelOffsetProfilesClient.currentModelProfiles(descriptor(profileIdentity()));
        profileButton.method_25355(profileText(state));
        // Disabled when the model has no profiles, even for an editable actor.
        profileButton.field_22763 = !state.profiles().isEmpty();
        class_2561 tooltip;
        // Tooltip priority: a profile mismatch first, then an embedded Figura alignment with no
        // active profile, then the default hint.
        if (state.activeProfileMismatch()) {
            tooltip = class_2561.method_43471("screen.needsofnature.model_alignment.profile_mismatch");
        } else if (state.activeProfile() == null
                && NonPlayerModelAlignmentClient.hasEmbeddedFiguraAlignment(state.model())) {
            tooltip = class_2561.method_43471("config.needsofnature.tooltip.offset_profiles.local_avatar");
        } else {
            tooltip = class_2561.method_43471("screen.needsofnature.model_alignment.profile_tooltip");
        }
        profileButton.method_47400(class_7919.method_47407(tooltip));
    }

    private class_2561 profileText() {
        return profileText(NonModelOffsetProfilesClient.currentModelProfiles(descriptor(profileIdentity())));
    }

    /**
     * Label precedence: the active profile's name, else the embedded-alignment label, else the
     * none label.
     */
    private class_2561 profileText(NonModelOffsetProfilesClient.CurrentModelProfiles state) {
        String name;
        if (state.activeProfile() != null) {
            name = state.activeProfile().name();
        } else if (NonPlayerModelAlignmentClient.hasEmbeddedFiguraAlignment(state.model())) {
            name = class_2561.method_43471(
                    "config.needsofnature.offset_profiles.local_avatar").getString();
        } else {
            name = class_2561.method_43471("screen.needsofnature.model_alignment.profile_none").getString();
        }
        return class_2561.method_43469("screen.needsofnature.model_alignment.profile", name);
    }

    private NonPlayerModelAlignmentClient.ModelIdentity profileIdentity() {
        NonPlayerModelAlignmentClient.EditSession session = currentSession();
        // Model-wide scope uses the model's own identity; role scope uses the identity of the
        // role's owner.
        return scope == Scope.MODEL_WIDE ? session.identity() : session.roleOwnerIdentity();
    }

    private static NonModelOffsetProfilesClient.ModelDescriptor descriptor(
            NonPlayerModelAlignmentClient.ModelIdentity identity) {
        return new NonModelOffsetProfilesClient.ModelDescriptor(
                identity.key(), identity.displayName(), identity.provider());
    }

    /**
     * Cycles 0.05 → 0.01 → 0.005 → 0.05.
     */
    private void toggleStep() {
        if (!canEditCurrent()) {
            return;
        }
        stepIndex = (stepIndex + 1) % STEPS.length;
        step = STEPS[stepIndex];
        stepButton.method_25355(stepText());
    }

    /**
     * Each step is rounded to three decimals so repeated sums do not drift: 0.1 + 0.05 gives
     * 0.15000000000000002 in double, which rounds back to 0.15.
     */
    private void adjust(Axis axis, double amount) {
        if (!canEditCurrent()) {
            return;
        }
        ModelAlignmentOffset current = selectedOffset();
        ModelAlignmentOffset changed = switch (axis) {
            case X -> current.withX(rounded(current.x() + amount));
            case Y -> current.withY(rounded(current.y() + amount));
            case Z -> current.withZ(rounded(current.z() + amount));
        };
        setSelectedOffset(changed);
    }

    /**
     * Zeroes only the offset of the current scope; the other offset is kept.
     */
    private void resetScope() {
        if (!canEditCurrent()) {
            return;
        }
        setSelectedOffset(ModelAlignmentOffset.ZERO);
    }

    private ModelAlignmentOffset selectedOffset() {
        Draft draft = currentDraft();
        return scope == Scope.MODEL_WIDE ? draft.modelOffset : draft.roleOffset;
    }

    private void setSelectedOffset(ModelAlignmentOffset offset) {
        // Unchanged values are skipped, so no preview is sent.
        if (!canEditCurrent() || offset.equals(selectedOffset())) {
            return;
        }
        NonPlayerModelAlignmentClient.EditSession selected = currentSession();
        if (scope == Scope.MODEL_WIDE) {
            // A model-wide offset applies to every editable actor sharing the selected model.
            for (NonPlayerModelAlignmentClient.EditSession session : sessions) {
                // Actors are matched by identity key. Read-only actors with the same model are
                // skipped, so their drafts keep mirroring the synchronized offsets.
                if (!session.identity().key().equals(selected.identity().key())
                        || !NonPlayerModelAlignmentClient.editPermission(session).editable()) {
                    continue;
                }
                Draft draft = draft(session);
                draft.modelOffset = offset;
                // Each affected actor's preview is refreshed, not only the selected one.
                updatePreview(session, draft);
            }
        } else {
            Draft draft = currentDraft();
            draft.roleOffset = offset;
            updatePreview(selected, draft);
        }
    }

    private void updatePreview(NonPlayerModelAlignmentClient.EditSession session, Draft draft) {
        // Both offsets are always sent together, so the preview shows their combination.
        NonPlayerModelAlignmentClient.setPreview(session, draft.modelOffset, draft.roleOffset);
    }

    private NonPlayerModelAlignmentClient.EditSession currentSession() {
        return sessions.get(selectedIndex);
    }

    private Draft currentDraft() {
        return draft(currentSession());
    }

    private Draft draft(NonPlayerModelAlignmentClient.EditSession session) {
        return drafts.get(session.context().actorUuid());
    }

    private class_2561 actorText() {
        NonPlayerModelAlignmentClient.EditSession session = currentSession();
        // Shows the actor's 1-based position and the total count, for example 2 of 3, along with
        // its name and key.
        return class_2561.method_43469("screen.needsofnature.model_alignment.actor",
                selectedIndex + 1, sessions.size(), session.actorDisplayName(), session.context().actorKey());
    }

    private class_2561 scopeText() {
        return class_2561.method_43471(scope == Scope.MODEL_WIDE
                ? "screen.needsofnature.model_alignment.scope.model"
                : "screen.needsofnature.model_alignment.scope.role");
    }

    private class_2561 stepText() {
        return class_2561.method_43469("screen.needsofnature.model_alignment.step", formatStep(step));
    }

    /**
     * Sends one EditValues per session in list order, read-only actors included. finalized is set
     * before the screen is cleared, so the close and removal hooks do not cancel afterwards.
     */
    private void saveAndClose() {
        if (finalized) {
            return;
        }
        List<NonPlayerModelAlignmentClient.EditValues> edits = new ArrayList<>(sessions.size());
        for (NonPlayerModelAlignmentClient.EditSession session : sessions) {
            Draft draft = draft(session);
            edits.add(new NonPlayerModelAlignmentClient.EditValues(session, draft.modelOffset, draft.roleOffset));
        }
        NonPlayerModelAlignmentClient.save(edits);
        finalized = true;
        class_310.method_1551().method_1507(null);
    }

    /**
     * Closes through the cancel path once the original context is inactive, then re-reads
     * permission so lock states and read-only drafts stay current.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        if (!NonPlayerModelAlignmentClient.isContextActive(contextSession)) {
            method_25419();
        }
        updateEditorState();
    }

    /**
     * Order matters: panel background first, then the buttons from the superclass, then text on
     * top.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        drawPanel(graphics);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        drawText(graphics, mouseX, mouseY);
    }

    /**
     * Both overrides are empty, so the superclass drawing here does not run.
     */
    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void method_52752(class_332 graphics) {
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Buttons get the click first. A left click elsewhere in the panel starts a drag and stores
     * the grab point relative to the panel corner.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        if (super.method_25402(click, doubleClick)) {
            return true;
        }
        if (click.method_74245() == 0 && isInsidePanel(click.comp_4798(), click.comp_4799())) {
            dragging = true;
            dragOffsetX = click.comp_4798() - panelX;
            dragOffsetY = click.comp_4799() - panelY;
            return true;
        }
        return false;
    }

    /**
     * The panel follows the pointer minus the grab offset, clamped to a 2 px margin: a 400-wide
     * screen with a 216 panel allows x from 2 to 182.
     */
    @Override
    public boolean method_25403(class_11909 click, double dragX, double dragY) {
        if (dragging && click.method_74245() == 0) {
            movePanel(clamp((int) Math.round(click.comp_4798() - dragOffsetX), 2, field_22789 - panelW - 2),
                    clamp((int) Math.round(click.comp_4799() - dragOffsetY), 2, field_22790 - panelH - 2));
            return true;
        }
        return super.method_25403(click, dragX, dragY);
    }

    /**
     * Only a left release ends a drag; other releases pass on.
     */
    @Override
    public boolean method_25406(class_11909 click) {
        if (dragging && click.method_74245() == 0) {
            dragging = false;
            return true;
        }
        return super.method_25406(click);
    }

    /**
     * Scrolling over an axis value strip moves it one step per event, upward positive. For a
     * read-only actor the event is still consumed, so nothing else reacts. Horizontal-only scrolls
     * pass through.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        Axis axis = axisAt(mouseX, mouseY);
        if (axis != null && verticalAmount != 0.0D) {
            if (!canEditCurrent()) {
                return true;
            }
            adjust(axis, verticalAmount > 0.0D ? step : -step);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * The single cancel path for the cancel button and a lost context; it is skipped after save.
     */
    @Override
    public void method_25419() {
        if (!finalized) {
            NonPlayerModelAlignmentClient.cancel(sessions);
            finalized = true;
        }
        super.method_25419();
    }

    /**
     * Cancels when the screen goes away without saving, except while switching to the profile
     * selector, which must keep the sessions open.
     */
    @Override
    public void method_25432() {
        if (!finalized && !openingProfileSelector) {
            NonPlayerModelAlignmentClient.cancel(sessions);
            finalized = true;
        }
        super.method_25432();
    }

    /**
     * A 2 px shadow, the body, a 1 px top line, and separators at 103 and 177 that sit just above
     * the axis rows and the bottom row.
     */
    private void drawPanel(class_332 graphics) {
        graphics.method_25294(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + panelH + 2, 0x40000000);
        graphics.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0x80141218);
        graphics.method_25294(panelX, panelY, panelX + panelW, panelY + 1, 0xB0C58AD9);
        graphics.method_25294(panelX + 6, panelY + 103, panelX + panelW - 6, panelY + 104, 0x505E3B67);
        graphics.method_25294(panelX + 6, panelY + 177, panelX + panelW - 6, panelY + 178, 0x505E3B67);
    }

    /**
     * Shows the model, then the animation or the lock reason, the selected scope's three values,
     * and the effective offset the client combines from both draft offsets; that line is dimmed
     * when read-only.
     */
    private void drawText(class_332 graphics, int mouseX, int mouseY) {
        NonPlayerModelAlignmentClient.EditSession session = currentSession();
        Draft draft = currentDraft();
        int centerX = panelX + panelW / 2;
        graphics.method_27534(field_22793, field_22785, centerX, panelY + 4, 0xFFFFFFFF);
        drawTrimmedCentered(graphics, class_2561.method_43469("screen.needsofnature.model_alignment.model",
                session.identity().provider(), session.identity().displayName()), panelY + 57, 0xFFCEC9D1);
        NonPlayerModelAlignmentClient.EditPermission permission = currentPermission();
        if (permission.editable()) {
            drawTrimmedCentered(graphics, class_2561.method_43469("screen.needsofnature.model_alignment.animation",
                    session.context().animationId()), panelY + 69, 0xFFB9B2BE);
        } else {
            drawTrimmedCentered(graphics, lockText(permission), panelY + 69, 0xFFFFC76B);
        }

        // The axis rows show only the selected scope's offset, not the effective one.
        ModelAlignmentOffset selected = selectedOffset();
        drawAxisValue(graphics, Axis.X, selected.x(), panelY + 112, mouseX, mouseY);
        drawAxisValue(graphics, Axis.Y, selected.y(), panelY + 132, mouseX, mouseY);
        drawAxisValue(graphics, Axis.Z, selected.z(), panelY + 152, mouseX, mouseY);

        ModelAlignmentOffset effective = NonPlayerModelAlignmentClient.effectiveOffset(
                draft.modelOffset, draft.roleOffset);
        graphics.method_27534(field_22793, class_2561.method_43469("screen.needsofnature.model_alignment.effective",
                format(effective.x()), format(effective.y()), format(effective.z())), centerX, panelY + 167,
                permission.editable() ? 0xFFD6AEDF : 0xFF8C878F);
        if (axisAt(mouseX, mouseY) != null) {
            graphics.method_51438(field_22793, permission.editable()
                    ? class_2561.method_43471("screen.needsofnature.model_alignment.value_tooltip")
                    : lockText(permission), mouseX, mouseY);
        }
    }

    /**
     * Values are grey for read-only actors and highlighted on the row under the pointer.
     */
    private void drawAxisValue(class_332 graphics, Axis axis, double value, int y, int mouseX, int mouseY) {
        graphics.method_27534(field_22793, class_2561.method_43470(axis.name() + " " + format(value)),
                panelX + panelW / 2, y, !canEditCurrent() ? 0xFF858087
                : axisAt(mouseX, mouseY) == axis ? 0xFFE5B8F0 : 0xFFFFFFFF);
    }

    private void drawTrimmedCentered(class_332 graphics, class_2561 text, int y, int color) {
        // Cuts text to the panel width minus 16 px, so long model or animation names do not spill
        // outside.
        class_2561 trimmed = class_2561.method_43470(field_22793.method_27523(text.getString(), panelW - 16));
        graphics.method_27534(field_22793, trimmed, panelX + panelW / 2, y, color);
    }

    private boolean isInsidePanel(double mouseX, double mouseY) {
        return mouseX >= panelX && mouseX < panelX + panelW && mouseY >= panelY && mouseY < panelY + panelH;
    }

    /**
     * Hit area is an 84 px strip around the centre. Rows are 18 px tall at 107, 127 and 147,
     * matching the button rows, so the 2 px gaps return null.
     */
    private Axis axisAt(double mouseX, double mouseY) {
        int centerX = panelX + panelW / 2;
        if (mouseX < centerX - 42 || mouseX >= centerX + 42) {
            return null;
        }
        if (mouseY >= panelY + 107 && mouseY < panelY + 125) {
            return Axis.X;
        }
        if (mouseY >= panelY + 127 && mouseY < panelY + 145) {
            return Axis.Y;
        }
        if (mouseY >= panelY + 147 && mouseY < panelY + 165) {
            return Axis.Z;
        }
        return null;
    }

    /**
     * Moves every registered panel button by the same delta, so they stay aligned with the redrawn
     * panel; it does nothing when the position is unchanged.
     */
    private void movePanel(int nextX, int nextY) {
        int deltaX = nextX - panelX;
        int deltaY = nextY - panelY;
        if (deltaX == 0 && deltaY == 0) {
            return;
        }
        panelX = nextX;
        panelY = nextY;
        for (class_4185 button : panelButtons) {
            button.method_46421(button.method_46426() + deltaX);
            button.method_46419(button.method_46427() + deltaY);
        }
    }

    /**
     * Returns min when the range is inverted, as when the screen is narrower than the panel plus
     * margins.
     */
    private static int clamp(int value, int min, int max) {
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Always signed with three decimals: 0.05 becomes +0.050 and -0.005 stays -0.005.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%+.3f", value);
    }

    /**
     * Trailing zeros and any trailing dot are removed: 0.050 becomes 0.05, and 1.000 would become
     * 1.
     */
    private static String formatStep(double value) {
        return String.format(Locale.ROOT, "%.3f", value).replaceFirst("0+$", "").replaceFirst("\\.$", "");
    }

    /**
     * Rounds to the nearest thousandth, for example 0.15000000000000002 to 0.15.
     */
    private static double rounded(double value) {
        return Math.round(value * 1000.0D) / 1000.0D;
    }

    /**
     * Mutated in place, so every write made through the map is seen by later reads.
     */
    private static final class Draft {
        private ModelAlignmentOffset modelOffset;
        private ModelAlignmentOffset roleOffset;

        Draft(ModelAlignmentOffset modelOffset, ModelAlignmentOffset roleOffset) {
            this.modelOffset = modelOffset;
            this.roleOffset = roleOffset;
        }
    }
}
