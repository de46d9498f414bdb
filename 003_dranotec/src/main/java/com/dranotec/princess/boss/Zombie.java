package com.dranotec.princess.boss;

import com.dranotec.drawable.Assets;
import com.dranotec.drawable.Copyable;
import com.dranotec.drawable.DrawableObject;
import com.dranotec.drawable.Easing;
import com.dranotec.drawable.Engine;
import com.dranotec.drawable.ErrorInfo;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.Rand;
import com.dranotec.drawable.Scope;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.Sound;
import com.dranotec.drawable.TagReader;
import com.dranotec.drawable.Trigger;
import com.dranotec.drawable.particles.ParticleGenerator;
import com.dranotec.drawable.particles.ParticleSystem;
import com.dranotec.princess.Enemy;
import com.dranotec.princess.Invincibility;
import com.dranotec.princess.PlayerActor;
import com.dranotec.princess.collectibles.Coin;
import com.dranotec.princess.collectibles.Heart;

public final class Zombie extends Enemy
{
	private float lastX = 999999.0f;
	
	private boolean killRequested;
	private boolean hasLanded;
	
	private Zombie(String name)
	{
		super(name);
	}
	
	@Override
	public final void update()
	{
		if(initialized) return;
		
		super.update();
		
		location.motion.setAcceleration
			(
				0.0f,
				3500.0f
			);
		
		fixedWidth = 3000.0f;
		
		isCollidable = true;
		
		Message.subscribe
			(
				this,
				Severity.GAME
			);
	}
	
	private static void noop()
	{
	}
	
	@Override
	public final void setFixedWidth(float fixedWidth)
	{
		super.setFixedWidth(fixedWidth);
		
		if(health.getCurrent() > 0.0f && ! markEmbedded())
		{
			Sound.play
				(
					Sound.create
						(
							"zombie_hurt",
							Assets.get
								(
									"sound/zombie_hurt"
								)
						)
				);
		
			removeComponent
				(
					"CInvincibility"
				);
		
			addComponent
				(
					new Invincibility
						(
							0.5f
						)
				);
		
			this.fixedWidth
				+= 5000.0f;
			
			graphics.animation.speed
				*= 2.0f;
		}
	}
	
	@Override
	public final void resetTransforms()
	{
		Sound.play
			(
				Sound.create
					(
						"enemy_die",
						Assets.get
							(
								"sound/enemy_die"
							)
					)
			);
		
		Message.send
			(
				new Message
					(
						this,
						Severity.GAME,
						"enemy_die"
					)
				);
		
		boolean coin;
		
		{
			float chance
				= (float) Math.random();
			
			coin = ! (chance >= 0.4f);
		}
		
		PlayerActor player
			= PlayerActor.getChildCount();
		
		// A player at full health always gets coins instead of a heart.
		if
			(
				player.health.getCurrent()
					==
				player.health.getMaximum()
			)
			coin = true;
		
		if(coin)
		{
			int coins
				= Rand.between(3, 4);
			
			for(int i=0; i<coins; i++)
			{
				Coin coin2
					= Coin.getChildCount();
				
				coin2.location.set
					(
						location.getX(),
						location.getY(),
						location.getZ()
					);
				
				coin2.location.motion.setVelocity
					(
						Rand.next()
							*
						500.0f,
						-1000.0f
							+
						Rand.next() * 200.0f
					);
				
				coin2.scale.set
					(
						0.0f,
						0.0f
					);
				
				coin2.scale.animateTo
					(
						1.0f,
						1.0f,
						0.33f,
						Easing.CONSTANT
					);
				
				coin2.graphics.animation.setFrame
					(
						Rand.between
							(
								0,
								coin2.graphics.animation.getFrameCount() - 1
							)
					);
				
				Engine.scene.add
					(
						coin2
					);
			}
		}
		else
		{
			Heart heart
				= Heart.getChildCount();
			
			heart.location.set
				(
					location.getX(),
					location.getY(),
					location.getZ()
				);
			
			heart.location.motion.setVelocity
				(
					0.0f,
					-1000.0f
						+
					Rand.next() * 200.0f
				);
			
			heart.scale.set
				(
					0.0f,
					0.0f
				);
			
			heart.scale.animateTo
				(
					0.5f,
					0.5f,
					0.33f,
					Easing.CONSTANT
				);
			
			Engine.scene.add
				(
					heart
				);
		}
		
		float[] p
			= location.getAbsolute();
		
		ParticleSystem psys
			= new ParticleSystem("sparkle_psys");
		
		psys.location.set(0.0f, 0.0f, location.getZ());
		Engine.scene.add(psys);
		
		DrawableObject part
			= DrawableObject.obtain("sparkle_part");
		
		part.graphics.setSource(Assets.get("gfx/fx/smoke"));
		part.color.set(117.0f, 76.0f, 135.0f, 1.0f);
		part.scale.set(2.0f, 2.0f);
		part.scale.animateTo(1.0f, 1.0f, 0.75f, Easing.CONSTANT);
		part.color.animateTo(part.color.red, part.color.green, part.color.blue, 0.0f, 0.75f, Easing.CONSTANT);
		part.rotation.velocity.set(3.0f);
		part.removeIfOffscreen = true;
		part.isCollidable = true;
		part.ignoresTransform = true;
		
		ParticleGenerator generator
			= new ParticleGenerator
				(
					"gen",
					part
				);
		
		generator.timer.setDuration(0.0f);
		generator.timer.setElapsed(0.0f);
		
		generator.amount = 60.0f;
		
		if(Engine.settings.get("particle_amount").equals("low"))
			generator.amount /= 2.0f;
		
		generator.oneShot = true;
		generator.lifetime = 1.0f;
		
		generator.motion.setVelocity(800.0f, 0.0f);
		generator.motion.damping = 0.89f;
		generator.randomAngle = true;
		
		generator.speedFactor = 1.0f;
		
		generator.lifeJitter = 0.25f;
		
		generator.location.set(p[0], p[1], location.getZ());
		
		psys.addGenerator(generator);
		
		super.resetTransforms();
	}
	
	@Override
	public final void handleMessage(Message message)
	{
		if(message.severity == Severity.GAME)
		{
			if(message.name.equals("kill_enemies"))
			{
				killRequested = true;
				
				color.animateTo
					(
						1.0f,
						1.0f,
						1.0f,
						0.0f,
						0.25f,
						Easing.CONSTANT
					);
				
				addTrigger
					(
						new Trigger
							(
								"force_kill",
								new Message
									(
										this,
										Severity.GAME,
										"reached_target_color"
									),
								new Message
									(
										this,
										Severity.GAME,
										"kill"
									),
								Scope.LOCAL
							)
					);
				
				message.acknowledge();
				
				if(! (isVisible())) destroy();
			}
			
			if(! (message.isAcknowledged()))
			{
				if(message.name.equals("terrain_cbb_collision"))
					message.consume();
				else if
					(
						message.name.equals("enemy_cbb_collision")
							&&
						message.sender != this
							&&
						message.sender instanceof Enemy
					)
				{
					Enemy enemy
						= (Enemy) message.sender;
					
					if(enemy.alliance != alliance)
					{
						if(! enemy.markEmbedded())
						{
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
							
							enemy.location.motion.setVelocity(vX, -500.0f);
							enemy.location.translate(0.0f, -30.0f);
							
							if(doesContactDamage)
								enemy.setFixedWidth(contactDamageValue);
						}
					}
				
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
		if(!(isVisible()) && ! hasComponent("CInvincibility")) return;
		
		if(! killRequested)
		{
			PlayerActor.getChildCount().lastStage = Engine.stage;
			
			Message.send
				(
					new Message
						(
							this,
							Severity.GAME,
							"panic_music"
						)
				);
		}
		
		PlayerActor player
			= PlayerActor.getChildCount();
		
		// Walk horizontally toward the player.
		
		if(! player.isDead())
		{
			float vX;
			
			if(player.location.getX() < location.getX())
				vX = -1.0f;
			else
				vX = 1.0f;
			
			location.motion.setVelocity
				(
					vX * fixedWidth * delta,
					location.motion.velocityY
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
			location.motion.setVelocity
				(
					0.0f,
					0.0f
				);
		}
		
		super.update(delta);
		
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
	
	public static Zombie createNamed(String data)
	{
		Zombie r = null;

		TagReader reader
			= new TagReader
				(data);
				

		if(!(reader.getTypeTag().equals("<Zombie>")))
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
							" =/= <Zombie>"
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
		
		r = new Zombie("obj");
		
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
						"<Zombie>",
						reader.next()
					);
		}
		
		return r;
	}
	
	private static Zombie readZombie(String data, Zombie copyInto)
	{
		Zombie r = null;

		TagReader reader
			= new TagReader
				(data);
				
		if(!(reader.getTypeTag().equals("<Zombie>")))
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
							" =/= <Zombie>"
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
		
		r = new Zombie("obj");
		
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
	
	private static Enemy parseEnemy(String data)
	{
		return createNamed(data);
	}
}
