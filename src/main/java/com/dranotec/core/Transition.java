/*
 * Base for scene-change effects: a drawable kept on top by a very high priority and carried across
 * scene changes. initialize() marks the source scene as transitioning and stops the target from
 * updating. swapScenes() makes the target the engine's scene, once only. finish() clears the
 * transitioning flags, starts the target if it is not running, and removes the effect from the
 * stage.
 */
package com.dranotec.core;

public abstract class Transition
        extends DrawableObject
{
    private Scene source;
    private Scene target;
    private boolean showSource;
    public boolean showTarget;
    protected boolean finished;

    public Transition(Scene source, Scene target)
    {
        super("transition");
        this.source = source;
        this.target = target;
        this.showTarget = true;
        this.showSource = true;
        this.finished = false;

        setPriority(999999.0F);
        location.tweenTo(0.0F, 0.0F, 999999.0F, 0.0F, EasingType.CONSTANT);

        this.persistsBetweenScenes = true;
        this.ignoreSceneCheck = true;
    }

    @Override
    public void initialize()
    {
        if (this.initialized) { return;
        }

        super.initialize();

        if (this.showSource) this.source.transitioning = true;
        if (this.target != null) { this.target.skipUpdate = true;
        }
    }

    public final void swapScenes() {
        // The finished flag limits the swap to one run; with a null target it only sets the flag
        // and keeps the current scene.
        if (this.finished) { return;
        }

        this.finished = true;

        if (this.target != null)
        {
            Engine.requestStep();
            Engine.setScene(this.target);
            if (this.showTarget) this.target.transitioning = true;
            // With source cleared, a later finish() touches only the target, so the old scene's
            // transitioning flag is left as the swap found it.
            this.source = null;
        }
    }

    public final void finish()
    {
        if (this.source != null) { this.source.transitioning = false;
        }
        if (this.target != null)
        {
            this.target.transitioning = false;
            // finish() can run without a prior swap, in which case the target is started here even
            // though it is not the engine's scene.
            if (!this.target.isRunning()) { this.target.start();
            }
        }
        Engine.stage.removeObject(this);
    }

    private Scene getAccumulatedPriority() {
        return this.source;
    }

    private Scene getStepTime() { return this.target; }
}
