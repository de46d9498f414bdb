/*
 * Keeps an owner's named sprites and which one is current, and the owner's width and height come
 * from that sprite. The first sprite added becomes current. playAnimation switches sprites by name
 * and then tells the owner's BoundingBoxComponent children with lockToDimensions to refresh. save
 * and load use a "<GraphicsHolder>" tag. copyInto deep-copies the sprites without any owner, so
 * the copy must be attached before it has one.
 */
package com.dranotec.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SpriteHolder extends Copyable {
	
	private List sprites;
	public DrawableObject owner;
	public Sprite currentSprite;
	public boolean throwGlobalEvents;
	
	public SpriteHolder() {
		sprites = new ArrayList();
		owner = null;
		currentSprite = null;
		throwGlobalEvents = false;
	}
	
	/**
	 * Repoints every sprite to the new owner. newOwner must be non-null because its children are
	 * walked.
	 */
	public void attach( DrawableObject newOwner ) {
		owner = newOwner;
		
		Iterator iter = sprites.iterator();
		while ( iter.hasNext() ) {
			Sprite sprite = (Sprite)iter.next();
			sprite.owner = newOwner;
		}
		
		BoltObject bb;
		for ( BoltObject child : (ArrayList<BoltObject>) owner.children ) {
			bb = child;
			if ( bb instanceof BoundingBoxComponent ) {
				if ( ((BoundingBoxComponent)bb).lockToDimensions ){
					bb.handleEvent( new Event( bb, EventType.GAME, "refresh_bounding_box" ) );
				}
			}
		}
	}
	
	public void setAsset( Asset asset ) {
		if ( asset == null ) return;
		
		Sprite graphic = Sprite.create( "default", asset );
		// The first sprite keeps the name "default" and later ones take their asset's name. After
		// setAsset(a) then setAsset(b), the names are "default" and b.getName().
		if ( sprites.size() > 0 ) graphic.name = asset.getName();
		graphic.broadcast = throwGlobalEvents;
		graphic.owner = owner;
		sprites.add( graphic );
		
		// Only the first sprite added becomes current. Later additions leave the current sprite as
		// it is.
		if ( sprites.size() == 1 ) {
			currentSprite = graphic;
			if ( owner != null ) {
				owner.boundsDirty = false;
				owner.transformDirty = false;
			}
		}
	}
	
	/**
	 * Like setAsset, but with a caller-chosen name. When the first sprite is added and an owner
	 * exists, it also refreshes locked bounding boxes.
	 */
	public void setResource( String name, Asset asset ) {
		if ( asset == null ) return;
		Sprite holder = Sprite.create( name, asset );
		holder.broadcast = throwGlobalEvents;
		holder.owner = owner;
		sprites.add( holder );
		
		if ( sprites.size() == 1 ) {
			currentSprite = holder;
			if ( owner != null ) {
				owner.boundsDirty = false;
				owner.transformDirty = false;
				BoltObject bb;
				for ( BoltObject child : (ArrayList<BoltObject>) owner.children ) {
					bb = child;
					if ( bb instanceof BoundingBoxComponent ) {
						if ( ((BoundingBoxComponent)bb).lockToDimensions ){
							bb.handleEvent( new Event( bb, EventType.GAME, "refresh_bounding_box" ) );
						}
					}
				}
			}
		}
	}
	
	private void addDefaultSprite( TextureTarget tex ) {
		if ( tex == null ) return;
		Sprite holder = Sprite.fromFrame( "default", tex );
		holder.broadcast = throwGlobalEvents;
		holder.owner = owner;
		sprites.add( holder );
		
		if ( sprites.size() == 1 ) {
			currentSprite = holder;
			if ( owner != null ) {
				owner.boundsDirty = false;
				owner.transformDirty = false;
			}
		}
	}
	
	/**
	 * Removes only the first sprite with that name. If it was current and others remain, index 0
	 * becomes current.
	 */
	private void removeSprite( String name ) {
		Sprite removal = null;
		Iterator iter = sprites.iterator();
		while ( iter.hasNext() ) {
			Sprite sprite = (Sprite)iter.next();
			if ( sprite.name.equals( name ) ) {
				removal = sprite;
				break;
			}
		}
		
		if ( removal != null ) {
			sprites.remove( removal );
			if ( (currentSprite == removal) && (sprites.size() > 0) ) {
				if ( owner != null ) {
					owner.boundsDirty = false;
					owner.transformDirty = false;
				}
				currentSprite = (Sprite)sprites.get( 0 );
			}
		}
	}
	
	public void clear() {
		sprites.clear();
		currentSprite = null;
		if ( owner != null ) {
			owner.boundsDirty = false;
			owner.transformDirty = false;
		}
	}
	
	public void playAnimation( String name ) {
		if ( owner != null ) {
			owner.boundsDirty = false;
			owner.transformDirty = false;
		}
		
		// A null name clears the current sprite, so getWidth and getHeight return 0.
		if ( name == null ) {
			currentSprite = null;
			if ( owner != null ) {
				BoltObject bb;
				for ( BoltObject child : (ArrayList<BoltObject>) owner.children ) {
					bb = child;
					if ( bb instanceof BoundingBoxComponent ) {
						if ( ((BoundingBoxComponent)bb).lockToDimensions ){
							bb.handleEvent( new Event( bb, EventType.GAME, "refresh_bounding_box" ) );
						}
					}
				}
			}
			return;
		}
		
		int len = sprites.size();
		// The first match wins when names repeat. Null entries are skipped.
		for ( int n = 0; n < len; n++ ) {
			Sprite sprite = (Sprite)sprites.get( n );
			if ( sprite == null ) continue;
			if ( sprite.name.equals( name ) ) {
				currentSprite = sprite;
				if ( owner != null ) {
					BoltObject bb;
					for ( BoltObject child : (ArrayList<BoltObject>) owner.children ) {
						bb = child;
						if ( bb instanceof BoundingBoxComponent ) {
							if ( ((BoundingBoxComponent)bb).lockToDimensions ){
								bb.handleEvent( new Event( bb, EventType.GAME, "refresh_bounding_box" ) );
							}
						}
					}
				}
				return;
			}
		}
		
		// An unknown name leaves currentSprite unchanged and lists the available names on stderr.
		System.err.println( "Can't show sprite: " + name );
		System.err.println( "(May be null sprite)" );
		Iterator iter = sprites.iterator();
		while ( iter.hasNext() ) {
			Sprite sprite = (Sprite) iter.next();
			if ( sprite != null ) System.err.println( sprite.name );
		}
	}
	
	public int getWidth() {
		if ( currentSprite != null ) return currentSprite.getWidth();
		return 0;
	}
	
	public int getHeight() {
		if ( currentSprite != null ) return currentSprite.getHeight();
		return 0;
	}
	
	public void setCurrentAlpha( float alpha ) {
		if ( currentSprite != null ) currentSprite.update( alpha );
	}
	
	private void renderSprite( StateStack trans, float[] matrix, float pause ) {
		if ( currentSprite != null ) currentSprite.drawTransformed( trans, matrix, pause );
	}
	
	public void save( TagDataWriter buf ) {
		buf.openTag( "GraphicsHolder" );
		
		Sprite sprite;
		Iterator iter = sprites.iterator();
		while ( iter.hasNext() ) {
			sprite = (Sprite)iter.next();
			buf.writeKey( "sprite" );
			sprite.save( buf );
		}
		// Stored by name, so on load an earlier sprite with the same name would be chosen instead.
		if ( currentSprite != null ) buf.writeKeyValue( "current_sprite", currentSprite.name );
		
		buf.closeTag();
	}
	
	public static SpriteHolder load( String data ) {
		TagDataReader reader = new TagDataReader( data );
		if ( !reader.getRootTag().equals( "<GraphicsHolder>" ) ) {
			ErrorInfo info = ErrorInfo.forKey( "data_cast_fail" );
			info.addNote( reader.getRootTag() + " =/= <GraphicsHolder>" );
			Event.postWithData( null, EventType.ERROR, "data_cast_fail", info );
		}
		
		SpriteHolder holder = new SpriteHolder();
		String key;
		while ( reader.hasNext() ) {
			key = reader.next();
			if ( key.equals( "sprite" ) ) {
				holder.sprites.add( Sprite.load(reader.next()) );
			}
			else if ( key.equals( "current_sprite" ) ) {
				// The owner is null here, so this only selects the sprite and triggers no
				// bounding-box refresh.
				holder.playAnimation( reader.next() );
			}
		}
		// Falls back to the first sprite when none was named or the name matched nothing.
		if ( (holder.currentSprite == null) &&
			(holder.sprites.size() > 0) ) {
			
			holder.currentSprite = (Sprite)holder.sprites.get( 0 );
			if ( holder.owner != null ) {
				BoltObject bb;
				for ( BoltObject child : (ArrayList<BoltObject>) holder.owner.children ) {
					bb = child;
					if ( bb instanceof BoundingBoxComponent ) {
						if ( ((BoundingBoxComponent)bb).lockToDimensions ){
							bb.handleEvent( new Event( bb, EventType.GAME, "refresh_bounding_box" ) );
						}
					}
				}
			}
		}
		return holder;
	}
	
	@Override
	public Copyable copy() {
		return copyInto( null );
	}
	
	@Override
	public Copyable copyInto( Copyable objHint ) {
		SpriteHolder copy;
		
		if ( objHint == null ) copy = new SpriteHolder();
		else copy = (SpriteHolder)objHint;
		// A supplied hint is reset fully so stale sprites or an owner do not carry over.
		copy.sprites.clear();
		copy.currentSprite = null;
		copy.owner = null;
		copy.throwGlobalEvents = throwGlobalEvents;
		
		Sprite source;
		Sprite newSprite; 
		Iterator iter = sprites.iterator();
		while ( iter.hasNext() ) {
			source = (Sprite)iter.next();
			newSprite = (Sprite)source.copy();
			newSprite.owner = null;
			// Copies take the broadcast flag from this holder rather than from the source sprite.
			newSprite.broadcast = throwGlobalEvents;
			copy.sprites.add( newSprite );
		}
		// The current sprite is found by identity and its index mapped to the copy: if current is
		// at index 2, the copy's current is its sprite at index 2.
		for ( int n = 0; n < sprites.size(); n++ ) {
			if ( sprites.get( n ) == currentSprite ) {
				copy.currentSprite = (Sprite)copy.sprites.get( n );
				break;
			}
		}
		
		return copy;
	}
	
	@Override
	public Object clone() {
		return copyInto( null );
	}
	
}
