/*
 * A boss actor that moves between named stage locations and attacks with waves of rising vine
 * hitboxes and summoned bats, then plays a multi-stage death with smoke bursts and coins. The
 * phase field records the move in progress. Each time handleEvent receives
 * reached_target_location, it runs the action tied to that phase and schedules the next move. It
 * does so directly, through a child Timer whose finish event comes back to handleEvent, or, after
 * a bat summon, once every tracked bat has died. Four vine decorations are detached to the stage
 * in initialize, re-placed every step from embedded offset markers, and mirrored with the body in
 * draw. initialize must run before step, draw or event handling, since it looks up every stage
 * location and vine those methods read.
 */
package com.dranotec.princess.boss;

import com.dranotec.core.Stage;
import com.dranotec.core.Copyable;
import com.dranotec.core.Engine;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Limit;
import com.dranotec.core.Location;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.Trigger;
import com.dranotec.core.Scope;
import com.dranotec.core.FinishPolicy2;
import com.dranotec.core.EasingType;
import com.dranotec.core.AssetType;
import com.dranotec.core.MathUtils;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.BoltObject;
import com.dranotec.core.TextureTarget;
import com.dranotec.core.Timer;
import com.dranotec.core.Asset;
import com.dranotec.particle.Generator;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.actor.AttackHitbox;
import com.dranotec.actor.Actor;
import com.dranotec.actor.InvincibilityEffect;
import com.dranotec.heli_robo.objects.Coin;

import java.util.ArrayList;

/**
 * The constructor is private, so instances come from createFromTemplate, clone or the tag-file
 * parser. Phase values used are -1 before the fight, 0 and 1 for the two positions the move_to
 * timers return to, 2 and 3 for the one-sided vine waves, 5 for the bat summon and 6 for the
 * two-sided vine burst.
 */
public final class PrincessBoss2 extends Actor {
	
    /**
     * Passes the actor name to Actor; all other setup happens in initialize, so a freshly
     * constructed boss holds none of its stage references.
     */
    private PrincessBoss2(){
    	super("princess_boss");
    	this.fightStarted = false;
    }

	/**
	 * Off-screen texture sized to the scaled body plus 150 in each dimension, registered in
	 * initialize under princess_boss_gfx.
	 */
	private TextureTarget canvas;
	private Asset loader;
    /**
     * Set on the first onDestroyed call; while true, reached_target_location no longer starts
     * attacks.
     */
    private boolean dying;
    /**
     * Counts onDestroyed calls; the fourth one ends the fight.
     */
    private int deathStage;
    private float speed;
    private boolean fightStarted;
    
    /**
     * Targets of the move tweens, read from named stage objects; bossLoc5's x also serves in step
     * as the line that decides when the body flips.
     */
    private Location bossLoc0;
    private Location bossLoc1;
    private Location bossLoc2;
    private Location bossLoc3;
    private Location bossLoc4;
    private Location bossLoc5;
    private Location bossLoc6;
    
    /**
     * Bat spawn points read from the stage, gathered into batSpawns in initialize.
     */
    private Location batSpawn0;
    private Location batSpawn1;
    private Location batSpawn2;
    private Location batSpawn3;
    
    /**
     * Markers embedded in the boss at each vine's original local offset, so they follow the boss's
     * motion; step copies their positions to the detached vines.
     */
    private DrawableObject topVineOffset;
    private DrawableObject sideVineOffset;
    private DrawableObject bgVine1Offset;
    private DrawableObject bgVine2Offset;
    
    /**
     * Vine decorations removed from the boss and added to the stage as separate objects, which is
     * why onDestroyed has to kill them explicitly.
     */
    private DrawableObject topVine;
    private DrawableObject sideVine;
    private DrawableObject bgVine1;
    private DrawableObject bgVine2;
    
    /**
     * One location per phase index; slot 4 is null, and no phase 4 is assigned anywhere in this
     * class.
     */
    private Location[] locArray;
    private int phase;
    
    /**
     * Four spawn points; phase 5 places one bat at each.
     */
    private Location[] batSpawns;
    
    /**
     * Bats from the current summon; each is removed on its enemy_die event, and an empty list
     * restarts movement.
     */
    private ArrayList bats;
    
    /**
     * Bat cooldown: step subtracts its amount every frame, and phases 0 and 1 pick the bat summon
     * only once this is at or below 0. Starting at 20, the first summon becomes possible after
     * steps totalling 20; after each summon it is reset to healthReset, 10.
     */
    private float health2 = 20;
    private float healthReset = 10;
    /**
     * Grows by 0.05 per hit taken while vulnerable and shortens move tweens and timers. After 4
     * hits it is 0.2, so a 1.00 tween becomes 0.90 and the 5.5 vine-wave timer becomes 5.3.
     */
    private float hurtLevel = 0;
    
    /**
     * Loads the shared template asset, takes its first item and clones it, so each call returns a
     * separate instance; the clone is not initialized here.
     */
    public static PrincessBoss2 createFromTemplate(){
    	
    	PrincessBoss2 proto = (PrincessBoss2) ((PrincessBoss2)Asset.load("dat/enemy/princess_boss").getItem(0)).clone();
    	
    	return proto;
    }

    @Override
    public final void initialize(){
    	// Repeated calls return here once initialized is set.
    	if (this.initialized){
    		return;
    	}
        super.initialize();

        this.canvas = TextureTarget.create((int)this.getScaledWidth()+150, (int)this.getScaledHeight()+150);
    	Asset.registerManual("princess_boss_gfx", AssetType.TEXTURE, this.canvas);

    	
        // Resets the flags so a cloned template starts alive and vulnerable; alliance 5 is the
        // same value later given to the vine hitboxes.
        this.invincible = false;
        this.destroyChildrenOnDeath = false;
        this.dying = false;
        this.deathStage = 0;
        this.alliance = 5;
        
        // Each vine is pinned at a local offset and given an origin of minus half its width. It
        // starts 0.2 to one side of its base angle and tweens 0.4 to the other with HERMITE easing
        // and REVERSE finish; with base 0 the top vine goes from 0.2 to -0.2 over 1.25. The four
        // durations differ (1.25, 1.2, 1.15, 1.05), so the vines do not sway in step.
        this.topVine = this.findEmbedded("top_vine");
        this.topVine.location.set(-52,-102);
        this.topVine.origin.set(-this.topVine.graphics.getWidth()/2, 0);
        this.topVine.rotation.setValue(this.topVine.rotation.getValue() + 0.2f);
        this.topVine.rotation.tweenTo(this.topVine.rotation.getValue() - 0.4f, 1.25f, EasingType.HERMITE);
        this.topVine.rotation.tween.finishPolicy = FinishPolicy2.REVERSE;
        
        this.sideVine = this.findEmbedded("side_vine");
        this.sideVine.location.set(40,0);
        this.sideVine.origin.set(-this.sideVine.graphics.getWidth()/2, 0);
        this.sideVine.rotation.setValue(this.sideVine.rotation.getValue() - 0.2f);
        this.sideVine.rotation.tweenTo(this.sideVine.rotation.getValue() + 0.4f, 1.2f, EasingType.HERMITE);
        this.sideVine.rotation.tween.finishPolicy = FinishPolicy2.REVERSE;
        
        this.bgVine1 = this.findEmbedded("bg_vine_1");
        this.bgVine1.location.set(-60,50);
        this.bgVine1.origin.set(-this.bgVine1.graphics.getWidth()/2, 0);
        this.bgVine1.rotation.setValue(this.bgVine1.rotation.getValue() + 0.2f);
        this.bgVine1.rotation.tweenTo(this.bgVine1.rotation.getValue() - 0.4f, 1.15f, EasingType.HERMITE);
        this.bgVine1.rotation.tween.finishPolicy = FinishPolicy2.REVERSE;
        
        this.bgVine2 = this.findEmbedded("bg_vine_2");
        this.bgVine2.location.set(18,37);
        this.bgVine2.origin.set(-this.bgVine2.graphics.getWidth()/2, 0);
        this.bgVine2.rotation.setValue(this.bgVine2.rotation.getValue() - 0.2f);
        this.bgVine2.rotation.tweenTo(this.bgVine2.rotation.getValue() + 0.4f, 1.05f, EasingType.HERMITE);
        this.bgVine2.rotation.tween.finishPolicy = FinishPolicy2.REVERSE;
        
        // Markers copy the vines' local offsets while they still hold them, because after removal
        // those offsets are overwritten with 0,0.
        this.topVineOffset = DrawableObject.obtain("top_vine_offset");
        this.topVineOffset.location.set(this.topVine.location.getX(), this.topVine.location.getY());
        this.embed(this.topVineOffset);
        
        this.sideVineOffset = DrawableObject.obtain("side_vine_offset");
        this.sideVineOffset.location.set(this.sideVine.location.getX(), this.sideVine.location.getY());
        this.embed(this.sideVineOffset);
        
        this.bgVine1Offset = DrawableObject.obtain("bg_vine_1_offset");
        this.bgVine1Offset.location.set(this.bgVine1.location.getX(), this.bgVine1.location.getY());
        this.embed(this.bgVine1Offset);
        
        this.bgVine2Offset = DrawableObject.obtain("bg_vine_2_offset");
        this.bgVine2Offset.location.set(this.bgVine2.location.getX(), this.bgVine2.location.getY());
        this.embed(this.bgVine2Offset);
        
        // Set to false before the vines are removed from the boss, since they are added to the
        // stage again right after.
        this.topVine.disposeOnRemove = false;
        this.sideVine.disposeOnRemove = false;
        this.bgVine1.disposeOnRemove = false;
        this.bgVine2.disposeOnRemove = false;
        
        this.removeEmbedded(this.topVine);
        this.removeEmbedded(this.sideVine);
        this.removeEmbedded(this.bgVine1);
        this.removeEmbedded(this.bgVine2);
        
        // z is placed 0.01 below the boss's own z; x and y are overwritten every step from the
        // markers.
        this.topVine.location.set(0,0, this.location.getZ()-0.01f);
        this.sideVine.location.set(0,0, this.location.getZ()-0.01f);
        this.bgVine1.location.set(0,0, this.location.getZ()-0.01f);
        this.bgVine2.location.set(0,0, this.location.getZ()-0.01f);
        
        Engine.stage.add(this.topVine);
        Engine.stage.add(this.sideVine);
        Engine.stage.add(this.bgVine1);
        Engine.stage.add(this.bgVine2);
        
        // Health runs from 0 to 14 and starts full.
        this.health.setLimit(Limit.of(0,14));
        this.health.setValue(14);
        
        // Requires stage objects named boss_loc_0 to boss_loc_3, boss_loc_5, boss_loc_6 and
        // bat_spawn_0 to bat_spawn_3 to exist when initialize runs; boss_loc_4 is not looked up.
        this.bossLoc0 = Engine.stage.find("boss_loc_0").location;
        this.bossLoc1 = Engine.stage.find("boss_loc_1").location;
        this.bossLoc2 = Engine.stage.find("boss_loc_2").location;
        this.bossLoc3 = Engine.stage.find("boss_loc_3").location;
        this.bossLoc5 = Engine.stage.find("boss_loc_5").location;
        this.bossLoc6 = Engine.stage.find("boss_loc_6").location;
        
        this.batSpawn0 = Engine.stage.find("bat_spawn_0").location;
        this.batSpawn1 = Engine.stage.find("bat_spawn_1").location;
        this.batSpawn2 = Engine.stage.find("bat_spawn_2").location;
        this.batSpawn3 = Engine.stage.find("bat_spawn_3").location;
        
        this.locArray = new Location[]{this.bossLoc0, this.bossLoc1, this.bossLoc2,
        		this.bossLoc3, null,
        		this.bossLoc5, this.bossLoc6};
        
        // At -1 no phase action runs on arrival, until begin_fight sets phase 0.
        this.phase = -1;
        
        this.batSpawns = new Location[]{
        		this.batSpawn0,
        		this.batSpawn1,
        		this.batSpawn2,
        		this.batSpawn3};
        
        this.bats = new ArrayList();
        
    	// Both game and keyboard events are routed to handleEvent.
    	Event.register(this, EventType.GAME);
        Event.register(this, EventType.KEYBOARD);
    }
    
    @Override
    public final void takeDamage(float value){
    	if (this.dead){
    		return;
    	}
    	// The health check below reads the value after super.takeDamage has applied the hit.
    	super.takeDamage(value);
        
        /* Take damage. */
        if (this.health.getValue() > 0){
        	// Only a hit outside invincibility counts. It plays the hurt sound, raises hurtLevel,
        	// and removes the child named CInvincibility before adding a fresh 1.0 effect.
        	if (!this.isInvincible()){
                SoundPlayer.play2(SoundPlayer.create("princess_hurt", Asset.load("sound/princess_hurt")));
                this.hurtLevel += 0.05f;
                removeChildNamed("CInvincibility");
                this.addChild(new InvincibilityEffect(1.0f));
                
                // Each child Timer gets an extra step of 1.00, so each hit advances any pending
                // move_to timer beyond normal frame stepping.
                for (BoltObject e : (ArrayList<BoltObject>) this.getChildren()){
                	if (e instanceof Timer){
                		e.step(1.00f);
                	}
                }
        	}
		}
        /* Transition to death. */
        else {
        	// At zero health the attack schedule is dropped: child Timers are removed and the
        	// running location tween is reset.
        	for (BoltObject e : (ArrayList<BoltObject>) this.getChildren()){
        		if (e instanceof Timer){
        			this.removeChild(e);
        		}
        	}
        	
            this.location.tween.reset();
            
            removeChildNamed("CInvincibility");
            // A long fade-only effect, 20.0 against the die timer's 1.00 steps, replaces the hurt
            // effect for the death sequence.
            InvincibilityEffect inv = new InvincibilityEffect(20.0f);
            inv.fadeOnly = true;
            this.addChild(inv);
            
            /* Set a timer until death is complete. */
            Timer timer = new Timer("die");
            // Each finish of this timer arrives as die_timer_finish and calls onDestroyed, which
            // finishes the fight on its fourth call.
            timer.repeat_count = 4;
            timer.setDuration(1.00f);
            this.addChild(timer);
            
            /* Set a timer until coins start rolling around. */
            timer = new Timer("coin");
            // Each finish arrives as coin_timer_finish and spawns one coin; it repeats 13 times at
            // 0.20.
            timer.repeat_count = 13;
            timer.setDuration(0.20f);
            this.addChild(timer);
        }
    	
    }
    
    @Override
    public final void onDestroyed(){
    	// Only the first call plays the death cry and makes the boss untouchable; every call,
    	// including the first, plays enemy_die and spawns a smoke burst.
    	if (!dying){
            SoundPlayer.play2(SoundPlayer.create("princess_die", Asset.load("sound/princess_die")));
    		dying = true;
        	this.isTouchable = false;
    	}
    	
        SoundPlayer.play2(SoundPlayer.create("enemy_die", Asset.load("sound/enemy_die")));
        
        float[] xy = this.location.getPosition();
        
        /* Make particle FX. */
        ParticleSystem smokePSys = new ParticleSystem("sparkle_psys");
        smokePSys.location.set(0,0, this.location.getZ());
        Engine.stage.add(smokePSys);

        DrawableObject p = DrawableObject.obtain("sparkle_part");
        p.graphics.setAsset(Asset.load("gfx/fx/smoke"));
        p.color.setColor(117,76,135,1);
        p.scale.set(2,2);
        p.scale.tweenTo(1,1,0.75f,EasingType.CONSTANT);
        p.color.tweenTo(p.color.red, p.color.green, p.color.blue, 0, 0.75f, EasingType.CONSTANT);
        p.rotation.velocity.setX(3);
        p.removeIfOffscreen = true;
        p.isCullingEnabled = true;
        p.boundsLocked = true;
        
        Generator sparkle = new Generator("gen", p);
        sparkle.life.setValue(0);
        sparkle.life.setDelta(0);
        // 120 particles, or 60 when the particle_amount setting is low, emitted at once with even
        // spread and randomized speed.
        sparkle.amount = 120;
        if (Engine.settings.getAttribute("particle_amount").equals("low")){
        	sparkle.amount /= 2;
        }
        sparkle.isInstant = true;
        sparkle.particleLife = 1;
        sparkle.initialVelocity.setXY(3200, 0);
        sparkle.initialVelocity.decay = 0.89f;
        sparkle.useEvenSpread = true;
        sparkle.randomizeDirection = 1;
        sparkle.randomizeInitialVelocity = 0.25f;
        
        sparkle.location.set(xy[0], xy[1], this.location.getZ());
        
        smokePSys.addObject(sparkle);        
        
    	super.onDestroyed();
    	
    	// On the fourth call the boss music fades and the layer at -1 tweens its color to 1,1,1,1
    	// over 0.25. A trigger disables that layer's stepping once the color is reached,
    	// boss_beaten is broadcast, and the detached vines and the boss are killed.
    	this.deathStage++;
    	if (this.deathStage == 4){
            SoundPlayer bgm = SoundPlayer.find("boss_bgm");
            if (bgm != null){
            	bgm.fadeTo(0, 1, EasingType.CONSTANT);
            }
    		DrawableObject o = Engine.stage.getOrCreateLayer(-1f);
    		
    		o.persistsBetweenScenes = true;
            o.color.tweenTo(1,1,1,1,0.25f,EasingType.CONSTANT);
            Trigger trigger = 
    		new Trigger("disable_step", 
    			new Event(o, EventType.GAME, "reached_target_color"),
    			new Event(o, EventType.GAME, "set_step_enabled", false),
    			Scope.LOCAL);
    		o.addTrigger(trigger);
            
            Event.dispatch(new Event(null, EventType.GAME, "boss_beaten"));
            this.topVine.kill();
            this.sideVine.kill();
            this.bgVine1.kill();
            this.bgVine2.kill();
    		
        	this.kill();
    	}
    	
    }
    
    @Override
    public final void handleEvent(Event m){
    	// Debug key: drop to 1 health and take a hit.
    	if (m.type == EventType.KEYBOARD && m.message.equals("num_9_up")
    			&& this.fightStarted && this.health.getValue() > 0){
    		this.health.setValue(1);
    		this.takeDamage(1);
    		m.cancel();
    	}
    	if (m.type == EventType.GAME){
    		// Unthrown game events drive the fight; the thrown branch below only watches for
    		// enemy_die.
    		if (!m.isThrown()){
	        	if (m.message.equals("enemy_cbb_collision")) {
	                // Contact with another Actor outside alliance 5 that is not invincible pushes
	                // it away in x. With the boss at x 400 and the enemy at 300, directionX
	                // becomes -1500, with -500 in y and a -30 shift in y. The event is cancelled
	                // for any other Actor, even when no push happens.
	                if (m.source != this && m.source instanceof Actor){
	                    Actor enemy = (Actor)m.source;
	
	                    if (enemy.alliance != this.alliance && !enemy.isInvincible()){
	                        // Have this enemy knock the other enemy back.
	                        float directionX = 1500;
	                        if (this.location.getX() > enemy.location.getX()){
	                            directionX = -1500;
	                        }
	                        enemy.location.velocity.setXY(directionX, -500);
	                        enemy.location.translate(0, -30);
	                        // Also, do damage if necessary.
	                        if (this.doDamageOnContact){
	                        	enemy.takeDamage(this.contactDamage);
	                        }
	                    }
	                    
	                    m.cancel();
	                }
	        	} else if (m.message.equals("die_timer_finish")) {
	                // Each die timer finish drives one death stage; see onDestroyed.
	                this.onDestroyed();
	                m.cancel();
	        	} else if (m.message.equals("coin_timer_finish")) {
	                // One coin per coin timer finish, spawned at the boss with a random velocity
	                // from MathUtils.nextFloat, growing from scale 0 to 1 over 0.33 and showing a
	                // random sprite frame.
	                Coin c = Coin.createFromTemplate();
	                c.location.set(this.location.getX(), this.location.getY(), this.location.getZ());
	                c.location.velocity.setXY(MathUtils.nextFloat()*500, -1000+MathUtils.nextFloat()*200);
	                c.scale.set(0,0);
	                c.scale.tweenTo(1,1,0.33f,EasingType.CONSTANT);
	                c.graphics.currentSprite.setFrame(MathUtils.nextInt(0, c.graphics.currentSprite.getFrameCount()-1));
	                Engine.stage.add(c);
	                
	                m.cancel();
	        	} else if (m.message.equals("begin_fight")){
	        		// Starts the fight. It enables the debug key, sends the boss to bossLoc0 over
	        		// 2.00 and sets phase 0, so her arrival begins the attack cycle.
	        		this.fightStarted = true;
	        		this.location.tweenTo(this.bossLoc0.getX(), this.bossLoc0.getY(), this.location.getZ(), 2.00f, EasingType.HERMITE);
	        		this.phase = 0;
	        		this.graphics.currentSprite.stopAt(0);
	        		m.cancel();
	        	} else if (m.message.equals("reached_target_location")){
	        		// Once death has begun, arrivals do nothing.
	        		if (this.dying){
	        			
	        		} else if (this.phase == 5){
	        			// Bat summon: one bat at each of the four spawn points, at z 100 with
	        			// culling off, each tracked in bats; the sprite then plays at speed 12. No
	        			// move timer is set here, so the boss stays until the last tracked bat's
	        			// enemy_die restarts movement.
	        			for (int i = 0; i < 4; i++){
	        				Location loc = this.batSpawns[i];
	        				
		        			BatEnemy bat = BatEnemy.createFromTemplate();
			        		bat.isCullingEnabled = false;
					        bat.location.set(loc.getX(), loc.getY(), 100);
					        Engine.stage.add(bat);
					        this.bats.add(bat);
	        			}
	        			
	        			this.graphics.currentSprite.play();
	        			this.graphics.currentSprite.playSpeed = 12;
	        		} else if (this.phase == 6){
	        			// Two-sided burst: two rows of 7 vines, the first starting width/2 toward
	        			// positive x and stepping +70, the second mirrored by negating width. With
	        			// a body width of 200, the first row sits at x+100, x+170 … x+520 and the
	        			// second at x-100 … x-520.
	        			float width = this.graphics.getWidth()*1;

	        			ArrayList vines = new ArrayList();
	        			
	        			for (int i = 0; i < 7; i++){
	        				DrawableObject vine = DrawableObject.obtain("vine"+i);
	        				vine.graphics.setAsset(Asset.load("gfx/actor/princess_changed/vine"));
	        				vine.rotation.setValue(-(float)Math.PI/2);
	        				vine.scale.set(0.7f,2);
	        				// Each vine starts offset in y by half the boss height plus twice its
	        				// own scaled height, then tweens back by 2.2 times its scaled height
	        				// over 0.333.
	        				vine.location.set(this.location.getX()+width/2+i*70, 
	        						this.location.getY()+this.graphics.getHeight()/2+vine.getScaledHeight()*2, 
	        						-0.5f);
	        				
	        				// Only vine 0 starts rising with its timer running; the others wait
	        				// with stepping disabled until the chain trigger below wakes them.
	        				Timer nextTimer = new Timer("next");
	        				nextTimer.setDuration(0.20f);
	        				vine.addChild(nextTimer);
	        				nextTimer.stepEnabled = false;
	        				
	        				if (i == 0){
	        					vine.location.tweenTo(vine.location.getX(), vine.location.getY()-vine.getScaledHeight()*2.2f, -0.5f, 0.333f, EasingType.EXPOOUT);
	        					nextTimer.stepEnabled = true;
	        				}
	        				
	        				Engine.stage.add(vine);
	        				
	        				vines.add(vine);

	        				// Each vine carries a box hitbox of power 1 that lasts as long as the
	        				// vine does (timeLeft 9999, endOnIdle false). The shape takes height
	        				// for x and width for y to match the vine's quarter-turn rotation,
	        				// shrunk to 0.9.
	        				AttackHitbox attack = new AttackHitbox("vine_attack", null, null);
	        				
	        				Shape shape = Shape.create(ShapeType.BOX, 0.5f);
	        				shape.scale.set(vine.getScaledHeight()*0.9f, vine.getScaledWidth()*0.9f);
	        				shape.name = "attack_cbb";
	        				
	        				attack.embed(shape);
	        				attack.attack.power = 1;
	        				attack.timeLeft = 9999;
	        				attack.alliance = 5;
	        				attack.endOnIdle = false;
	        				attack.knockbackEnabled = true;
	        				
	        				vine.embed(attack);
	        			}
	        			
	        			// When vine i's next timer finishes, its trigger enables vine i+1's timer
	        			// and starts that vine's rise. In a row of 7 the last vine therefore
	        			// starts 6 × 0.20 = 1.20 after the first. Every vine kills itself when its
	        			// rise reaches its target location.
	        			for (int i = 0; i < vines.size(); i++){
	        				DrawableObject vine = (DrawableObject) vines.get(i);
	        				if (i < vines.size()-1){
	        					// This is not the last vine in the sequence.
	        					DrawableObject nextVine = (DrawableObject) vines.get(i+1);
	        					// When this vine's timer finishes, make the next vine rise.
	    		        		Trigger trigger =
	    		        		new Trigger("next", 
	    		        			new Event(vine, EventType.GAME, "next_timer_finish"),
	    		        			new Event[]{new Event(nextVine.getChildNamed("next"), EventType.GAME, "set_step_enabled", true),
	    		        						   new Event(nextVine, EventType.GAME, "location.tweenTo", new Object[]{nextVine.location.getX(), nextVine.location.getY()-nextVine.getScaledHeight()*2.2f, -0.5f, 0.333f, EasingType.EXPOOUT})},
	    		        			Scope.TARGET);
	    		        		vine.addTrigger(trigger);
	    		        		
	    		        		trigger = new Trigger("kill",
	    		        			new Event(vine, EventType.GAME, "reached_target_location"),
	    		        			new Event(vine, EventType.GAME, "kill"), 
	    		        			Scope.LOCAL);
	    		        		vine.addTrigger(trigger);
	        				} else {
	        					// This is the last vine in the sequence.
	        					// Make this vine disappear if it finishes its move.
	    		        		Trigger trigger = new Trigger("kill",
	    		        			new Event(vine, EventType.GAME, "reached_target_location"),
	    		        			new Event(vine, EventType.GAME, "kill"), 
	    		        			Scope.LOCAL);
	    		        		vine.addTrigger(trigger);
	        				}
	        			}
	        			
	        			// Negating width moves the second row's start to the other side, and -i*70
	        			// spreads it outward there.
	        			width *= -1;
	        			
	        			// Cleared so the chain below links only the second row's vines.
	        			vines.clear();
	        			
	        			for (int i = 0; i < 7; i++){
	        				DrawableObject vine = DrawableObject.obtain("vine"+i);
	        				vine.graphics.setAsset(Asset.load("gfx/actor/princess_changed/vine"));
	        				vine.rotation.setValue(-(float)Math.PI/2);
	        				vine.scale.set(0.7f,2);
	        				vine.location.set(this.location.getX()+width/2+-i*70, 
	        						this.location.getY()+this.graphics.getHeight()/2+vine.getScaledHeight()*2, 
	        						-0.5f);
	        				
	        				Timer nextTimer = new Timer("next");
	        				nextTimer.setDuration(0.20f);
	        				vine.addChild(nextTimer);
	        				nextTimer.stepEnabled = false;
	        				
	        				if (i == 0){
	        					vine.location.tweenTo(vine.location.getX(), vine.location.getY()-vine.getScaledHeight()*2.2f, -0.5f, 0.333f, EasingType.EXPOOUT);
	        					nextTimer.stepEnabled = true;
	        				}
	        				
	        				Engine.stage.add(vine);
	        				
	        				vines.add(vine);
	        				
	        				AttackHitbox attack = new AttackHitbox("vine_attack", null, null);
	        				
	        				Shape shape = Shape.create(ShapeType.BOX, 0.5f);
	        				shape.scale.set(vine.getScaledHeight()*0.9f, vine.getScaledWidth()*0.9f);
	        				shape.name = "attack_cbb";
	        				
	        				attack.embed(shape);
	        				attack.attack.power = 1;
	        				attack.timeLeft = 9999;
	        				attack.alliance = 5;
	        				attack.endOnIdle = false;
	        				attack.knockbackEnabled = true;
	        				
	        				vine.embed(attack);
	        			}
	        			
	        			for (int i = 0; i < vines.size(); i++){
	        				DrawableObject vine = (DrawableObject) vines.get(i);
	        				if (i < vines.size()-1){
	        					// This is not the last vine in the sequence.
	        					DrawableObject nextVine = (DrawableObject) vines.get(i+1);
	        					// When this vine's timer finishes, make the next vine rise.
	    		        		Trigger trigger =
	    		        		new Trigger("next", 
	    		        			new Event(vine, EventType.GAME, "next_timer_finish"),
	    		        			new Event[]{new Event(nextVine.getChildNamed("next"), EventType.GAME, "set_step_enabled", true),
	    		        						   new Event(nextVine, EventType.GAME, "location.tweenTo", new Object[]{nextVine.location.getX(), nextVine.location.getY()-nextVine.getScaledHeight()*2.2f, -0.5f, 0.333f, EasingType.EXPOOUT})},
	    		        			Scope.TARGET);
	    		        		vine.addTrigger(trigger);
	    		        		
	    		        		trigger = new Trigger("kill",
	    		        			new Event(vine, EventType.GAME, "reached_target_location"),
	    		        			new Event(vine, EventType.GAME, "kill"), 
	    		        			Scope.LOCAL);
	    		        		vine.addTrigger(trigger);
	        				} else {
	        					// This is the last vine in the sequence.
	        					// Make this vine disappear if it finishes its move.
	    		        		Trigger trigger = new Trigger("kill",
	    		        			new Event(vine, EventType.GAME, "reached_target_location"),
	    		        			new Event(vine, EventType.GAME, "kill"), 
	    		        			Scope.LOCAL);
	    		        		vine.addTrigger(trigger);
	        				}
	        			}
	        			
	        			// Set a timer until the princess moves to one side.
	                    Timer timer = new Timer("move_to_0");
	                    // Lasts 3 minus half of hurtLevel; its finish arrives as
	                    // move_to_0_timer_finish.
	                    timer.setDuration(3-this.hurtLevel/2);
	                    this.addChild(timer);
	    		        
	        		} else if (this.phase == 0){
	        			// Fight-specific behavior.
	        			float rand = (float) Math.random();
	        			// On arrival at phase 0, each quarter of rand picks one move: bossLoc2
	        			// (phase 2), bossLoc6 (phase 6), bossLoc1 (phase 1), or bossLoc5 (phase 5)
	        			// once the health2 cooldown has run out.
	        			if (rand < 0.25f){
	        				this.location.tweenTo(this.bossLoc2.getX(), this.bossLoc2.getY(), this.location.getZ(), 1.00f-this.hurtLevel/2, EasingType.HERMITE);
	        				this.phase = 2;
	        			} else if (rand < 0.50f){
	        				this.location.tweenTo(this.bossLoc6.getX(), this.bossLoc6.getY(), this.location.getZ(), 1.00f-this.hurtLevel/2, EasingType.HERMITE);
	        				this.phase = 6;
	        			} else if (rand < 0.75f){
	        				this.location.tweenTo(this.bossLoc1.getX(), this.bossLoc1.getY(), this.location.getZ(), 2.00f-this.hurtLevel/2, EasingType.HERMITE);
	        				this.phase = 1;
	        			} else {
	        				if (this.health2 <= 0){
	        					this.location.tweenTo(this.bossLoc5.getX(), this.bossLoc5.getY(), this.location.getZ(), 1.00f-this.hurtLevel/2, EasingType.HERMITE);
	        					this.phase = 5;
	        				} else {
	        					// Bats not ready yet: roll again.
	        					this.handleEvent(m);
	        				}
	        			}
	        		} else if (this.phase == 1){
	        			// Fight-specific behavior.
	        			float rand = (float) Math.random();
	        			// Same choice as phase 0, with bossLoc3 (phase 3) in place of bossLoc2 and
	        			// bossLoc0 (phase 0) as the plain move.
	        			if (rand < 0.25f){
	        				this.location.tweenTo(this.bossLoc3.getX(), this.bossLoc3.getY(), this.location.getZ(), 1.00f-this.hurtLevel/2, EasingType.HERMITE);
	        				this.phase = 3;
	        			} else if (rand < 0.50f){
	        				this.location.tweenTo(this.bossLoc6.getX(), this.bossLoc6.getY(), this.location.getZ(), 1.00f-this.hurtLevel/2, EasingType.HERMITE);
	        				this.phase = 6;
	        			} else if (rand < 0.75f){
	        				this.location.tweenTo(this.bossLoc0.getX(), this.bossLoc0.getY(), this.location.getZ(), 2.00f-this.hurtLevel/2, EasingType.HERMITE);
	        				this.phase = 0;
	        			} else {
	        				if (this.health2 <= 0){
	        					this.location.tweenTo(this.bossLoc5.getX(), this.bossLoc5.getY(), this.location.getZ(), 1.00f-this.hurtLevel/2, EasingType.HERMITE);
	        					this.phase = 5;
	        				} else {
	        					// Bats not ready yet: roll again.
	        					this.handleEvent(m);
	        				}
	        			}
	        		} else if (this.phase == 2 || this.phase == 3){
	        			// One-sided wave: phase 2 sends 15 vines toward negative x and phase 3
	        			// toward positive x. They start half the body width out, are spaced 70
	        			// apart, rise 2.5 times their scaled height, and start 0.15 apart. With
	        			// width 200 in phase 2 they span x-100 to x-1080.
	        			float direction = 1;
	        			if (this.phase == 2){
	        				direction = -1;
	        			}
	        			float width = direction*this.graphics.getWidth()/2;
	        			
	        			ArrayList vines = new ArrayList();
	        			
	        			for (int i = 0; i < 15; i++){
	        				DrawableObject vine = DrawableObject.obtain("vine"+i);
	        				vine.graphics.setAsset(Asset.load("gfx/actor/princess_changed/vine"));
	        				vine.rotation.setValue(-(float)Math.PI/2);
	        				vine.scale.set(1f,2);
	        				vine.location.set(this.location.getX()+width+direction*i*70, 
	        						this.location.getY()+this.graphics.getHeight()/2+vine.getScaledHeight()*2, 
	        						-0.5f);
	        				
	        				Timer nextTimer = new Timer("next");
	        				nextTimer.setDuration(0.15f);
	        				vine.addChild(nextTimer);
	        				nextTimer.stepEnabled = false;
	        				
	        				if (i == 0){
	        					vine.location.tweenTo(vine.location.getX(), vine.location.getY()-vine.getScaledHeight()*2.5f, -0.5f, 0.333f, EasingType.EXPOOUT);
	        					nextTimer.stepEnabled = true;
	        				}
	        				
	        				Engine.stage.add(vine);
	        				
	        				vines.add(vine);

	        				AttackHitbox attack = new AttackHitbox("vine_attack", null, null);
	        				
	        				Shape shape = Shape.create(ShapeType.BOX, 0.5f);
	        				shape.scale.set(vine.getScaledHeight()*0.9f, vine.getScaledWidth()*0.9f);
	        				shape.name = "attack_cbb";
	        				
	        				attack.embed(shape);
	        				attack.attack.power = 1;
	        				attack.timeLeft = 9999;
	        				attack.alliance = 5;
	        				attack.endOnIdle = false;
	        				attack.knockbackEnabled = true;
	        				
	        				vine.embed(attack);
	        			}
	        			
	        			for (int i = 0; i < vines.size(); i++){
	        				DrawableObject vine = (DrawableObject) vines.get(i);
	        				if (i < vines.size()-1){
	        					// This is not the last vine in the sequence.
	        					DrawableObject nextVine = (DrawableObject) vines.get(i+1);
	        					// When this vine's timer finishes, make the next vine rise.
	    		        		Trigger trigger =
	    		        		new Trigger("next", 
	    		        			new Event(vine, EventType.GAME, "next_timer_finish"),
	    		        			new Event[]{new Event(nextVine.getChildNamed("next"), EventType.GAME, "set_step_enabled", true),
	    		        						   new Event(nextVine, EventType.GAME, "location.tweenTo", new Object[]{nextVine.location.getX(), nextVine.location.getY()-nextVine.getScaledHeight()*2.5f, -0.5f, 0.333f, EasingType.EXPOOUT})},
	    		        			Scope.TARGET);
	    		        		vine.addTrigger(trigger);
	    		        		
	    		        		trigger = new Trigger("kill",
	    		        			new Event(vine, EventType.GAME, "reached_target_location"),
	    		        			new Event(vine, EventType.GAME, "kill"), 
	    		        			Scope.LOCAL);
	    		        		vine.addTrigger(trigger);
	        				} else {
	        					// This is the last vine in the sequence.
	        					// Make this vine disappear if it finishes its move.
	    		        		Trigger trigger = new Trigger("kill",
	    		        			new Event(vine, EventType.GAME, "reached_target_location"),
	    		        			new Event(vine, EventType.GAME, "kill"), 
	    		        			Scope.LOCAL);
	    		        		vine.addTrigger(trigger);
	        				}
	        			}
	        			
	        			// Phase 2 returns to bossLoc0 and phase 3 to bossLoc1 through the timer
	        			// below.
	        			String string = "move_to_0";
	        			if (direction == 1){
	        				string = "move_to_1";
	        			}
	        			
	        			// Set a timer until the princess moves to one side.
	                    Timer timer = new Timer(string);
	                    // Lasts 5.5 minus the full hurtLevel, so hits shorten this wait twice as
	                    // fast as the other move timers.
	                    timer.setDuration(5.5f-this.hurtLevel);
	                    this.addChild(timer);
	        		}
	        		// Arrival events are marked dirty rather than cancelled, unlike the other
	        		// messages handled here.
	        		m.markDirty();
	        	} else if (m.message.equals("move_to_0_timer_finish")){
	        		// The finished timer is removed by name before the move back. The return tween
	        		// takes 2.00 minus half of hurtLevel, and the sprite is stopped at frame 0.
	        		this.removeChildNamed("move_to_0");
	        		this.location.tweenTo(this.bossLoc0.getX(), this.bossLoc0.getY(), this.location.getZ(), 2.00f-this.hurtLevel/2, EasingType.HERMITE);
	        		this.phase = 0;
	                this.graphics.currentSprite.stopAt(0);
	        		m.cancel();
	        	} else if (m.message.equals("move_to_1_timer_finish")){
	        		this.removeChildNamed("move_to_1");
	        		this.location.tweenTo(this.bossLoc1.getX(), this.bossLoc1.getY(), this.location.getZ(), 2.00f-this.hurtLevel/2, EasingType.HERMITE);
	        		this.phase = 1;
	                this.graphics.currentSprite.stopAt(0);
	        		m.cancel();
	        	} else if (m.message.equals("move_to_0_or_1")){
	        		// Picks either side with even odds and waits 2 minus half of hurtLevel before
	        		// moving; the bat branch below sends this once the last bat dies.
	        		boolean b = Math.random() >= 0.5;
	        		String string;
	        		if (b){
	        			string = "move_to_0";
	        		} else {
	        			string = "move_to_1";
	        		}
	        		// Set a timer until the princess moves to one side.
	                Timer timer = new Timer(string);
	                timer.setDuration(2-this.hurtLevel/2);
	                this.addChild(timer);
	                
	                this.graphics.currentSprite.stopAt(0);
	        		m.cancel();
	        	}
    		} else {
    			if (m.message.equals("enemy_die")){
    				// Only deaths of bats from the current summon count. When the list empties,
    				// the cooldown is reset to healthReset and move_to_0_or_1 is handled directly,
    				// so the next summon needs another 10 of step time.
    				if (m.source != null && this.bats.contains(m.source)){
    					this.bats.remove(m.source);
    					if (this.bats.size() == 0){
    						this.health2 = this.healthReset;
    		        		this.handleEvent(new Event(this, EventType.GAME, "move_to_0_or_1"));
    					}
    					m.markDirty();
    				}
    			}
    		}
    	}

        /* Do motion and other default behavior. */
         if (!m.isConsumed()){
        	 super.handleEvent(m);
         }
    }
    
    @Override
    public final void step(float amount){
        // A hidden boss is not stepped unless an invincibility effect is running, so health2 and
        // vine placement pause while she is hidden. Culling is switched off the first time she is
        // visible and is not turned back on here.
        if (!this.isVisible() && !this.hasChildNamed("CInvincibility")){
            return;
        } else {
        	if (this.isCullingEnabled && this.isVisible()){
        		this.isCullingEnabled = false;
        	}
        }
    	
    	// bossLoc5's x is the dividing line: in phase 0, being past it mirrors the body with scale
    	// -1, and in phase 1, being below it restores scale 1.
    	if (this.phase == 0 && this.location.getX() > this.bossLoc5.getX()){
    		this.scale.set(-1, 1);
    	}
    	if (this.phase == 1 && this.location.getX() < this.bossLoc5.getX()){
    		this.scale.set(1,1);
    	}
    	
    	// Counts down the wait before bats may be summoned again.
    	this.health2 -= amount;
    	
    	super.step(amount);
    	
    	// Runs after super.step has moved the boss, so the detached vines take the markers'
    	// updated positions.
    	float[] xy = this.topVineOffset.location.getPosition();
    	this.topVine.location.set(xy[0], xy[1]);
    	xy = this.sideVineOffset.location.getPosition();
    	this.sideVine.location.set(xy[0], xy[1]);
    	
    	float[] xy1 = this.bgVine1Offset.location.getPosition();
    	float[] xy2 = this.bgVine2Offset.location.getPosition();
    	
    	// When mirrored, the two background vines trade markers.
    	if (this.scale.getX() < 0){
        	this.bgVine2.location.set(xy1[0], xy1[1]);
        	this.bgVine1.location.set(xy2[0], xy2[1]);
    	} else {
        	this.bgVine1.location.set(xy1[0], xy1[1]);
        	this.bgVine2.location.set(xy2[0], xy2[1]);
    	}

    	// The detached vines copy the boss's invisible flag so they hide and show with the body.
    	this.topVine.invisible = this.invisible;
        this.sideVine.invisible = this.invisible;
        this.bgVine1.invisible = this.invisible;
        this.bgVine2.invisible = this.invisible;
    }
        
    @Override
    public final void draw(Stage g){
    	// Mirroring flips the side vine's x scale to -0.5 and gives the background vines opposite
    	// depthOffsets of PI/2; unmirrored restores 0.5 and 0.
    	if (this.scale.getX() < 0){
    		this.sideVine.scale.set(-0.5f, 1);
    		this.bgVine1.depthOffset = (float) (Math.PI/2);
    		this.bgVine2.depthOffset = -(float) (Math.PI/2);
    	} else {
    		this.sideVine.scale.set(0.5f, 1);
    		this.bgVine1.depthOffset = 0;
    		this.bgVine2.depthOffset = 0;
    	}
    	
    	super.draw(g);
    }
    
	/**
	 * Builds a boss from a tag data file, passing no existing instance.
	 */
	public static PrincessBoss2 createNamed(String filename){
		return PrincessBoss2.parseInto(filename, null);
	}
	
	private static PrincessBoss2 parseInto(String filename, PrincessBoss2 self){
        // A root tag other than <PrincessBoss> posts a data_cast_fail error event noting both
        // tags; reading then goes on.
        TagDataReader t = new TagDataReader(filename);
        String tagName = t.getRootTag();
        if (!tagName.equals("<PrincessBoss>")){
        	ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
        	info.addNote(t.getRootTag() + " =/= " + "<PrincessBoss>");
        	Event.postWithData(null, EventType.ERROR, "data_cast_fail", info);
        }
        PrincessBoss2 object = new PrincessBoss2();
        // A base tag names Actor data loaded into the new object, and deserialize_action values
        // are queued under <PrincessBoss>. Each value is read with a second next() call.
        while (t.hasNext()){
            tagName = t.next();
            if (tagName.equals("base")){
            	Actor.load(t.next(), object);
            } else if (tagName.equals("deserialize_action")){
            	object.addDeserializeAction("<PrincessBoss>", t.next());
            }
        }
        return object;
	}
	
	@Override
	public final Copyable clone(){
		// Only Actor-level state is copied by super.copyInto. This class's own fields keep their
		// constructor defaults (health2 20, hurtLevel 0, phase 0, null references) until
		// initialize sets them.
		Copyable copy = new PrincessBoss2();
		return this.copyInto(copy);
	}
	
	@Override
	public final Copyable copyInto(Copyable copy){
		// A null target gets a fresh boss; a non-null target must be a PrincessBoss2, or the cast
		// throws ClassCastException.
		if (copy == null){
			copy = new PrincessBoss2();
		}
		PrincessBoss2 other = (PrincessBoss2) copy;
		
		super.copyInto(copy);
		
		return other;
	}
	
	/**
	 * Returns createNamed's result typed as an Actor.
	 */
	private static Actor loadNamed(String filename){
		return PrincessBoss2.createNamed(filename);
	}

}
