package com.dranotec.core;

import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;

/**
 * CachedTileLayer
 *
 * A symbol drawer that arranges the symbols of a layer into a grid of tiles
 * and pre-renders them into sprite caches, one cache per block of tiles.
 * Symbols that do not fit the grid are drawn one by one. If no symbol fits
 * the grid, all symbols are placed into a grid of cells instead.
 *
 */
public final class CachedTileLayer extends SymbolDrawer {
	private static boolean enabled6 = false;
	
	// Tint passed when drawing frames
	private static float[] tintColor = new float[4];
	static {
		// Start completely white
		for (int i = 0; i < 4; ++i) {
			CachedTileLayer.tintColor[i] = 1.0f;
		}    		
	}	
	
	// Properties
	private int tileSize; // Width and height must be the same!
	
	// Variable declarations
	private Symbol[][] tileGrid;
	private int gridWidth;
	private int gridHeight;
	private int originX;
	private int originY;
	
	// Set when no symbol fits the tile grid
	private boolean unassignable = false;
	
	// Unassignable tiles (stragglers that are not placed in the grid)
	private ArrayList unplacedTiles;
	
	// Tile cells by x, y
	// Only used in the case of unassignable tiles (which do not work well with the tile grid).
	private Symbol[][] tileCells;
	
	// Margin added around the view bounds when culling
	private int cullMargin = 0;
	
	// Offset added to the engine's draw frame count when stamping drawn caches
	private int drawFrameOffset = 0;
	
	/**
	* Constructor, using provided symbol list.
	*
	*/
	private CachedTileLayer(SymbolLibrary library, ArrayList symbols, int tileSize, int depth, int cacheBlocks) {
		super(library, symbols);
		this.tileSize = tileSize;
				
		// Unassigned tiles in terms of array values
		this.unplacedTiles = new ArrayList(symbols);
		
		// Symbol trackers
		Symbol left = null;
		Symbol right = null;
		Symbol top = null;
		Symbol bottom = null;
		
		// Get dimension information
		for (Object obj : symbols) {
			Symbol symbol = ((Symbol)obj);
			DrawableObject drawable = library.getObject(symbol.id);
			
			// Verify block fits
			if (drawable.getScaledWidth() * symbol.scaleX != tileSize || drawable.getScaledHeight() * symbol.scaleY != tileSize ||
				Math.abs(symbol.x + depth) % tileSize != 0 || Math.abs(symbol.y + depth) % tileSize != 0) continue;
			
			// First
			if (left == null) left = symbol;
			if (right == null) right = symbol;
			if (top == null) top = symbol;
			if (bottom == null) bottom = symbol;
			
			// Left
			if (symbol.x < left.x) {
				left = symbol;
			}
			if (symbol.x > right.x) {
				right = symbol;
			}
			if (symbol.y < top.y) {
				top = symbol;
			}
			if (symbol.y > bottom.y) {
				bottom = symbol;
			}
			
		}
		
		// Verify successfully gathered metrics for assignment
		boolean assignable = true;
		if (left == null || right == null || top == null || bottom == null) {
			assignable = false;
			this.unassignable = true;
			Log.log("Cannot assign tiles!");
		}

		// Process success case
		if (assignable) {
			// Calculate grid dimensions
			this.gridWidth = (Math.round(right.x - left.x) / tileSize) + 1;
			this.gridHeight = (Math.round(bottom.y - top.y) / tileSize) + 1;
			
			// Metrics provide the necessary information to delineate the grid dimensions
			// and assign it:
			this.originX = Math.round(left.x);
			this.originY = Math.round(top.y);
			this.tileGrid = new Symbol[this.gridWidth][this.gridHeight];
			
			// Place the symbol found at each cell's coordinates into the grid
			for (int i = 0; i < this.gridHeight; ++i) {
				for (int j = 0; j < this.gridWidth; ++j) {
					for (Object obj : symbols) {
						Symbol symbol = ((Symbol)obj);
						if (library.getObject(symbol.id).getScaledWidth() * symbol.scaleX == tileSize &&
							library.getObject(symbol.id).getScaledHeight() * symbol.scaleY == tileSize &&
							Math.round(symbol.x) == originX + (j * tileSize) &&
							Math.round(symbol.y) == originY + (i * tileSize)) {
							// Found symbol at the right coordinate
							tileGrid[j][i] = symbol;
							this.unplacedTiles.remove(symbol);
							break;
						}
					}
				}
			}
		} else if (!this.unplacedTiles.isEmpty()) {
			// Lay out a grid of cells covering the bounds of all unplaced symbols
			float minX = 9.999999E06f;
			float minY = 9.999999E06f;
			float maxX = -9.999999E06f;
			float maxY = -9.999999E06f;
			for (Object obj : this.unplacedTiles) {
				// Get drawable
				Symbol symbol = (Symbol)obj;
				DrawableObject drawable = library.getObject(symbol.id);
				
				// Get symbol bounds
				float x1 = symbol.x - drawable.graphics.getWidth() / 2;
				float x2 = symbol.x + drawable.graphics.getWidth() / 2;
				float y1 = symbol.y - drawable.graphics.getHeight() / 2;
				float y2 = symbol.y + drawable.graphics.getHeight() / 2;
				
				if (x1 < minX) {
					minX = x1;
					left = symbol;
				}
				if (x2 > maxX) {
					maxX = x2;
					right = symbol;
				}
				if (y1 < minY) {
					minY = y1;
					top = symbol;
				}
				if (y2 > maxY) {
					maxY = y2;
					bottom = symbol;
				}
			}
			
			minX = -minX;
			minY = -minY;
			
			// Assign into a grid using the set values
			this.originX = -(int)minX;
			this.originY = -(int)minY;
			
			// Compute dimensions of grid. We have to make sure that everything
			// scales to the grid.
			this.gridWidth = Math.round((minX + right.x + library.getObject(right.id).graphics.getWidth() / 2) / tileSize)
				 - Math.round((minX + left.x - library.getObject(left.id).graphics.getWidth() / 2) / tileSize);
			this.gridHeight = Math.round((minY + bottom.y + library.getObject(bottom.id).graphics.getHeight() / 2) / tileSize)
				 - Math.round((minY + top.y - library.getObject(top.id).graphics.getHeight() / 2) / tileSize);
			this.tileCells = new Symbol[this.gridWidth][this.gridHeight];
			
			System.err.println("Array for " + ((Symbol)this.unplacedTiles.get(0)).z + " is " + this.gridWidth + ", " + this.gridHeight);
			
			// Assign tile coordinates in terms of grid given
			for (Object obj : this.unplacedTiles) {
				// Get drawable
				Symbol symbol = (Symbol)obj;
				DrawableObject drawable = library.getObject(symbol.id);
				float width = drawable.graphics.getWidth();
				float height = drawable.graphics.getHeight();
		
				// Get tile coordinates on grid
				int x = Math.round((minX + symbol.x - width / 2.0f) / tileSize);
				int y = Math.round((minY + symbol.y - height / 2.0f) / tileSize);
				
				// Record width and height in terms of the grid
				int gridWidth = Math.round(width / tileSize);
				int gridHeight = Math.round(height / tileSize);
				
				// Assign this symbol into every cell it covers; remember its first column
				symbol.layer = x;
				symbol.loopCount = Math.max(1, gridWidth);
				int xRemaining = Math.round((minX + symbol.x + width / 2.0f) / tileSize);
				int yRemaining = Math.round((minY + symbol.y + height / 2.0f) / tileSize);
				for (int i = x; i < xRemaining; ++i) {
					for (int j = y; j < yRemaining; ++j) {
						this.tileCells[i][j] = symbol;
					}
				}
			}
		}
		
		
		// Build sprite caches block by block and link each symbol to its cache
		int cacheWidth = (int)(Math.ceil((float)this.gridWidth / cacheBlocks) * cacheBlocks);
		int cacheHeight = (int)(Math.ceil((float)this.gridHeight / cacheBlocks) * cacheBlocks);
		for (int i = 0; i < cacheWidth; i += cacheBlocks) {
			for (int j = 0; j < cacheHeight; j += cacheBlocks) {
				Engine.spriteCache.beginCache();
				for (int k = i; k < i + cacheBlocks; ++k) {
					if (k >= this.gridWidth) continue;
					for (int l = j; l < j + cacheBlocks; ++l) {
						if (l >= this.gridHeight) continue;
						for (int m = 0; m < 2; ++m) { // Tile grid, then tile cells
							Symbol symbol = null;
							if (m == 0) {
								if (this.tileGrid != null) symbol = this.tileGrid[k][l];
							} else {
								if (this.tileCells != null) symbol = this.tileCells[k][l];
							}
							if (symbol == null || symbol.visible) continue;
							symbol.visible = true;
							DrawableObject drawable = library.getObject(symbol.id);
							
							// Add it to the cache
							TextureTarget region = drawable.graphics.currentSprite.getCurrentRegion();
							Texture texture = region.getTexture();
							float unitScale = Display.uiScale;
							int width = region.getWidth3();
							int height = region.getHeight3();
							float originX = 0.5f * width * unitScale;
							float originY = 0.5f * height * unitScale;
							
							// TILE ADJUSTMENT
							float regionScaleX = unitScale;
							float regionScaleY = unitScale;
							float regionScale = unitScale;
							if (width == 1) {
								originX = 0.5f;
								regionScale = 1.0f;
								regionScaleX = 1.0f;
								if (height != 1) originY /= unitScale;
							}
							if (height == 1) {
								originY = 0.5f;
								regionScale = 1.0f;
								regionScaleY = 1.0f;
								if (width != 1) originX /= unitScale;
							}

							Engine.spriteCache.add(texture, symbol.x - originX/ unitScale, -symbol.y - originY/ unitScale, originX / regionScaleX, originY/regionScaleY, width, height, regionScale * symbol.scaleX, regionScale * symbol.scaleY, -symbol.rotationX * 180.0f / 3.1415927f,
								   region.cropX, region.cropY, region.overrideWidth, region.overrideHeight, false, false);
						}
					}
				}
				int cache = Engine.spriteCache.endCache(); // Index of the finished cache
				
				// Create the cache tracker
				CollisionRegistry registry = new CollisionRegistry(new Symbol());
				registry.collisionIndex = cache;
				registry.phaseIndex = -1; // Not drawn yet
				
				// Assign this cache link into the symbol
				for (int k = i; k < i + cacheBlocks; ++k) {
					if (k >= this.gridWidth) continue;
					for (int l = j; l < j + cacheBlocks; ++l) {
						if (l >= this.gridHeight) continue;
						for (int m = 0; m < 2; ++m) { // Tile grid, then tile cells
							Symbol symbol = null;
							if (m == 0) {
								if (this.tileGrid != null) symbol = this.tileGrid[k][l];
							} else {
								if (this.tileCells != null) symbol = this.tileCells[k][l];
							}
							if (symbol == null) continue;
							symbol.parent = registry;
						}
					}
				}
				
			}
		}
	}
	
	/*********************
	* Interface methods  *
	**********************/
	
	/**
	 * Handle the draw frame offset events; pass unconsumed events to the parent.
	 */
	@Override
	public final void handleEvent(Event event) {
		if (event.type == EventType.GAME) {
			if (event.message.equals("change_draw_frame_offset")) {
				// Widen the cull margin and shift the frame stamp
				this.drawFrameOffset = -20;
				this.cullMargin = 64;
				event.cancel();
			} else if (event.message.equals("reset_draw_frame_offset")) {
				this.drawFrameOffset = 0;
				this.cullMargin = 0;
				event.cancel();
			}
		}
		if (!event.isConsumed()) {
			super.handleEvent(event);
		}
	}
	
	/**
	* Draw the visible tiles of this layer into the given stage view.
	*
	* @param viewport The stage viewport as applied to the shape.
	*/
	@Override
	public final void draw(Stage viewport) {
		// Update
		step(0.016666668F);
				
		Engine.beginBatch();
		
		// Match the cache projection to the batch
		Engine.spriteCache.setProjectionMatrix(Engine.batch.getProjectionMatrix());
		
		// Get viewpoint coordinates
		float viewX = viewport.location.getX();
		float viewY = viewport.location.getY();
		float zoom = viewport.location.getZ();
		float viewL = viewport.getMinX() - this.cullMargin;
		float viewR = viewport.getMaxX() + this.cullMargin;
		float viewT = viewport.getMinY() - this.cullMargin;
		float viewB = viewport.getMaxY() + this.cullMargin;
		
		// Combine stage data for drawing
		DrawableObject drawable = (DrawableObject)getParent();
		Asset asset = null;
		float originX = drawable.location.getX() + this.location.getX();
		float originY = drawable.location.getY() + this.location.getY();
		int currentAsset = -1;
		int currentFrame = 0;
		float halfW = 0.0f;
		float halfH = 0.0f;

		// Reset tints for next object
		CachedTileLayer.tintColor[0] = WHITE_TINT.red;
		CachedTileLayer.tintColor[1] = WHITE_TINT.green;
		CachedTileLayer.tintColor[2] = WHITE_TINT.blue;
		CachedTileLayer.tintColor[3] = WHITE_TINT.alpha;
		
		// Calculate grid range for visibility
		int startI = (Math.round(viewL - this.originX) / this.tileSize);
		int endI = (Math.round(viewR - this.originX) / this.tileSize) + 1;
		int startJ = (Math.round(viewT - this.originY) / this.tileSize);
		int endJ = (Math.round(viewB - this.originY) / this.tileSize) + 1;

		// Set frame stamping
		int currentFrameCount = Engine.getDrawFrames() + this.drawFrameOffset;
		
		// Call sprite draw
		if (!this.unassignable) {
			if (this.tileGrid != null) {
				for (int i = startJ; i <= endJ; ++i) {
					if (i < 0 || i >= this.gridHeight) continue;
					for (int j = startI; j <= endI; ++j) {
						if (j < 0 || j >= this.gridWidth) continue;
						Symbol symbol = this.tileGrid[j][i];
						if (symbol == null) continue;
						if (symbol.frameIndex <= 0) continue; // <= 0 disables visibility
						// Draw each cache at most once per frame
						if (symbol.parent.collisionIndex != -1 && symbol.parent.phaseIndex != currentFrameCount) {
							// Turn the sprite cache on to draw with
							if (!Engine.spriteCacheActive) {
								Engine.endAllBatches();
								Engine.beginSpriteCache();
							}
							Engine.spriteCache.draw(symbol.parent.collisionIndex);
							symbol.parent.phaseIndex = currentFrameCount;
						}
					}
				}	
			}
	
			// Draw tiles that were unassigned (stragglers)
			for (Object obj : unplacedTiles) {
				Symbol symbol = ((Symbol)obj);
				if (symbol.frameIndex <= 0) continue; // <= 0 disables visibility
				
				// Get the next sprite if needed
				if (symbol.id != currentAsset) {
					currentAsset = symbol.id;
					DrawableObject sub = library.getObject(symbol.id);
					Sprite sprite = sub.graphics.currentSprite;
					asset = sprite.getAsset();
					currentFrame = sprite.getCurrentFrameIndex();
					halfW = sprite.getWidth() / 2.0f;
					halfH = sprite.getHeight() / 2.0f;
				}
				
				// Bounds check
				if (symbol.x + halfW < viewL) continue;
				if (symbol.x - halfW > viewR) continue;
				if (symbol.y + halfH < viewT) continue;
				if (symbol.y - halfH > viewB) continue;

				// Update tint based on what is different for this block
				CachedTileLayer.tintColor[0] = WHITE_TINT.red * symbol.red;
				CachedTileLayer.tintColor[1] = WHITE_TINT.green * symbol.green;
				CachedTileLayer.tintColor[2] = WHITE_TINT.blue * symbol.blue;
				CachedTileLayer.tintColor[3] = WHITE_TINT.alpha * symbol.alpha;

				// Call frame drawing
				if (asset != null) {
					Sprite.drawFrame(asset, currentFrame, originX + (symbol.x - viewX) / zoom, originY + (symbol.y - viewY) / zoom, symbol.rotationX, symbol.scaleX / zoom, symbol.scaleY / zoom, 0.0f, 0.0f, CachedTileLayer.tintColor);
				}
			}

		} else {
			// Draw the caches of the tile cells
		
			for (int i = startJ; i <= endJ; ++i) {
				if (i < 0 || i >= this.gridHeight) continue;
				for (int j = startI; j <= endI; ++j) {
					if (j < 0 || j >= this.gridWidth) continue;
					Symbol symbol = this.tileCells[j][i];
					if (symbol == null) continue;
					if (symbol.frameIndex <= 0) continue; // <= 0 disables visibility
					
					// Skip symbols already handled this frame
					if (symbol.frameCount == currentFrameCount) {
						// Compute number of loops remaining if this is the base index
						if (j == symbol.layer) {
							j += (symbol.loopCount - 1);
						}
						
						continue;
					}
					symbol.frameCount = currentFrameCount;
					
					// Get asset
					if (symbol.id != currentAsset) {
						currentAsset = symbol.id;
						DrawableObject sub = library.getObject(symbol.id);
						Sprite sprite = sub.graphics.currentSprite;
						asset = sprite.getAsset();
						currentFrame = sprite.getCurrentFrameIndex();
					}
					
					// Draw the symbol's cache at most once per frame
					if (symbol.parent.collisionIndex != -1 && symbol.parent.phaseIndex != currentFrameCount) {
						// Turn the sprite cache on to draw with
						if (!Engine.spriteCacheActive) {
							Engine.endAllBatches();
							Engine.beginSpriteCache();
						}
						Engine.spriteCache.draw(symbol.parent.collisionIndex);
						symbol.parent.phaseIndex = currentFrameCount;
						
						// Increment number of loops
						if (j == symbol.layer) {
							j += (symbol.loopCount - 1);
						}
						
						continue;
					}
					
					// Compute number of loops remaining if this is the base index
					if (j == symbol.layer) {
						j += (symbol.loopCount - 1);
					}
				}
			}
		}
		
	}
	
}
