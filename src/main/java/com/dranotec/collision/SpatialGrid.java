package com.dranotec.collision;

import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.FileUtil;
import com.dranotec.core.Shape;
import com.dranotec.core.CollisionRegistry;

import java.util.ArrayList;

/**
 * SpatialGrid optimizes BoxCollision by caching potential collisions for a high number of quads or rectangles
 */
public final class SpatialGrid extends CollisionHandler
{
    private float cellSize = 32;
    private ArrayList cellsA = null;
    private ArrayList cellsB = null;

    private FileUtil mapA = null;
    private FileUtil mapB = null;

    /**
     * Create a new SpatialGrid
     * @param mode	The collision mode to use
     * @param cellSize Not used; the default cell size is kept
     * @param mapA Not used
     * @param mapB Not used
     */
    public SpatialGrid(CollisionMode mode, float cellSize, FileUtil mapA, FileUtil mapB) { 
    	super(mode);
    	// initialize map
    	cellsA = new ArrayList();
    	cellsB = new ArrayList();
    }

    private void setMaps(FileUtil mapAA, FileUtil mapBB) {
    	cellsA = null;
    	cellsB = null;
    	mapA = mapAA;
    	mapB = mapBB;
    	if(mapA != null) {
        	mapB = null;
        	cellsA = new ArrayList();
        	cellsB = new ArrayList();
        	for(int j=0; j < mapAA.getRows(); j++) {
        		for(int i=0; i < mapAA.getColumns(); i++) {
        			cellsA.add(mapAA.getCell(i, j));
        		}
        	}
        	for(int i=0; i < mapAA.getColumns() * mapAA.getRows(); i++) {
        		cellsB.add(new ArrayList());
        	}
        	cellSize = mapAA.getCellSize();
    	}
    	else {
    		cellsA = new ArrayList();
    	}

    	if(mapB != null) {
        	mapA = null;
        	cellsA = new ArrayList();
        	cellsB = new ArrayList();
        	for(int j=0; j < mapB.getRows(); j++) {
        		for(int i=0; i < mapB.getColumns(); i++) {
        			cellsB.add(mapB.getCell(i, j));
        		}
        	}
        	for(int i=0; i < mapB.getColumns() * mapB.getRows(); i++) {
        		cellsA.add(new ArrayList());
        	}
        	cellSize = mapB.getCellSize();
    	}
    	else {
    		cellsB = new ArrayList();
    	}

    	return;
    }

    /**
     * Find collision pairs for all DrawableObjects
     */
    @Override
    @SuppressWarnings("unchecked")
    public final ArrayList findCollisions(ArrayList A, ArrayList B, ArrayList cache) 
    {
    	ArrayList ret = new ArrayList();
    	// we need at least two entities to build a grid
    	if(A.size() == 0 || B.size() == 0) return ret;
    	ArrayList list = new ArrayList();
    	list.addAll(A);
    	list.addAll(B);

    	// values for min bounding box
    	float minX = 0;
    	float maxX = 0;
    	float minY= 0;
    	float maxY = 0;
    	// size, in cells, of world
    	int worldWidth = 1;
    	int worldHeight = 1;
    	// indicate we need to rebuild grid
    	boolean buildGridA = true;
    	boolean buildGridB = true;
    	if(mapA == null && mapB == null) {
            // find minimum bounding area
        	minX = Float.POSITIVE_INFINITY;
        	maxX = Float.NEGATIVE_INFINITY;
        	minY = Float.POSITIVE_INFINITY;
        	maxY = Float.NEGATIVE_INFINITY;
        	
        	for(BoundingBoxComponent a: (ArrayList<BoundingBoxComponent>)list) {
        		// skip invalid objects
          		if(!a.isEnabled()) continue;
        		DrawableObject rootA = (DrawableObject)a.getParent();
        		if(!rootA.collidable || !(rootA.activeFlag || rootA.isVisible())) continue;

        		// get the min/max values on viewport
        		Shape bounds = a.getShape();
        		float minXL = bounds.getMinX();
        		float maxXL = bounds.getMaxX();
        		float minYL = bounds.getMinY();
        		float maxYL = bounds.getMaxY();

        		// determine new bounding box
        		if(minXL < minX) minX = minXL;
        		if(maxXL > maxX) maxX = maxXL;
        		if(minYL < minY) minY = minYL;
        		if(maxYL > maxY) maxY = maxYL;
        	}

        	// create grid of cells using bounding box information
        	worldWidth = (int)Math.ceil((maxX - minX) / cellSize);
        	worldHeight = worldWidth * (int)Math.ceil((maxY - minY) / cellSize);
        	cellsA = new ArrayList();
        	for(int i=0; i < worldHeight; i++) {
        		cellsA.add(new ArrayList());
        	}
        	cellsB = new ArrayList();
        	for(int i=0; i < worldHeight; i++) {
        		cellsB.add(new ArrayList());
        	}
    	}
    	else {
        	if(mapA != null) {
        		buildGridA = false;
            	worldWidth = mapA.getColumns();
            	worldHeight = worldWidth * mapA.getRows();
            	minX = mapA.getMinX();
            	minY = mapA.getMinY();
            	// clear all cells
            	for(ArrayList cell: (ArrayList<ArrayList>)cellsB) {
            		cell.clear();
            	}
        	}
        	if(mapB != null) {
        		buildGridB = false;
            	worldWidth = mapB.getColumns();
            	worldHeight = worldWidth * mapB.getRows();
            	minX = mapB.getMinX();
            	minY = mapB.getMinY();
            	// clear all cells
            	for(ArrayList cell: (ArrayList<ArrayList>)cellsA) {
            		cell.clear();
            	}
        	}
    	}

    	float sMinX = 0;
    	float sMaxX = 0;
    	float sMinY = 0;
    	float sMaxY = 0;
    	int sMinGridX = 0;
    	int sMaxGridX = 0;
    	int sMinGridY = 0;
    	int sMaxGridY = 0;

    	// populate collision grid if using dynamic collision shapes
    	if(buildGridA) {
        	for (BoundingBoxComponent a: (ArrayList<BoundingBoxComponent>)A) 
        	{
          		// skip invalid objects
          		if(!a.isEnabled()) continue;
        		DrawableObject rootA = (DrawableObject)a.getParent();
        		if(!rootA.collidable || !(rootA.activeFlag || rootA.isVisible())) continue;

        		// get the bounds of the spatial we're inserting
        		Shape bounds = a.getShape();
        		sMinX = bounds.getMinX() - minX;
        		sMaxX = bounds.getMaxX() - minX;
        		sMinY = bounds.getMinY() - minY;
        		sMaxY = bounds.getMaxY() - minY;

        		// determine the min/max grid positions the spatial is in
        		sMinGridX = (int)Math.floor((float)sMinX / (float)cellSize);
        		sMaxGridX = (int)Math.ceil((float)sMaxX / (float)cellSize);
        		sMinGridY = (int)Math.floor((float)sMinY / (float)cellSize);
        		sMaxGridY = (int)Math.ceil((float)sMaxY / (float)cellSize);

        		// insert into cell array
        		for (int m = sMinGridX; m <= sMaxGridX; m++) {
        			for (int n = sMinGridY; n <= sMaxGridY; n++) {
        				int index = (n * worldWidth) + m;
        				if (index < 0 || index >= worldHeight) continue;
    					((ArrayList)cellsA.get(index)).add(a);
        			}
        		}
        	}
    	}

    	if(buildGridB) {
        	for (BoundingBoxComponent a: (ArrayList<BoundingBoxComponent>)B) 
        	{
          		// skip invalid objects
          		if(!a.isEnabled()) continue;
        		DrawableObject rootA = (DrawableObject)a.getParent();
        		if(!rootA.collidable || !(rootA.activeFlag || rootA.isVisible())) continue;

        		// get the bounds of the spatial we're inserting
        		Shape bounds = a.getShape();
        		sMinX = bounds.getMinX() - minX;
        		sMaxX = bounds.getMaxX() - minX;
        		sMinY = bounds.getMinY() - minY;
        		sMaxY = bounds.getMaxY() - minY;

        		// determine the min/max grid positions the spatial is in
        		sMinGridX = (int)Math.floor((float)sMinX / (float)cellSize);
        		sMaxGridX = (int)Math.ceil((float)sMaxX / (float)cellSize);
        		sMinGridY = (int)Math.floor((float)sMinY / (float)cellSize);
        		sMaxGridY = (int)Math.ceil((float)sMaxY / (float)cellSize);

        		// insert into cell array
        		for (int m = sMinGridX; m <= sMaxGridX; m++) {
        			for (int n = sMinGridY; n <= sMaxGridY; n++) {
        				int index = (n * worldWidth) + m;
        				if (index < 0 || index >= worldHeight) continue;
    					((ArrayList)cellsB.get(index)).add(a);
        			}
        		}
        	}
    	}

    	// pick pairs from grid cells
    	for(int j=0; j< worldHeight; j++) 
    	{
    		ArrayList cellA = (ArrayList)cellsA.get(j);
    		ArrayList cellB = (ArrayList)cellsB.get(j);

    		for(int k=0; k< cellA.size(); k++) 
    		{
    			BoundingBoxComponent componentA = (BoundingBoxComponent)cellA.get(k);
    			for(int l=0; l< cellB.size(); l++) {
        			BoundingBoxComponent componentB = (BoundingBoxComponent)cellB.get(l);
        			if(componentA == componentB || componentA.getParent() == componentB.getParent() ||
							(componentA.tags2 != null && componentA.tags2.contains(componentB.getParent()))) continue;
					// make sure non-looping or reordered colliion doesn't exist
					boolean exists = false;
					Contact potential = new Contact(componentA, componentB);
					for(Contact d : (ArrayList<Contact>)ret) {
						if(d.isSameAs(potential)) {
							exists = true;
							break;
						}
					}
					// add to collisions if we don't reversed collsion already
        			if(!exists) {
        				ret.add(potential);
						CollisionRegistry.checkCount++;
        			}
    			}
    		}
    	}


    	return ret;
    }
    
	/**
	 * Resolve a cached list of collisions
	 */
	@Override
	public final void resolve(ArrayList ret, BoundingBox hit1, BoundingBox hit2) 
	{ }
}
