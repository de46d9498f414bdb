/*
 * Tests pairs of polygon bounding components with the separating-axis method, and turns each
 * overlap into collision events plus a push-out vector stored on the pair. detect builds candidate
 * pairs from A×B when no cache is given. It projects both polygons onto every axis of each and
 * keeps the axis with the smallest overlap as the pair's normal. It fires events itself only when
 * no handler is chained in next and the phase is DETECT. resolve consumes the returned list, moves
 * one or both objects by that normal and notifies them, optionally stopping after the first entry.
 */
package com.dranotec.collision;

import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.engine.Polygon;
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
 * PolygonCollision is a CollisionHandler for DrawableObjects
 */
public final class PolygonCollision extends CollisionHandler
{
	public boolean touching;
	/**
	 * When true, resolve handles only the first entry of its list.
	 */
	public boolean stopOnFirst = false;

	/**
	 * Create a new PolygonCollision Handler
	 * @param mode	The collision mode to use
	 */
	public PolygonCollision(CollisionPhase mode) { super(mode); }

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
			// This list exists only inside this call, so a null cache means pairs are rebuilt on
			// every call.
			cache = new ArrayList();
			Iterator i = A.iterator();

  			// Check each CollisionComponent (self)
  			while (i.hasNext()) 
  			{
  	  			BoundingBoxComponent bbA = (BoundingBoxComponent)i.next();
  	  			DrawableObject rootA = (DrawableObject)bbA.getParent();
  	  			// if we're a collision-enabled object...
  	  			if(rootA.isEnabled && (rootA.isTouchable || rootA.isVisible()) && bbA.isEnabled()) 
  	  			{
  	  				Iterator j = B.iterator();
  	  				// check each CollisionComponent (other)
  	  				while (j.hasNext()) 
  	  				{
  	  					BoundingBoxComponent bbB = (BoundingBoxComponent)j.next();
  	  					DrawableObject rootB = (DrawableObject)bbB.getParent();

  	  					// if we have different root objects...
  	  					if(bbA != bbB && rootB.isEnabled && (rootB.isTouchable || rootB.isVisible()) && bbB.isEnabled()) 
  	  					{
  	  						// Components sharing a root, or whose roots are linked by isInChainOf,
  	  						// are never paired.
  	  						if(rootA != rootB && !rootA.isInChainOf(rootB)) 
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
  			// Enabled state is checked again because a supplied cache may hold pairs that have
  			// since been disabled.
  			if(objA != objB && objA.isEnabled && objB.isEnabled &&
  							p.first.isEnabled() && p.second.isEnabled()) 
  			{
  				Shape a = p.first.getShape();
  				Shape b = p.second.getShape();

  				// Only Polygon shapes are tested; any other shape prints a message and the pair is
  				// skipped before checkCount is incremented.
  				if(!(a instanceof Polygon) || !(b instanceof Polygon)) {
  					System.err.println("Unsupported collision bounding box shape (for now)");
  					continue;
  				}

  				// check for polygon intersection
  				CollisionRegistry.checkCount++;
  				Polygon polyA = (Polygon)a;
  				Polygon polyB = (Polygon)b;
  				Vector32[] axesA = polyA.getAxes();
  				Vector32[] axesB = polyB.getAxes();
  				// shapes without axes are not tested
  				if(axesA.length == 0 || axesB.length == 0) continue;
  				// project stays 1 while every axis so far shows overlap; positionC starts at
  				// Float.MAX_VALUE, so the first overlapping axis always becomes the candidate
  				// normal.
  				int project = 1;
  				float positionC = Float.MAX_VALUE;
  				Vector32 normal = axesA[0];
  				Vector32[] axes = axesA;
  				// project both shapes onto A's axes
  				for(int j=0; j < axes.length; j++) 
  				{
  					float x = axes[j].getX();
  					float y = axes[j].getY();
  					float[] rangeA = polyA.projectRange(axes[j]);
  					float[] rangeB = polyB.projectRange(axes[j]);

  					float minA = rangeA[0];
  					float maxA = rangeA[1];
  					float minB = rangeB[0];
  					float maxB = rangeB[1];
  					// A gap on any single axis proves the shapes are apart, so testing stops;
  					// equal end points count as overlap.
  					if (minA > maxB || minB > maxA) {
  						project = 0;
  						break;
  					}
  					else 
  					{
  						float depth = 0;
  						// The signed depth is how far A must move along this axis to clear B.
  						// Example: A [0,10] and B [8,20] give 8-10 = -2, pushing A back; A [8,20]
  						// and B [0,10] give 10-8 = 2.
  						if (minA < minB) {
  							depth = minB - maxA;
  						}
  						else {
  							depth = maxB - minA;
  						}

  						//Store the smallest axis.
  						axes[j].scale(depth);
  						// The axis vector was just scaled in place by the signed depth, so the
  						// axis with the smallest |depth| kept in normal is already the push-out
  						// translation.
  						float position = Math.abs(depth);
  						if (position < positionC) {
  							positionC = position;
  							normal = axes[j];
  						}
  					}
  				}

  				// project both shapes onto B's axes
  				if (project == 1) {
  					// B's axes are tested only if A's axes showed no gap; the same depth rule
  					// applies and can replace the normal found on A's axes.
  					axes = axesB;
  					for(int j = 0; j < axes.length; j++) 
  					{
  						float x = axes[j].getX();
  						float y = axes[j].getY();
  						float[] rangeA = polyA.projectRange(axes[j]);
  						float[] rangeB = polyB.projectRange(axes[j]);

  						float minA = rangeA[0];
  						float maxA = rangeA[1];
  						float minB = rangeB[0];
  						float maxB = rangeB[1];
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
  					// Stored on the pair so that resolve can translate the objects by it.
  					p.normal = normal;
  					// add the contact to the list of collisions
		  			ret.add(p);

		  			// Events are sent here only when this handler ends the chain and runs in the
		  			// DETECT phase; otherwise resolve sends them.
		  			if(next == null && phase == CollisionPhase.DETECT) { 
			  			DrawableObject aObj = (DrawableObject)p.first.getParent();
		  		        DrawableObject bObj = (DrawableObject)p.second.getParent();
			  			Vector32 normal1 = p.normal.copy();
			  			Vector32 normal2 = p.normal.copy();
			  			normal2.negate();
			  			CollisionInfo aCollision = new CollisionInfo(aObj,bObj,p.first,p.second);
			  			aCollision.contact = normal1;
			  			CollisionInfo bCollision = new CollisionInfo(bObj,aObj,p.second,p.first);
			  			bCollision.contact = normal2;
			  			aObj.handleEvent(new Event(bObj,EventType.GAME,"collision",aCollision));
			  			if(p.first.sensor)
			  				p.first.handleEvent(new Event(bObj,EventType.GAME,"collision", aCollision));
			  			bObj.handleEvent(new Event(aObj,EventType.GAME,"collision", bCollision));
			  			if(p.second.sensor)
			  				p.second.handleEvent(new Event(aObj,EventType.GAME,"collision", bCollision));
			  			// Besides the generic event, each object gets an event named after its own
			  			// component plus "_collision" that carries only the normal; if the object
			  			// does not consume it, the event goes to Event.dispatch.
			  			Event aBoxEvent = new Event(bObj,EventType.GAME,p.first.name + "_collision",normal1);
			  			aObj.handleEvent(aBoxEvent);
			  			if(!aBoxEvent.isConsumed())
			  				Event.dispatch(aBoxEvent);
			  			Event bBoxEvent = new Event(aObj,EventType.GAME,p.second.name + "_collision",normal2);
			  			bObj.handleEvent(bBoxEvent);
			  			if(!bBoxEvent.isConsumed())
			  				Event.dispatch(bBoxEvent);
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
  				// The normals are copied before p.normal is negated in place below, so the events
  				// report the original direction; the second and third branches leave p.normal
  				// negated.
  				Vector32 normal1 = p.normal.copy();
  				Vector32 normal2 = p.normal.copy();
  				normal2.negate();
  				// hit1 controls moving A along the normal and hit2 controls moving B along its
  				// opposite; any other combination moves nothing, but the events are still sent.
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
  				Event aBoxEvent = new Event(objB,EventType.GAME,p.first.name + "_collision",normal1);
  				objA.handleEvent(aBoxEvent);
  				if(!aBoxEvent.isConsumed())
  					Event.dispatch(aBoxEvent);
  				Event bBoxEvent = new Event(objA,EventType.GAME,p.second.name + "_collision",normal2);
  				objB.handleEvent(bBoxEvent);
  				if(!bBoxEvent.isConsumed())
  					Event.dispatch(bBoxEvent);
  			}
  			// Sits outside the enabled check, so stopOnFirst ends the loop after the first entry
  			// even when that pair was skipped.
  			if(stopOnFirst) break;
  		}
	}

	/**
	 * Shifts the object's location by the normal's x and y.
	 */
	private static void translate(DrawableObject object, Vector32 normal) {
		object.location.translate(normal.getX(), normal.getY());
	}

	private static final Vector32 scratchA = new Vector32(0,0);
	private static final Vector32 scratchB = new Vector32(0,0);
}
