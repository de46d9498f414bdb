/*
 * Keeps assets by key alongside a separate map of per-key load states, which are set on their own.
 * unloadAsset drops both entries for a key, disposing a texture's first item beforehand, and
 * unloadAll applies that to every key. A helper wraps supported objects in event-adapter objects.
 */
package com.dranotec.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import com.dranotec.engine.LoadState;

public class AssetGroup
{
	/*
	 * AssetGroup Members
	 */
	private String name;
	private HashMap assets;
	private HashMap states;
	
	/*
	 * AssetGroup Constructor(s)
	 */
	public AssetGroup()
	{
		
	}
	
	public AssetGroup(String name)
	{
		this.name = name;
		assets = new HashMap();
		states = new HashMap();
	}
	
	/*
	 * AssetGroup's Instance Methods
	 */
	public final String getName()
	{
		return this.name;
	}
	
	public final LoadState getState(String key)
	{
		// A key with no stored state reads as UNLOADED, but a key explicitly set to null is
		// present and returns null.
		if (!states.containsKey(key))
		{
			return LoadState.UNLOADED;
		}
		else
		{
			return (LoadState)states.get(key);
		}
	}
	
	public final void setState(String key, LoadState state)
	{
		states.put(key, state);
	}
	
	public final Asset getAsset(String key)
	{
		return (Asset)assets.get(key);
	}
	
	public final void putAsset(String key, Asset asset)
	{
		this.assets.put(key, asset);
	}
	
	public final boolean hasAsset(String key)
	{
		return assets.containsKey(key);
	}
	
	public final void unloadAsset(String key)
	{
		Asset asset = (Asset)assets.get(key);
		// A key with no asset, or one stored as null, returns early and leaves any state entry for
		// that key in place.
		if (asset == null)
		{
			return;
		}
		
		if (asset.getType() == AssetType.TEXTURE)
		{
			((TextureTarget)asset.getItem(0)).dispose();
		}
		
		assets.remove(key);
		states.remove(key);
	}
	
	public final void unloadAll()
	{
		// Iterates over a copy of the keys because unloadAsset removes entries, which would make
		// an iterator over the live key set throw ConcurrentModificationException.
		ArrayList keyList = new ArrayList(assets.keySet());
		for (Iterator i = keyList.iterator(); i.hasNext();)
		{
			unloadAsset((String)i.next());
		}
	}
	
	public final ArrayList getAssetNames()
	{
		// A new list each call, in HashMap iteration order, which is not defined.
		return new ArrayList(assets.keySet());
	}
	
	private static BoltObject createAdapter(Object o)
	{
		// The first type test that passes picks the wrapper; a BoltObject comes back unwrapped,
		// and any other type, or null, gives null.
		if (o instanceof BoltObject)
		{
			return (BoltObject)o;
		}
		else if (o instanceof Location)
		{
			return new LocationEventAdapter((Location)o);
		}
		else if (o instanceof Rotation)
		{
			return new RotationEventAdapter((Rotation)o);
		}
		else if (o instanceof Scale)
		{
			return new ScaleEventAdapter((Scale)o);
		}
		else if (o instanceof BoltColor)
		{
			return new ColorEventAdapter((BoltColor)o);
		}
		else if (o instanceof Velocity)
		{
			return new VelocityEventAdapter((Velocity)o);
		}
		else if (o instanceof Tween)
		{
			return new TweenAdapter((Tween)o);
		}
		else if (o instanceof SpriteHolder)
		{
			return new SpriteEventAdapter((SpriteHolder)o);
		}
		else if (o instanceof Sprite)
		{
			return new SpriteEventAdapter2((Sprite)o);
		}
		else
		{
			return null;
		}
	}
}
