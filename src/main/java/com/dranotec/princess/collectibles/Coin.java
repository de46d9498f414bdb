/*
 * Defines a falling collectible that, when collected, rises, shrinks and sparkles before bursting
 * and crediting the player with a coin. update() sets its one-time physics, and handleMessage runs
 * collection in two stages. collectible_cbb_collision starts the rise and a trailing sparkle
 * generator. A local trigger then turns the end of the rise into finish_collect, which marks the
 * coin dead and fires a final burst. While rising, update(delta) keeps speeding up its animation.
 */
package com.dranotec.princess.collectibles;

import com.dranotec.drawable.Assets;
import com.dranotec.drawable.Copyable;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.drawable.Easing;
import com.dranotec.drawable.Engine;
import com.dranotec.drawable.ErrorInfo;
import com.dranotec.drawable.LoopMode;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.Motion;
import com.dranotec.drawable.Scope;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.Sound;
import com.dranotec.drawable.TagReader;
import com.dranotec.drawable.Trigger;
import com.dranotec.drawable.particles.ParticleForce;
import com.dranotec.drawable.particles.ParticleGenerator;
import com.dranotec.drawable.particles.ParticleSystem;
import com.dranotec.princess.Enemy;
import com.dranotec.princess.PlayerActor;

public final class Coin extends Enemy
{
	public static Coin getChildCount()
	{
		// Returns a clone of the first item in the dat/objects/coin asset, which serves as the
		// template.
		return (Coin) ((Coin) Assets.get("dat/objects/coin").getItem(0)).clone();
    }

	private Coin()
	{
		super("coin");
	}
	
	@Override
	public final void update()
	{
		// One-time setup guarded by initialized: offscreen removal, collision, a constant (0,
		// 3500) acceleration and animation speed 6.
		if(initialized) return;
		
		super.update();
		
		removeIfOffscreen = true;
		isCollidable = true;
		
		location.motion.setAcceleration
			(
				0.0f,
				3500.0f
			);
		
		graphics.animation.speed
			= 6.0f;
	}
	
	@Override
	public final void handleMessage(Message message)
	{
		if(message.severity == Severity.GAME)
		{
			if(! (message.isAcknowledged()))
			{
				if(message.name.equals("terrain_cbb_collision"))
				{
					// Landing clears horizontal velocity only while velocityY is zero or positive,
					// so a coin still moving with negative vertical velocity keeps its sideways
					// drift; the message is consumed either way.
					if(location.motion.velocityY >= 0.0f)
						location.motion.setVelocity
							(
								0.0f,
								location.motion.velocityY
							);
					
					message.consume();
				}
				else if(message.name.equals("collectible_cbb_collision"))
				{
					// isDrawable doubles as a collect-once flag: the first collision clears it,
					// and later collisions are only consumed.
					if(isDrawable)
					{
						isDrawable = false;
						
						rising = true;
						
						// Acceleration is zeroed before the coin is tweened 100 units toward
						// smaller y and scaled to 0.25, both over 0.33 with EASEOUT.
						location.motion.setAcceleration
							(
								0.0f, 0.0f
							);
						
						location.animateTo
							(
								location.getX(),
								location.getY() - 100.0f,
								location.getZ(), 0.33f, Easing.EASEOUT
							);
						
						scale.animateTo
							(
								0.25f,
								0.25f,
								0.33f,
								Easing.EASEOUT
							);
						
						// When the location tween reports reached_target_location, this local
						// trigger sends finish_collect back to the coin, which starts the second
						// stage.
						addTrigger
							(
								new Trigger
									(
										"kill",
										new Message
											(
												this,
												Severity.GAME,
												"reached_target_location"
											),
										new Message
											(
												this,
												Severity.GAME,
												"finish_collect"
											),
										Scope.LOCAL
									)
							);
						
						// Credits the player with an update_coins message carrying true, then
						// plays the collect sound.
						Message.send
							(
								new Message
									(
										PlayerActor.getInstance(),
										Severity.GAME,
										"update_coins",
										true
									)
							);
						
						Sound.play
							(
								Sound.create
									(
										"coin_collect",
										Assets.get
											(
												"sound/coin_collect"
											)
									)
							);
						
						location.getAbsolute();
						
						ParticleSystem psys
							= new ParticleSystem("sparkle_psys");
						
						psys.location.set(0.0f, 0.0f, location.getZ());
						Engine.scene.add(psys);
						
						// Inner sparkle: a yellow tint, scale pulsing from 0.1 toward (1.5, 0.8)
						// every 0.1 on a repeat loop, and origin swinging between -10 and 10 on a
						// reverse loop.
						DrawableObject part
							= DrawableObject.obtain("sparkle_part");
						
						part.color.set(1.0f, 0.9f, 0.2f, 1.0f);
						part.graphics.setSource(Assets.get("gfx/fx/sparkle"));
						
						part.scale.set(0.1f, 0.1f);
						part.scale.animateTo(1.5f, 0.8f, 0.1f, Easing.CONSTANT);
						part.scale.animation.loopMode = LoopMode.REPEAT;
						
						part.origin.set(-10.0f, 0.0f, 0.0f);
						part.origin.animateTo(10.0f, 0.0f, 0.0f, 0.1f, Easing.CONSTANT);
						part.origin.animation.loopMode = LoopMode.REVERSE;
						
						// The outer particle wraps the sparkle, shrinks from 0.75 to 0 over 0.33,
						// ignores transforms and starts at a random rotation.
						DrawableObject part2
							= DrawableObject.obtain("sparkle_part");
						
						part2.addChild(part);
						part2.scale.set(0.75f, 0.75f);
						part2.scale.animateTo(0.0f, 0.0f, 0.33f, Easing.CONSTANT);
						part2.removeIfOffscreen = true;
						part2.isCollidable = true;
						part2.ignoresTransform = true;
						
						part2.rotation.randomized = true;
						
						ParticleGenerator generator
							= new ParticleGenerator
								(
									"gen",
									part2
								);
						
						// Uses a timer of duration 1 and 12 particles, or 6 when particle_amount
						// is low. They are spawned continuously over a 35 by 35 area, and each
						// lives 0.5 with no starting speed and a 0.25 life jitter.
						generator.timer.setDuration(1.0f);
						generator.timer.setElapsed(0.0f);
						
						generator.amount = 12.0f;
						
						if(Engine.settings.get("particle_amount").equals("low"))
							generator.amount /= 2.0f;
						
						generator.setSize(35.0f, 35.0f);
						generator.useArea = true;
						
						generator.oneShot = false;
						generator.lifetime = 0.5f;
						
						generator.motion.setVelocity(0.0f, 0.0f);
						generator.motion.damping = 0.89f;
						generator.randomAngle = true;
						
						generator.speedFactor = 1.0f;
						
						generator.lifeJitter = 0.25f;
						
						// Placed at (0, 0) one z below the coin and attached as the coin's child;
						// its layer is the scene layer looked up for that same z.
						generator.location.set(0.0f, 0.0f, location.getZ() - 1.0f);
						
						addChild(generator);
						
						generator.layer = Engine.scene.layerAt(location.getZ() - 1.0f);
						
						psys.addGenerator(generator);
						
						// Adds a gravity force with acceleration (0, 750) to the trail's system.
						ParticleForce gravity
							= new ParticleForce
								(
									"gravity",
									Motion.of
										(
											0.0f,
											50.0f
										)
								);

						gravity.motion.setAcceleration(0.0f, 750.0f);
						psys.addForce(gravity);
					}
					
					message.consume();
				}
				else if(message.name.equals("finish_collect"))
				{
					// Marks the coin dead, then emits a one-shot burst from its absolute position.
					dead = true;
					
					float[] p
						= location.getAbsolute();
					
					ParticleSystem psys
						= new ParticleSystem("sparkle_psys");
					
					psys.location.set(0.0f, 0.0f, location.getZ());
					Engine.scene.add(psys);
					
					DrawableObject part
						= DrawableObject.obtain("sparkle_part");
					
					part.graphics.setSource(Assets.get("gfx/fx/sparkle"));
					
					part.scale.set(0.1f, 0.1f);
					part.scale.animateTo(1.5f, 0.8f, 0.1f, Easing.CONSTANT);
					part.scale.animation.loopMode = LoopMode.REPEAT;
					
					part.origin.set(-10.0f, 0.0f, 0.0f);
					part.origin.animateTo(10.0f, 0.0f, 0.0f, 0.1f, Easing.CONSTANT);
					part.origin.animation.loopMode = LoopMode.REVERSE;
					
					DrawableObject part2
						= DrawableObject.obtain("sparkle_part");
					
					part2.addChild(part);
					part2.scale.set(0.75f, 0.75f);
					part2.scale.animateTo(0.0f, 0.0f, 0.75f, Easing.CONSTANT);
					part2.removeIfOffscreen = true;
					part2.isCollidable = true;
					part2.ignoresTransform = true;
					
					part2.rotation.randomized = true;
					
					ParticleGenerator generator
						= new ParticleGenerator
							(
								"gen",
								part2
							);
					
					// Emits 8 particles at once, or 4 on low, each living 1 with starting speed
					// 950 damped by 0.89 and a random angle; here the outer particle shrinks over
					// 0.75 instead of 0.33.
					generator.timer.setDuration(0.0f);
					generator.timer.setElapsed(0.0f);
					
					generator.amount = 8.0f;
					
					if(Engine.settings.get("particle_amount").equals("low"))
						generator.amount /= 2.0f;
					
					generator.oneShot = true;
					generator.lifetime = 1.0f;
					
					generator.motion.setVelocity(950.0f, 0.0f);
					generator.motion.damping = 0.89f;
					generator.randomAngle = true;
					
					generator.speedFactor = 1.0f;
					
					generator.lifeJitter = 0.25f;
					
					// The system sits at the origin, so the absolute coordinates in p put the
					// burst where the coin ended its rise.
					generator.location.set(p[0], p[1], location.getZ());
					
					psys.addGenerator(generator);
					
					ParticleForce gravity
						= new ParticleForce
							(
								"gravity",
								Motion.of
									(
										0.0f,
										50.0f
									)
							);
					
					gravity.motion.setAcceleration(0.0f, 750.0f);
					psys.addForce(gravity);
					
					message.consume();
				}
			}
		}
		
		if(! (message.isConsumed()))
			super.handleMessage(message);
	}
	
	@Override
	public final void update(float delta)
	{
		// While rising, animation speed grows by 60 per second: starting from 6, it reaches about
		// 6 + 60 * 0.33 = 25.8 by the end of the 0.33 rise.
		if(rising)
		{
			graphics.animation.speed
				+= 60.0f * delta;
		}
		
		super.update(delta);
	}
	
	private boolean rising = false;
	
	/**
	 * If the type tag isn't <Coin>, this posts a data_cast_fail ERROR message with details like
	 * "<Foo> =/= <Coin>" and keeps parsing.
	 */
	public static Coin createNamed(String data)
	{
		Coin r = null;

		TagReader reader
			= new TagReader
				(data);
				

		if(!(reader.getTypeTag().equals("<Coin>")))
		{
			ErrorInfo ei
				= ErrorInfo.create
					(
						"data_cast_fail"
					);
	
			ei.setDetails
				(
					new StringBuilder
						(
							String.valueOf
								(
									reader.getTypeTag()
								)
						)
					.append
						(
							" =/= <Coin>"
						)
					.toString()
				);
	
			Message.post
				(
					null,
					Severity.ERROR,
					"data_cast_fail",
					ei
				);
		}
		
		r = new Coin();
		
		// base sends its following value to Enemy.readBase, and deserialize_action queues its
		// value under <Coin>; other tags are not acted on.
		while(reader.hasNext())
		{
			String nextTag
				= reader.next();

			if(nextTag.equals("base"))
				Enemy.readBase
					(
						reader.next(),
						r
					);
			else if(nextTag.equals("deserialize_action"))
				r.deserializeAction
					(
						"<Coin>",
						reader.next()
					);
		}
		
		return r;
	}
	
	/**
	 * Parses exactly as createNamed does and returns a newly built Coin.
	 */
	private static Coin readCoin(String data, Coin copyInto)
	{
		Coin r = null;

		TagReader reader
			= new TagReader
				(data);
				
		if(!(reader.getTypeTag().equals("<Coin>")))
		{
			ErrorInfo ei
				= ErrorInfo.create
					(
						"data_cast_fail"
					);
	
			ei.setDetails
				(
					new StringBuilder
						(
							String.valueOf
								(
									reader.getTypeTag()
								)
						)
					.append
						(
							" =/= <Coin>"
						)
					.toString()
				);
	
			Message.post
				(
					null,
					Severity.ERROR,
					"data_cast_fail",
					ei
				);
		}
		
		r = new Coin();
		
		while(reader.hasNext())
		{
			String nextTag
				= reader.next();

			if(nextTag.equals("base"))
				Enemy.readBase
					(
						reader.next(),
						r
					);
			else if(nextTag.equals("deserialize_action"))
				r.deserializeAction
					(
						"<Coin>",
						reader.next()
					);
		}
		
		return r;
	}
	
	/** CLONEABLE IMPLEMENTATION */
	
	@Override
	public final Copyable clone()
	{
		Coin clone
			= new Coin();
		
		return copyInto
			(
				clone
			);
	}
	
	@Override
	public final Copyable copyInto(Copyable target)
	{
		// A null target gets a new Coin and a non-Coin target fails the cast; only Enemy state is
		// copied, so rising is not carried over.
		if(target == null)
			target
				= new Coin();
		
		Coin ri
			= (Coin) target;
		
		super.copyInto(target);
		
		return ri;
	}
	
	private static Enemy parseEnemy(String data)
	{
		return createNamed(data);
	}
}
