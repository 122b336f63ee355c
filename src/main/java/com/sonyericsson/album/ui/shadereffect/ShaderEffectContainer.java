package com.sonyericsson.album.ui.shadereffect;

import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.shadereffect.gradient.GradientEffect;
import com.sonyericsson.album.ui.shadereffect.parallax.ParallaxEffect;
import com.sonyericsson.album.ui.shadereffect.ripple.RippleEffect;
import com.sonyericsson.scenic.shaders.ShaderProgram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles multiple effects for one object.
 */
public class ShaderEffectContainer implements ShaderEffectInputs {

    /**
     * List order decides the order of get(int), cloneAll and every update call.
     */
    private List<ContainerEffect<UiItem>> mEffects = new ArrayList<>();
    /**
     * Maps each added effect to the program it held before add, so remove can restore it. The
     * lookup depends on the effects' equals and hashCode.
     */
    private Map<ContainerEffect<UiItem>, ShaderProgram> mProgramMap = new HashMap<>();
    private final ShaderProgram mShaderProgram;
    private UiItem mItem;
    private boolean mIsEnabled;

    /**
     * @param shaderProgram The main shader program that an item has.
     */
    public ShaderEffectContainer(ShaderProgram shaderProgram) {
        mShaderProgram = shaderProgram;
    }

    /**
     * Add an effect not cloning it.
     *
     * @param shaderEffect The effect to be added.
     * @return {@code true} if effect was added, {@code false} otherwise.
     */
    public boolean add(ContainerEffect<UiItem> shaderEffect) {
        // Null is rejected, and so is any effect whose id or instance is already held. This keeps
        // at most one effect per id.
        if (shaderEffect != null && !contains(shaderEffect)) {
            mEffects.add(shaderEffect);
            // Save the effect's own program before it is overwritten with the shared one. Swapping
            // these two lines would lose it.
            mProgramMap.put(shaderEffect, shaderEffect.getShaderProgram());
            shaderEffect.setShaderProgram(mShaderProgram);
            // A newly added effect joins in the container's current state. When enabled, it uses
            // the item from the last enable call.
            if (mIsEnabled) {
                shaderEffect.enable(mItem);
            } else {
                shaderEffect.disable();
            }
            return true;
        }
        return false;
    }

    /**
     * Add the clone of an ShaderEffectContainer.
     *
     * @param container The container from where to clone.
     */
    public void add(ShaderEffectContainer container) {
        // Clones are appended directly, with no duplicate-id check, no program swap and no enable
        // or disable.
        mEffects.addAll(container.cloneAll());
    }

    /**
     * Removes an effect.
     *
     * @param id The id of the effect to be removed.
     * @return The removed effect, or {@code null} if effect wasn't found.
     */
    public ShaderEffect remove(ShaderEffectId id) {
        ContainerEffect<UiItem> effect = get(id);
        if (effect != null) {
            mEffects.remove(effect);
            // Hand back the program saved in add, then disable the effect once it is out of the
            // list.
            effect.setShaderProgram(mProgramMap.remove(effect));
            effect.disable();
        }
        return effect;
    }

    /**
     * @param index Index of the effect to be retrieved.
     * @return Effect on the index.
     * @throws IndexOutOfBoundsException If an invalid index is passed.
     */
    public ShaderEffect get(int index) throws IndexOutOfBoundsException {
        return mEffects.get(index);
    }

    /**
     * @return {@code true} if the container is enabled, {@code false} otherwise.
     */
    public boolean isEnabled() {
        return mIsEnabled;
    }

    /**
     * Disable all effects.
     */
    public void disable() {
        for (ContainerEffect<UiItem> shaderEffect : mEffects) {
            shaderEffect.disable();
        }
        mIsEnabled = false;
    }

    /**
     * Enable all effects.
     *
     * @param item The item to affect.
     */
    public void enable(UiItem item) {
        // The item is kept so that effects added later while enabled get the same item.
        mItem = item;
        for (ContainerEffect<UiItem> shaderEffect : mEffects) {
            shaderEffect.enable(mItem);
        }
        mIsEnabled = true;
    }

    /**
     * @return The size of this container, in other words, the total amount of effects.
     */
    public int size() {
        return mEffects.size();
    }

    /**
     * Get an effect by its id.
     *
     * @param id The id of the effect.
     * @return The effect, or {@code null} if not found.
     */
    public ContainerEffect<UiItem> get(ShaderEffectId id) {
        // Linear scan. add keeps ids unique, so the first match is the only one.
        for (ContainerEffect<UiItem> shaderEffect : mEffects) {
            if (shaderEffect.getId().equals(id)) {
                return shaderEffect;
            }
        }
        return null;
    }

    /**
     * Refreshes this container with the effects from another.
     * @param fromContainer The container with the effects to retrieve from.
     */
    public void refresh(ShaderEffectContainer fromContainer) {
        // Only effects present here are refreshed. Effects that exist only in fromContainer are
        // not added.
        for (ContainerEffect<UiItem> shaderEffect : mEffects) {
            ContainerEffect<UiItem> from = fromContainer.get(shaderEffect.getId());
            if (from != null) {
                shaderEffect.refresh(from);
            }
        }
    }

    /**
     * Clones all the effects.
     *
     * @return A list with the clones.
     */
    public List<ContainerEffect<UiItem>> cloneAll() {
        List<ContainerEffect<UiItem>> effects = new ArrayList<>();
        for (ShaderEffect effect : mEffects) {
            // Each clone is looked up again by id. An id not handled in cloneEffect's switch would
            // put null into the list.
            effects.add(cloneEffect(this, effect.getId()));
        }
        return effects;
    }

    /**
     * Returns if an effect with the same id, or an equal instance, is already in the list.
     *
     * @param shaderEffect The instance to check.
     * @return {@code true} if contains an instance with same id, {@code false} otherwise.
     */
    private boolean contains(ShaderEffect shaderEffect) {
        for (ShaderEffect effect : mEffects) {
            // A match on id alone is enough to count as contained.
            if (effect.getId().equals(shaderEffect.getId()) || effect.equals(shaderEffect)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a new clone of an effect.
     *
     * @param container The container which holds the effect.
     * @param id The id of the effect which will be cloned.
     * @return A new instance of ContainerEffect if an effect was found, {@code null} otherwise.
     */
    public static ContainerEffect<UiItem> cloneEffect(ShaderEffectContainer container, ShaderEffectId id) {
        int size = container.size();
        for (int i = 0; i < size; i++) {
            ShaderEffect shaderEffect = container.get(i);
            if (shaderEffect.getId().equals(id)) {
                // The casts assume the effect holding an id is of the matching class.
                // ParallaxEffect reports PARALLAX and GradientEffect reports GRADIENT.
                switch (id) {
                    case PARALLAX:
                        return new ParallaxEffect((ParallaxEffect) shaderEffect);
                    case TOUCH:
                        return new RippleEffect((RippleEffect) shaderEffect);
                    case GRADIENT:
                        return new GradientEffect((GradientEffect) shaderEffect);
                    default:
                        break;
                }
            }
        }
        return null;
    }

    /**
     * Inputs are forwarded only while enabled. Values sent while disabled are dropped, not kept
     * for later.
     */
    @Override
    public void updateParallax(float angleDiff) {
        // TODO Much nicer to check if anything enabled.
        // Possibly an enabled field induvidual for each effect
        if (mIsEnabled) {
            for (ShaderEffect shaderEffect : mEffects) {
                shaderEffect.updateParallax(angleDiff);
            }
        }
    }

    @Override
    public void updateRipple(float angleDiff) {
        // TODO Much nicer to check if anything enabled.
        // Possibly an enabled field induvidual for each effect
        if (mIsEnabled) {
            for (ShaderEffect shaderEffect : mEffects) {
                shaderEffect.updateRipple(angleDiff);
            }
        }
    }

    @Override
    public void genericUpdate(float angleDiff) {
        // TODO Much nicer to check if anything enabled.
        // Possibly an enabled field induvidual for each effect
        if (mIsEnabled) {
            for (ShaderEffect shaderEffect : mEffects) {
                shaderEffect.genericUpdate(angleDiff);
            }
        }
    }
}
