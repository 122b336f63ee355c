package com.sonyericsson.album.fullscreen.presentation.states;

/**
 * Interface for all states in an Statemachine implementation.
 *
 * @param <T> The owner of the Statemachine.
 */
public interface State<T> {

    /**
     * Initialize the state and prepare all child components.
     *
     * @param owner The Statemachine context that agrregates this state.
     */
    void enter(T owner);

    /**
     * Executes the state.
     *
     * @param owner The Statemachine context that agrregates this state.
     */
    void execute(T owner);

    /**
     * The state is exited and cleans up after itselves. May destroy child compnents.
     *
     * @param owner The Statemachine context that agrregates this state.
     */
    void exit(T owner);
}
