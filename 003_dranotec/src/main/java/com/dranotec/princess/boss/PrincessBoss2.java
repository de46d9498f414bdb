package com.dranotec.princess.boss;

import com.dranotec.drawable.Renderer;
import com.dranotec.drawable.Copyable;
import com.dranotec.drawable.Game;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.Range;
import com.dranotec.drawable.Location;
import com.dranotec.drawable.Shape;
import com.dranotec.drawable.ShapeType;
import com.dranotec.drawable.Sound;
import com.dranotec.drawable.TagReader;
import com.dranotec.drawable.Trigger;
import com.dranotec.drawable.TriggerScope;
import com.dranotec.drawable.LoopMode;
import com.dranotec.drawable.Easing;
import com.dranotec.drawable.ResourceType;
import com.dranotec.drawable.RandomUtil;
import com.dranotec.drawable.ErrorInfo;
import com.dranotec.drawable.Element;
import com.dranotec.drawable.Canvas;
import com.dranotec.drawable.Timer;
import com.dranotec.drawable.Resources;
import com.dranotec.drawable.particles.ParticleGenerator;
import com.dranotec.drawable.particles.ParticleSystem;
import com.dranotec.princess.AttackBox;
import com.dranotec.princess.Enemy;
import com.dranotec.princess.Invincibility;
import com.dranotec.princess.collectibles.Coin;

import java.util.ArrayList;

public final class PrincessBoss2 extends Enemy {
	
    private PrincessBoss2(){
    	super("princess_boss");
    	this.fightStarted = false;
    }

	private Canvas canvas;
	private Resources loader;
    private boolean dying;
    private int deathStage;
    private float speed;
    private boolean fightStarted;
    
    private Location bossLoc0;
    private Location bossLoc1;
    private Location bossLoc2;
    private Location bossLoc3;
    private Location bossLoc4;
    private Location bossLoc5;
    private Location bossLoc6;
    
    private Location batSpawn0;
    private Location batSpawn1;
    private Location batSpawn2;
    private Location batSpawn3;
    
    private DrawableObject topVineOffset;
    private DrawableObject sideVineOffset;
    private DrawableObject bgVine1Offset;
    private DrawableObject bgVine2Offset;
    
    private DrawableObject topVine;
    private DrawableObject sideVine;
    private DrawableObject bgVine1;
    private DrawableObject bgVine2;
    
    private Location[] locArray;
    private int phase;
    
    private Location[] batSpawns;
    
    private ArrayList bats;
    
    private float health2 = 20;
    private float healthReset = 10;
    private float hurtLevel = 0;
    
    public static PrincessBoss2 getChildCount(){
    	
    	PrincessBoss2 proto = (PrincessBoss2) ((PrincessBoss2)Resources.get("dat/enemy/princess_boss").get(0)).clone();
    	
    	return proto;
    }

    @Override
    public final void update(){
    	if (this.loaded){
    		return;
    	}
        super.update();

        this.canvas = Canvas.create((int)this.getWidth()+150, (int)this.getHeight()+150);
    	Resources.register("princess_boss_gfx", ResourceType.TEXTURE, this.canvas);

    	
        this.invincible = false;
        this.removeOnDeath = false;
        this.dying = false;
        this.deathStage = 0;
        this.alliance = 5;
        
        this.topVine = this.findChild("top_vine");
        this.topVine.location.set(-52,-102);
        this.topVine.origin.set(-this.topVine.graphics.getWidth()/2, 0);
        this.topVine.rotation.set(this.topVine.rotation.get() + 0.2f);
        this.topVine.rotation.tweenTo(this.topVine.rotation.get() - 0.4f, 1.25f, Easing.HERMITE);
        this.topVine.rotation.tween.loopMode = LoopMode.REVERSE;
        
        this.sideVine = this.findChild("side_vine");
        this.sideVine.location.set(40,0);
        this.sideVine.origin.set(-this.sideVine.graphics.getWidth()/2, 0);
        this.sideVine.rotation.set(this.sideVine.rotation.get() - 0.2f);
        this.sideVine.rotation.tweenTo(this.sideVine.rotation.get() + 0.4f, 1.2f, Easing.HERMITE);
        this.sideVine.rotation.tween.loopMode = LoopMode.REVERSE;
        
        this.bgVine1 = this.findChild("bg_vine_1");
        this.bgVine1.location.set(-60,50);
        this.bgVine1.origin.set(-this.bgVine1.graphics.getWidth()/2, 0);
        this.bgVine1.rotation.set(this.bgVine1.rotation.get() + 0.2f);
        this.bgVine1.rotation.tweenTo(this.bgVine1.rotation.get() - 0.4f, 1.15f, Easing.HERMITE);
        this.bgVine1.rotation.tween.loopMode = LoopMode.REVERSE;
        
        this.bgVine2 = this.findChild("bg_vine_2");
        this.bgVine2.location.set(18,37);
        this.bgVine2.origin.set(-this.bgVine2.graphics.getWidth()/2, 0);
        this.bgVine2.rotation.set(this.bgVine2.rotation.get() - 0.2f);
        this.bgVine2.rotation.tweenTo(this.bgVine2.rotation.get() + 0.4f, 1.05f, Easing.HERMITE);
        this.bgVine2.rotation.tween.loopMode = LoopMode.REVERSE;
        
        this.topVineOffset = DrawableObject.obtain("top_vine_offset");
        this.topVineOffset.location.set(this.topVine.location.getX(), this.topVine.location.getY());
        this.addChild(this.topVineOffset);
        
        this.sideVineOffset = DrawableObject.obtain("side_vine_offset");
        this.sideVineOffset.location.set(this.sideVine.location.getX(), this.sideVine.location.getY());
        this.addChild(this.sideVineOffset);
        
        this.bgVine1Offset = DrawableObject.obtain("bg_vine_1_offset");
        this.bgVine1Offset.location.set(this.bgVine1.location.getX(), this.bgVine1.location.getY());
        this.addChild(this.bgVine1Offset);
        
        this.bgVine2Offset = DrawableObject.obtain("bg_vine_2_offset");
        this.bgVine2Offset.location.set(this.bgVine2.location.getX(), this.bgVine2.location.getY());
        this.addChild(this.bgVine2Offset);
        
        this.topVine.isStatic = false;
        this.sideVine.isStatic = false;
        this.bgVine1.isStatic = false;
        this.bgVine2.isStatic = false;
        
        this.removeChild(this.topVine);
        this.removeChild(this.sideVine);
        this.removeChild(this.bgVine1);
        this.removeChild(this.bgVine2);
        
        this.topVine.location.set(0,0, this.location.getZ()-0.01f);
        this.sideVine.location.set(0,0, this.location.getZ()-0.01f);
        this.bgVine1.location.set(0,0, this.location.getZ()-0.01f);
        this.bgVine2.location.set(0,0, this.location.getZ()-0.01f);
        
        Game.world.add(this.topVine);
        Game.world.add(this.sideVine);
        Game.world.add(this.bgVine1);
        Game.world.add(this.bgVine2);
        
        this.health.setRange(Range.of(0,14));
        this.health.setValue(14);
        
        this.bossLoc0 = Game.world.find("boss_loc_0").location;
        this.bossLoc1 = Game.world.find("boss_loc_1").location;
        this.bossLoc2 = Game.world.find("boss_loc_2").location;
        this.bossLoc3 = Game.world.find("boss_loc_3").location;
        this.bossLoc5 = Game.world.find("boss_loc_5").location;
        this.bossLoc6 = Game.world.find("boss_loc_6").location;
        
        this.batSpawn0 = Game.world.find("bat_spawn_0").location;
        this.batSpawn1 = Game.world.find("bat_spawn_1").location;
        this.batSpawn2 = Game.world.find("bat_spawn_2").location;
        this.batSpawn3 = Game.world.find("bat_spawn_3").location;
        
        this.locArray = new Location[]{this.bossLoc0, this.bossLoc1, this.bossLoc2,
        		this.bossLoc3, null,
        		this.bossLoc5, this.bossLoc6};
        
        this.phase = -1;
        
        this.batSpawns = new Location[]{
        		this.batSpawn0,
        		this.batSpawn1,
        		this.batSpawn2,
        		this.batSpawn3};
        
        this.bats = new ArrayList();
        
    	Message.register(this, Severity.GAME);
        Message.register(this, Severity.KEYBOARD);
    }
    
    @Override
    public final void setFixedWidth(float value){
    	if (this.dead){
    		return;
    	}
    	super.setFixedWidth(value);
        
        /* Take damage. */
        if (this.health.getValue() > 0){
        	if (!this.markEmbedded()){
                Sound.play(Sound.create("princess_hurt", Resources.get("sound/princess_hurt")));
                this.hurtLevel += 0.05f;
                removeNamed("CInvincibility");
                this.attach(new Invincibility(1.0f));
                
                for (Element e : (ArrayList<Element>) this.getChildren()){
                	if (e instanceof Timer){
                		e.advance(1.00f);
                	}
                }
        	}
		}
        /* Transition to death. */
        else {
        	for (Element e : (ArrayList<Element>) this.getChildren()){
        		if (e instanceof Timer){
        			this.detach(e);
        		}
        	}
        	
            this.location.tween.stop();
            
            removeNamed("CInvincibility");
            Invincibility inv = new Invincibility(20.0f);
            inv.removeOnEnd = true;
            this.attach(inv);
            
            /* Set a timer until death is complete. */
            Timer timer = new Timer("die");
            timer.repeatCount = 4;
            timer.setDuration(1.00f);
            this.attach(timer);
            
            /* Set a timer until coins start rolling around. */
            timer = new Timer("coin");
            timer.repeatCount = 13;
            timer.setDuration(0.20f);
            this.attach(timer);
        }
    	
    }
    
    @Override
    public final void resetTransforms(){
    	if (!dying){
            Sound.play(Sound.create("princess_die", Resources.get("sound/princess_die")));
    		dying = true;
        	this.isDrawable = false;
    	}
    	
        Sound.play(Sound.create("enemy_die", Resources.get("sound/enemy_die")));
        
        float[] xy = this.location.getWorldPosition();
        
        /* Make particle FX. */
        ParticleSystem smokePSys = new ParticleSystem("sparkle_psys");
        smokePSys.location.set(0,0, this.location.getZ());
        Game.world.add(smokePSys);

        DrawableObject p = DrawableObject.obtain("sparkle_part");
        p.graphics.setImage(Resources.get("gfx/fx/smoke"));
        p.color.set(117,76,135,1);
        p.scale.set(2,2);
        p.scale.tweenTo(1,1,0.75f,Easing.CONSTANT);
        p.color.tweenTo(p.color.red, p.color.green, p.color.blue, 0, 0.75f, Easing.CONSTANT);
        p.rotation.velocity.set(3);
        p.removeIfOffscreen = true;
        p.isCollidable = true;
        p.ignoresTransform = true;
        
        ParticleGenerator sparkle = new ParticleGenerator("gen", p);
        sparkle.spawnArea.setWidth(0);
        sparkle.spawnArea.setHeight(0);
        sparkle.emitRate = 120;
        if (Game.settings.get("particle_amount").equals("low")){
        	sparkle.emitRate /= 2;
        }
        sparkle.burst = true;
        sparkle.particleLife = 1;
        sparkle.startVelocity.set(3200, 0);
        sparkle.startVelocity.damping = 0.89f;
        sparkle.randomDirection = true;
        sparkle.duration = 1;
        sparkle.spawnDelay = 0.25f;
        
        sparkle.location.set(xy[0], xy[1], this.location.getZ());
        
        smokePSys.addGenerator(sparkle);        
        
    	super.resetTransforms();
    	
    	this.deathStage++;
    	if (this.deathStage == 4){
            Sound bgm = Sound.find("boss_bgm");
            if (bgm != null){
            	bgm.fadeTo(0, 1, Easing.CONSTANT);
            }
    		DrawableObject o = Game.world.createOverlay(-1f);
    		
    		o.persistent = true;
            o.color.tweenTo(1,1,1,1,0.25f,Easing.CONSTANT);
            Trigger trigger = 
    		new Trigger("disable_step", 
    			new Message(o, Severity.GAME, "reached_target_color"),
    			new Message(o, Severity.GAME, "set_step_enabled", false),
    			TriggerScope.LOCAL);
    		o.addTrigger(trigger);
            
            Message.post(new Message(null, Severity.GAME, "boss_beaten"));
            this.topVine.destroy();
            this.sideVine.destroy();
            this.bgVine1.destroy();
            this.bgVine2.destroy();
    		
        	this.destroy();
    	}
    	
    }
    
    @Override
    public final void handleMessage(Message m){
    	// Debug key: drop to 1 health and take a hit.
    	if (m.severity == Severity.KEYBOARD && m.name.equals("num_9_up")
    			&& this.fightStarted && this.health.getValue() > 0){
    		this.health.setValue(1);
    		this.setFixedWidth(1);
    		m.consume();
    	}
    	if (m.severity == Severity.GAME){
    		if (!m.isDeferred()){
	        	if (m.name.equals("enemy_cbb_collision")) {
	                if (m.sender != this && m.sender instanceof Enemy){
	                    Enemy enemy = (Enemy)m.sender;
	
	                    if (enemy.alliance != this.alliance && !enemy.markEmbedded()){
	                        // Have this enemy knock the other enemy back.
	                        float directionX = 1500;
	                        if (this.location.getX() > enemy.location.getX()){
	                            directionX = -1500;
	                        }
	                        enemy.location.velocity.set(directionX, -500);
	                        enemy.location.translate(0, -30);
	                        // Also, do damage if necessary.
	                        if (this.doesContactDamage){
	                        	enemy.setFixedWidth(this.contactDamageValue);
	                        }
	                    }
	                    
	                    m.consume();
	                }
	        	} else if (m.name.equals("die_timer_finish")) {
	                this.resetTransforms();
	                m.consume();
	        	} else if (m.name.equals("coin_timer_finish")) {
	                Coin c = Coin.getChildCount();
	                c.location.set(this.location.getX(), this.location.getY(), this.location.getZ());
	                c.location.velocity.set(RandomUtil.nextFloat()*500, -1000+RandomUtil.nextFloat()*200);
	                c.scale.set(0,0);
	                c.scale.tweenTo(1,1,0.33f,Easing.CONSTANT);
	                c.graphics.animation.setFrame(RandomUtil.nextInt(0, c.graphics.animation.getFrameCount()-1));
	                Game.world.add(c);
	                
	                m.consume();
	        	} else if (m.name.equals("begin_fight")){
	        		this.fightStarted = true;
	        		this.location.tweenTo(this.bossLoc0.getX(), this.bossLoc0.getY(), this.location.getZ(), 2.00f, Easing.HERMITE);
	        		this.phase = 0;
	        		this.graphics.animation.stopAt(0);
	        		m.consume();
	        	} else if (m.name.equals("reached_target_location")){
	        		if (this.dying){
	        			
	        		} else if (this.phase == 5){
	        			for (int i = 0; i < 4; i++){
	        				Location loc = this.batSpawns[i];
	        				
		        			BatEnemy bat = BatEnemy.getChildCount();
			        		bat.isCollidable = false;
					        bat.location.set(loc.getX(), loc.getY(), 100);
					        Game.world.add(bat);
					        this.bats.add(bat);
	        			}
	        			
	        			this.graphics.animation.play();
	        			this.graphics.animation.frameRate = 12;
	        		} else if (this.phase == 6){
	        			float width = this.graphics.getWidth()*1;

	        			ArrayList vines = new ArrayList();
	        			
	        			for (int i = 0; i < 7; i++){
	        				DrawableObject vine = DrawableObject.obtain("vine"+i);
	        				vine.graphics.setImage(Resources.get("gfx/actor/princess_changed/vine"));
	        				vine.rotation.set(-(float)Math.PI/2);
	        				vine.scale.set(0.7f,2);
	        				vine.location.set(this.location.getX()+width/2+i*70, 
	        						this.location.getY()+this.graphics.getHeight()/2+vine.getHeight()*2, 
	        						-0.5f);
	        				
	        				Timer nextTimer = new Timer("next");
	        				nextTimer.setDuration(0.20f);
	        				vine.attach(nextTimer);
	        				nextTimer.stepEnabled = false;
	        				
	        				if (i == 0){
	        					vine.location.tweenTo(vine.location.getX(), vine.location.getY()-vine.getHeight()*2.2f, -0.5f, 0.333f, Easing.EXPOOUT);
	        					nextTimer.stepEnabled = true;
	        				}
	        				
	        				Game.world.add(vine);
	        				
	        				vines.add(vine);

	        				AttackBox attack = new AttackBox("vine_attack");
	        				
	        				Shape shape = Shape.create(ShapeType.BOX, 0.5f);
	        				shape.scale.set(vine.getHeight()*0.9f, vine.getWidth()*0.9f);
	        				shape.name = "attack_cbb";
	        				
	        				attack.setShape(shape);
	        				attack.damage = 1;
	        				attack.lifetime = 9999;
	        				attack.alliance = 5;
	        				attack.damageOnHit = false;
	        				attack.knockbackEnabled = true;
	        				
	        				vine.addChild(attack);
	        			}
	        			
	        			for (int i = 0; i < vines.size(); i++){
	        				DrawableObject vine = (DrawableObject) vines.get(i);
	        				if (i < vines.size()-1){
	        					// This is not the last vine in the sequence.
	        					DrawableObject nextVine = (DrawableObject) vines.get(i+1);
	        					// When this vine's timer finishes, make the next vine rise.
	    		        		Trigger trigger =
	    		        		new Trigger("next", 
	    		        			new Message(vine, Severity.GAME, "next_timer_finish"),
	    		        			new Message[]{new Message(nextVine.findTimer("next"), Severity.GAME, "set_step_enabled", true),
	    		        						   new Message(nextVine, Severity.GAME, "location.tweenTo", new Object[]{nextVine.location.getX(), nextVine.location.getY()-nextVine.getHeight()*2.2f, -0.5f, 0.333f, Easing.EXPOOUT})},
	    		        			TriggerScope.TARGET);
	    		        		vine.addTrigger(trigger);
	    		        		
	    		        		trigger = new Trigger("kill",
	    		        			new Message(vine, Severity.GAME, "reached_target_location"),
	    		        			new Message(vine, Severity.GAME, "kill"), 
	    		        			TriggerScope.LOCAL);
	    		        		vine.addTrigger(trigger);
	        				} else {
	        					// This is the last vine in the sequence.
	        					// Make this vine disappear if it finishes its move.
	    		        		Trigger trigger = new Trigger("kill",
	    		        			new Message(vine, Severity.GAME, "reached_target_location"),
	    		        			new Message(vine, Severity.GAME, "kill"), 
	    		        			TriggerScope.LOCAL);
	    		        		vine.addTrigger(trigger);
	        				}
	        			}
	        			
	        			width *= -1;
	        			
	        			vines.clear();
	        			
	        			for (int i = 0; i < 7; i++){
	        				DrawableObject vine = DrawableObject.obtain("vine"+i);
	        				vine.graphics.setImage(Resources.get("gfx/actor/princess_changed/vine"));
	        				vine.rotation.set(-(float)Math.PI/2);
	        				vine.scale.set(0.7f,2);
	        				vine.location.set(this.location.getX()+width/2+-i*70, 
	        						this.location.getY()+this.graphics.getHeight()/2+vine.getHeight()*2, 
	        						-0.5f);
	        				
	        				Timer nextTimer = new Timer("next");
	        				nextTimer.setDuration(0.20f);
	        				vine.attach(nextTimer);
	        				nextTimer.stepEnabled = false;
	        				
	        				if (i == 0){
	        					vine.location.tweenTo(vine.location.getX(), vine.location.getY()-vine.getHeight()*2.2f, -0.5f, 0.333f, Easing.EXPOOUT);
	        					nextTimer.stepEnabled = true;
	        				}
	        				
	        				Game.world.add(vine);
	        				
	        				vines.add(vine);
	        				
	        				AttackBox attack = new AttackBox("vine_attack");
	        				
	        				Shape shape = Shape.create(ShapeType.BOX, 0.5f);
	        				shape.scale.set(vine.getHeight()*0.9f, vine.getWidth()*0.9f);
	        				shape.name = "attack_cbb";
	        				
	        				attack.setShape(shape);
	        				attack.damage = 1;
	        				attack.lifetime = 9999;
	        				attack.alliance = 5;
	        				attack.damageOnHit = false;
	        				attack.knockbackEnabled = true;
	        				
	        				vine.addChild(attack);
	        			}
	        			
	        			for (int i = 0; i < vines.size(); i++){
	        				DrawableObject vine = (DrawableObject) vines.get(i);
	        				if (i < vines.size()-1){
	        					// This is not the last vine in the sequence.
	        					DrawableObject nextVine = (DrawableObject) vines.get(i+1);
	        					// When this vine's timer finishes, make the next vine rise.
	    		        		Trigger trigger =
	    		        		new Trigger("next", 
	    		        			new Message(vine, Severity.GAME, "next_timer_finish"),
	    		        			new Message[]{new Message(nextVine.findTimer("next"), Severity.GAME, "set_step_enabled", true),
	    		        						   new Message(nextVine, Severity.GAME, "location.tweenTo", new Object[]{nextVine.location.getX(), nextVine.location.getY()-nextVine.getHeight()*2.2f, -0.5f, 0.333f, Easing.EXPOOUT})},
	    		        			TriggerScope.TARGET);
	    		        		vine.addTrigger(trigger);
	    		        		
	    		        		trigger = new Trigger("kill",
	    		        			new Message(vine, Severity.GAME, "reached_target_location"),
	    		        			new Message(vine, Severity.GAME, "kill"), 
	    		        			TriggerScope.LOCAL);
	    		        		vine.addTrigger(trigger);
	        				} else {
	        					// This is the last vine in the sequence.
	        					// Make this vine disappear if it finishes its move.
	    		        		Trigger trigger = new Trigger("kill",
	    		        			new Message(vine, Severity.GAME, "reached_target_location"),
	    		        			new Message(vine, Severity.GAME, "kill"), 
	    		        			TriggerScope.LOCAL);
	    		        		vine.addTrigger(trigger);
	        				}
	        			}
	        			
	        			// Set a timer until the princess moves to one side.
	                    Timer timer = new Timer("move_to_0");
	                    timer.setDuration(3-this.hurtLevel/2);
	                    this.attach(timer);
	    		        
	        		} else if (this.phase == 0){
	        			// Fight-specific behavior.
	        			float rand = (float) Math.random();
	        			if (rand < 0.25f){
	        				this.location.tweenTo(this.bossLoc2.getX(), this.bossLoc2.getY(), this.location.getZ(), 1.00f-this.hurtLevel/2, Easing.HERMITE);
	        				this.phase = 2;
	        			} else if (rand < 0.50f){
	        				this.location.tweenTo(this.bossLoc6.getX(), this.bossLoc6.getY(), this.location.getZ(), 1.00f-this.hurtLevel/2, Easing.HERMITE);
	        				this.phase = 6;
	        			} else if (rand < 0.75f){
	        				this.location.tweenTo(this.bossLoc1.getX(), this.bossLoc1.getY(), this.location.getZ(), 2.00f-this.hurtLevel/2, Easing.HERMITE);
	        				this.phase = 1;
	        			} else {
	        				if (this.health2 <= 0){
	        					this.location.tweenTo(this.bossLoc5.getX(), this.bossLoc5.getY(), this.location.getZ(), 1.00f-this.hurtLevel/2, Easing.HERMITE);
	        					this.phase = 5;
	        				} else {
	        					// Bats not ready yet: roll again.
	        					this.handleMessage(m);
	        				}
	        			}
	        		} else if (this.phase == 1){
	        			// Fight-specific behavior.
	        			float rand = (float) Math.random();
	        			if (rand < 0.25f){
	        				this.location.tweenTo(this.bossLoc3.getX(), this.bossLoc3.getY(), this.location.getZ(), 1.00f-this.hurtLevel/2, Easing.HERMITE);
	        				this.phase = 3;
	        			} else if (rand < 0.50f){
	        				this.location.tweenTo(this.bossLoc6.getX(), this.bossLoc6.getY(), this.location.getZ(), 1.00f-this.hurtLevel/2, Easing.HERMITE);
	        				this.phase = 6;
	        			} else if (rand < 0.75f){
	        				this.location.tweenTo(this.bossLoc0.getX(), this.bossLoc0.getY(), this.location.getZ(), 2.00f-this.hurtLevel/2, Easing.HERMITE);
	        				this.phase = 0;
	        			} else {
	        				if (this.health2 <= 0){
	        					this.location.tweenTo(this.bossLoc5.getX(), this.bossLoc5.getY(), this.location.getZ(), 1.00f-this.hurtLevel/2, Easing.HERMITE);
	        					this.phase = 5;
	        				} else {
	        					// Bats not ready yet: roll again.
	        					this.handleMessage(m);
	        				}
	        			}
	        		} else if (this.phase == 2 || this.phase == 3){
	        			float direction = 1;
	        			if (this.phase == 2){
	        				direction = -1;
	        			}
	        			float width = direction*this.graphics.getWidth()/2;
	        			
	        			ArrayList vines = new ArrayList();
	        			
	        			for (int i = 0; i < 15; i++){
	        				DrawableObject vine = DrawableObject.obtain("vine"+i);
	        				vine.graphics.setImage(Resources.get("gfx/actor/princess_changed/vine"));
	        				vine.rotation.set(-(float)Math.PI/2);
	        				vine.scale.set(1f,2);
	        				vine.location.set(this.location.getX()+width+direction*i*70, 
	        						this.location.getY()+this.graphics.getHeight()/2+vine.getHeight()*2, 
	        						-0.5f);
	        				
	        				Timer nextTimer = new Timer("next");
	        				nextTimer.setDuration(0.15f);
	        				vine.attach(nextTimer);
	        				nextTimer.stepEnabled = false;
	        				
	        				if (i == 0){
	        					vine.location.tweenTo(vine.location.getX(), vine.location.getY()-vine.getHeight()*2.5f, -0.5f, 0.333f, Easing.EXPOOUT);
	        					nextTimer.stepEnabled = true;
	        				}
	        				
	        				Game.world.add(vine);
	        				
	        				vines.add(vine);

	        				AttackBox attack = new AttackBox("vine_attack");
	        				
	        				Shape shape = Shape.create(ShapeType.BOX, 0.5f);
	        				shape.scale.set(vine.getHeight()*0.9f, vine.getWidth()*0.9f);
	        				shape.name = "attack_cbb";
	        				
	        				attack.setShape(shape);
	        				attack.damage = 1;
	        				attack.lifetime = 9999;
	        				attack.alliance = 5;
	        				attack.damageOnHit = false;
	        				attack.knockbackEnabled = true;
	        				
	        				vine.addChild(attack);
	        			}
	        			
	        			for (int i = 0; i < vines.size(); i++){
	        				DrawableObject vine = (DrawableObject) vines.get(i);
	        				if (i < vines.size()-1){
	        					// This is not the last vine in the sequence.
	        					DrawableObject nextVine = (DrawableObject) vines.get(i+1);
	        					// When this vine's timer finishes, make the next vine rise.
	    		        		Trigger trigger =
	    		        		new Trigger("next", 
	    		        			new Message(vine, Severity.GAME, "next_timer_finish"),
	    		        			new Message[]{new Message(nextVine.findTimer("next"), Severity.GAME, "set_step_enabled", true),
	    		        						   new Message(nextVine, Severity.GAME, "location.tweenTo", new Object[]{nextVine.location.getX(), nextVine.location.getY()-nextVine.getHeight()*2.5f, -0.5f, 0.333f, Easing.EXPOOUT})},
	    		        			TriggerScope.TARGET);
	    		        		vine.addTrigger(trigger);
	    		        		
	    		        		trigger = new Trigger("kill",
	    		        			new Message(vine, Severity.GAME, "reached_target_location"),
	    		        			new Message(vine, Severity.GAME, "kill"), 
	    		        			TriggerScope.LOCAL);
	    		        		vine.addTrigger(trigger);
	        				} else {
	        					// This is the last vine in the sequence.
	        					// Make this vine disappear if it finishes its move.
	    		        		Trigger trigger = new Trigger("kill",
	    		        			new Message(vine, Severity.GAME, "reached_target_location"),
	    		        			new Message(vine, Severity.GAME, "kill"), 
	    		        			TriggerScope.LOCAL);
	    		        		vine.addTrigger(trigger);
	        				}
	        			}
	        			
	        			String string = "move_to_0";
	        			if (direction == 1){
	        				string = "move_to_1";
	        			}
	        			
	        			// Set a timer until the princess moves to one side.
	                    Timer timer = new Timer(string);
	                    timer.setDuration(5.5f-this.hurtLevel);
	                    this.attach(timer);
	        		}
	        		m.consumeAll();
	        	} else if (m.name.equals("move_to_0_timer_finish")){
	        		this.removeNamed("move_to_0");
	        		this.location.tweenTo(this.bossLoc0.getX(), this.bossLoc0.getY(), this.location.getZ(), 2.00f-this.hurtLevel/2, Easing.HERMITE);
	        		this.phase = 0;
	                this.graphics.animation.stopAt(0);
	        		m.consume();
	        	} else if (m.name.equals("move_to_1_timer_finish")){
	        		this.removeNamed("move_to_1");
	        		this.location.tweenTo(this.bossLoc1.getX(), this.bossLoc1.getY(), this.location.getZ(), 2.00f-this.hurtLevel/2, Easing.HERMITE);
	        		this.phase = 1;
	                this.graphics.animation.stopAt(0);
	        		m.consume();
	        	} else if (m.name.equals("move_to_0_or_1")){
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
	                this.attach(timer);
	                
	                this.graphics.animation.stopAt(0);
	        		m.consume();
	        	}
    		} else {
    			if (m.name.equals("enemy_die")){
    				if (m.sender != null && this.bats.contains(m.sender)){
    					this.bats.remove(m.sender);
    					if (this.bats.size() == 0){
    						this.health2 = this.healthReset;
    		        		this.handleMessage(new Message(this, Severity.GAME, "move_to_0_or_1"));
    					}
    					m.consumeAll();
    				}
    			}
    		}
    	}

        /* Do motion and other default behavior. */
         if (!m.isConsumed()){
        	 super.handleMessage(m);
         }
    }
    
    @Override
    public final void takeDamage(float amount){
        if (!this.isVisible() && !this.hasNamed("CInvincibility")){
            return;
        } else {
        	if (this.isCollidable && this.isVisible()){
        		this.isCollidable = false;
        	}
        }
    	
    	if (this.phase == 0 && this.location.getX() > this.bossLoc5.getX()){
    		this.scale.set(-1, 1);
    	}
    	if (this.phase == 1 && this.location.getX() < this.bossLoc5.getX()){
    		this.scale.set(1,1);
    	}
    	
    	// Counts down the wait before bats may be summoned again.
    	this.health2 -= amount;
    	
    	super.takeDamage(amount);
    	
    	float[] xy = this.topVineOffset.location.getWorldPosition();
    	this.topVine.location.set(xy[0], xy[1]);
    	xy = this.sideVineOffset.location.getWorldPosition();
    	this.sideVine.location.set(xy[0], xy[1]);
    	
    	float[] xy1 = this.bgVine1Offset.location.getWorldPosition();
    	float[] xy2 = this.bgVine2Offset.location.getWorldPosition();
    	
    	if (this.scale.getX() < 0){
        	this.bgVine2.location.set(xy1[0], xy1[1]);
        	this.bgVine1.location.set(xy2[0], xy2[1]);
    	} else {
        	this.bgVine1.location.set(xy1[0], xy1[1]);
        	this.bgVine2.location.set(xy2[0], xy2[1]);
    	}

    	this.topVine.isInvisible = this.isInvisible;
        this.sideVine.isInvisible = this.isInvisible;
        this.bgVine1.isInvisible = this.isInvisible;
        this.bgVine2.isInvisible = this.isInvisible;
    }
        
    @Override
    public final void draw(Renderer g){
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
    
	public static PrincessBoss2 createNamed(String filename){
		return PrincessBoss2.parseInto(filename, null);
	}
	
	private static PrincessBoss2 parseInto(String filename, PrincessBoss2 self){
        TagReader t = new TagReader(filename);
        String tagName = t.getTagName();
        if (!tagName.equals("<PrincessBoss>")){
        	ErrorInfo info = ErrorInfo.create("data_cast_fail");
        	info.addDetail(t.getTagName() + " =/= " + "<PrincessBoss>");
        	Message.post(null, Severity.ERROR, "data_cast_fail", info);
        }
        PrincessBoss2 object = new PrincessBoss2();
        while (t.hasNext()){
            tagName = t.next();
            if (tagName.equals("base")){
            	Enemy.deserializeInto(t.next(), object);
            } else if (tagName.equals("deserialize_action")){
            	object.deserializeAction("<PrincessBoss>", t.next());
            }
        }
        return object;
	}
	
	@Override
	public final Copyable clone(){
		Copyable copy = new PrincessBoss2();
		return this.copyInto(copy);
	}
	
	@Override
	public final Copyable copyInto(Copyable copy){
		if (copy == null){
			copy = new PrincessBoss2();
		}
		PrincessBoss2 other = (PrincessBoss2) copy;
		
		super.copyInto(copy);
		
		return other;
	}
	
	private static Enemy loadNamed(String filename){
		return PrincessBoss2.createNamed(filename);
	}

}
