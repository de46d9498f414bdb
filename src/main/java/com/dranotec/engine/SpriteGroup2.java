/*
 * Keeps an ordered list of child objects without duplicates, with membership checks, a by-name
 * search and access by index. Adding, removing and the name search are private, so only this class
 * changes or searches the list.
 */
package com.dranotec.engine;

import java.util.ArrayList;
import java.util.Iterator;

public final class SpriteGroup2 extends BoltObject {
	
	private ArrayList children2;
	
	////////////////////////////////////////////////////////////////
	
	/*
	 * Constructor and child management.
	 */
	
	private SpriteGroup2(String name) {
		super(name);
		children2 = new ArrayList();
	}
	
	private void addChild2(BoltObject object) {
		// contains uses equals, so an object equal to one already present is not added again.
		if(!children2.contains(object)) children2.add(object);
	}
	
	private void removeChild2(BoltObject object) {children2.remove(object);}
	
	public final boolean containsChild(BoltObject object) {return children2.contains(object);}
	
	private boolean obtainNamed(String name) {
		BoltObject bo;
		
		Iterator<BoltObject> iter = children2.iterator();
		while(iter.hasNext()) {
			bo = (BoltObject)iter.next();
			// Reports only whether some child has that name, not which child it is.
			if(bo.name.equals(name)) return true;
		}
	
		return false;
	}
	
	////////////////////////////////////////////////////////////////
	
	/*
	 * Child access.
	 */
	
	public final int getChildCount() {return children2.size();}
	
	public final BoltObject getChild(int i) {return (BoltObject)children2.get(i);}
}
