/*
 * Loads game assets by path prefix and caches them in named ResourceCache collections, one of
 * which is current at a time. load() routes a name by the folder text it contains: gfx/ to
 * textures, packed sheets or sprite animations, snd/ to sound effects or music, fnt/ to bitmap
 * fonts, and dat/, lvl/, EXTERNAL:: or ABSOLUTE:: names to deserialized data read through
 * loadData(). Each Asset pairs a name, file path and type with a list of items whose layout
 * depends on the type. init() must run first: it builds the default collection, picks the base
 * path and file mode per platform, and loads gfx/missing, which failed graphics fall back to.
 * Textures that can't be built without a GL context are finished later by loadPendingTextures(),
 * and reloadTextures() rebuilds the textures of the current collection in place.
 */
package com.dranotec.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.dranotec.a.support.Tokenizer;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Instances are only built inside this class; callers get them from load(), loadData() or
 * addManual().
 */
public final class Asset {

	 
	private static boolean ready = false;
	/**
	 * Prefix used only by ABSOLUTE file mode: the working directory with forward slashes and a
	 * trailing slash on non-Android platforms, "resources/" on Android; an ABSOLUTE:: data load
	 * empties it for the length of that load.
	 */
	private static String basePath = "";
	/**
	 * Every load, lookup and unload goes through this collection; it becomes null when
	 * removeCollection() drops it, and then load() logs and returns null until selectCollection()
	 * picks another.
	 */
	private static ResourceCache currentCollection;
	private static HashMap collections;
	/**
	 * FIFO of names consumed by loadNextQueued().
	 */
	private static Queue pendingNames;
	/**
	 * Texture assets registered with a ManagedTexture holding no Texture because no GL context
	 * existed yet; loadPendingTextures() supplies their Textures.
	 */
	private static ArrayList pendingTextures;
	
	private String name;
	private String filePath;
	private AssetType type;
	/**
	 * Payload whose layout follows type: a ManagedTexture for TEXTURE, a Sprite for SPRITE, a
	 * Sound or Music followed by a Float read from the matching .txt file for SFX and MUSIC, an
	 * EventFocus for FONT, the file text for DATA, and one parsed object per entry for OBJECT.
	 */
	private List items;
	/**
	 * Set for placeholders and failed loads, and for textures waiting to be rebuilt by
	 * reloadTextures(); gfx/missing is marked stale whenever it is loaded, so reloadTextures()
	 * never queues it.
	 */
	private boolean stale;
	/**
	 * True for sub-textures cut from a packed sheet; parent then points to the sheet asset whose
	 * Texture they share.
	 */
	private boolean packed;
	private Asset parent;
	/**
	 * RELATIVE unless init() runs on Android, where it becomes INTERNAL.
	 */
	private static FileMode defaultFileMode;
	
	private Asset(String name, String filePath, AssetType type) {
		this.name = name;
		this.filePath = filePath;
		this.type = type;
		
		items = new ArrayList();
		stale = false;
		packed = false;
	}
	
	public final String getName() {
		return this.name;
	}
	
	@Override
	public final String toString() {
		return this.name;
	}
	
	private String getFilePath() {
		return this.filePath;
	}
	
	
	public final AssetType getType() {
		return this.type;
	}
	
	public final boolean isStale() {
		return this.stale;
	}
	
	public final void setStale() {
		stale = true;
	}
	
	private boolean isPacked() {
		return this.packed;
	}
	
	private Asset getParent() {
		return this.parent;
	}
	
	public final int getItemCount() {
		return items.size();
	}
	
	/**
	 * Out-of-range indexes give null instead of throwing, so an item-less placeholder such as
	 * "bad_snd" returns null for index 0.
	 */
	public final Object getItem(int index) {
		if (index<0 || index >= items.size()) {
			return null;
		} else {
			return items.get(index);
		}
	}
	
	
	/**
	 * Must run before any other static method, since every other method reads the collections,
	 * file mode or queues it creates.
	 */
	public static void init() {
		
		
		// The default collection is both created and selected here; failed graphics loads later
		// fetch gfx/missing from it by name whichever collection is current.
		currentCollection= new ResourceCache("default");
		collections = new HashMap();
		collections.put("default", currentCollection);
		
		if (Core.platform == Platform.ANDROID) {
			basePath = "resources/";
		} else {
			
			try {
				// A null working directory throws on replace(), and that or any other failure
				// leaves the prefix empty.
				basePath = System.getProperty("user.dir").replace("\\", "/") + "/";	
			} catch (Exception e) {
				basePath = "";
			}
			
		
		}
		
		defaultFileMode = FileMode.RELATIVE;
		
		
		if (Core.platform == Platform.ANDROID) {
			defaultFileMode = FileMode.INTERNAL;
		}
		
		pendingNames = new LinkedList();
		pendingTextures = new ArrayList();
		
		// Loaded last because load() needs the collection, file mode and pending-texture list set
		// above.
		load("gfx/missing");
		
	}
	
	
	/**
	 * Maps a name through defaultFileMode; in ABSOLUTE mode with basePath "/games/run/" the name
	 * "gfx/a.png" becomes "/games/run/gfx/a.png".
	 */
	private static FileHandle resolveFile(String filename) {
		switch (defaultFileMode) {
			case RELATIVE: return Gdx.files.local(filename);
			case ABSOLUTE: return Gdx.files.absolute(basePath + filename);
			case INTERNAL: return Gdx.files.internal(filename);
			default: return null;
		}
		
		
	}
	
	/**
	 * Same mapping as resolveFile() but with the caller's mode instead of defaultFileMode.
	 */
	private static FileHandle resolveFileMode(String filename, FileMode fm) {
		switch (fm) {
			case RELATIVE: return Gdx.files.local(filename);
			case ABSOLUTE: return Gdx.files.absolute(basePath + filename);
			case INTERNAL: return Gdx.files.internal(filename);
			default: return null;
		}
		
		
	}
	
	
	/**
	 * A duplicate name only logs a warning and leaves the existing collection and its resources in
	 * place.
	 */
	private static void addCollection(String name) {
		if (!collections.containsKey(name)) {
			ResourceCache a = new ResourceCache(name);
			collections.put(name, a);	
		} else {
			Log.log("Warning: Attempt to add duplicate asset collection: " + name);
		}
	}
	
	/**
	 * Unloads everything in the collection; if it was the current one, the selection becomes null
	 * and load() refuses to work until another is selected.
	 */
	private static void removeCollection(String name) {
		ResourceCache a;
		if ((a=(ResourceCache)collections.get(name)) != null) {
			collections.remove(name);
			a.unloadAll();
			
			if (currentCollection == a) {
				currentCollection = null;
			}
			
		}
	}
	
	/**
	 * An unknown name logs a warning and keeps the current selection.
	 */
	private static void selectCollection(String name) {
		ResourceCache a;
		if ((a = (ResourceCache)collections.get(name)) != null) {
			
			currentCollection = a;
			
		} else {
			Log.log("Warning: No such asset collection: " + name);
		}
	}
	
	/**
	 * Gives an empty string when no collection is selected.
	 */
	private static String currentCollectionName() {
		if (currentCollection != null) {
			return currentCollection.getName();
		} else {
			return "";
		}
	}
		
	/**
	 * Reports the state of name in the current collection only.
	 */
	public static LoadState getLoadState(String name) {
		return currentCollection.getState(name);
	}
	
	/**
	 * Rebuilds each non-stale texture asset of the current collection from disk and hands the new
	 * Texture to its existing ManagedTexture, so the Asset and ManagedTexture objects themselves
	 * stay the same.
	 */
	public static void reloadTextures() {
		ArrayList to_remove = new ArrayList();
		ArrayList resources = currentCollection.getResourceNames();
		String asset_id;
		Asset a;
		String base_path;
		Texture finished;
		ManagedTexture mt;
		
		// load() returns the cached asset for names already held, so this pass only gathers
		// targets: each texture not yet stale is marked stale and queued.
		for (int i=0; i<resources.size(); i++) {
			a = load((String)resources.get(i));
			if (a.getType() == AssetType.TEXTURE && a.stale == false) {
				a.stale = true;
				to_remove.add(a);
			}
		}
		
		ArrayList l = new ArrayList();
		
		// Count of assets finished by the previous pass; starting at -1 keeps the no-progress
		// check from firing before the first pass.
		int n = -1;
		
		// Passes repeat because a packed sub-texture waits until its sheet is rebuilt; if a pass
		// finishes nothing, for example when a sheet was already stale before the call and so was
		// never queued, the loop prints what is left and stops.
		while (to_remove.size() > 0) {
			System.err.println("TO RELOAD: " + to_remove.size());
			
			if (n == 0) {
				System.err.println("NOTHING WAS RELOADED! CONTENTS OF to_remove:");
				
				for (int i=0; i<to_remove.size(); i++) {
					System.err.println(to_remove.get(i));
				}
				
				break;
			}
			
			for (int i=0; i<to_remove.size(); i++) {
				a = (Asset)(to_remove.get(i));
				// Entries finished in an earlier pass but not yet removed are skipped.
				if (a.stale == false) {
					continue;
				}	
				
				if (a.isPacked()) {							
					
					// Packed sub-textures can only be refreshed once their sheet has been reloaded.
					if (a.parent.stale == false) {
						mt = (ManagedTexture)(a.getItem(0));
						mt.setTexture(((ManagedTexture)(a.parent.getItem(0))).getTexture());
						a.stale = false;
						l.add(a);
					}
	
				} else {
					asset_id = a.name;
					mt = (ManagedTexture)(a.getItem(0));
					
					base_path = a.filePath;
					
					// Android, OUYA and HTML5 read internal files, desktop goes through
					// defaultFileMode, and any other platform gets no Texture.
					if (Core.platform == Platform.ANDROID || Core.platform == Platform.OUYA || Core.platform == Platform.HTML5 ) {
						finished = new Texture(Gdx.files.internal(base_path));
						
					} else if (Core.platform == Platform.DESKTOP) {
						
						finished = new Texture(resolveFile(base_path));
					} else {
						
						finished = null;
					}
					
					// Linear filtering for everything but gfx/pixel; when the display is not
					// resizable, Nearest then overrides it for all textures.
					if (asset_id.equals("gfx/pixel") == false) {
						finished.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
					}
					
					
					if (DisplayManager.isResizable() == false) {
						finished.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
					}
					
					// The old Texture is disposed before the new one is swapped in, so only one
					// stays alive per asset.
					mt.dispose();
					mt.setTexture(finished);
					
					if (asset_id.equals("gfx/missing")) {
						a.stale = true;
					} else {
						a.stale = false;
					}
					
					
					Log.log(LogLevel.MAJOR, "Reloaded texture asset: " + asset_id);
					
					l.add(a);
					
				}
				
			}
			
			// Finished assets are removed after the pass rather than inside it, so the index loop
			// above never skips an entry.
			for (int i=0; i<l.size(); i++) {
				to_remove.remove(l.get(i));
			}
			
			n = l.size();
			l.clear();
		}
			
	}
	
	/**
	 * Returns the cached asset when the current collection holds name; otherwise it loads by
	 * prefix, stores the result and marks it LOADED. Backslashes are turned into slashes first, so
	 * "gfx\\a" and "gfx/a" share one entry.
	 */
	public static Asset load(String name) {
		Asset a;
		
		name = name.replace("\\", "/");
		
		if (currentCollection == null) {
			Log.log("No asset collection set!");
			return null;
		}
		
		if (currentCollection.hasResource(name) == true) {
			return currentCollection.getResource(name);
		}
		
		LoadState s;
		
		// PARTIAL is set by the data branch while its entries are parsed, so a nested load of the
		// same name gets null instead of starting over.
		if ((s=currentCollection.getState(name)) == LoadState.PARTIAL) {
			return null;
		} else if (s == LoadState.LOADED) {
			System.err.println("Warning: Asset should be loaded but isn't in asset collection! (" + name + ")");
		}
		
		boolean sprite_d;
		boolean va;
		Exception firstError;
		
		Core.requestTimeReset();
		
		// Prefixes are found with indexOf, so they may appear anywhere in the name, and gfx/ wins
		// over snd/ and fnt/ because it is tested first.
		if ( name.indexOf("gfx/") != -1 ) {
			
			// For "gfx/ui.packed.txt" the sheet image is loaded by the recursive call as
			// "gfx/ui.packed" from "gfx/ui.packed.png".
			if (name.indexOf("packed.txt") != -1) {
				
				a = load(name.substring(0, name.lastIndexOf(".")));
				ManagedTexture mt = (ManagedTexture)a.items.get(0);
				Texture t = mt.getTexture();
				String id = name;
				mt = null;
				
				// loadData() registers the text under the same key as the sheet, "gfx/ui.packed",
				// so the next statement puts the sheet texture back under it.
				String st = (String)loadData(name, defaultFileMode).getItem(0);
				currentCollection.setResource(name.substring(0, name.lastIndexOf(".")), a);
				Tokenizer token = new Tokenizer(st);
				st = null;
				token.setDelimiter("\r\n");
				Asset a_s;
				ManagedTexture m_s;

				String sub_asset_id;
				
				
				
				// Each line: name, an ignored field, x, y, width, height.
				while (token.hasNext()) {
					st = token.next();
					
					Tokenizer token_2 = new Tokenizer(st);
					st = null;
					token_2.setDelimiter(" ");
					
					
									
					sub_asset_id = token_2.next();
					token_2.next();
					
					// Every sub-texture gets its own ManagedTexture over the sheet's single
					// Texture, with its region and size taken from the line.
					m_s = new ManagedTexture(sub_asset_id, t);
					
					m_s.regionX = token_2.nextInt();
					m_s.regionY = token_2.nextInt();
					
					m_s.overrideWidth = token_2.nextInt();
					m_s.overrideHeight = token_2.nextInt();		
					
					a_s = new Asset(sub_asset_id, sub_asset_id + ".png", AssetType.TEXTURE);
					
					a_s.packed = true;
					a_s.parent = a;
					a_s.items.add(m_s);
					
					// Each sub-texture is stored under its own name, so a later load() of that
					// name returns it from the cache.
					currentCollection.setResource(sub_asset_id, a_s);
					currentCollection.setState(sub_asset_id, LoadState.LOADED);
					
					a_s = null;
					m_s = null;
					
					if (Log.logging || Core.platform == Platform.DESKTOP ) Log.log(LogLevel.MINOR, "Loaded packed texture asset: " + id + "::" + sub_asset_id);

				}
				
				
				// id keeps the ".txt" ending, so the sheet asset ends up stored under both the
				// full name and the name without its extension.
				currentCollection.setResource(id, a);
				currentCollection.setState(id, LoadState.LOADED);
				
				return a;
			}
			
			Texture texture;
			
			// A readable name/sprite.dat file, e.g. "gfx/hero/sprite.dat" for "gfx/hero", marks an
			// animation; the exception thrown below for it skips the image attempts and lands in
			// the outer handler, which loads the sprite.
			sprite_d = true;
			try {
				resolveFileMode(name + "/sprite.dat", defaultFileMode).readString();
			} catch (Exception e) {
				sprite_d = false;
			}
			
			va = false;
			
			// From here on the asset id is recovered by cutting name at its last dot.
			name = name + ".png";
			
			try {
				if (sprite_d) {
					throw new Exception("It's an animation.");
				}
				try {
					if (Core.platform == Platform.ANDROID || Core.platform == Platform.OUYA || Core.platform == Platform.HTML5 ) texture = new Texture(Gdx.files.internal(name));
					else if (Core.platform == Platform.DESKTOP) texture = new Texture(resolveFile(name));
					else texture = null;
					
					if (name.substring(0, name.lastIndexOf(".")).equals("gfx/pixel") == false) {
						texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
					}
					
					if (DisplayManager.isResizable() == false) {
						texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
					}
					
	
					a = new Asset(name.substring(0, name.lastIndexOf(".")), name, AssetType.TEXTURE);
					a.items.add(new ManagedTexture(name.substring(0, name.lastIndexOf(".")), texture));
					currentCollection.setResource(a.name, a);
					if (name.substring(0, name.lastIndexOf(".")).equals("gfx/missing")) {
						a.stale = true;
					}
					currentCollection.setState(a.name, LoadState.LOADED);
					
					
					if (Log.logging || Core.platform == Platform.DESKTOP ) Log.log(LogLevel.MINOR, "Loaded texture asset: " + name.substring(0, name.lastIndexOf(".")) );
					return a;
				} catch (Exception e) {
					va = true;
					
					// Retry once with a .jpg file.
					if (va) {
						// If the .jpg attempt also fails, its exception reaches the outer handler
						// with name now ending in .jpg.
						name = name.substring(0, name.lastIndexOf(".")) + ".jpg";
						if (Core.platform == Platform.ANDROID || Core.platform == Platform.OUYA || Core.platform == Platform.HTML5 ) texture = new Texture(Gdx.files.internal(name));
						else if (Core.platform == Platform.DESKTOP) texture = new Texture(resolveFile(name));
						else texture = null;
						
						if (name.substring(0, name.lastIndexOf(".")).equals("gfx/pixel") == false) {
							texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
						}
						
						if (DisplayManager.isResizable() == false) {
							texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
						}
						
		
						a = new Asset(name.substring(0, name.lastIndexOf(".")), name, AssetType.TEXTURE);
						a.items.add(new ManagedTexture(name.substring(0, name.lastIndexOf(".")), texture));
						currentCollection.setResource(a.name, a);
						if (name.substring(0, name.lastIndexOf(".")).equals("gfx/missing")) {
							a.stale = true;
						}
						currentCollection.setState(a.name, LoadState.LOADED);
						
						
						if (Log.logging || Core.platform == Platform.DESKTOP) Log.log(LogLevel.MINOR, "Loaded texture asset: " + name.substring(0, name.lastIndexOf(".")) );
						return a;	
					}
					
					throw e;
				}
			
			} catch (Exception e) {
				// Reached for animations, for textures built without a GL context, and for images
				// that could not be loaded.
				int lastDot = name.lastIndexOf(".");
				
				firstError = e;
				
				// Without a GL context the texture is registered now and loaded later by loadPendingTextures().
				if (e.getMessage().indexOf("OpenGL context") != -1) {						
					// The ManagedTexture starts without a Texture; loadPendingTextures() decides
					// between .png and .jpg itself, so the extension stored here does not matter.
					a = new Asset(name.substring(0, lastDot), name, AssetType.TEXTURE);		
					a.items.add(new ManagedTexture(name.substring(0, lastDot), null));
					
					currentCollection.setResource(a.name, a);
					if (a.name.equals("gfx/missing")) {
						a.stale = true;
					}
					currentCollection.setState(a.name, LoadState.LOADED);
					
					pendingTextures.add(a);
					
					
					if (Log.logging || Core.platform == Platform.DESKTOP ) Log.log(LogLevel.MINOR, "Postponing loading of texture asset: " + name.substring(0, name.lastIndexOf(".")) );
					return a;
				}
				
				try {
					// loadData() registers the sprite text under "gfx/hero/sprite"; a stale result
					// means the file could not be read and goes to the failure path.
					if ((a = loadData(name.substring(0, name.lastIndexOf(".")) + "/sprite.dat", defaultFileMode)).isStale() ) {
						throw new Exception();
					} else {
						// The Sprite is parsed from the file text and linked back to the SPRITE
						// asset that holds it.
						Sprite t = Sprite.load((String)(a.getItem(0)) );
						a = null;
						Asset a_s = new Asset(name.substring(0, name.lastIndexOf(".")), (name.substring(0, name.lastIndexOf(".")) ), AssetType.SPRITE);
						a_s.items.add(t);
						t.setAsset(a_s);
						
						if (t == null) {
							throw new Exception();
						}
					
						a = a_s;
					}
					
					currentCollection.setResource(a.name, a);
					currentCollection.setState(a.name, LoadState.LOADED);
					
					
					if (Log.logging || Core.platform == Platform.DESKTOP ) Log.log(LogLevel.MINOR, "Loaded animation asset: " + name.substring(0, name.lastIndexOf(".")) );
					return a;
				} catch (Exception secondError) {
					if (Log.logging || Core.platform == Platform.DESKTOP) Log.log(LogLevel.MAJOR, "Failed to load graphics asset: " + name.substring(0, name.lastIndexOf(".")) + ", default_file_mode = " + defaultFileMode);
					System.err.println("ERROR 2 DATA");
					secondError.printStackTrace();
					System.err.println("ERROR 1 DATA");
					firstError.printStackTrace();
					// On failure an error event is sent and the name is marked LOADED without a
					// stored resource, so a later load() prints the not-in-collection warning and
					// tries again.
					Event.dispatch(new Event(null, EventType.ERROR, "graphics_load_fail", ErrorInfo.forTag("graphics_load_fail")));
					currentCollection.setState(name.substring(0, name.lastIndexOf(".")), LoadState.LOADED);
					
					System.err.println("RETURNING MISSING ASSET " + ((ResourceCache)(collections.get("default"))).getResource("gfx/missing"));
					
					
					// The caller gets the shared gfx/missing asset from the default collection,
					// not a new asset under its own name.
					return ((ResourceCache)(collections.get("default"))).getResource("gfx/missing");
					
					
				}
			}	
			
		} else if ( name.indexOf("snd/") != -1 ) {
			boolean sfx;
			
			// ".ogg" is always appended; names containing snd/sfx/ become Sound effects and the
			// rest become Music.
			name = name+ ".ogg";
			
			if (name.indexOf("snd/sfx/") != -1) {
				sfx=true;
			} else {
				sfx=false;
			}
			
			if (sfx) {
				
				try {				
					Sound sound = null;
					
					if (Core.platform == Platform.ANDROID || Core.platform == Platform.OUYA || Core.platform == Platform.HTML5 ) {
						sound = Gdx.audio.newSound( Gdx.files.internal(name));
						
						// HTML5 skips the readiness probe below.
						if (Core.platform != Platform.HTML5) {
							
							// Play silently until the sound is ready, or give up after ten attempts.
							long id;
							// With tries_max 9 the probe plays at most ten times, once at tries 0
							// through 9, sleeping 50 ms after each of the first nine failures, so
							// it waits at most 450 ms.
							float play_amount = 0.01f;
							int tries = 0;
							int tries_max = 9;
							
							while (true) {
								
								id = sound.play(play_amount);
								if (id != -1) {
									sound.stop();
									break;	
								} else if (tries < tries_max) {
									tries++;
								} else {
									Log.log(LogLevel.MAJOR, "Reached retry threshold for loading sound "+name.substring(0, name.lastIndexOf("."))+", aborting.");
									break;	
								}
								
								try {
									Thread.sleep(50);
								} catch (Exception e) { }
							}	
						
						}
						
					} else if (Core.platform == Platform.DESKTOP) {
						// On desktop the sound is created without the readiness probe.
						sound = Gdx.audio.newSound(resolveFile(name));

					}
		
					a = new Asset(name.substring(0, name.lastIndexOf(".")), name, AssetType.SFX);
					a.items.add(sound);
					// The second item is the number read from the matching text file, e.g.
					// "snd/sfx/hit.txt"; if that file is missing, loadData() returns placeholder
					// text, parseFloat throws, and the whole effect is treated as failed.
					a.items.add(Float.parseFloat((String)((Asset)loadData(name.substring(0, name.lastIndexOf(".")) + ".txt", defaultFileMode)).items.get(0)));
					
					
					
					currentCollection.setResource(a.name, a);
					currentCollection.setState(a.name, LoadState.LOADED);
					
					if (Log.logging || Core.platform == Platform.DESKTOP ) Log.log(LogLevel.MINOR, "Loaded sound effect asset: " + name.substring(0, name.lastIndexOf(".")) );
					return a;
				} catch (Exception e) {
					if (Log.logging || Core.platform == Platform.DESKTOP) Log.log(LogLevel.MAJOR, "Failed to load sound effect asset: " + name.substring(0, name.lastIndexOf(".")) + ", default_file_mode = " + defaultFileMode);
					e.printStackTrace();
					Event.dispatch(new Event(null, EventType.ERROR, "sound_load_fail", ErrorInfo.forTag("sound_load_fail")));
					
					// Any partial entry is unloaded, and the caller gets an unregistered stale
					// "bad_snd" asset with no items while the name is marked LOADED.
					currentCollection.unload(name.substring(0, name.lastIndexOf(".")));
					a = new Asset("bad_snd", "bad_snd", AssetType.SFX);
					a.stale = true;
					currentCollection.setState(name.substring(0, name.lastIndexOf(".")), LoadState.LOADED);
					return a;
				}
			} else {
				// Music follows the same steps as sound effects, but without the readiness probe
				// and with a MUSIC asset.
				try {
					Music music = null;
					
					if (Core.platform == Platform.ANDROID || Core.platform == Platform.OUYA || Core.platform == Platform.HTML5 ) music = Gdx.audio.newMusic(Gdx.files.internal(name));
					else if (Core.platform == Platform.DESKTOP) music = Gdx.audio.newMusic(resolveFile(name));
		
					a = new Asset(name.substring(0, name.lastIndexOf(".")), name, AssetType.MUSIC);
					a.items.add(music);
					a.items.add(Float.parseFloat((String)((Asset)loadData(name.substring(0, name.lastIndexOf(".")) + ".txt", defaultFileMode)).items.get(0)));
					
					
					
					currentCollection.setResource(a.name, a);
					currentCollection.setState(a.name, LoadState.LOADED);
					
					if (Log.logging || Core.platform == Platform.DESKTOP ) Log.log(LogLevel.MINOR, "Loaded music asset: " + name.substring(0, name.lastIndexOf(".")) );
					return a;
				} catch (Exception e) {
					if (Log.logging || Core.platform == Platform.DESKTOP) Log.log(LogLevel.MAJOR, "Failed to load music asset: " + name.substring(0, name.lastIndexOf(".")) + ", default_file_mode = " + defaultFileMode);
					e.printStackTrace();
					Event.dispatch(new Event(null, EventType.ERROR, "sound_load_fail", ErrorInfo.forTag("sound_load_fail")));
					
					currentCollection.unload(name.substring(0, name.lastIndexOf(".")));
					a = new Asset("bad_snd", "bad_snd", AssetType.MUSIC);
					a.stale = true;
					currentCollection.setState(name.substring(0, name.lastIndexOf(".")), LoadState.LOADED);
					return a;
				}
			}
		
		} else if ( name.indexOf("fnt/") != -1 ) {
			try {
				
				
				// A font needs two files: name.png for the glyph page and name.fnt for its layout;
				// the asset keeps the bare name and records the .fnt path.
				String name2 = name + ".fnt";
				Texture fontTexture = null;
				EventFocus f;
				
				if (Core.platform == Platform.ANDROID || Core.platform == Platform.OUYA || Core.platform == Platform.HTML5 ) fontTexture = new Texture (Gdx.files.internal(name + ".png"));
				else if (Core.platform == Platform.DESKTOP) fontTexture = new Texture (resolveFile(name + ".png"));
				
				fontTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
				
				if (DisplayManager.isResizable() == false) {
					fontTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
				}
				
				
				
				BitmapFont font = null;
				
				if (Core.platform == Platform.ANDROID || Core.platform == Platform.OUYA || Core.platform == Platform.HTML5 ) font = new BitmapFont(Gdx.files.internal(name2), new TextureRegion(fontTexture), false);
				else if (Core.platform == Platform.DESKTOP) font = new BitmapFont(resolveFile(name2), new TextureRegion(fontTexture), false);			
		
				// The BitmapFont is stored wrapped in an EventFocus, which is the asset's only
				// item.
				f = new EventFocus(font);
		
				a = new Asset(name, name2, AssetType.FONT);
		
				a.items.add(f);
				
				
				currentCollection.setResource(a.name, a);
				currentCollection.setState(a.name, LoadState.LOADED);
					
				if (Log.logging || Core.platform == Platform.DESKTOP ) Log.log(LogLevel.MINOR, "Loaded font asset: " + name );
				return a;
			} catch (Exception e) {
				// This handler does not return, so a failed font falls through to the prefix test
				// below and, unless its name also matches a data prefix, ends in the bad-path
				// branch that returns null.
				if (Log.logging || Core.platform == Platform.DESKTOP) Log.log(LogLevel.MAJOR, "Failed to load font asset: " + name + ", default_file_mode = " + defaultFileMode);
				Event.throwEventWithData(null, EventType.ERROR, "font_load_fail", ErrorInfo.forTag("font_load_fail"));
			}
		}
		
		// The gfx/ and snd/ branches always return, so only data names, failed fonts and unknown
		// names reach this test.
		if ( (name.indexOf("dat/") != -1) || (name.indexOf("lvl/") != -1) || (name.indexOf("EXTERNAL::") != -1) || (name.indexOf("ABSOLUTE::") != -1) ) {
			String backup = null;
			
			// The prefix is stripped; Android reads the file from local storage, and other
			// platforms read it in ABSOLUTE mode with basePath in front.
			if (name.indexOf("EXTERNAL::") != -1) {
				name = name.replace("EXTERNAL::", "");
				
				if (Core.platform == Platform.ANDROID ) {
					a = loadData(name+".dat", FileMode.RELATIVE);				
				} else {
					a = loadData(name+".dat", FileMode.ABSOLUTE);
				}
				
			} else if (name.indexOf("ABSOLUTE::") != -1) {
				// Emptying basePath makes ABSOLUTE mode use the name as given; the saved value is
				// put back just before returning.
				backup = basePath;
				basePath = "";
				
				name = name.replace("ABSOLUTE::", "");
				
				if (Core.platform == Platform.ANDROID ) {
					a = loadData(name+".dat", FileMode.RELATIVE);		
				} else {
					a = loadData(name+".dat", FileMode.ABSOLUTE);
				}
				
			} else {			
				a = loadData(name+".dat", defaultFileMode);
			}
			
			// A file that could not be read skips parsing, and the asset is still returned as
			// OBJECT with its placeholder text as the only item.
			if (a.isStale() == false) {
				
				String str = (String)(a.getItem(0));
				
				// Encrypted data: "E&*" tag, payload up to the last 'D', then the key written backwards.
				if (str.length() > 4) {
					String enc_tag = str.substring(0, 3);
					
					if (enc_tag.equals("E&*")) {
						
						int index = str.lastIndexOf('D');
						String ver_2 = str.substring(index+1, str.length());
						String ver = new StringBuilder(ver_2).reverse().toString();
						str = Event.decrypt(str.substring(4, index), ver);			
						
					}
				}
				
				
				// The raw text is dropped so items end up holding only the parsed objects.
				a.items.clear();
				
				
				String entry = "";
				
				TagDataReader readr = new TagDataReader("<N> " + str + " </N>");
				int n = 0;
				
				// PARTIAL is only raised for the length of parsing, so a nested load() of this
				// same name returns null instead of parsing it again.
				currentCollection.setState(name, LoadState.PARTIAL);
				
				while (readr.hasNext()) {
					
					entry = readr.next();
						
					Log.log(LogLevel.VERBOSE, "Deserializing item " + n + " in asset " + name );
					
					BoltObject temp = DataFile.parseObject(entry);
					
					a.items.add(DataFile.parseObject(entry));
					
					// A null parse result marks the whole asset stale and is logged, but the
					// remaining entries are still parsed.
					if (temp == null) {
						a.stale = true;
						Log.log("Asset: problem deserializing data. (" + name +")");
					}
					
					temp = null;
					n++;
				}
				
				
			}
			
			a.type = AssetType.OBJECT;
			// The state uses the name after any prefix was stripped, e.g. "EXTERNAL::saves/x" is
			// marked as "saves/x".
			currentCollection.setState(name, LoadState.LOADED);
			
			
			if (Log.logging || Core.platform == Platform.DESKTOP ) Log.log(LogLevel.MINOR, "Loaded object asset: " + name );
			
			
			
			if (backup != null) {
				basePath = backup;
			}
			
			return a;
		} else {
			// Names with no known prefix are logged to both outputs and reported by an error
			// event, and the caller gets null.
			System.err.println("Bad asset path: " + name + ", default_file_mode = " + defaultFileMode);
			Log.log("Bad asset path: " + name + ", default_file_mode = " + defaultFileMode);
			Event.dispatch(new Event(null, EventType.ERROR, "bad_asset_path", ErrorInfo.forTag("bad_asset_path")));
		}
		return null;
		
	}
	
	/**
	 * Uses the same cache and PARTIAL checks as load(); past them it returns null, sending a
	 * no_xdata error event first when DataFile.resolver is null.
	 */
	private static Asset loadXData(String name) {
		
		
		if (currentCollection.hasResource(name) == true) {
			return currentCollection.getResource(name);
		}
		
		LoadState s;
		
		if ((s=currentCollection.getState(name)) == LoadState.PARTIAL) {
			return null;
		} else if (s == LoadState.LOADED) {
			System.err.println("Warning: Asset should be loaded but isn't in asset collection! (" + name + ")");
		}
		
		Core.requestTimeReset();
		
		if (DataFile.resolver != null) {
			ObjectResolver o_s = DataFile.resolver;
	
			
			return null;
		} else {
			Event.dispatch(new Event(null, EventType.ERROR, "no_xdata", ErrorInfo.forTag("no_xdata")));
			return null;
		}
	}
	
	/**
	 * Reads the whole file as one string item and stores it under name minus its last extension,
	 * e.g. "lvl/one.dat" as "lvl/one". A read failure does not throw: a stale asset with
	 * placeholder text is stored, marked LOADED and returned. name must contain a dot for the key
	 * to be cut.
	 */
	public static Asset loadData(String name, FileMode fm) {
		
		Asset a;
		FileHandle f;
		
		try {
			a = new Asset(name.substring(0, name.lastIndexOf(".")), name, AssetType.DATA);
			
			f = resolveFileMode(name, fm);
			String str = f.readString();
			f = null;
			
			a.items.add(str);
			
			currentCollection.setResource(a.name, a);
			currentCollection.setState(a.name, LoadState.LOADED);
			
			if (Log.logging || Core.platform == Platform.DESKTOP ) Log.log(LogLevel.MINOR, "Loaded generic asset: " + name );
			return a;
		} catch (Exception ex) {
			Exception e = ex;
			ex.printStackTrace();
			
			if (Log.logging || Core.platform == Platform.DESKTOP) Log.log(LogLevel.MAJOR, "Failed to load generic asset: " + name );
			
			Event.throwEventWithData(null, EventType.ERROR, "external_data_load_fail", ErrorInfo.forTag("external_data_load_fail"));
			
			a = new Asset(name.substring(0, name.lastIndexOf(".")), name, AssetType.DATA);
			a.stale = true;
			a.items.add("BAD ASSET!");
			currentCollection.setResource(a.name, a);
			currentCollection.setState(a.name, LoadState.LOADED);
			return a;
		}
		
	}
	
	/**
	 * Reads 256 characters at a time until end of stream; a read error sends a file_read_fail
	 * event with the stack trace and returns what was read so far, and the reader is closed in
	 * either case.
	 */
	private static String readStream(InputStreamReader r) {
		StringBuilder s;
		char[] buffer = new char[256];
		int n;
		
		s = new StringBuilder();
		
		try {
			while ((n = r.read(buffer)) != -1) {
				s.append(buffer, 0, n);
			}
		} catch (Exception e) {
			StringWriter e_s = new StringWriter();
			e.printStackTrace(new PrintWriter(e_s));
			ErrorInfo err_i = ErrorInfo.forTag("file_read_fail");
			err_i.addDetail(e_s.toString());
			
			Event.dispatch(new Event(null, EventType.ERROR, "file_read_fail", err_i));
		}
	
		try {
			r.close();
		} catch (Exception e) {
			Log.log("There was an error closing a stream.");
			
			StringWriter e_s = new StringWriter();
			e.printStackTrace(new PrintWriter(e_s));
			Log.log(e_s.toString());
		}
		
		return s.toString();
	}
	
	/**
	 * Builds the same wrapper as addManual() but does not put it in any collection.
	 */
	private static Asset wrapManual(String name, AssetType type, Object obj) {
		Asset a;
		a = new Asset(name, "N/A: Manual Asset!", type);
		a.items.add(obj);
		return a;
	}
	
	/**
	 * Registers an object built elsewhere under name in the current collection and marks it
	 * LOADED, so load(name) then returns it from the cache.
	 */
	public static Asset addManual(String name, AssetType type, Object obj) {
		Asset a;
		a = new Asset(name, "N/A: Manual Asset!", type);
		a.items.add(obj);
		
		currentCollection.setResource(a.name, a);
		currentCollection.setState(a.name, LoadState.LOADED);
		
		return a;
	}
	
	private static void enqueue(String name) {
		pendingNames.add(name);
	}
	
	/**
	 * Loads at most one name per call, dropping queued names that are already LOADED: with the
	 * queue [a (loaded), b, c] it drops a, loads b and leaves c for the next call.
	 */
	public static void loadNextQueued() {
		String next;
		
		if ((next=(String)pendingNames.poll()) == null) {
			return;
		}
		
		do {
			if (currentCollection.getState(next) != LoadState.LOADED) {
				load(next);
				return;
			}
		} while ((next=(String)pendingNames.poll()) != null);
		
	}
	
	/**
	 * Must run once a GL context exists; each queued asset receives a freshly built Texture in its
	 * existing ManagedTexture, with the same filter rules as load().
	 */
	public static void loadPendingTextures() {
		Asset a;
		Texture f;
		
		for (int i=0; i<pendingTextures.size(); i++) {
			a = (Asset)pendingTextures.get(i);
			
			Log.log(LogLevel.MINOR,"Loading pending texture: " + a.name);
			
			// The path is reset to .png and switched to .jpg only when no .png file exists,
			// checking through defaultFileMode on desktop and internal files elsewhere.
			a.filePath = DataFile.stripExtension(a.filePath) + ".png";
			if (!(Core.platform == Platform.DESKTOP ? resolveFile(a.filePath) : Gdx.files.internal(a.filePath)).exists()) {
				a.filePath = DataFile.stripExtension(a.filePath) + ".jpg";
			}
			
			if (Core.platform == Platform.ANDROID || Core.platform == Platform.OUYA || Core.platform == Platform.HTML5 ) f = new Texture(Gdx.files.internal(a.filePath));
			else if (Core.platform == Platform.DESKTOP) f = new Texture(resolveFile(a.filePath));
			else f = null;
			
			if (a.name.equals("gfx/pixel") == false) {
				f.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			}
			
			if (DisplayManager.isResizable() == false) {
				f.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
			}
			
			((ManagedTexture)a.getItem(0)).setTexture(f);
		}
	}
	
	/**
	 * Affects the current collection only; other collections keep their copies.
	 */
	public static void unload(String name) {
		currentCollection.unload(name);
	}
	
	private static void clearCollection() {
		currentCollection.unloadAll();
	}
	
	/**
	 * Names held by the current collection; reloadTextures() walks this list.
	 */
	public static ArrayList getCollectionAssets() {
		return currentCollection.getResourceNames();
	}
}
