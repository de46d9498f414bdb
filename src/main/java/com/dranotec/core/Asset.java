/*
 * Loads, caches and releases a game's textures, packed sprite sheets, animations, sounds, music,
 * fonts and data files through one static entry point, load(path), which picks a loader from
 * substrings of the path and stores the resulting Asset in the current AssetGroup along with a
 * LoadState. All methods share static state: the current and global collections, the base path and
 * the default file mode. Paths starting with "bolt/" briefly switch to the global collection and
 * switch back before returning. Loads made off the core thread create no GPU textures; they queue
 * placeholders that loadPendingTextures later fills, and reloadAll rebuilds textures in place.
 * init must run before any other call.
 */
package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.dranotec.core.Tokenizer;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import com.dranotec.engine.Platform;
import com.dranotec.engine.LoadState;
import com.dranotec.a.support.AesCipher;

/**
 * A wrapper for graphics/sound/font/data assets, allowing the use of asset collections and deferred loading.
 */
public final class Asset {
    
    private static boolean ready = false;
    
    public static int defaultSize = 12;
    
    private static String basePath = "";            //The path where assets are stored.
    private static String savedBasePath;            //Residence for the basePath at the time of entering pushGlobalCollection().
    private static AssetGroup globalCollection;       //Collection for assets under 'bolt/'.
    public static AssetGroup currentCollection;      //Collection for all other assets.
    private static AssetGroup previousCollection;     //Residence for the currentCollection at the time of entering pushGlobalCollection().
    /**
     * Maps each collection name to its AssetGroup; init registers the "default" group, which load
     * also uses to find the "gfx/missing" fallback.
     */
    private static HashMap collections;             //Assorted collections of assets.
    /**
     * FIFO of paths filled by enqueue and drained one load at a time by loadNextQueued.
     */
    private static Queue pendingLoads;              //Contains a queue of paths that need to be loaded.
    /**
     * Filled by load with texture assets whose TextureTarget has no texture yet; emptied by
     * loadPendingTextures.
     */
    private static ArrayList pendingTextures;       //Contains a list of texture assets that should be loaded sometime other than on the creation thread.
    /**
     * Holds atlas texture assets queued by the packed-sheet branch of load; loadPendingTextures
     * handles these first and skips them in the plain texture list.
     */
    private static ArrayList pendingPackedTextures; //Contains a list of packed texture assets that should be loaded sometime other than on the creation thread.
    
    private static FileMode defaultFileMode;      //Determines whether assets are loaded locally, internally, or from an absolute path.
    private static FileMode savedFileMode;
    
    /**
     * Key under which the asset is stored in its collection; for files this is usually the path
     * without its extension.
     */
    private String name;
    /**
     * File path including extension, or a marker text for manual assets; loadPendingTextures
     * rewrites it to the extension it actually loads.
     */
    private String path;
    private AssetType type;
    /**
     * Layout depends on type: TEXTURE holds a TextureTarget at 0, SPRITE a Sprite, SFX and MUSIC
     * the audio object then a Float duration, FONT a FontHelper then its Texture, DATA the raw
     * file text, OBJECT the deserialized items.
     */
    private List items;
    /**
     * Set on failed loads and placeholders, and on textures awaiting reloadAll; "gfx/missing"
     * keeps it set so reloadAll does not pick it up for rebuilding.
     */
    private boolean needsReload;
    /**
     * True for a region cut from a sprite sheet; atlas then points to the sheet's texture asset,
     * whose texture reloadAll copies into this region.
     */
    private boolean isPackedSprite;
    private Asset atlas;
    /**
     * Set only when the first deserialized item of a data file is a HeaderLoader; that item is
     * then kept out of items.
     */
    private HeaderLoader header;
    /**
     * Set when the data file text carried the encoded prefix and was decrypted before parsing.
     */
    private boolean encoded;
    
    /**
     * Private; instances come only from load, loadData, createManual and registerManual, each
     * starting with an empty item list and no flags.
     */
    private Asset(String name, String path, AssetType type) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.items = new ArrayList();
        this.needsReload = false;
        this.isPackedSprite = false;
        this.atlas = null;
        this.header = null;
        this.encoded = false;
    }
    
    public final String getName() { return name; }
    private String getPath() { return path; }
    public final AssetType getType() { return type; }
    public final boolean isNeedsReload() { return needsReload; }
    public void markNeedsReload() { needsReload = true; }
    private boolean isPackedSprite() { return isPackedSprite; }
    private Asset getAtlas() { return atlas; }
    private boolean hasHeader() { return header != null; }
    private HeaderLoader getHeader() { return header; }
    private boolean isEncoded() { return encoded; }
    
    public final int getItemCount() {
        return this.items.size();
    }
    
    /**
     * Out-of-range indexes give null instead of throwing, e.g. getItem(0) on a failed "bad_snd"
     * placeholder, which has no items, returns null.
     */
    public final Object getItem(int n) {
        if (n >= 0 && n < items.size()) {
            return items.get(n);
        }
        else {
            return null;
        }
    }
    
    /**
     * Builds the global group and a "default" group that becomes current, picks the base path and
     * file mode for the platform, and creates the queues. Engine.platform must already be set. The
     * final load of "gfx/missing" has to come last because load reads every field set above, and
     * that texture is the fallback returned by failed graphics loads.
     */
    public static void init() {
        globalCollection = new AssetGroup("global");
        currentCollection = new AssetGroup("default");
        previousCollection = null;
        collections = new HashMap();
        collections.put("default", currentCollection);
        
        if (Engine.platform == Platform.ANDROID) {
            basePath = "resources/";
        }
        else  {
            try {
                // The working directory with forward slashes and a trailing slash, e.g.
                // "C:\games\demo" becomes "C:/games/demo/"; the base path is only prefixed to
                // files in ABSOLUTE mode.
                basePath = System.getProperty("user.dir").replace("\\", "/") + "/";
            } catch (Exception e) {
                basePath = "";
            }
        }
        
        savedBasePath = "";
        
        // RELATIVE resolves through Gdx.files.local; Android switches to INTERNAL so files come
        // from the packaged assets.
        defaultFileMode = FileMode.RELATIVE;
        if (Engine.platform == Platform.ANDROID) {
            defaultFileMode = FileMode.INTERNAL;
        }
        
        pendingLoads = new LinkedList();
        pendingTextures = new ArrayList();
        pendingPackedTextures = new ArrayList();
        
        //Missing texture image.
        load("gfx/missing");
    }
    
    /**
     * Only ABSOLUTE mode prefixes basePath; local and internal handles take the path as given.
     */
    private static FileHandle resolveFile(String path) {
        switch (defaultFileMode) {
            case RELATIVE:
                return Gdx.files.local(path);
            case ABSOLUTE:
                return Gdx.files.absolute(basePath + path);
            case INTERNAL:
                return Gdx.files.internal(path);
        }
        return null;
    }
    
    /**
     * Same mapping as resolveFile but with an explicit mode, so loadData and the sprite.dat probes
     * can override the default.
     */
    private static FileHandle resolveFileInMode(String path, FileMode mode) {
        switch (mode) {
            case RELATIVE:
                return Gdx.files.local(path);
            case ABSOLUTE:
                return Gdx.files.absolute(basePath + path);
            case INTERNAL:
                return Gdx.files.internal(path);
        }
        return null;
    }
    
    /**
     * A duplicate name is logged and ignored, so the existing group and its assets stay in place.
     */
    private static void addCollection(String name) {
        if (!collections.containsKey(name)) {
            AssetGroup ag = new AssetGroup(name);
            collections.put(name, ag);
        }
        else {
            Log.log("Warning: Attempt to add duplicate asset collection: " + name);
        }
    }
    
    /**
     * Unloads every asset in the group. If it was the current group, currentCollection becomes
     * null and load returns null until another group is made current.
     */
    private static void removeCollection(String name) {
        AssetGroup ag;
        if ((ag = (AssetGroup)collections.get(name)) != null) {
            collections.remove(name);
            ag.unloadAll();
            if (currentCollection == ag) {
                currentCollection = null;
            }
        }
    }
    
    /**
     * An unknown name is logged and leaves the current collection unchanged.
     */
    private static void setCurrentCollection(String name) {
        AssetGroup ag;
        if ((ag = (AssetGroup)collections.get(name)) != null) {
            currentCollection = ag;
        }
        else {
            Log.log("Warning: No such asset collection: " + name);
        }
    }
    
    private static String getCurrentCollectionName() {
        if (currentCollection != null) return currentCollection.getName();
        return "";
    }
    
    //Returns the load state for a given asset.
    public static LoadState getLoadState(String path) {
        return currentCollection.getState(path);
    }
    
    /**
     * Flags every texture in the current collection and rebuilds them in passes. Plain textures
     * are re-read from disk in the first pass. A packed sprite waits until its atlas has been
     * reloaded and then shares the atlas texture, so it may need a later pass. The loop ends when
     * the list is empty or a pass reloads nothing. lastReloaded starts at -1 so the first pass
     * always runs.
     */
    public static void reloadAll() {
        ArrayList toReload = new ArrayList();
        ArrayList toRemove = new ArrayList();
        int lastReloaded = -1;
        Asset a;
        String path;
        boolean success;
        
        for (String n : (ArrayList<String>)currentCollection.getAssetNames()) {
            // Names come from the collection, so load returns the cached asset; textures already
            // flagged, such as "gfx/missing", are left out.
            if ((a = Asset.load(n)).type == AssetType.TEXTURE && !a.needsReload) {
                a.needsReload = true;
                toReload.add(a);
            }
        }
        
        while (toReload.size() > 0) {
            System.err.println("TO RELOAD: " + toReload.size());
            
            // A previous pass that removed nothing means the rest are waiting on atlases that will
            // not be cleared, so the leftovers are printed and the loop stops instead of spinning.
            if (lastReloaded == 0) {
                System.err.println("NOTHING WAS RELOADED! CONTENTS OF to_remove:");
                for (int i = 0; i < toReload.size(); i++) {
                    System.err.println(toReload.get(i));
                }
                
                break;
            }
            
            for (Asset asset : (ArrayList<Asset>)toReload) {
                a = asset;
                if (a.needsReload) {
                    success = false;
                    if (a.isPackedSprite) {
                        //Packed sprites take the texture of their atlas once it has been reloaded.
                        if (!a.atlas.needsReload) {
                            TextureTarget tt;
                            tt = (TextureTarget)a.getItem(0);
                            tt.setTexture(((TextureTarget)a.atlas.getItem(0)).getTexture());
                            a.needsReload = false;
                            success = true;
                        }
                    }
                    else {
                        String name = a.name;
                        TextureTarget ft2 = (TextureTarget)a.getItem(0);
                        path = a.path;
                        Texture tex3 = null;
                        if (Engine.platform == Platform.ANDROID || Engine.platform == Platform.OUYA || Engine.platform == Platform.HTML5) {
                            tex3 = new Texture(Gdx.files.internal(path));
                        }
                        else if (Engine.platform == Platform.DESKTOP) {
                            tex3 = new Texture(resolveFile(path));
                        }
                        
                        // Linear filtering for everything except "gfx/pixel"; if the display is
                        // not ready, nearest filtering then overrides either choice.
                        if (!name.equals("gfx/pixel")) {
                            tex3.setFilter(TextureFilter.Linear, TextureFilter.Linear);
                        }
                        if (!Display.isReady()) {
                            tex3.setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
                        }
                        
                        // The old texture is disposed before the swap, so the TextureTarget object
                        // held by callers stays valid and only its texture changes.
                        ft2.dispose();
                        ft2.setTexture(tex3);
                        
                        // The fallback texture stays flagged, matching how load creates it.
                        if (name.equals("gfx/missing")) {
                            a.needsReload = true;
                        }
                        else {
                            a.needsReload = false;
                        }
                        
                        success = true;
                        Log.log(LogLevel.MAJOR, "Reloaded texture asset: "+name);
                    }
                    // Only handled assets are queued for removal; a packed sprite whose atlas is
                    // still pending stays for the next pass.
                    if (success) toRemove.add(a);
                }
            }
            
            // Removal happens after the scan so the list is not changed while it is being
            // iterated.
            for (Asset asset : (ArrayList<Asset>)toRemove) {
                toReload.remove(asset);
            }
            lastReloaded = toRemove.size();
            toRemove.clear();
        }
    }
    
    /**
     * Saves one level of collection and base path, so a second push before popCollection
     * overwrites the saved values. In modes other than ABSOLUTE, the base path is reset to the
     * working directory. load performs the same switch inline for "bolt/" paths.
     */
    private static void pushGlobalCollection() {
        previousCollection = currentCollection;
        currentCollection = globalCollection;
        
        savedBasePath = basePath;
        if (defaultFileMode != FileMode.ABSOLUTE) {
            basePath = System.getProperty("user.dir").replace("\\", "/") + "/";
        }
    }
    
    private static void popCollection() {
        currentCollection = previousCollection;
        previousCollection = null;
        basePath = savedBasePath;
    }
    
    /**
     * Backslashes become slashes, then the current and then the global collection are checked for
     * a cached copy. After that the path is routed by substring: "gfx/", "snd/", "fnt/", and
     * finally data prefixes. Every branch that returns first undoes the "bolt/" collection switch.
     * Failures dispatch an ERROR event and usually return a placeholder, the missing texture or
     * null rather than throwing.
     */
    public static Asset load(String path) {
        path = path.replace("\\", "/");
        
        boolean calledFromBolt;
        boolean usePending = false;
        if (currentCollection == null) {
            Log.log("No asset collection set!");
            return null;
        }
        else if (currentCollection.hasAsset(path)) {
            return currentCollection.getAsset(path);
        }
        else if (globalCollection.hasAsset(path)) {
            return globalCollection.getAsset(path);
        }
        
        // On any thread other than the core thread, textures are not created here; placeholders
        // are queued for loadPendingTextures.
        usePending = !Engine.isCoreThread(Thread.currentThread());
        
        // Assignment inside the condition: calledFromBolt is true only for "bolt/" paths while the
        // global collection is not already current, so a nested "bolt/" load does not overwrite
        // the saved previous collection.
        if (calledFromBolt = path.startsWith("bolt/") && currentCollection != globalCollection) {
            previousCollection = currentCollection;
            currentCollection = globalCollection;

            savedBasePath = basePath;
            if (defaultFileMode != FileMode.ABSOLUTE) {
                basePath = System.getProperty("user.dir").replace("\\", "/") + "/";
            }
        }
        
        LoadState state;
        // PARTIAL is set while a data file is being deserialized; returning null here stops a
        // nested load of the same path from recursing.
        if ((state = currentCollection.getState(path)) == LoadState.PARTIAL) {
            return null;
        }
        else if (state == LoadState.LOADED) {
            // LOADED without a cached entry happens after failed sound or graphics loads, which
            // set the state without storing the asset; loading simply tries again.
            System.err.println("Warning: Asset should be loaded but isn't in asset collection! ("+path+")");
        }
        
        Engine.requestStep();
        
        // indexOf matches anywhere in the path, so "bolt/gfx/logo" is also a graphics path; "gfx/"
        // is tested before the sound, font and data prefixes.
        if (path.indexOf("gfx/") != -1) {
            //Load a pixel texture.
            
            if (path.indexOf("packed.txt") != -1) {
                //SPRITE SHEET
                
                Asset texAsset = null;
                //Only create asset once.
                texAsset = load(path.substring(0, path.lastIndexOf(".")));
                
                // Off the core thread, the recursive load has already queued the atlas in
                // pendingTextures with no texture; listing it here as well lets
                // loadPendingTextures rebuild the sheet and re-read this description.
                if (usePending) {
                    pendingPackedTextures.add(texAsset);
                    if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                        Log.log(LogLevel.MINOR, "Postponing loading of texture atlas asset: "+path);
                    }
                }
                
                TextureTarget ft = (TextureTarget)texAsset.items.get(0);
                // The texture is null when deferred, so the size stays -1 and the UV cache below
                // is skipped.
                Texture b = ft.getTexture();
                
                float tw = -1;
                float th = -1;
                
                if (b != null) {
                    tw = b.getWidth();
                    th = b.getHeight();
                }
                
                // loadData stores the raw description under the name without ".txt", the same key
                // as the atlas texture, which is why the texture asset is stored again at the end
                // of this branch.
                Asset pack = loadData(path, defaultFileMode);
                
                String raw = (String)pack.getItem(0);
                
                // Each description line gives a sprite name, a second token that is read and
                // discarded, then cropX, cropY, width and height in pixels.
                Tokenizer lines = new Tokenizer(raw);
                lines.setDelimiter("\r\n");
                ArrayList names = new ArrayList();
                
                while (lines.hasNext()) {
                    String line = lines.next();
                    Tokenizer td = new Tokenizer(line);
                    td.setDelimiter(" ");
                    
                    String sn = td.next();
                    names.add(sn);
                    td.next();
                    
                    Asset asset;
                    TextureTarget tt;
                    boolean createNew;
                    // An existing asset keeps its TextureTarget and only gets the new texture. For
                    // an animated asset, the Sprite's current region is used, so references held
                    // elsewhere stay valid.
                    if (createNew = !currentCollection.hasAsset(sn)) {
                        asset = new Asset(sn, sn + ".png", AssetType.TEXTURE);
                        tt = new TextureTarget(sn, b);
                    }
                    else {
                        asset = currentCollection.getAsset(sn);
                        if (asset.getItem(0) instanceof TextureTarget) {
                            tt = (TextureTarget)asset.getItem(0);
                            tt.setTexture(b);
                        }
                        else {
                            tt = ((Sprite)asset.getItem(0)).getCurrentRegion();
                            tt.setTexture(b);
                        }
                    }
                    
                    tt.cropX = td.nextInt();
                    tt.cropY = td.nextInt();
                    tt.overrideWidth = td.nextInt();
                    tt.overrideHeight = td.nextInt();
                    
                    //Cache the UV coordinates.
                    if (!usePending) {
                        // Normalised edges from the atlas size: with a 256x128 atlas and a 16x16
                        // crop at (32,0), x = 0.125, y = 0, scaleX = 48/256 = 0.1875 and alpha =
                        // 16/128 = 0.125. The other fields copy these values.
                        tt.x = tt.cropX / tw + 0.0F;
                        tt.y = tt.cropY / th + 0.0F;
                        tt.scaleX = (tt.cropX + tt.overrideWidth) / tw;
                        tt.rotation = tt.y;
                        tt.scaleY = tt.scaleX;
                        tt.alpha = (tt.cropY + tt.overrideHeight) / th;
                        
                        tt.skew = tt.x;
                        tt.zoom = tt.alpha;
                    }
                    
                    
                    // Recording the atlas lets reloadAll hand the rebuilt sheet texture to this
                    // sprite.
                    asset.isPackedSprite = true;
                    asset.atlas = texAsset;
                    
                    if (createNew) {
                        asset.items.add(tt);
                    }
                    
                    // Replaces any previous entry under this sprite name and marks it LOADED.
                    currentCollection.putAsset(sn, asset);
                    currentCollection.setState(sn, LoadState.LOADED);
                    
                    if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                        Log.log(LogLevel.MINOR, "Loaded packed texture asset: "+path+"::"+sn);
                    }
                }
                
                //Now attempt to load any animation data.
                Asset anim_data;
                // Second pass: any sprite with a "<name>/sprite.dat" file becomes a SPRITE asset
                // that replaces its TEXTURE entry. readString throws when the file is absent,
                // which leaves spriteData false.
                FileHandle fh = null;
                boolean spriteData = false;
                for (String s : (ArrayList<String>)names) {
                    spriteData = false;
                    try {
                        fh = resolveFileInMode(s + "/sprite.dat", defaultFileMode);
                        fh.readString();
                        spriteData = true;
                    } catch (Exception e) {
                        
                    }
                    
                    if (spriteData) {
                        try {
                            anim_data = loadData(s + "/sprite.dat", defaultFileMode);
                            // loadData does not throw on a read error; its needsReload placeholder
                            // is turned into an exception here so the failure path runs.
                            if (anim_data.needsReload) {
                                throw new Exception();
                            }
                            Sprite sp = Sprite.load((String)anim_data.getItem(0));
                            if (sp != null) {
                                Asset asset = new Asset(s, s, AssetType.SPRITE);
                                
                                asset.items.add(sp);
                                sp.setAsset(asset);
                                
                                currentCollection.putAsset(s, asset);
                                currentCollection.setState(s, LoadState.LOADED);
                                
                                if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                                    Log.log(LogLevel.MINOR, "Loaded animation for packed graphics asset: "+s);
                                }
                            }
                            else {
                                throw new Exception();
                            }
                        } catch (Exception e) {
                            
                            // A failed animation keeps the plain texture entry for that sprite and
                            // moves on to the next name; nothing is returned from here.
                            if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                                Log.log(LogLevel.MAJOR, "Packed graphics asset had an animation defined, but failed to load it: "+s+" in "+path+", default_file_mode = "+defaultFileMode);
                            }
                            System.err.println("ERROR DATA");
                            e.printStackTrace();
                            
                            Event.dispatch(new Event(null, EventType.ERROR, "graphics_load_fail", ErrorInfo.forKey("graphics_load_fail")));
                            currentCollection.setState(s, LoadState.LOADED);
                            System.err.println("RETURNING MISSING ASSET " + ((AssetGroup)collections.get("default")).getAsset("gfx/missing"));
                            
                        }
                        
                    }
                }
                
                // Restores the atlas texture under its name, replacing the raw description that
                // loadData put under the same key.
                currentCollection.putAsset(texAsset.name, texAsset);
                currentCollection.setState(texAsset.name, LoadState.LOADED);
                if (calledFromBolt) {
                    currentCollection = previousCollection;
                    previousCollection = null;
                    basePath = savedBasePath;
                }
                return texAsset;
                
            }
            else {
                // A "<path>/sprite.dat" file marks the path as an animation; throwing below jumps
                // straight to the catch that loads it.
                boolean spriteData = false;
                //Check if there's an animation associated with this.
                try {
                    FileHandle fh = resolveFileInMode(path + "/sprite.dat", defaultFileMode);
                    fh.readString();
                    spriteData = true;
                } catch (Exception e) {
                    
                }
                
                //Create the display asset.
                String extension = ".png";
                boolean triedOneOption = false;
                try {
                    
                    if (spriteData) {
                        // This message does not contain "OpenGL context", so control reaches the
                        // animation loader in the catch below.
                        throw new Exception("It's an animation.");
                    }
                    
                    // First pass uses ".png"; a failure switches to ".jpg" and retries once, then
                    // rethrows to the outer catch.
                    while (true) {
                        try {
                            FileHandle fh = null;
                            Texture b = null;
                            Asset asset = new Asset(path, path + extension, AssetType.TEXTURE);
                            // On the core thread the texture is built now; otherwise b stays null
                            // and loadPendingTextures fills it in.
                            if (!usePending) {
                                if (Engine.platform == Platform.ANDROID || Engine.platform == Platform.OUYA || Engine.platform == Platform.HTML5) {
                                    fh = Gdx.files.internal(path+extension);
                                }
                                else if (Engine.platform == Platform.DESKTOP) {
                                    fh = resolveFile(path+extension);
                                }
                                b = new Texture(fh);
                                
                                if (!path.equals("gfx/pixel")) {
                                    b.setFilter(TextureFilter.Linear, TextureFilter.Linear);
                                }
                                if (!Display.isReady()) {
                                    b.setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
                                }
                            }
                            else {
                                pendingTextures.add(asset);
                                if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                                    Log.log(LogLevel.MINOR, "Postponing loading of texture asset: "+path);
                                }
                            }
                            
                            asset.items.add(new TextureTarget(path, b));
                            
                            currentCollection.putAsset(path, asset);
                            // The fallback texture is flagged so reloadAll's selection skips it.
                            if (path.equals("gfx/missing")) {
                                asset.needsReload = true;
                            }
                            currentCollection.setState(path, LoadState.LOADED);
                            if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                                Log.log(LogLevel.MINOR, "Loaded texture asset: "+path);
                            }
                            if (calledFromBolt) {
                                currentCollection = previousCollection;
                                previousCollection = null;
                                basePath = savedBasePath;
                            }
                            return asset;
                        } catch (Exception e2) {
                            //Fall back to a .jpg once before giving up.
                            if (!triedOneOption) {
                                triedOneOption = true;
                                extension = ".jpg";
                                continue;
                            }
                            
                            throw e2;
                        }
                    }
                } catch (Exception e) {
                    // Texture creation without a GL context fails with a message naming "OpenGL
                    // context". The asset is then stored with an empty TextureTarget and queued
                    // like an off-thread load. The extension may already be ".jpg" here;
                    // loadPendingTextures picks the file again.
                    if (e.getMessage().indexOf("OpenGL context") != -1) {
                        Asset asset = new Asset(path, path + extension, AssetType.TEXTURE);
                        TextureTarget ft = new TextureTarget(path, null);
                        asset.items.add(ft);
                        currentCollection.putAsset(path, asset);
                        if (path.equals("gfx/missing")) {
                            asset.needsReload = true;
                        }
                        currentCollection.setState(path, LoadState.LOADED);
                        pendingTextures.add(asset);
                        if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                            Log.log(LogLevel.MINOR, "Postponing loading of texture asset: "+path);
                        }
                        if (calledFromBolt) {
                            currentCollection = previousCollection;
                            previousCollection = null;
                            basePath = savedBasePath;
                        }
                        return asset;
                    }
                    else {
                        // Reached for animations and for real texture failures. If sprite.dat
                        // cannot be loaded either, both stack traces are printed and the missing
                        // texture is returned.
                        try {
                            Asset anim_data = loadData(path + "/sprite.dat", defaultFileMode);
                            if (anim_data.needsReload) {
                                throw new Exception();
                            }
                            Sprite sp = Sprite.load((String)anim_data.getItem(0));
                            
                            if (sp == null) {
                                throw new Exception();
                            }
                            
                            Asset asset = new Asset(path, path, AssetType.SPRITE);
                            
                            asset.items.add(sp);
                            sp.setAsset(asset);
                            
                            currentCollection.putAsset(path, asset);
                            currentCollection.setState(path, LoadState.LOADED);
                            
                            if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                                Log.log(LogLevel.MINOR, "Loaded animation asset: "+path);
                            }
                            if (calledFromBolt) {
                                currentCollection = previousCollection;
                                previousCollection = null;
                                basePath = savedBasePath;
                            }
                            
                            return asset;
                        } catch (Exception e2) {
                            if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                                Log.log(LogLevel.MAJOR, "Failed to load graphics asset: " + path+", default_file_mode = "+defaultFileMode);
                            }
                            System.err.println("ERROR 2 DATA");
                            e2.printStackTrace();
                            
                            System.err.println("ERROR 1 DATA");
                            e.printStackTrace();
                            
                            Event.dispatch(new Event(null, EventType.ERROR, "graphics_load_fail", ErrorInfo.forKey("graphics_load_fail")));
                            // LOADED is recorded without storing anything under this path, so a
                            // later load prints the warning and tries again.
                            currentCollection.setState(path, LoadState.LOADED);
                            System.err.println("RETURNING MISSING ASSET " + ((AssetGroup)collections.get("default")).getAsset("gfx/missing"));
                            if (calledFromBolt) {
                                currentCollection = previousCollection;
                                previousCollection = null;
                                basePath = savedBasePath;
                            }
                            // The fallback is looked up in the "default" group, where init loaded
                            // it, whatever collection is current.
                            return ((AssetGroup)collections.get("default")).getAsset("gfx/missing");
                        }
                    }
                }
            }
        }
        else if (path.indexOf("snd/") != -1) {
            String pathExt = path + ".ogg";
            
            // Paths containing "snd/sfx/" become Sound effects; any other "snd/" path is treated
            // as streamed Music. Both use ".ogg".
            if (path.indexOf("snd/sfx/") != -1) {
                try {
                    Sound sound = null;
                    if (Engine.platform == Platform.ANDROID || Engine.platform == Platform.OUYA || Engine.platform == Platform.HTML5) {
                        sound = Gdx.audio.newSound(Gdx.files.internal(pathExt));
                        if (Engine.platform != Platform.HTML5) {
                            //Play the sound silently until it is ready, giving up after 10 attempts.
                            long buildup = 0;
                            int count = 0;
                            
                            while (true) {
                                if ((buildup = sound.play(0.01f)) != -1) {
                                    sound.stop();
                                    break;
                                }
                                
                                count++;
                                if (count >= 10) {
                                    Log.log(LogLevel.MAJOR, "Reached retry threshold for loading sound "+path+", aborting.");
                                    break;
                                }
                                
                                try {
                                    Thread.sleep(50);
                                } catch (Exception ex) {
                                    
                                }
                            }
                        }

                    }
                    else if (Engine.platform == Platform.DESKTOP) {
                        sound = Gdx.audio.newSound(resolveFile(pathExt));
                    }

                    Asset asset = new Asset(path, pathExt, AssetType.SFX);

                    asset.items.add(sound);

                    // "<path>.txt" holds the length as text, e.g. "2.5" becomes 2.5f in item 1.
                    // loadData stores that text under the same key as this sound, and the putAsset
                    // below replaces it. A missing file yields "BAD ASSET!", which parseFloat
                    // rejects, sending control to the catch.
                    Asset dt = loadData(path + ".txt", defaultFileMode);
                    float duration = Float.parseFloat((String)dt.items.get(0));

                    asset.items.add(duration);

                    currentCollection.putAsset(path, asset);
                    currentCollection.setState(path, LoadState.LOADED);

                    if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                        Log.log(LogLevel.MINOR, "Loaded sound effect asset: "+path);
                    }
                    if (calledFromBolt) {
                        currentCollection = previousCollection;
                        previousCollection = null;
                        basePath = savedBasePath;
                    }
                    return asset;
                } catch (Exception e) {
                    if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                        Log.log(LogLevel.MAJOR, "Failed to load sound effect asset: " + path+", default_file_mode = "+defaultFileMode);
                    }
                    e.printStackTrace();
                    Event.dispatch(new Event(null, EventType.ERROR, "sound_load_fail", ErrorInfo.forKey("sound_load_fail")));
                    // The placeholder is returned but not stored. Any entry under the path, such
                    // as the duration text loadData just stored, is removed, and the state is set
                    // to LOADED.
                    Asset asset = new Asset("bad_snd", "bad_snd", AssetType.SFX);
                    if (currentCollection.hasAsset(path)) currentCollection.unloadAsset(path);
                    asset.needsReload = true;
                    currentCollection.setState(path, LoadState.LOADED);
                    if (calledFromBolt) {
                        currentCollection = previousCollection;
                        previousCollection = null;
                        basePath = savedBasePath;
                    }
                    return asset;
                }
            }
            else {
                //Load music.
                //Assume music is an ogg file.
                pathExt = path + ".ogg";
                try {
                    Music music = null;
                    if (Engine.platform == Platform.ANDROID || Engine.platform == Platform.OUYA || Engine.platform == Platform.HTML5) {
                        music = Gdx.audio.newMusic(Gdx.files.internal(pathExt));
                    }
                    else if (Engine.platform == Platform.DESKTOP) {
                        music = Gdx.audio.newMusic(resolveFile(pathExt));
                    }

                    Asset asset = new Asset(path, pathExt, AssetType.MUSIC);

                    asset.items.add(music);

                    // Same duration file and key handling as sound effects: parse failure or a
                    // missing file leads to the catch below.
                    Asset dt = loadData(path + ".txt", defaultFileMode);
                    float duration = Float.parseFloat((String)dt.items.get(0));

                    asset.items.add(duration);

                    currentCollection.putAsset(path, asset);
                    currentCollection.setState(path, LoadState.LOADED);

                    if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                        Log.log(LogLevel.MINOR, "Loaded music asset: "+path);
                    }
                    if (calledFromBolt) {
                        currentCollection = previousCollection;
                        previousCollection = null;
                        basePath = savedBasePath;
                    }
                    return asset;
                } catch (Exception e) {
                    if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                        Log.log(LogLevel.MAJOR, "Failed to load music asset: "+ path+", default_file_mode = "+defaultFileMode);
                    }
                    e.printStackTrace();
                    Event.dispatch(new Event(null, EventType.ERROR, "sound_load_fail", ErrorInfo.forKey("sound_load_fail")));
                    // Same placeholder handling as a failed sound effect, typed MUSIC.
                    Asset asset = new Asset("bad_snd", "bad_snd", AssetType.MUSIC);
                    if (currentCollection.hasAsset(path)) currentCollection.unloadAsset(path);
                    asset.needsReload = true;
                    currentCollection.setState(path, LoadState.LOADED);
                    if (calledFromBolt) {
                        currentCollection = previousCollection;
                        previousCollection = null;
                        basePath = savedBasePath;
                    }
                    return asset;
                }

            }

        }
        else if (path.indexOf("fnt/") != -1) {
            // A font needs "<path>.png" and "<path>.fnt"; item 0 is the FontHelper and item 1 the
            // page texture. Unlike plain textures, this texture gets no "gfx/pixel" exception to
            // linear filtering.
            try {
                String pathExt = path + ".fnt";
                
                Texture b = null;
                
                if (Engine.platform == Platform.ANDROID || Engine.platform == Platform.OUYA || Engine.platform == Platform.HTML5) {
                    b = new Texture(Gdx.files.internal(path+".png"));
                }
                else if (Engine.platform == Platform.DESKTOP) {
                    b = new Texture(resolveFile(path+".png"));
                }
                
                b.setFilter(TextureFilter.Linear, TextureFilter.Linear);
                
                if (!Display.isReady()) {
                    b.setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
                }
                
                BitmapFont f = null;
                
                if (Engine.platform == Platform.ANDROID || Engine.platform == Platform.OUYA || Engine.platform == Platform.HTML5) {
                    f = new BitmapFont(Gdx.files.internal(pathExt), new TextureRegion(b), false);
                }
                else if (Engine.platform == Platform.DESKTOP) {
                    f = new BitmapFont(resolveFile(pathExt), new TextureRegion(b), false);
                }
                
                FontHelper dft = new FontHelper(f);
                Asset asset = new Asset(path, pathExt, AssetType.FONT);
                
                asset.items.add(dft);
                asset.items.add(b);
                
                currentCollection.putAsset(path, asset);
                currentCollection.setState(path, LoadState.LOADED);
                if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                    Log.log(LogLevel.MINOR, "Loaded font asset: "+path);
                }
                if (calledFromBolt) {
                    currentCollection = previousCollection;
                    previousCollection = null;
                    basePath = savedBasePath;
                }
                return asset;
            } catch (Exception e) {
                if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                    Log.log(LogLevel.MAJOR, "Failed to load font asset: "+path+", default_file_mode = "+defaultFileMode);
                }
                ErrorInfo ei = ErrorInfo.forKey("font_load_fail");
                ei.addNote(ErrorInfo.stackTraceToString(e));
                Event.postWithData(null, EventType.ERROR, "font_load_fail", ei);
            }
        }
        // A separate if, not part of the chain above, so a failed font also reaches it; graphics
        // and sound branches return before this point.
        if (path.indexOf("dat/") != -1 || path.indexOf("lvl/") != -1 || path.indexOf("EXTERNAL::") != -1 || path.indexOf("ABSOLUTE::") != -1) {
            Asset fd = null;
            String revertPath = null;
            
            // "EXTERNAL::" is stripped and the file read from local storage on Android, otherwise
            // from basePath plus the path.
            if (path.indexOf("EXTERNAL::") != -1) {
                path = path.replace("EXTERNAL::","");
                if (Engine.platform == Platform.ANDROID) {
                    fd = loadData(path+".dat", FileMode.RELATIVE);
                }
                else {
                    fd = loadData(path+".dat", FileMode.ABSOLUTE);
                }
            }
            else if (path.indexOf("ABSOLUTE::") != -1) {
                // For "ABSOLUTE::" the base path is cleared so the stripped path is used as given,
                // then restored from revertPath after loading.
                revertPath = basePath;
                basePath = "";
                path = path.replace("ABSOLUTE::", "");
                if (Engine.platform == Platform.ANDROID) {
                    fd = loadData(path+".dat", FileMode.RELATIVE);
                }
                else {
                    fd = loadData(path+".dat", FileMode.ABSOLUTE);
                }
            }
            else {
                // e.g. "dat/level1" reads "dat/level1.dat"; loadData stores it under "dat/level1",
                // and that same object is retyped OBJECT below.
                fd = loadData(path + ".dat", defaultFileMode);
            }
            
            fd.type = AssetType.OBJECT;
            
            //Retrieve the raw contents of the asset.
            if (!fd.needsReload) {
                String o = (String)fd.items.get(0);
                //Encoded files start with "E&*"; the key follows the last 'D', reversed.
                if (o.length() > 4 && o.substring(0, 3).equals("E&*")) {
                    int ts = o.lastIndexOf('D');
                    String dt = AesCipher.decrypt(o.substring(4, ts), new StringBuilder(o.substring(ts + 1, o.length())).reverse().toString());
                    o = dt;
                    fd.encoded = true;
                }
                // The raw text is removed so items holds only the deserialized objects.
                fd.items.clear();
                
                // The text is wrapped in one outer tag so that each string from next is one
                // serialized item.
                TagDataReader td = new TagDataReader("<N> "+o+" </N>");
                int index = 0;
                
                // PARTIAL while items are being built makes a nested load of this path return null
                // instead of recursing.
                currentCollection.setState(path, LoadState.PARTIAL);
                
                while (td.hasNext()) {
                    o = td.next();
                    
                    Log.log(LogLevel.VERBOSE, "Deserializing item "+index+" in asset "+path);
                    Object obj = DataFiles.loadObject(o);
                    
                    //First item may either be data or a header definition.
                    if (index == 0 && obj instanceof HeaderLoader) {
                        fd.header = (HeaderLoader)obj;
                    }
                    else {
                        fd.items.add(obj);
                    }
                    
                    // A null result is still added to items, keeping indexes aligned, but flags
                    // the asset for reload.
                    if (obj == null) {
                        fd.needsReload = true;
                        Log.log("Asset: problem deserializing data. ("+path+")");
                    }
                    index++;
                }
            }

            currentCollection.setState(path, LoadState.LOADED);
            
            if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                Log.log(LogLevel.MINOR, "Loaded object asset: "+path);
            }
            
            // The ABSOLUTE base path is restored before the "bolt/" restore, which sets basePath
            // from its own saved value.
            if (revertPath != null) {
                basePath = revertPath;
            }
            if (calledFromBolt) {
                currentCollection = previousCollection;
                previousCollection = null;
                basePath = savedBasePath;
            }
            return fd;
            
        }
        else {
            // Paths matching no known prefix are logged, reported as an event, and yield null.
            System.err.println("Bad asset path: "+path+", default_file_mode = "+defaultFileMode);
            Log.log("Bad asset path: "+path+", default_file_mode = "+defaultFileMode);
            Event.dispatch(new Event(null, EventType.ERROR, "bad_asset_path", ErrorInfo.forKey("bad_asset_path")));
            if (calledFromBolt) {
                currentCollection = previousCollection;
                previousCollection = null;
                basePath = savedBasePath;
            }
            
            return null;
        }
    }
    
    /**
     * Returns a cached asset from the current collection; otherwise returns null. The "no_xdata"
     * error is dispatched only when DataFiles.objectCache is null.
     */
    private static Asset getXData(String path) {
        if (currentCollection.hasAsset(path)) {
            return currentCollection.getAsset(path);
        }
        
        LoadState state;
        if ((state = currentCollection.getState(path)) == LoadState.PARTIAL) {
            return null;
        }
        else if (state == LoadState.LOADED) {
            System.err.println("Warning: Asset should be loaded but isn't in asset collection! ("+path+")");
        }
        Engine.requestStep();
        
        if (DataFiles.objectCache != null) {
            return null;
        }
        Event.dispatch(new Event(null, EventType.ERROR, "no_xdata", ErrorInfo.forKey("no_xdata")));
        return null;
    }
    
    //Load a string of external data.
    //The name is (relative)path before the extension.
    public static Asset loadData(String path, FileMode forceMode) {
        Asset asset = null;
        try {
            String name = path.substring(0, path.lastIndexOf("."));
            
            String s = resolveFileInMode(path, forceMode).readString();

            asset = new Asset(name, path, AssetType.DATA);
            asset.items.add(s);
            currentCollection.putAsset(asset.name, asset);
            currentCollection.setState(asset.name, LoadState.LOADED);
            if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                Log.log(LogLevel.MINOR, "Loaded generic asset: "+path);
            }
            return asset;
        } catch (Exception e) {
            e.printStackTrace();
            if (Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                Log.log(LogLevel.MAJOR, "Failed to load generic asset: "+path);
            }
            Event.postWithData(null, EventType.ERROR, "external_data_load_fail", ErrorInfo.forKey("external_data_load_fail"));
            String name = path.substring(0, path.lastIndexOf("."));
            asset = new Asset(name, path, AssetType.DATA);
            asset.needsReload = true;
            asset.items.add("BAD ASSET!");
            currentCollection.putAsset(asset.name, asset);
            currentCollection.setState(asset.name, LoadState.LOADED);
            return asset;
        }
    }
    
    /**
     * Reads in 256-character chunks until read returns -1. A read error dispatches
     * "file_read_fail" and returns what was read so far. The stream is closed in every case, and
     * close failures are only logged.
     */
    private static String readAll(InputStreamReader str) {
        StringBuilder sb = new StringBuilder();
        try {
            char[] cbuffer = new char[256];
            int length;
            while ((length = str.read(cbuffer)) != -1) {
                sb.append(cbuffer, 0, length);
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            
            ErrorInfo ei = ErrorInfo.forKey("file_read_fail");
            ei.addNote(sw.toString());
            Event.dispatch(new Event(null, EventType.ERROR, "file_read_fail", ei));
        }
        
        try {
            str.close();
        } catch (Exception ex) {
            Log.log("There was an error closing a stream.");
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            
            Log.log(sw.toString());
        }
        return sb.toString();
        
    }
    
    /**
     * Builds an asset around an already created object without storing it in any collection.
     */
    public static Asset createManual(String name, AssetType type, Object item) {
        Asset dt = new Asset(name, "N/A: Manual Asset!", type);
        dt.items.add(item);
        return dt;
    }
    
    /**
     * Like createManual, but stores the asset in the current collection as LOADED, replacing any
     * entry with that name.
     */
    public static Asset registerManual(String name, AssetType type, Object item) {
        Asset dt = new Asset(name, "N/A: Manual Asset!", type);
        dt.items.add(item);
        currentCollection.putAsset(name, dt);
        currentCollection.setState(name, LoadState.LOADED);
        return dt;
    }
    
    private static void enqueue(String path) {
        pendingLoads.add(path);
    }
    
    /**
     * Loads at most one path per call; queued paths already LOADED are dropped on the way. For
     * example, with [a (loaded), b, c], a is discarded, b is loaded and c stays queued.
     */
    public static void loadNextQueued() {
        String next;
        if ((next = (String)pendingLoads.poll()) != null) {
            do {
                if (currentCollection.getState(next) != LoadState.LOADED) {
                    load(next);
                    break;
                }
            } while ((next = (String)pendingLoads.poll()) != null);
        }
    }
    
    /**
     * Creates textures with GL calls, so it must run where a GL context exists. Sprite-sheet
     * atlases are done first, and their descriptions re-read so sprite UVs are computed from the
     * real size. Plain textures follow, skipping atlases already handled. Both lists are cleared
     * only after every entry is processed.
     */
    public static void loadPendingTextures() {
        for (Asset a : (ArrayList<Asset>)pendingPackedTextures) {
            String txtPath = a.name+".txt";
            // Removing any entry under the description's own path keeps the later load from
            // returning a cached copy instead of re-reading the sheet.
            currentCollection.unloadAsset(txtPath);
            Log.log(LogLevel.MINOR, "Loading pending packed texture: "+a.name);
            
            // Deferred atlases are rebuilt from ".png" whatever extension their path carried.
            a.path = DataFiles.stripExtension(a.path) + ".png";
            Texture tex = null;
            
            if (Engine.platform == Platform.ANDROID || Engine.platform == Platform.OUYA || Engine.platform == Platform.HTML5) {
                tex = new Texture(Gdx.files.internal(a.path));
                
            }
            else if (Engine.platform == Platform.DESKTOP) {
                tex = new Texture(resolveFile(a.path));
            }
                
            if (!a.name.equals("gfx/pixel")) {
                tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
            }
            if (!Display.isReady()) {
                tex.setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
            }
            
            TextureTarget ft = (TextureTarget)a.getItem(0);
            ft.setTexture(tex);
            
            //Reload the atlas description so the packed sprites pick up the new texture.
            load(a.name+".txt");
        }
        
        
        for (Asset a : (ArrayList<Asset>)pendingTextures) {
            if (pendingPackedTextures.contains(a)) continue;
            Log.log(LogLevel.MINOR, "Loading pending texture: "+a.name);
            
            a.path = DataFiles.stripExtension(a.path) + ".png";
            Texture tex = null;
            
            // Falls back to ".jpg" when no ".png" exists, matching load's own order of attempts.
            if (!(Engine.platform == Platform.DESKTOP ? resolveFile(a.path) : Gdx.files.internal(a.path)).exists()) {
                a.path = DataFiles.stripExtension(a.path) + ".jpg";
            }
            if (Engine.platform == Platform.ANDROID || Engine.platform == Platform.OUYA || Engine.platform == Platform.HTML5) {
                tex = new Texture(Gdx.files.internal(a.path));
            }
            else if (Engine.platform == Platform.DESKTOP) {
                tex = new Texture(resolveFile(a.path));
            }
            
            if (!a.name.equals("gfx/pixel")) {
                tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
            }
            if (!Display.isReady()) {
                tex.setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
            }
            
            TextureTarget ft = (TextureTarget)a.getItem(0);
            ft.setTexture(tex);
        }
        pendingPackedTextures.clear();
        pendingTextures.clear();
    }
    
    /**
     * Only the current collection is affected; global assets stay loaded.
     */
    public static void unload(String path) {
        currentCollection.unloadAsset(path);
    }
    
    private static void clearCollection() {
        currentCollection.unloadAll();
    }
    
    /**
     * Names come from the current collection only, which is the set that reloadAll walks.
     */
    public static ArrayList listNames() {
        return currentCollection.getAssetNames();
    }
    
}
