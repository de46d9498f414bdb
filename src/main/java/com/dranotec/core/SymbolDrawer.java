/*
 * Draws a list of symbols. Each symbol points by id into a SymbolLibrary object, and that object's
 * current sprite frame is drawn with the symbol's position, scale, rotation and tint. Each draw
 * first advances the library's sprites through step. It then replays a prebuilt sprite cache when
 * cacheIndex is set, or otherwise draws each symbol relative to the parent and the main camera.
 * attributeNames builds such a cache from the same symbols, with Y flipped and rotation turned
 * into degrees.
 */
package com.dranotec.core;

import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;

public class SymbolDrawer extends DrawableObject {
	protected SymbolLibrary library;
	private ArrayList symbols;
  private int cacheIndex;
	/**
	 * Default tint for symbols whose four colour channels are all 1.
	 */
	protected static BoltColor WHITE_TINT = new BoltColor(1, 1, 1, 1);
	
	public SymbolDrawer(SymbolLibrary library, ArrayList symbols) {
		super("symbol_drawer");
    this.library = library;
		this.symbols = symbols;

    // -1 means there is no cache, so draw takes the per-symbol path.
    cacheIndex = -1;
	}
  
  // Records every symbol into the engine's sprite cache.
  private void attributeNames() {
    int i;
    
    Engine.spriteCache.beginCache();
    
    Symbol symbol;
    TextureTarget region;
    Texture texture;
    float originX, originY, width, height;
    float scale;
    for (i = 0; i < symbols.size(); i++) {
      symbol = (Symbol)symbols.get(i);
    
      region = library.getObject(symbol.id).graphics.currentSprite.getCurrentRegion();
      texture = region.getTexture();
      originX = 0.5f;
      originY = 0.5f;
      width = region.getWidth3();
      height = region.getHeight3();
      
      scale = Display.uiScale;
      originX *= width * scale;
      originY *= height * scale;
      
      float outerScale = scale;
      float widthScale = scale;
      float heightScale = scale;
      // A side of exactly 1 is not scaled by uiScale: its origin is fixed at 0.5, its outer scale
      // stays 1, and the other axis's origin is divided back down by scale. Example: width 32,
      // height 1 and uiScale 2 give originX 32, then 16, and originY 0.5. The cache then gets x =
      // symbol.x - 8 and origin (8, 0.5).
      if (width == 1) {
        outerScale = 1;
        widthScale = 1;
        originX = 0.5f;
        if (height != 1) {
          originY /= scale;
        }
      }
      if (height == 1) {
        outerScale = 1;
        heightScale = 1;
        originY = 0.5f;
        if (width != 1) {
          originX /= scale;
        }
      }
      
      // Y is negated, and rotationX is turned from radians into degrees with its sign flipped.
      // With no side of 1, width 32 and scale 2 give originX 32, so x is shifted by 16 and the
      // origin passed is 16, the centre of the sprite.
      Engine.spriteCache.add(texture, symbol.x - originX / scale, -symbol.y - originY / scale, originX / widthScale, originY / heightScale, width, height, outerScale * symbol.scaleX, outerScale * symbol.scaleY, -symbol.rotationX * 180 / (float)Math.PI, region.cropX, region.cropY, region.overrideWidth, region.overrideHeight, false, false);
    }
    
    Engine.spriteCache.endCache();
  }
  
	@Override
	public final void step(float elapsedTime) {
		// The float argument becomes the update step, and Engine.elapsedTime becomes the key that
		// blocks a second update in the same frame.
		this.library.updateScale(elapsedTime, Engine.elapsedTime);
	}
	
	@Override
	public void draw(Stage stage) {
		// Sprites advance by a fixed 1/60 step on every draw, whatever the real frame time is.
		step(1.f / 60.f);
    
    // The cached path ends the other batches, begins the sprite cache and returns without drawing
    // symbols one by one.
    if (cacheIndex != -1) {
      Engine.endAllBatches();
      Engine.beginSpriteCache();
      Engine.spriteCache.draw(cacheIndex);
      return;
    } else {
      Engine.beginBatch();
    }
    
    float cameraX = Engine.mainCamera.location.getX();
    float cameraY = Engine.mainCamera.location.getY();
    float zoom = Engine.mainCamera.location.getZ();
    
		DrawableObject parent;
    float parentX, parentY;
    
		int lastObjectId = -1;
		Asset currentTexGroup = null;
		int currentTexId = 0;
    
		// The parent must be set, because its location is read directly.
		parent = (DrawableObject)getParent();
    parentX = parent.location.getX();
    parentY = parent.location.getY();
		
		Symbol symbol;
		Sprite sprite;
		for (int i = 0, n = symbols.size(); i < n; i++) {
			symbol = (Symbol)symbols.get(i);
			
			// Symbols with a frameIndex of 0 or less are not drawn.
			if (symbol.frameIndex > 0) {
				
				// The sprite lookup is reused while consecutive symbols share an id, so they all
				// use the frame index read for the first of them.
				if (symbol.id != lastObjectId) {
					lastObjectId = symbol.id;
					sprite = library.getObject(symbol.id).graphics.currentSprite;
					currentTexGroup = sprite.getAsset();
					currentTexId = sprite.getCurrentFrameIndex();
				}
				
				float[] tint = WHITE_TINT.getValues();
				
        float red = symbol.red;
				float green = symbol.green;
				float blue = symbol.blue;
				float alpha = symbol.alpha;
				
				// A new tint array is built only when some channel differs from 1.
				if (symbol.red != 1 || symbol.green != 1 || symbol.blue != 1 || symbol.alpha != 1) {
					tint = new float[] {red, green, blue, alpha};
				}
        
				// Positions are taken relative to the camera, divided by zoom, then offset by the
				// parent. Example: symbol.x 100, camera 20, zoom 2 and parent 5 give 45.
				if (currentTexGroup != null) {
					Sprite.drawFrame(
						currentTexGroup,
						currentTexId,
						
						parentX + (symbol.x - cameraX) / zoom,
						parentY + (symbol.y - cameraY) / zoom,
						
						symbol.rotationX,
						symbol.scaleX / zoom,
						symbol.scaleY / zoom,
						0,
						0,
						tint
					);
				}
			}
		}
	}
}
