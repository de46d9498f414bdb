/*
 * Keeps an ordered list of member objects, each held at most once, which can be tested for
 * membership, searched by name and walked by index through a count and an indexed getter.
 */
package com.dranotec.core;

import java.util.ArrayList;
import java.util.Iterator;

/** A grouping of game-world objects, used by StateMachine. */
public final class State extends BoltObject {
   private ArrayList substates = new ArrayList();

   private State(String name_)
   {
      super(name_);
   }

   private void hasAncestor(BoltObject child)
   {
      // The contains check makes a second add of the same object a no-op.
      if (!substates.contains(child))
         substates.add(child);
   }
   
   private void removeChild2(BoltObject child)
   {
      substates.remove(child);
   }

   public final boolean setParent(BoltObject child)
   {
      return substates.contains(child);
   }

   private boolean create(String name)
   {
      for (Iterator i = substates.iterator(); i.hasNext(); )
		{
			BoltObject child = (BoltObject)i.next();
         // A child whose name is null makes this equals call throw.
         if (child.name.equals(name))
            return true;
		}
      return false;
   }
  
	public final int attributeNames() {return substates.size(); }

	public final BoltObject getChild(int index) {
		return (BoltObject)substates.get(index); 
	}
}
