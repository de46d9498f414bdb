package com.dranotec.core;

import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;

/**
 * TileLayer
 *
 * A symbol drawer that arranges the symbols of a layer into a grid of 8 by 8
 * tiles and draws only the tiles inside the view. Symbols that do not fit the
 * grid are drawn one by one. If no symbol fits the grid, all symbols are
 * placed into a grid of cells instead.
 *
 */
public final class TileLayer extends SymbolDrawer {
	private static boolean enabled7 = false;
	
	// Tint passed when drawing frames
	private static float[] tintColor = new float[4];
	static {
		// Start completely white
		for (int i = 0; i < 4; ++i) {
			TileLayer.tintColor[i] = 1.0f;
		}    		
	}
	
	// Properties
	private int tileSize;
	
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
	
	// Offset added to the engine's draw frame count when stamping drawn symbols
	private int drawFrameOffset = 0;
	
	// An offset source, used for offsetting tile positions
	private OffsetSource offsetSource = null;
	
	/********************************
	* Internal methods and classes  *
	*********************************/
	
	// Set filtering for the tiles
	private void setFilter2(Texture.TextureFilter filter) {
		for (int i = 0; i < this.library.getSize(); ++i) {
			// Gather up graphics for DrawableObject
			DrawableObject drawable = this.library.getObject(i);
			Sprite sprite = drawable.graphics.currentSprite;
			Asset asset = sprite.getAsset();
			int currentFrame = sprite.getCurrentFrameIndex();
			TextureTarget region = null;
			if (asset.getType() == AssetType.SPRITE) {
				Sprite spriteSub = (Sprite)asset.getItem(0);
				// Test frame number for valid range
				if (currentFrame < 0 || currentFrame >= spriteSub.getFrameCount()) {
					Log.log("Invalid frame given to drawSprite: " + currentFrame);
					return;
				}
				region = spriteSub.getRegion(currentFrame);
			} else {
				region = (TextureTarget)asset.getItem(0);
			}
			Texture texture = region.getTexture();
			
			// Set filtering for this texture
			texture.setFilter(filter, filter);
		}
		
	}
	
	/********************
	* Public methods    *
	*********************/
	
	/**
	* Constructor, using provided symbol list.
	*
	*/
	public TileLayer(SymbolLibrary library, ArrayList symbols, int depth, int count) {
		super(library, symbols);
		
		// Set tile size
		this.tileSize = 8;
				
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
			if (drawable.getScaledWidth() * symbol.scaleX != this.tileSize || drawable.getScaledHeight() * symbol.scaleY != this.tileSize ||
				Math.abs(symbol.x) % this.tileSize != 0 || Math.abs(symbol.y) % this.tileSize != 0) continue;
			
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
			this.gridWidth = (Math.round(right.x - left.x) / this.tileSize) + 1;
			this.gridHeight = (Math.round(bottom.y - top.y) / this.tileSize) + 1;
			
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
						if (library.getObject(symbol.id).getScaledWidth() * symbol.scaleX == this.tileSize &&
							library.getObject(symbol.id).getScaledHeight() * symbol.scaleY == this.tileSize &&
							Math.round(symbol.x) == originX + (j << 3) &&
							Math.round(symbol.y) == originY + (i << 3)) {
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
			int collisionSize = 8;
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
			this.gridWidth = Math.round((minX + right.x + library.getObject(right.id).graphics.getWidth() / 2) / collisionSize)
				 - Math.round((minX + left.x - library.getObject(left.id).graphics.getWidth() / 2) / collisionSize);
			this.gridHeight = Math.round((minY + bottom.y + library.getObject(bottom.id).graphics.getHeight() / 2) / collisionSize)
				 - Math.round((minY + top.y - library.getObject(top.id).graphics.getHeight() / 2) / collisionSize);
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
				int x = Math.round((minX + symbol.x - width / 2) / collisionSize);
				int y = Math.round((minY + symbol.y - height / 2) / collisionSize);
				
				// Record width and height in terms of the grid
				int gridWidth = Math.round(width / collisionSize);
				int gridHeight = Math.round(height / collisionSize);
				
				// Assign this symbol into every cell it covers; remember its first column
				symbol.layer = x;
				int xRemaining = Math.round((minX + symbol.x + drawable.graphics.getWidth() / 2) / collisionSize);
				int yRemaining = Math.round((minY + symbol.y + drawable.graphics.getHeight() / 2) / collisionSize);
				for (int i = x; i < xRemaining; ++i) {
					for (int j = y; j < yRemaining; ++j) {
						this.tileCells[i][j] = symbol;
					}
				}
			}
		}
	}
	
	/*********************
	* Interface methods  *
	**********************/
	
	/**
	 * Handle the draw frame offset and texture filter events; pass unconsumed events to the parent.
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
			} else if (event.message.equals("set_filter_nearest")) {
				setFilter2(Texture.TextureFilter.Nearest);
				event.cancel();
			} else if (event.message.equals("set_filter_linear")) {
				setFilter2(Texture.TextureFilter.Linear);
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
		TileLayer.tintColor[0] = WHITE_TINT.red;
		TileLayer.tintColor[1] = WHITE_TINT.green;
		TileLayer.tintColor[2] = WHITE_TINT.blue;
		TileLayer.tintColor[3] = WHITE_TINT.alpha;
		
		// Calculate grid range for visibility
		int startI = (Math.round(viewL - this.originX) / this.tileSize);
		int endI = (Math.round(viewR - this.originX) / this.tileSize) + 1;
		int startJ = (Math.round(viewT - this.originY) / this.tileSize);
		int endJ = (Math.round(viewB - this.originY) / this.tileSize) + 1;
		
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
						
						// Get the next sprite if needed
						if (symbol.id != currentAsset) {
							currentAsset = symbol.id;
							DrawableObject sub = library.getObject(symbol.id);
							Sprite sprite = sub.graphics.currentSprite;
							asset = sprite.getAsset();
							currentFrame = sprite.getCurrentFrameIndex();
						}
		
						// Update tint based on what is different for this block
						TileLayer.tintColor[0] = WHITE_TINT.red * symbol.red;
						TileLayer.tintColor[1] = WHITE_TINT.green * symbol.green;
						TileLayer.tintColor[2] = WHITE_TINT.blue * symbol.blue;
						TileLayer.tintColor[3] = WHITE_TINT.alpha * symbol.alpha;
						
						// Call frame drawing
						if (asset != null) {
							
							// Factor in the scale of the drawable object
							float coordX = originX + (symbol.x - viewX) / zoom * drawable.scale.getX();
							float coordY = originY + (symbol.y - viewY) / zoom * drawable.scale.getY();
							
							if (this.alwaysDrawAtInt) {
								coordX = Math.round(coordX);
								coordY = Math.round(coordY);
							}
							
							if (this.offsetSource == null) {
								Sprite.drawFrame(asset, currentFrame, coordX, coordY, symbol.rotationX, symbol.scaleX * drawable.scale.getX() / zoom, symbol.scaleY * drawable.scale.getY() / zoom, 0.0f, 0.0f, TileLayer.tintColor);
							} else {
								float[] offsets = offsetSource.getOffsets();
								Sprite.drawFrame(asset, currentFrame, coordX + offsets[0], coordY + offsets[1], symbol.rotationX, (symbol.scaleX + offsets[2]) * drawable.scale.getX() / zoom, (symbol.scaleY + offsets[3]) * drawable.scale.getY() / zoom, 0.0f, 0.0f, TileLayer.tintColor);
							}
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
				TileLayer.tintColor[0] = WHITE_TINT.red * symbol.red;
				TileLayer.tintColor[1] = WHITE_TINT.green * symbol.green;
				TileLayer.tintColor[2] = WHITE_TINT.blue * symbol.blue;
				TileLayer.tintColor[3] = WHITE_TINT.alpha * symbol.alpha;

				// Call frame drawing
				if (asset != null) {
					// Factor in the scale of the drawable object
					
					float coordX = originX + (symbol.x - viewX) / zoom * drawable.scale.getX();
					float coordY = originY + (symbol.y - viewY) / zoom * drawable.scale.getY();
					
					if (this.alwaysDrawAtInt) {
						coordX = Math.round(coordX);
						coordY = Math.round(coordY);
					}
					
					if (this.offsetSource == null) {
						Sprite.drawFrame(asset, currentFrame, coordX, coordY, symbol.rotationX, symbol.scaleX * drawable.scale.getX() / zoom, symbol.scaleY * drawable.scale.getY() / zoom, 0.0f, 0.0f, TileLayer.tintColor);
					} else {
						float[] offsets = offsetSource.getOffsets();
						Sprite.drawFrame(asset, currentFrame, coordX + offsets[0], coordY + offsets[1], symbol.rotationX, (symbol.scaleX + offsets[2]) * drawable.scale.getX() / zoom, (symbol.scaleY + offsets[3]) * drawable.scale.getY() / zoom, 0.0f, 0.0f, TileLayer.tintColor);
					}
				}
			}
		} else {
			// Set frame stamping
			int currentFrameCount = Engine.getDrawFrames() + this.drawFrameOffset;
			
			// Draw the symbols of the tile cells
		
			for (int i = startJ; i <= endJ; ++i) {
				if (i < 0 || i >= this.gridHeight) continue;
				for (int j = startI; j <= endI; ++j) {
					if (j < 0 || j >= this.gridWidth) continue;
					Symbol symbol = this.tileCells[j][i];
					if (symbol == null) continue;
					if (symbol.frameIndex <= 0) continue; // <= 0 disables visibility
					
					// Skip symbols already drawn this frame
					if (symbol.frameCount == currentFrameCount) {
						if (symbol.rotationX == 0.0f) {
							// Compute number of loops remaining if this is the base index
							if (j == symbol.layer) {
								j += (symbol.loopCount - 1);
							}			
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
					
					// Update tint based on what is different for this block
					TileLayer.tintColor[0] = WHITE_TINT.red * symbol.red;
					TileLayer.tintColor[1] = WHITE_TINT.green * symbol.green;
					TileLayer.tintColor[2] = WHITE_TINT.blue * symbol.blue;
					TileLayer.tintColor[3] = WHITE_TINT.alpha * symbol.alpha;
					
					// Call frame drawing
					if (asset != null) {
					
						// Factor in the scale of the drawable object
						float coordX = originX + (symbol.x - viewX) / zoom * drawable.scale.getX();
						float coordY = originY + (symbol.y - viewY) / zoom * drawable.scale.getY();
						
						if (this.alwaysDrawAtInt) {
							coordX = Math.round(coordX);
							coordY = Math.round(coordY);
						}
						
						if (this.offsetSource == null) {
							Sprite.drawFrame(asset, currentFrame, coordX, coordY, symbol.rotationX, symbol.scaleX * drawable.scale.getX() / zoom, symbol.scaleY * drawable.scale.getY() / zoom, 0.0f, 0.0f, TileLayer.tintColor);	
						} else {
							float[] offsets = offsetSource.getOffsets();
							Sprite.drawFrame(asset, currentFrame, coordX + offsets[0], coordY + offsets[1], symbol.rotationX, (symbol.scaleX + offsets[2]) * drawable.scale.getX() / zoom, (symbol.scaleY + offsets[3]) * drawable.scale.getY() / zoom, 0.0f, 0.0f, TileLayer.tintColor);
						}
					}
					
					// Increment number of loops
					if (symbol.rotationX == 0.0f) {
						// Compute number of loops remaining if this is the base index
						if (j == symbol.layer) {
							j += (symbol.loopCount - 1);
						}
					}

					
				}
			}

		}
		
	}
	
	/**
	 * Set the source that is queried for offsets each time a tile is drawn.
	 */
	private void setOffsetSource (OffsetSource source) {
		
		this.offsetSource = source;
		
	}
	
}
