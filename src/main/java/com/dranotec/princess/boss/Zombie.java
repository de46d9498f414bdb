/*
 * Defines a walking enemy that chases the player along x, speeds up each time it survives a hit,
 * and when destroyed drops coins or a heart and releases a purple smoke burst. Instances are built
 * from tagged text by createNamed or duplicated with clone and copyInto. initialize then sets its
 * motion and registers it for GAME events, which handleEvent reacts to. A kill_enemies event fades
 * it out and, through a local trigger, raises a kill event when the fade ends. Until that happens,
 * step keeps dispatching panic_music.
 */
package com.dranotec.princess.boss;

import com.dranotec.core.Asset;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.Engine;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.MathUtils;
import com.dranotec.core.Scope;
import com.dranotec.core.EventType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.Trigger;
import com.dranotec.particle.Generator;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.actor.Actor;
import com.dranotec.actor.InvincibilityEffect;
import com.dranotec.princess.PlayerActor;
import com.dranotec.heli_robo.objects.Coin;
import com.dranotec.heli_robo.objects.Heart;

public final class Zombie extends Actor
{
	private float lastX = 999999.0f;
	
	/**
	 * Set when a kill_enemies event arrives and never cleared here; while it is false, step
	 * dispatches panic_music every frame.
	 */
	private boolean killRequested;
	private boolean hasLanded;
	
	private Zombie(String name)
	{
		super(name);
	}
	
	@Override
	public final void initialize()
	{
		if(initialized) return;
		
		super.initialize();
		
		location.velocity.setChildXY
			(
				0.0f,
				3500.0f
			);
		
		// Base walk speed: step multiplies it by direction and delta, and every hit the zombie
		// survives adds 5000 to it.
		moveSpeed = 3000.0f;
		
		isCullingEnabled = true;
		
		Event.register
			(
				this,
				EventType.GAME
			);
	}
	
	private static void noop()
	{
	}
	
	@Override
	public final void takeDamage(float fixedWidth)
	{
		super.takeDamage(fixedWidth);
		
		// The base class has already applied the damage, so this sees the health left after the
		// hit; a hit that leaves zero or less health, or lands while invincible, skips the hurt
		// reaction.
		if(health.getValue() > 0.0f && ! isInvincible())
		{
			SoundPlayer.play2
				(
					SoundPlayer.create
						(
							"zombie_hurt",
							Asset.load
								(
									"sound/zombie_hurt"
								)
						)
				);
		
			// Removes any existing child named CInvincibility, the same name step checks, before
			// attaching a new 0.5 InvincibilityEffect.
			removeChildNamed
				(
					"CInvincibility"
				);
		
			addChild
				(
					new InvincibilityEffect
						(
							0.5f
						)
				);
		
			// After two surviving hits moveSpeed is 3000 + 5000 + 5000 = 13000 and the sprite
			// plays at four times its starting speed.
			this.moveSpeed
				+= 5000.0f;
			
			graphics.currentSprite.playSpeed
				*= 2.0f;
		}
	}
	
	@Override
	public final void onDestroyed()
	{
		SoundPlayer.play2
			(
				SoundPlayer.create
					(
						"enemy_die",
						Asset.load
							(
								"sound/enemy_die"
							)
					)
			);
		
		Event.dispatch
			(
				new Event
					(
						this,
						EventType.GAME,
						"enemy_die"
					)
				);
		
		// Math.random returns a value in [0, 1), so coin is true below 0.4, about four drops in
		// ten: 0.25 gives coins and 0.7 gives a heart.
		boolean coin;
		
		{
			float chance
				= (float) Math.random();
			
			coin = ! (chance >= 0.4f);
		}
		
		PlayerActor player
			= PlayerActor.getInstance();
		
		// A player at full health always gets coins instead of a heart.
		if
			(
				player.health.getValue()
					==
				player.health.getMax()
			)
			coin = true;
		
		if(coin)
		{
			// The coin count comes from MathUtils.nextInt(3, 4); each coin is a fresh template
			// copy placed at the zombie's position.
			int coins
				= MathUtils.nextInt(3, 4);
			
			for(int i=0; i<coins; i++)
			{
				Coin coin2
					= Coin.createFromTemplate();
				
				coin2.location.set
					(
						location.getX(),
						location.getY(),
						location.getZ()
					);
				
				// With nextFloat returning 0.5, the velocity is (0.5 * 500, -1000 + 0.5 * 200) =
				// (250, -900), so coins scatter toward larger x with a negative vertical speed.
				coin2.location.velocity.setXY
					(
						MathUtils.nextFloat()
							*
						500.0f,
						-1000.0f
							+
						MathUtils.nextFloat() * 200.0f
					);
				
				coin2.scale.set
					(
						0.0f,
						0.0f
					);
				
				coin2.scale.tweenTo
					(
						1.0f,
						1.0f,
						0.33f,
						EasingType.CONSTANT
					);
				
				// Starts each coin on a random frame from 0 to frameCount - 1, so the coins don't
				// animate in lockstep.
				coin2.graphics.currentSprite.setFrame
					(
						MathUtils.nextInt
							(
								0,
								coin2.graphics.currentSprite.getFrameCount() - 1
							)
					);
				
				Engine.stage.add
					(
						coin2
					);
			}
		}
		else
		{
			Heart heart
				= Heart.createFromTemplate();
			
			heart.location.set
				(
					location.getX(),
					location.getY(),
					location.getZ()
				);
			
			heart.location.velocity.setXY
				(
					0.0f,
					-1000.0f
						+
					MathUtils.nextFloat() * 200.0f
				);
			
			heart.scale.set
				(
					0.0f,
					0.0f
				);
			
			heart.scale.tweenTo
				(
					0.5f,
					0.5f,
					0.33f,
					EasingType.CONSTANT
				);
			
			Engine.stage.add
				(
					heart
				);
		}
		
		// The particle system sits at (0, 0) on the zombie's z, so the generator's copy of this
		// position is what places the smoke.
		float[] p
			= location.getPosition();
		
		ParticleSystem psys
			= new ParticleSystem("sparkle_psys");
		
		psys.location.set(0.0f, 0.0f, location.getZ());
		Engine.stage.add(psys);
		
		DrawableObject part
			= DrawableObject.obtain("sparkle_part");
		
		part.graphics.setAsset(Asset.load("gfx/fx/smoke"));
		part.color.setColor(117.0f, 76.0f, 135.0f, 1.0f);
		part.scale.set(2.0f, 2.0f);
		part.scale.tweenTo(1.0f, 1.0f, 0.75f, EasingType.CONSTANT);
		part.color.tweenTo(part.color.red, part.color.green, part.color.blue, 0.0f, 0.75f, EasingType.CONSTANT);
		part.rotation.velocity.setX(3.0f);
		part.removeIfOffscreen = true;
		part.isCullingEnabled = true;
		part.boundsLocked = true;
		
		Generator generator
			= new Generator
				(
					"gen",
					part
				);
		
		generator.life.setValue(0.0f);
		generator.life.setDelta(0.0f);
		
		generator.amount = 60.0f;
		
		if(Engine.settings.getAttribute("particle_amount").equals("low"))
			generator.amount /= 2.0f;
		
		// The generator emits 60 particles at once, or 30 when particle_amount is low. Each lives
		// 1 and starts at speed 800, decayed by 0.89. They are spread evenly with full direction
		// randomization and a 0.25 speed jitter.
		generator.isInstant = true;
		generator.particleLife = 1.0f;
		
		generator.initialVelocity.setXY(800.0f, 0.0f);
		generator.initialVelocity.decay = 0.89f;
		generator.useEvenSpread = true;
		
		generator.randomizeDirection = 1.0f;
		
		generator.randomizeInitialVelocity = 0.25f;
		
		generator.location.set(p[0], p[1], location.getZ());
		
		psys.addObject(generator);
		
		super.onDestroyed();
	}
	
	@Override
	public final void handleEvent(Event message)
	{
		if(message.type == EventType.GAME)
		{
			if(message.message.equals("kill_enemies"))
			{
				killRequested = true;
				
				// Fades to white with zero alpha over 0.25. The local force_kill trigger pairs the
				// tween's reached_target_color event with a kill event on this zombie.
				color.tweenTo
					(
						1.0f,
						1.0f,
						1.0f,
						0.0f,
						0.25f,
						EasingType.CONSTANT
					);
				
				addTrigger
					(
						new Trigger
							(
								"force_kill",
								new Event
									(
										this,
										EventType.GAME,
										"reached_target_color"
									),
								new Event
									(
										this,
										EventType.GAME,
										"kill"
									),
								Scope.LOCAL
							)
					);
				
				message.markDirty();
				
				// Marking the message dirty keeps it out of the collision branch below; an
				// invisible zombie is killed at once instead of waiting for the fade.
				if(! (isVisible())) kill();
			}
			
			if(! (message.isDirty()))
			{
				if(message.message.equals("terrain_cbb_collision"))
					message.cancel();
				else if
					(
						message.message.equals("enemy_cbb_collision")
							&&
						message.source != this
							&&
						message.source instanceof Actor
					)
				{
					Actor enemy
						= (Actor) message.source;
					
					if(enemy.alliance != alliance)
					{
						if(! enemy.isInvincible())
						{
							// Only a non-invincible actor of another alliance is pushed away and
							// damaged; the message is cancelled either way. For a zombie at x 400
							// touching one at x 300, vX is -1500, pushing toward smaller x, with
							// -500 vertical speed and a 30-unit lift.
							float vX = 1500.0f;
							
							if
								(
									location.getX()
										>
									enemy.location.getX()
								)
							{
								vX = -1500.0f;
							}
							
							enemy.location.velocity.setXY(vX, -500.0f);
							enemy.location.translate(0.0f, -30.0f);
							
							if(doDamageOnContact)
								enemy.takeDamage(contactDamage);
						}
					}
				
					message.cancel();
				}
			}
		}
		
		if(! (message.isConsumed()))
			super.handleEvent(message);
	}
	
	@Override
	public final void step(float delta)
	{
		// Skips the whole update, movement included, while invisible, unless a CInvincibility
		// child is still attached.
		if(!(isVisible()) && ! hasChildNamed("CInvincibility")) return;
		
		if(! killRequested)
		{
			// Until a kill is requested, every step stamps the player's lastStage with the current
			// draw-frame count.
			PlayerActor.getInstance().lastStage = Engine.getDrawFrames();
			
			Event.dispatch
				(
					new Event
						(
							this,
							EventType.GAME,
							"panic_music"
						)
				);
		}
		
		PlayerActor player
			= PlayerActor.getInstance();
		
		// Walk horizontally toward the player.
		
		if(! player.isDead())
		{
			float vX;
			
			if(player.location.getX() < location.getX())
				vX = -1.0f;
			else
				vX = 1.0f;
			
			// Horizontal speed is direction * moveSpeed * delta, for example -1 * 3000 * 0.016 =
			// -48 when the player has the smaller x. Vertical speed is kept, and a negative x
			// scale mirrors the sprite.
			location.velocity.setXY
				(
					vX * moveSpeed * delta,
					location.velocity.velocityY
				);
		
			if(vX < 0.0f)
				scale.set
					(
						-1.0f,
						1.0f
					);
			else
				scale.set
					(
						1.0f,
						1.0f
					);
		}
		else
		{
			location.velocity.setXY
				(
					0.0f,
					0.0f
				);
		}
		
		super.step(delta);
		
		Math.round
			(
				location.getX()
			);
		
		Math.round
			(
				this.lastX
			);
		
		this.lastX
			= location.getX();
	}
	
	/**
	 * If the root tag isn't <Zombie>, this only posts a data_cast_fail ERROR event with a note
	 * like "<Foo> =/= <Zombie>" and keeps parsing. Tags are then read in pairs: base sends its
	 * value to Actor.load, deserialize_action queues its value under <Zombie>, and other tags are
	 * not acted on.
	 */
	public static Zombie createNamed(String data)
	{
		Zombie r = null;

		TagDataReader reader
			= new TagDataReader
				(data);
				

		if(!(reader.getRootTag().equals("<Zombie>")))
		{
			ErrorInfo ei
				= ErrorInfo.forKey
					(
						"data_cast_fail"
					);
	
			ei.addNote
				(
					new StringBuilder
						(
							String.valueOf
								(
									reader.getRootTag()
								)
						)
					.append
						(
							" =/= <Zombie>"
						)
					.toString()
				);
	
			Event.postWithData
				(
					null,
					EventType.ERROR,
					"data_cast_fail",
					ei
				);
		}
		
		r = new Zombie("obj");
		
		while(reader.hasNext())
		{
			String nextTag
				= reader.next();

			if(nextTag.equals("base"))
				Actor.load
					(
						reader.next(),
						r
					);
			else if(nextTag.equals("deserialize_action"))
				r.addDeserializeAction
					(
						"<Zombie>",
						reader.next()
					);
		}
		
		return r;
	}
	
	/**
	 * Parses exactly as createNamed does and returns a newly built Zombie.
	 */
	private static Zombie readZombie(String data, Zombie copyInto)
	{
		Zombie r = null;

		TagDataReader reader
			= new TagDataReader
				(data);
				
		if(!(reader.getRootTag().equals("<Zombie>")))
		{
			ErrorInfo ei
				= ErrorInfo.forKey
					(
						"data_cast_fail"
					);
	
			ei.addNote
				(
					new StringBuilder
						(
							String.valueOf
								(
									reader.getRootTag()
								)
						)
					.append
						(
							" =/= <Zombie>"
						)
					.toString()
				);
	
			Event.postWithData
				(
					null,
					EventType.ERROR,
					"data_cast_fail",
					ei
				);
		}
		
		r = new Zombie("obj");
		
		while(reader.hasNext())
		{
			String nextTag
				= reader.next();

			if(nextTag.equals("base"))
				Actor.load
					(
						reader.next(),
						r
					);
			else if(nextTag.equals("deserialize_action"))
				r.addDeserializeAction
					(
						"<Zombie>",
						reader.next()
					);
		}
		
		return r;
	}
	
	/** CLONEABLE IMPLEMENTATION */
	
	@Override
	public final Copyable clone()
	{
		Zombie clone
			= new Zombie
				(
					name
				);
		
		return copyInto
			(
				clone
			);
	}
	
	@Override
	public final Copyable copyInto(Copyable target)
	{
		// A null target gets a new Zombie with a copy of this name, while a non-Zombie target
		// fails the cast. Only Actor state is copied, so killRequested, hasLanded and lastX keep
		// the target's values.
		if(target == null)
			target
				= new Zombie
					(
						new String
							(
								name
							)
					);
		
		Zombie zo
			= (Zombie) target;
		
		super.copyInto(target);
		
		return zo;
	}
	
	private static Actor parseEnemy(String data)
	{
		return createNamed(data);
	}
}
