/*
 * Finds pairs of bounding-box components whose axis-aligned extents overlap, and turns them into
 * collision events between their parent drawable objects. detect builds candidate pairs from A×B
 * when no cache is given. It tests each pair with a margin-adjusted interval check and returns the
 * hits. It fires events itself only when no handler is chained in next and the phase is DETECT.
 * resolve takes that returned list, moves one or both objects along each pair's stored normal, and
 * then notifies both.
 */
package com.dranotec.collision;

import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.engine.Shape;
import com.dranotec.core.Vector32;

import com.dranotec.a.spatial.BoxPair;
import com.dranotec.a.spatial.CollisionHandler;
import com.dranotec.a.spatial.CollisionInfo;
import com.dranotec.a.spatial.CollisionPhase;
import com.dranotec.a.spatial.CollisionResponse;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * BoxCollision is a CollisionHandler for DrawableObjects
 */
public final class BoxCollision extends CollisionHandler
{
	private boolean cachedFlag = false;
	private boolean resolvedFlag = false;
	
	/** The margin by which to expand or contract collision detection **/
	public int margin = 0;

	/**
	 * Create a new BoxCollision Handler
	 * @param mode	The collision mode to use
	 */
	public BoxCollision(CollisionPhase mode) { super(mode); }

	/**
	 * Check for collisions between two ArrayLists
	 */
	@Override
	public final ArrayList detect(ArrayList A, ArrayList B, ArrayList cache) 
	{
		System.nanoTime();
		ArrayList ret = new ArrayList();
		
		// create a default pairing
		if (cache == null)
		{
			// The new pair list exists only inside this call, so passing null rebuilds every
			// candidate pair on each call; pairs are ordered, so (a,b) and (b,a) can both appear.
			cache = new ArrayList();
			Iterator i = A.iterator();

  			// Check each BoundingBoxComponent (self)
  			while (i.hasNext()) 
  			{
  	  			BoundingBoxComponent bbA = (BoundingBoxComponent)i.next();
  	  			DrawableObject rootA = (DrawableObject)bbA.getParent();
  	  			// if we're a collision-enabled object...
  	  			if(rootA.isEnabled && (rootA.isTouchable || rootA.isVisible()) &&
  	  					(bbA.handles == null || !bbA.handles.contains(selfFilter)) && bbA.isEnabled()) 
  	  			{
  	  				Iterator j = B.iterator();
  	  				// check each BoundingBoxComponent (other)
  	  				while (j.hasNext()) 
  	  				{
  	  					BoundingBoxComponent bbB = (BoundingBoxComponent)j.next();
  	  					DrawableObject rootB = (DrawableObject)bbB.getParent();

  	  					// if we have different root objects...
  	  					if(bbA != bbB && rootB.isEnabled && (rootB.isTouchable || rootB.isVisible()) &&
  	  							(bbA.tags2 == null || !bbA.tags2.contains(rootB)) && (bbB.tags2 == null || !bbB.tags2.contains(rootA)) &&
  	  							(bbB.handles == null || !bbB.handles.contains(otherFilter)) && bbB.isEnabled()) 
  	  					{
  	  						// Components whose roots are the same object, or whose roots are
  	  						// linked by isInChainOf, never form a pair.
  	  						if(rootA != rootB && rootA.isInChainOf(rootB) == false)
  	  							// add the pair to the list
  	  							cache.add(new BoxPair(bbA, bbB));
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
	  		// Checked again because a cache supplied by the caller bypasses the filtering above.
	  		if (objA != objB) 
	  		{
	  			Shape a = p.first.getShape();
	  			Shape b = p.second.getShape();

	  			// check for bounding box intersection
		  		CollisionRegistry.checkCount++;

		  		float m = (float)margin;
		  		// The boxes overlap unless one lies wholly to one side; the margin widens each
		  		// box, or narrows it when negative. Example: a.maxX 10, b.minX 12, margin 2 gives
		  		// 12 < 12, which is false, so x does not separate them and touching counts as
		  		// contact.
		  		if (!( (a.getMaxX()+m < b.getMinX()) || (a.getMinX()-m > b.getMaxX()) || 
						(a.getMinY()-m > b.getMaxY()) || (a.getMaxY()+m < b.getMinY()) )) 
		  		{
		  			// ...add the contact to the list of collisions	for any type of mode
		  			ret.add(p);
		  			
		  			// send collision events
		  			if(next == null && phase == CollisionPhase.DETECT) 
		  			{ 
			  			CollisionInfo aCollision = new CollisionInfo(objA,objB,p.first,p.second);
			  			// The contact is the offset from B's location to A's; B gets a negated
			  			// copy, so the two infos do not share one vector.
			  			aCollision.contact = new Vector32(objA.location.getX() - objB.location.getX(),
			  				objA.location.getY() - objB.location.getY());
		  				CollisionInfo bCollision = new CollisionInfo(objB,objA,p.second,p.first);
			  			bCollision.contact = aCollision.contact.copy();
			  			bCollision.contact.negate();
		  				
			  			objA.handleEvent(new Event(objB,EventType.GAME,"collision",aCollision));
			  			// Sensor components also get the event directly, in addition to their
			  			// parent object.
			  			if(p.first.sensor)
			  				p.first.handleEvent(new Event(objB,EventType.GAME,"collision", aCollision));
			  			objB.handleEvent(new Event(objA,EventType.GAME,"collision", bCollision));
			  			if(p.second.sensor)
			  				p.second.handleEvent(new Event(objA,EventType.GAME,"collision", bCollision));
		  			}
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
  			BoxPair p = (BoxPair) i.next();
  			DrawableObject objA = (DrawableObject)p.first.getParent();
  			DrawableObject objB = (DrawableObject)p.second.getParent();
  			if(objA.isEnabled && objB.isEnabled) {
  				CollisionRegistry.hitCount++;
  				// Both reported normals are copied before any negate, because the branches below
  				// flip p.normal in place; after the second and third branches p.normal stays
  				// negated.
  				Vector32 normal1 = p.normal.copy();
  				Vector32 normal2 = p.normal.copy();
  				normal2.negate();
  				// hit1 controls moving A along the normal and hit2 controls moving B along its
  				// opposite; any other combination moves neither object, but the events are still
  				// sent.
  				if(hit1 == CollisionResponse.RESOLVE && hit2 == CollisionResponse.NONE) {
  					translate(objA, p.normal);
  				}
  				else if(hit1 == CollisionResponse.NONE && hit2 == CollisionResponse.RESOLVE) {
  					p.normal.negate();
  					translate(objB, p.normal);
  				}
  				else if(hit1 == CollisionResponse.RESOLVE && hit2 == CollisionResponse.RESOLVE) {
  					translate(objA, p.normal);
  					p.normal.negate();
  					translate(objB, p.normal);
  				}
  				CollisionInfo aCollision = new CollisionInfo(objA,objB,p.first,p.second);
  				aCollision.contact = normal1;
  				CollisionInfo bCollision = new CollisionInfo(objB,objA,p.second,p.first);
  				bCollision.contact = normal2;
  				objA.handleEvent(new Event(objB,EventType.GAME,"collision",aCollision));
  				objB.handleEvent(new Event(objA,EventType.GAME,"collision", bCollision));
  			}
  		}
	}

	/**
	 * Shifts the object's location by the normal's x and y.
	 */
	private static void translate(DrawableObject object, Vector32 normal) {
		object.location.translate(normal.getX(), normal.getY());
	}

}
