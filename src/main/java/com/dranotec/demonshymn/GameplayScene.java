/*
 * Runs a level: initialize resets the camera, blocks until the current level asset reports LOADED,
 * loads pending textures, sets collision rules, loads the level and starts the music. handleEvent
 * turns system, keyboard and game messages into actions (resuming collisions after a camera room
 * transition, developer reset, quit, credits, level advance and respawn), and every scene change
 * goes through LevelManager.addTransition. When the level-end sound stops, the next level's asset
 * is loaded on a LoadThread while a new GameplayScene is queued, and that scene's initialize waits
 * for the load.
 */
package com.dranotec.demonshymn;

import com.dranotec.core.Asset;
import com.dranotec.engine.LoadThread;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.EasingType;
import com.dranotec.core.Engine;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.engine.LoadState;
import com.dranotec.core.Log;
import com.dranotec.core.Scene;
import com.dranotec.core.SoundPlayer;

public final class GameplayScene extends Scene
{
	private boolean started;
    
    public GameplayScene()
    {
        super("SceneGameplay");
        this.clearColor.setColor(0.0f, 0.0f, 0.0f, 1.0f);
        this.started = false;
    }
    
    @Override
    public void initialize()
    {
    	Engine.requestStep();
    	
        super.initialize();
        
        Engine.mainCamera.location.tweenTo(0.0f, 0.0f, 1.0f, 0.0f, EasingType.CONSTANT);
        Engine.mainCamera.reset();
        
        String currentLevel = LevelManager.getCurrentLevelName();
        
        // Wait until the level asset has finished loading.
        while (Asset.getLoadState(currentLevel) != LoadState.LOADED)
        {
        	try
        	{
        		// Polls every 5 ms on the calling thread; an interruption is only logged and the
        		// wait goes on, so this blocks for as long as the load takes.
        		Thread.sleep(5);
        	}
        	catch (InterruptedException e)
        	{
        		System.err.println("Thread sleep interrupted");
        		e.printStackTrace();
        	}
        }
        
        // Textures are created only once the level asset has finished loading.
        Asset.loadPendingTextures();
        
        if (Asset.load(currentLevel).isNeedsReload())
        {
        	Log.log("Bad level asset.");
        	Engine.shutdown();
        }
        
        // Collision rules are set before the level's objects are created.
        LevelManager.setupCollisionRules();
        LevelManager.loadLevel();
        
        SoundPlayer.play2(SoundPlayer.create("main", Asset.load("snd/music/level1")));
    }
    
    @Override
    protected void onEnter()
    {
    }
    
    @Override
    protected void onExit()
    {
    }
    
    @Override
	public void handleEvent(Event e)
    {
    	// If the camera finished its new room transition, start up the
    	// collisions again.
    	if (e.type == EventType.SYSTEM &&
    		e.message.equals("camera_follow_finish"))
    	{
    		CollisionRegistry.runPair(0);
    		e.markDirty();
    	}
    	
        if (e.type == EventType.KEYBOARD)
        {
        	// Resetting to the title works only when -allowreset was passed on the command line,
        	// which main copies into Engine.args.
        	if (e.message.equals("r_up") && Engine.args.contains("-allowreset"))
        	{
        		Engine.mainCamera.reset();
        		Engine.mainCamera.location.xLimit = Engine.mainCamera.location.yLimit = null;
        		Engine.mainCamera.location.tweenTo(0.0f, 0.0f, 1.0f, 0.0f, EasingType.CONSTANT);
	            LevelManager.addTransition(new TitleScene(), false);
	            e.cancel();
        	}
        	
            if (e.message.equals("escape_up"))
                Engine.shutdown();
            else if (e.message.equals("enter_up"))
            {
            	// Enter is consumed here so it never reaches the parent handler.
            	e.cancel();
            }
        }
        
        if (e.type == EventType.GAME) {
            if (e.message.equals("credits_timer_finish"))
            {
                LevelManager.addTransition(new CreditsScene(), false);
            }
            
            if (e.message.equals("sound_stop"))
            {
                // sound_stop carries the stopped SoundPlayer in e.data; only the level-end sound
                // advances the level.
                SoundPlayer ap = (SoundPlayer) e.data;
                
                if (ap.getName().equals("level_end_sound"))
                {
                    LevelManager.nextLevel();
                    
                    // An index of 0 after nextLevel sends the player back to the title instead of
                    // loading another level.
                    if (LevelManager.getLevelIndex() == 0)
                    {
                        LevelManager.addTransition(new TitleScene(), false);
                    }
                    else
                    {
                    	// Loading starts before the transition so that the new scene's initialize
                    	// can wait on it instead of loading by itself.
                    	LoadThread alt = new LoadThread(LevelManager.getCurrentLevelName());
                    	alt.start();
                        LevelManager.addTransition(new GameplayScene(), false);
                    }
                    
                    e.cancel();
                }
            }
            
            if (e.message.equals("player_respawn"))
            {
                LevelManager.addTransition(new TitleScene(), false);
            }
        }
        
        // Events that no branch above consumed go on to the parent scene.
        if (!e.isConsumed())
            super.handleEvent(e);
    }
    
    @Override
    public void step(float dt)
    {
        super.step(dt);
    }
    
    @Override
    public void destroy()
    {
        super.destroy();
    }
}
