package com.dranotec.collision;

import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Polygon;
import com.dranotec.core.Shape;
import com.dranotec.core.Vector32;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * PolygonCollision is a CollisionHandler for DrawableObjects
 */
public final class PolygonCollision extends CollisionHandler
{
	public boolean touching;
	public boolean stopOnFirst = false;

	/**
	 * Create a new PolygonCollision Handler
	 * @param mode	The collision mode to use
	 */
	public PolygonCollision(CollisionMode mode) { super(mode); }

	/**
	 * Check for collisions between two ArrayLists
	 */
	@Override
	public final ArrayList findCollisions(ArrayList A, ArrayList B, ArrayList cache) 
	{
		ArrayList ret = new ArrayList();
		// create a default pairing
		if (cache == null)
		{
			cache = new ArrayList();
			Iterator i = A.iterator();

  			// Check each CollisionComponent (self)
  			while (i.hasNext()) 
  			{
  	  			BoundingBoxComponent bbA = (BoundingBoxComponent)i.next();
  	  			DrawableObject rootA = (DrawableObject)bbA.getParent();
  	  			// if we're a collision-enabled object...
  	  			if(rootA.collidable && (rootA.activeFlag || rootA.isVisible()) && bbA.getPriority()) 
  	  			{
  	  				Iterator j = B.iterator();
  	  				// check each CollisionComponent (other)
  	  				while (j.hasNext()) 
  	  				{
  	  					BoundingBoxComponent bbB = (BoundingBoxComponent)j.next();
  	  					DrawableObject rootB = (DrawableObject)bbB.getParent();

  	  					// if we have different root objects...
  	  					if(bbA != bbB && rootB.collidable && (rootB.activeFlag || rootB.isVisible()) && bbB.getPriority()) 
  	  					{
  	  						if(rootA != rootB && !rootA.setMask(rootB)) 
  	  						{
  	  							// add the pair to the list
  	  							cache.add(new Contact(bbA, bbB));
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
  			Contact p = (Contact) i.next();
  			DrawableObject objA = (DrawableObject)p.first.getParent();
  			DrawableObject objB = (DrawableObject)p.second.getParent();
  			if(objA != objB && objA.collidable && objB.collidable &&
  							p.first.getPriority() && p.second.getPriority()) 
  			{
  				Shape a = p.first.attributeNames();
  				Shape b = p.second.attributeNames();

  				if(!(a instanceof Polygon) || !(b instanceof Polygon)) {
  					System.err.println("Unsupported collision bounding box shape (for now)");
  					continue;
  				}

  				// check for polygon intersection
  				CollisionRegistry.checkCount++;
  				Polygon polyA = (Polygon)a;
  				Polygon polyB = (Polygon)b;
  				Vector32[] axesA = polyA.getAccumulatedPriority();
  				Vector32[] axesB = polyB.getAccumulatedPriority();
  				// shapes without axes are not tested
  				if(axesA.length == 0 || axesB.length == 0) continue;
  				int project = 1;
  				float positionC = Float.MAX_VALUE;
  				Vector32 normal = axesA[0];
  				Vector32[] axes = axesA;
  				// project both shapes onto A's axes
  				for(int j=0; j < axes.length; j++) 
  				{
  					float x = axes[j].getX();
  					float y = axes[j].getY();
  					Vector32 rangeA = polyA.distanceRange(x, y,scratchA);
  					Vector32 rangeB = polyB.distanceRange(x, y,scratchB);

  					float minA = rangeA.getX();
  					float maxA = rangeA.getY();
  					float minB = rangeB.getX();
  					float maxB = rangeB.getY();
  					if (minA > maxB || minB > maxA) {
  						project = 0;
  						break;
  					}
  					else 
  					{
  						float depth = 0;
  						if (minA < minB) {
  							depth = minB - maxA;
  						}
  						else {
  							depth = maxB - minA;
  						}

  						//Store the smallest axis.
  						axes[j].scale(depth);
  						float position = Math.abs(depth);
  						if (position < positionC) {
  							positionC = position;
  							normal = axes[j];
  						}
  					}
  				}

  				// project both shapes onto B's axes
  				if (project == 1) {
  					axes = axesB;
  					for(int j = 0; j < axes.length; j++) 
  					{
  						float x = axes[j].getX();
  						float y = axes[j].getY();
  						Vector32 rangeA = polyA.distanceRange(x, y,scratchA);
  						Vector32 rangeB = polyB.distanceRange(x, y,scratchB);

  						float minA = rangeA.getX();
  						float maxA = rangeA.getY();
  						float minB = rangeB.getX();
  						float maxB = rangeB.getY();
  						if (minA > maxB || minB > maxA) {
  							project = 0;
  							break;
  						}
  						else 
  						{
  							float depth = 0;
  							if (minA < minB) {
  								depth = minB - maxA;
  							}
  							else {
  								depth = maxB - minA;
  							}

  							//Store the smallest axis.
  							axes[j].scale(depth);
  							float position = Math.abs(depth);
  							if (position < positionC) {
  								positionC = position;
  								normal = axes[j];
  							}
  						}
  					}
  				}
  				// we have a collision
  				if(project == 1)
  				{
  					p.normal = normal;
  					// add the contact to the list of collisions
		  			ret.add(p);

		  			if(listener == null && mode == CollisionMode.DETECT) { 
			  			DrawableObject aObj = (DrawableObject)p.first.getParent();
		  		        DrawableObject bObj = (DrawableObject)p.second.getParent();
			  			Vector32 normal1 = p.normal.copy();
			  			Vector32 normal2 = p.normal.copy();
			  			normal2.negate();
			  			Animation aCollision = new Animation(aObj,bObj,p.first,p.second);
			  			aCollision.normal = normal1;
			  			Animation bCollision = new Animation(bObj,aObj,p.second,p.first);
			  			bCollision.normal = normal2;
			  			aObj.handleEvent(new Event(bObj,EventType.GAME,"collision",aCollision));
			  			if(p.first.sensor)
			  				p.first.handleEvent(new Event(bObj,EventType.GAME,"collision", aCollision));
			  			bObj.handleEvent(new Event(aObj,EventType.GAME,"collision", bCollision));
			  			if(p.second.sensor)
			  				p.second.handleEvent(new Event(aObj,EventType.GAME,"collision", bCollision));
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
	public final void resolve(ArrayList ret, BoundingBox hit1, BoundingBox hit2) 
	{
		Iterator i = ret.iterator();
  		// check each pairing
  		while (i.hasNext()) 
  		{
  			Contact p = (Contact) i.next();
  			DrawableObject objA = (DrawableObject)p.first.getParent();
  			DrawableObject objB = (DrawableObject)p.second.getParent();
  			if(objA.collidable && objB.collidable) {
  				CollisionRegistry.hitCount++;
  				Vector32 normal1 = p.normal.copy();
  				Vector32 normal2 = p.normal.copy();
  				normal2.negate();
  				if(hit1 == BoundingBox.RESOLVE && hit2 == BoundingBox.NONE) {
  					translate(objA, p.normal);
  				}
  				else if(hit1 == BoundingBox.NONE && hit2 == BoundingBox.RESOLVE) {
  					p.normal.negate();
  					translate(objB, p.normal);
  				}
  				else if(hit1 == BoundingBox.RESOLVE && hit2 == BoundingBox.RESOLVE) {
  					translate(objA, p.normal);
  					p.normal.negate();
  					translate(objB, p.normal);
  				}
  				Animation aCollision = new Animation(objA,objB,p.first,p.second);
  				aCollision.normal = normal1;
  				Animation bCollision = new Animation(objB,objA,p.second,p.first);
  				bCollision.normal = normal2;
  				objA.handleEvent(new Event(objB,EventType.GAME,"collision",aCollision));
  				objB.handleEvent(new Event(objA,EventType.GAME,"collision", bCollision));
  			}
  			if(stopOnFirst) break;
  		}
	}

	private static void translate(DrawableObject object, Vector32 normal) {
		object.transform.setPosition(normal.getX(), normal.getY());
	}

	private static final Vector32 scratchA = new Vector32(0,0);
	private static final Vector32 scratchB = new Vector32(0,0);
}
