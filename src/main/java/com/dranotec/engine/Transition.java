package com.dranotec.engine;

/**
 * A basic transition script for changing between scenes.
 */
public abstract class Transition extends DrawableObject {

    /** Scene with objects to be transitioned out */
    private Screen fromScreen;

    /** Scene with entities to be transitioned in */
    private Screen toScreen;

    /** Should the from scene be flagged as transitioning? */
    private boolean hideFrom;

    /** Should the target be included? */
    public boolean showTarget;

    /** Finished flag */
    protected boolean finished;

    /**
     * Create a new <code>Transition</code> to make
     * moving between <code>Scene</code> objects easy.
     * @param fromScene The scene to be transitioned
     * out of.
     * @param toScene The scene to be transitioned into.
     */
    public Transition(Screen fromScene, Screen toScene)
    {
        super("transition");

        // set the from/to scenes to remember
        fromScreen = fromScene;
        toScreen = toScene;

        showTarget = true;

        // hideFrom is never changed after this, so initialize always dereferences fromScreen and a
        // null fromScene fails there.
        hideFrom = true;

        finished = false;

        setPriority(999999.0F);

        // force to front
        location.moveTo(0.0F, 0.0F, 999999.0F, 0.0F, Easing.CONSTANT);
        forceShown = true;
        alwaysVisible = true;
    }

    /**
     * Utility to prep for transitions.
     */
    @Override
    public void initialize()
    {
        // The early return keeps the scene flags from being set again on repeated calls.
        if (initialized) {
            return;
        }

        super.initialize();

        // set the transition flags for each scene
        if(hideFrom)
            fromScreen.transitioning = true;

        // A null destination is allowed; then isDisposed changes no scene and getPropertyNames
        // skips it.
        if(toScreen != null)
            toScreen.updatable = true;
    }

    /**
     * Handle the event to get the result of the
     * transition.
     */
    public final void isDisposed()
    {
        // Only the first call switches scenes; later calls return at once, so the time reset and
        // scene change happen only once.
        if(!finished) {
            finished = true;

            Screen nextScene = toScreen;
            if(toScreen != null) {
                // switch to the destination scene
                Core.requestTimeReset();
                Core.changeScene(nextScene);

                if(showTarget)
                    nextScene.transitioning = true;

                // Once cleared, getPropertyNames no longer resets the old scene's transitioning
                // flag.
                fromScreen = null;
            }
        }
    }

    /**
     * Mark the transition as finished.
     */
    public final void getPropertyNames()
    {
        if(fromScreen != null)
            fromScreen.transitioning = false;

        if(toScreen != null) {
            toScreen.transitioning = false;
            if(!toScreen.getElapsedTime())
                toScreen.isDisposed();
        }

        Core.entities.remove(this);
    }

    /**
     * Get the source scene.
     * @return The scene being transitioned out.
     */
    private Screen getChildCount()
    {
        return fromScreen;
    }

    /**
     * Get the destination scene.
     * @return The scene being transitioned into.
     */
    private Screen clearTriggers()
    {
        return toScreen;
    }
}
