package com.dranotec.demonshymn;

import com.dranotec.core.Asset;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Scene;
import com.dranotec.core.SoundPlayer;

public final class CreditsScene extends Scene
{
    private DrawableObject creditsBody;
    
    /**
     * Constructor: Creates new CreditsScene instance.
     */
    public CreditsScene()
    {
        super("SceneCredits");
        this.clearColor.setColor(0.0f, 0.0f, 0.0f, 1.0f);
    }
    
    @Override
    public final void initialize()
    {
        if (initialized) { return; }
        super.initialize();

        // Start the credits music
        SoundPlayer.stopAll();
        SoundPlayer.play2(SoundPlayer.create
           ("credits", Asset.load("snd/music/credits")));
        
        
        // Reset the camera
        Engine.mainCamera.reset();
        Engine.mainCamera.location.yLimit = null;
        Engine.mainCamera.location.tweenTo(
            0.0f, 0.0f,
            Engine.mainCamera.location.getZ(), 0, EasingType.CONSTANT);

        Engine.mainCamera.targetY = 0;
        Engine.mainCamera.targetX = 0;
        Engine.mainCamera.updateView();
        
        
        // create credits actor
        
        this.creditsBody = DrawableObject.obtain("credits");
        this.creditsBody.persistsBetweenScenes = false;
        this.creditsBody.graphics.setAsset(
            Asset.load("gfx/ui/credits"));
        this.creditsBody.location.set(
            0.0f, Engine.mainCamera.cameraY
            + this.creditsBody.graphics.getHeight()/2);
  
        // Scroll the credits up
        this.creditsBody.location.tweenTo(
            0.0f, Engine.mainCamera.cameraY
            - this.creditsBody.graphics.getHeight()/2,
              0.0f, 40.0f, EasingType.CONSTANT);
        // Add the credits to the stage
        Engine.stage.add(this.creditsBody);
        Engine.stage.flushQueues();
    }
    
        
    @Override
    protected final void onEnter()
    {
        // set camera motion to zero by default as this scene defines it
        Engine.mainCamera.location.xLimit = null;
        Engine.mainCamera.location.yLimit = null;
        Engine.mainCamera.location.tweenTo(
            0.0f, 0.0f,
            Engine.mainCamera.location.getZ(), 0, EasingType.CONSTANT);
        Engine.mainCamera.targetY = 0;
        Engine.mainCamera.targetX = 0;
        Engine.mainCamera.updateView();
    }
    @Override
    protected final void onExit() { /* NOP */ }
    
    @Override
    public final void handleEvent(Event event)
    {
        // If this is a keyboard or controller event
        if ((event.type == EventType.KEYBOARD) ||
            (event.type == EventType.CONTROLLER))
        {
            if ((event.message.equals("enter_up") ||
                event.message.equals("start_up")))
            {
                // Go back to title scene once the credits have finished scrolling
                if (creditsBody.location.isClear() == true)
                {
                    LevelManager.addTransition(new TitleScene(), false);
                    event.cancel(); 
                }
            }
        }
        
        // If the event still isn't consumed, let the super
        // level handle it.
        if (event.isConsumed() == false)
        {
            super.handleEvent(event);
        }
    }
}
