/*
 * Defines a falling pickup that, on first collection, restores one point of player health,
 * announces it with update_hp and plays a sound. Copies come from the dat/objects/heart template
 * through getChildCount or are parsed from tagged text. update() sets its one-time falling
 * physics, and handleMessage deals with landing and collection.
 */
package com.dranotec.princess.collectibles;

import com.dranotec.drawable.Assets;
import com.dranotec.drawable.Copyable;
import com.dranotec.drawable.ErrorInfo;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.Sound;
import com.dranotec.drawable.TagReader;
import com.dranotec.princess.Enemy;
import com.dranotec.princess.PlayerActor;

public final class Heart extends Enemy
{
	public static Heart getChildCount()
	{
		// Returns a clone of the first item in the dat/objects/heart asset.
		return (Heart) ((Heart) Assets.get("dat/objects/heart").getItem(0)).clone();
    }

	private Heart()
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
					// Horizontal velocity is cleared on landing only when velocityY is zero or
					// positive; the message is consumed either way.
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
					// dead is the collect-once guard: the first collision sets it, restores 1.0
					// health and sends update_hp with true to the player, while later collisions
					// are only consumed.
					if(!dead)
					{
						dead = true;
						
						PlayerActor.getInstance().health.restore(1.0f);
						
						Message.send
							(
								new Message
									(
										PlayerActor.getInstance(),
										Severity.GAME,
										"update_hp",
										true
									)
							);
						
						Sound.play
							(
								Sound.create
									(
										"heart_collect",
										Assets.get
											(
												"sound/heart_collect"
											)
									)
							);
					}
					
					message.consume();
				}
			}
		}
		
		if(! (message.isConsumed()))
			super.handleMessage(message);
	}
	
	/**
	 * If the type tag isn't <Heart>, this posts a data_cast_fail ERROR message and keeps parsing;
	 * base values go to Enemy.readBase, and deserialize_action values are queued under <Heart>.
	 */
	public static Heart createNamed(String data)
	{
		Heart r = null;

		TagReader reader
			= new TagReader
				(data);
				

		if(!(reader.getTypeTag().equals("<Heart>")))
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
							" =/= <Heart>"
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
		
		r = new Heart();
		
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
						"<Heart>",
						reader.next()
					);
		}
		
		return r;
	}
	
	/**
	 * Parses exactly as createNamed does and returns a newly built Heart.
	 */
	private static Heart readHeart(String data, Heart copyInto)
	{
		Heart r = null;

		TagReader reader
			= new TagReader
				(data);
				
		if(!(reader.getTypeTag().equals("<Heart>")))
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
							" =/= <Heart>"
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
		
		r = new Heart();
		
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
						"<Heart>",
						reader.next()
					);
		}
		
		return r;
	}
	
	/** CLONEABLE IMPLEMENTATION */
	
	@Override
	public final Copyable clone()
	{
		Heart clone
			= new Heart();
		
		return copyInto
			(
				clone
			);
	}
	
	@Override
	public final Copyable copyInto(Copyable target)
	{
		// A null target gets a new Heart and a non-Heart target fails the cast; only Enemy state
		// is copied.
		if(target == null)
			target
				= new Heart();
		
		Heart ri
			= (Heart) target;
		
		super.copyInto(target);
		
		return ri;
	}
	
	/**
	 * Delegates to createNamed.
	 */
	private static Enemy parseEnemy(String data)
	{
		return createNamed(data);
	}
}
