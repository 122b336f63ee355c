package com.sonyericsson.album.ui.banner.drawable.effect;

/**
 * An effect applied to a drawable.
 */
public interface Effect {

    /**
     * Returns the name of this particular effect.
     * Every instance of an effect should have it's unique name,
     * so it can be identified by name from a drawable that holds it.
     * @return The effect's name.
     */
    String getName();

    /**
     * Update of effect based on calculated values, like grid position of drawable, or global values
     * in effect util.
     */
    void update();

    /**
     * Add an dependent Effect.
     * @param dep The effect that needs this effect to finish before animating.
     */
    void addDependent(Effect dep);

    /**
     * Forces complete re-layout. This method is run every time a re-layout happens.
     * Use this to store values that won't change until another layout
     */
    void layout();

    /**
     * Helper method for cases where the effect depends on other effects.
     * @param isDependent whether this effect depends on some other effect.
     */
    void setIsDependent(boolean isDependent);

    /**
     * Queries whether the effect is a dependent.
     * @return Whether the effect is a dependent
     */
    boolean isDependent();

    /**
     * Called when an effect this effect depends on has finished.
     */
    void onNotifyDependent();

    /**
     * Called when this effect has been loaded.
     */
    void onLoad();

    /**
     * Called when this effect has been moved to a different position.
     * @param posX Position x.
     * @param posY Position y.
     * @param posZ Position z.
     */
    void onMove(float posX, float posY, float posZ);

    /**
     * Disables the effect without removing from pipeline.
     */
    void disable();

    /**
     * Query if specific effect has finished loading.
     * @return true if specific effect has finished loading, otherwise false.
     */
    boolean isLoaded();

}
