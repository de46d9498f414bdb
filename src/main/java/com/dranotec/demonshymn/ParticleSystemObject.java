package com.dranotec.demonshymn;

import com.dranotec.core.Asset;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;

/**
 * The second logo splash (e.g. "cmmlogo"): the logo gfx/&lt;name&gt;/full fades in
 * on black, stays and fades out; then, like StudioLogoScene, GAME game_preload
 * is dispatched.
 */
public final class ParticleSystemObject extends DrawableObject {
    /** Logo ready flag. */
    public static boolean logoReady;

    /** The logo. */
    private DrawableObject logo;

    /** Time left before the logo fades out. */
    private float showTimer;

    /** Time left before game_preload. */
    private float finishTimer;

    /** game_preload was dispatched. */
    private boolean finished;

    public ParticleSystemObject(String name) {
        super(name);

        showTimer = 2.5f;
        finishTimer = 3.0f;
        finished = false;

        DrawableObject background = DrawableObject.obtain("bg");
        background.graphics.setAsset(Asset.load("gfx/pixel"));
        background.scale.set(0x780, 0x438);
        background.color.setColor(0.0f, 0.0f, 0.0f, 1.0f);
        background.location.set(0, 0, -0x12c);
        embed(background);

        logo = DrawableObject.obtain("logo");
        logo.graphics.setAsset(Asset.load("gfx/" + name + "/full"));
        logo.color.setColor(1.0f, 1.0f, 1.0f, 0.0f);
        embed(logo);
    }

    @Override
    public void initialize() {
        if (initialized) {
            return;
        }
        super.initialize();

        logoReady = true;

        logo.color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, 0.5f, EasingType.CONSTANT);
    }

    @Override
    public void dispose() {
        Asset.unload("gfx/" + name + "/full");

        super.dispose();
    }

    @Override
    public void step(float dt) {
        super.step(dt);

        if (showTimer > 0) {
            showTimer -= dt;
            if (showTimer <= 0) {
                logo.color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 0.5f, EasingType.CONSTANT);
            }
        }

        finishTimer -= dt;
        if (finishTimer <= 0 && !finished) {
            finished = true;
            Event.dispatch(new Event(null, EventType.GAME, "game_preload"));
        }
    }
}
