package com.dranotec.collision;

import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.engine.Shape;

import com.dranotec.a.spatial.BoxPair;
import com.dranotec.a.spatial.CollisionHandler;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.a.spatial.CollisionPhase;
import com.dranotec.a.spatial.CollisionResponse;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * PointCollision is a CollisionHandler for DrawableObjects
 */
public final class PointCollision extends CollisionHandler
{
	/**
	 * Create a new PointCollision Handler
	 * @param mode	The collision mode to use
	 */
	public PointCollision(CollisionPhase mode) { super(mode); }

	/**
	 * Check for collisions between two ArrayLists
	 */
	@Override
	public final ArrayList detect(ArrayList A, ArrayList B, ArrayList cache) 
	{
		ArrayList ret = new ArrayList();
		// create a default pairing
		if (cache == null)
		{
			cache = new ArrayList();
			Iterator i = A.iterator();

  			// Check each BoundingBoxComponent (self)
  			while (i.hasNext()) 
  			{
  	  			BoundingBoxComponent bbA = (BoundingBoxComponent)i.next();
  	  			DrawableObject rootA = (DrawableObject)bbA.getParent();
  	  			// if we're a collision-enabled object...
  	  			if(rootA.isEnabled && (rootA.isTouchable || rootA.isVisible()) && bbA.isEnabled()) 
  	  			{
  	  				Iterator j = B.iterator();
  	  				// check each BoundingBoxComponent (other)
  	  				while (j.hasNext()) 
  	  				{
  	  					BoundingBoxComponent bbB = (BoundingBoxComponent)j.next();
  	  					DrawableObject rootB = (DrawableObject)bbB.getParent();

  	  					// if we have different root objects...
  	  					if(bbA != bbB && rootB.isEnabled && (rootB.isTouchable || rootB.isVisible()) && bbB.isEnabled()) 
  	  					{
  	  						if(rootA != rootB) 
  	  						{
  	  							// add the pair to the list
  	  							cache.add(new BoxPair(bbA, bbB));
  	  						}
  	  					}
  	          		}
  	  			}
  			}
		}

		Iterator i = cache.iterator();
  		// check each pairing
  		while (i.hasNext()) 
  		{
  			BoxPair p = (BoxPair) i.next();
	  		DrawableObject objA = (DrawableObject)p.first.getParent();
	  		DrawableObject objB = (DrawableObject)p.second.getParent();

	  		if (objA != objB) 
	  		{
	  			Shape b = p.second.getShape();
	  			float[] position = objA.location.getPosition();

	  			// check for point intersection
		  		if (b.containsPoint(position[0],position[1])) {
		  			// add the contact to the list of collisions
		  			ret.add(p);
		  		}
	  		}
  		}

  		return ret;
	}

	/**
	 * Resolve a cached list of collisions
	 */
	@Override
	public final void resolve(ArrayList ret, CollisionResponse hit1, CollisionResponse hit2) 
	{
		Iterator i = ret.iterator();
  		// check each pairing
  		while (i.hasNext()) 
  		{
  			CollisionRegistry.checkCount++;
  			BoxPair p = (BoxPair) i.next();
  			DrawableObject objA = (DrawableObject)p.first.getParent();
  			DrawableObject objB = (DrawableObject)p.second.getParent();
  			objA.handleEvent(new Event(objB,EventType.GAME,"collision", new CollisionInfo(objA,objB,p.first, p.second)));
  			objB.handleEvent(new Event(objA,EventType.GAME,"collision", new CollisionInfo(objB,objA,p.second, p.first)));
  		}
  		return;
	}
}
