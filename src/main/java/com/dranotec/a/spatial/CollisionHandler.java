package com.dranotec.a.spatial;

import com.dranotec.core.BoundingBoxComponent;

import java.util.ArrayList;

public abstract class CollisionHandler
{
	// Members
	/* Public */
	public CollisionHandler next;	// Next handler in the chain
	public CollisionHandler target;
	public String selfFilter;
	public String otherFilter;

	/* Protected */
	protected CollisionPhase phase;

	/* Private */
	private CollisionHandler parent;

	// Methods
	/* Public */
	public final void run(ArrayList firstList, ArrayList secondList, ArrayList infoQueue, CollisionResponse firstResponse, CollisionResponse secondResponse)
	{
		// Local members
		CollisionHandler handler;
		
		// Start at head of list
		handler	= this;
		
		// Run chain
		while (true)
		{
			// If we are in a detection phase, run detector
			if (firstList != null &&
				secondList != null &&
				(handler.phase == CollisionPhase.DETECT ||
				handler.phase == CollisionPhase.FULL))
				infoQueue = handler.detect(firstList, secondList, infoQueue);
			
			// If we're in a resolve phase, then resolve
			if (infoQueue != null && (handler.phase == CollisionPhase.RESOLVE || handler.phase == CollisionPhase.FULL))
				handler.resolve(infoQueue, firstResponse, secondResponse);
			
			// If there's another handler in the chain, continue
			if (handler.next != null)
				handler = handler.next;
			else
				break;
		}
	}
	
	/* Internal */
	public abstract ArrayList detect(ArrayList firstList, ArrayList secondList, ArrayList infoQueue);
	public abstract void resolve(ArrayList infoQueue, CollisionResponse firstResponse, CollisionResponse secondResponse);

	public void addObject(BoundingBoxComponent box)
	{
	}

	public void removeObject(BoundingBoxComponent box)
	{
	}

	/* Constructors */
	public CollisionHandler(CollisionPhase passedPhase)
	{
		// Set phase
		phase = passedPhase;
	}

	/* Private */
	private CollisionPhase getPhase()
	{
		return phase;
	}

	private void setPhase(CollisionPhase passedPhase)
	{
		phase = passedPhase;
	}
}
