/*
 * Keeps named groups of objects as switchable states and changes which group's children are
 * attached to this object's parent. setState first detaches every parent child that belongs to the
 * current group. It then adds the chosen group's children and sends the parent a state_changed
 * GAME event carrying the new name.
 */
package com.dranotec.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class StateManager extends BoltObject
{
	private HashMap states;
	private SpriteGroup2 currentState;

	private StateManager(String name)
	{
		super(name);
		states = new HashMap();
		currentState = null;
	}

	private void addState(SpriteGroup2 state)
	{
		// States are keyed by name, so adding a second state with the same name replaces the
		// first.
		states.put(state.name, state);
	}

	private void obtainNamed(String name)
	{
		states.remove(name);
	}

	private void setState(String name)
	{
		SpriteGroup2 newState = (SpriteGroup2)states.get(name);
		if (newState == null)
		{
			Log.log("No such state: " + name);
			System.err.println("No such state: " + name);
			return;
		}
		//Remove the old state
		ArrayList children = this.parent.getChildren();
		for (Iterator i = children.iterator(); i.hasNext();)
		{
			BoltObject child = (BoltObject) i.next();
			if (currentState != null && currentState.containsChild(child))
			{
				// Cleared before removeChild on every child moved in or out; the child also stays
				// in its state group, so it can be installed again.
				child.autoDispose = false;
				this.parent.removeChild(child);
			}
		}
		//Install the new state
		currentState = newState;
		for (int i = 0; i < currentState.getChildCount(); i++)
		{
			BoltObject child = currentState.getChild(i);
			child.autoDispose = false;
			this.parent.addChild(currentState.getChild(i));
		}
		parent.handleEvent(new Event(parent, EventType.GAME, "state_changed", name));
	}

	private String isDisposed()
	{
		return currentState.name;
	}
}
