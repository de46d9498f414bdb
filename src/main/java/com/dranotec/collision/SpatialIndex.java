/*
 * Keeps a uniform grid of square cells, each listing the bounding-box components whose shape
 * bounds overlap it, so that candidates for collision can be found by cell rather than by testing
 * every pair. Three parallel lists share one index per component: items holds the component,
 * entries holds a Gravity snapshot of its shape's transform values and bounds, and cellItems holds
 * the Cell objects it was placed into. add2 grows the grid through resize when a shape lies
 * outside the current bounds, then places the component. refresh and updateEntry compare each
 * snapshot with the live shape and re-place only components whose values changed, while remove2
 * takes a component out of every cell and all three lists. Cells are stored as a list of rows in
 * ascending y, each row a list of cells in ascending x.
 */
package com.dranotec.collision;

import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.Shape;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Uniform grid of cells that records which bounding boxes overlap each cell.
 * The grid grows to fit the bounds of added boxes.
 */
public final class SpatialIndex {
    /**
     * Counts derived in resize as the ceiling of the bounds extent over cellSize; the placement
     * loops treat indexes outside 0 to columns-1 and 0 to rows-1 as off-grid and skip them.
     */
    private int columns;
    private int rows;
    private float cellSize;

    /**
     * List of rows, each a list of Cell objects, so a cell is reached as
     * cellRows.get(row).get(column).
     */
    private ArrayList cellRows;
    /**
     * items, entries and cellItems must stay the same length with matching indexes; add2 appends
     * to all three together and remove2 removes the same index from all three.
     */
    private ArrayList items;
    private ArrayList entries;
    // per item, the cells it currently occupies
    private ArrayList cellItems;

    /**
     * Grid bounds used as the origin for cell indexes: a box coordinate minus minX (or minY),
     * divided by cellSize, gives its column (or row).
     */
    private float minX;
    private float maxX;
    private float minY;
    private float maxY;

    private Gravity defaultEntry;

    /**
     * The grid starts with no cells and zero rows and columns; the first add2 builds it.
     */
    public SpatialIndex(final float cellSize) {
        this.cellSize = cellSize;
        items = new ArrayList();
        entries = new ArrayList();

        cellRows = new ArrayList();
        cellItems = new ArrayList();

        // Starting at the opposite infinities means any finite shape is below minX and above maxX,
        // so the first add2 always triggers a resize.
        minX = Float.POSITIVE_INFINITY;
        maxX = Float.NEGATIVE_INFINITY;
        minY = Float.POSITIVE_INFINITY;
        maxY = Float.NEGATIVE_INFINITY;
        new Gravity(this);
    }

    /**
     * Linear search by equals over every added component.
     */
    public final boolean contains(BoundingBoxComponent bbc) {
        return items.contains(bbc);
    }

    /**
     * Perform filtring and testing before actual collision tests
     */
    private boolean checkPair(final BoundingBoxComponent collidable1,
                              final BoundingBoxComponent collidable2) {
        // Rejects a box paired with itself, two boxes with the same parent, and pairs where either
        // box's tags2 holds the other's parent; every path, including the end, returns false.
        if(collidable1==collidable2) {
            return false;
        }
        if(collidable1.getParent()==collidable2.getParent()) {
            return false;
        }
        if(collidable1.tags2!=null && collidable1.tags2.contains(collidable2.getParent())){
            return false;
        }
        if(collidable2.tags2!=null && collidable2.tags2.contains(collidable1.getParent())){
            return false;
        }

        if(items.contains(collidable1)&&items.contains(collidable2)) {
            final int id1 = items.indexOf(collidable1);
            final int id2 = items.indexOf(collidable2);
        }

        return false;
    }

    /**
     * Re-places every component whose shape changed since its snapshot; components with hasOverlap
     * set keep their current cells. The grid is not resized here, so any part of a moved box
     * beyond the current bounds is recorded in no cell.
     */
    public final void refresh() {
        for(final BoundingBoxComponent bbc : (ArrayList<BoundingBoxComponent>) items) {
            if (bbc.hasOverlap) {
                continue;
            }
            // The same index selects this component's snapshot in entries and its cell list in
            // cellItems.
            final int id = items.indexOf(bbc);
            if(id==-1) {
                continue;
            }
            final Gravity entry = (Gravity) entries.get(id);
            final Shape shape = bbc.getShape();
            boolean dirty = false;
            // Changes are tested in groups. Each later group is compared and copied into the
            // snapshot only when all earlier groups matched, so a pass that finds an earlier
            // change leaves later snapshot values as they were, and a later pass may mark the box
            // dirty again for them.
            if (shape.R.getX()!=entry.rotateX
             || shape.R.getY()!=entry.rotateY
             || shape.R.getZ()!=entry.rotateZ
             || shape.S.getFactor()!=entry.scaleFactor
             || shape.T.getX()!=entry.translateX
             || shape.T.getY()!=entry.translateY) {
                dirty = true;
                entry.rotateX=shape.R.getX();
                entry.rotateY=shape.R.getY();
                entry.rotateZ=shape.R.getZ();
                entry.scaleFactor=shape.S.getFactor();
                entry.translateX=shape.T.getX();
                entry.translateY=shape.T.getY();
            }
            if (!dirty) {
                final float nextRadius = shape.R.getRadius();
                if (nextRadius!=entry.radius) {
                    dirty=true;
                    entry.radius=nextRadius;
                }
                if (!dirty) {
                    final float[] rot = shape.R.getRotation();
                    if (rot[0]!=entry.rotationX
                     || rot[1]!=entry.rotationY) {
                        dirty=true;
                        entry.rotationX=rot[0];
                        entry.rotationY=rot[1];
                    }
                    if (!dirty) {
                        final float nextScale = shape.S.getScale();
                        if (nextScale!=entry.scale) {
                            dirty=true;
                            entry.scale=nextScale;
                        }
                        if (!dirty) {
                            final float[] pan = shape.T.getPan();
                            if (pan[0]!=entry.panX
                             || pan[1]!=entry.panY) {
                                dirty=true;
                                entry.panX=pan[0];
                                entry.panY=pan[1];
                            }
                        }
                    }
                }
            }


            // Unregisters from exactly the cells recorded for this component, not the whole grid
            // as remove2 does, then clears the record before rebuilding it.
            if (dirty) {
                //remove
                final ArrayList cellArray = (ArrayList) cellItems.get(id);
                for(final Object o : cellArray) {
                    final Cell cell = (Cell) o;
                    cell.items.remove(bbc);
                }
                cellArray.clear();
                //add
                entry.minX = shape.getMinX();
                entry.maxX = shape.getMaxX();
                entry.minY = shape.getMinY();
                entry.maxY = shape.getMaxY();
                // Bounds become offsets from the grid origin before dividing, so index 0 is the
                // cell starting at minX or minY.
                final float getMinX = entry.minX - minX;
                final float getMaxX = entry.maxX - minX;
                final float getMinY = entry.minY - minY;
                final float getMaxY = entry.maxY - minY;

                final int x1 = (int) Math.floor(getMinX / cellSize);
                final int x2 = (int) Math.ceil(getMaxX / cellSize);
                final int y1 = (int) Math.floor(getMinY / cellSize);
                final int y2 = (int) Math.ceil(getMaxY / cellSize);

                // Rows outer, columns inner; each row list is fetched once, and only when some
                // column in that row is on the grid.
                for (int i = y1; i <= y2; i++) {
                    ArrayList leftRight = null;
                    for (int j = x1; j <= x2; j++) {
                        if (j >= 0 && i >= 0 && j < columns && i < rows) {
                            if (leftRight==null) {
                                leftRight = (ArrayList) cellRows.get(i);
                            }
                            final Cell cell = (Cell) leftRight.get(j);
                            cell.items.add(bbc);
                            cellArray.add(cell);
                        }
                    }
                }



            }

        }
    }

    /**
     * Same change test and re-placement as the body of refresh, for one component and without the
     * hasOverlap skip; returns quietly for a component that was never added.
     */
    private void updateEntry(final BoundingBoxComponent bbc) {
        final int id = items.indexOf(bbc);
        if(id==-1) {
            return;
        }
        final Gravity entry = (Gravity) entries.get(id);
        final Shape shape = bbc.getShape();
        boolean dirty = false;
        if (shape.R.getX()!=entry.rotateX
         || shape.R.getY()!=entry.rotateY
         || shape.R.getZ()!=entry.rotateZ
         || shape.S.getFactor()!=entry.scaleFactor
         || shape.T.getX()!=entry.translateX
         || shape.T.getY()!=entry.translateY) {
            dirty = true;
            entry.rotateX=shape.R.getX();
            entry.rotateY=shape.R.getY();
            entry.rotateZ=shape.R.getZ();
            entry.scaleFactor=shape.S.getFactor();
            entry.translateX=shape.T.getX();
            entry.translateY=shape.T.getY();
        }
        if (!dirty) {
            final float nextRadius = shape.R.getRadius();
            if (nextRadius!=entry.radius) {
                dirty=true;
                entry.radius=nextRadius;
            }
            if (!dirty) {
                final float[] rot = shape.R.getRotation();
                if (rot[0]!=entry.rotationX
                 || rot[1]!=entry.rotationY) {
                    dirty=true;
                    entry.rotationX=rot[0];
                    entry.rotationY=rot[1];
                }
                if (!dirty) {
                    final float nextScale = shape.S.getScale();
                    if (nextScale!=entry.scale) {
                        dirty=true;
                        entry.scale=nextScale;
                    }
                    if (!dirty) {
                        final float[] pan = shape.T.getPan();
                        if (pan[0]!=entry.panX
                         || pan[1]!=entry.panY) {
                            dirty=true;
                            entry.panX=pan[0];
                            entry.panY=pan[1];
                        }
                    }
                }
            }
        }
        if (dirty) {
            //remove
            final ArrayList cellArray = (ArrayList) cellItems.get(id);
            for(Iterator iterator = cellArray.iterator(); iterator.hasNext(); ) {
                final Cell cell = (Cell) iterator.next();
                cell.items.remove(bbc);
            }
            cellArray.clear();
            //add
            entry.minX = shape.getMinX();
            entry.maxX = shape.getMaxX();
            entry.minY = shape.getMinY();
            entry.maxY = shape.getMaxY();
            final float getMinX = entry.minX - minX;
            final float getMaxX = entry.maxX - minX;
            final float getMinY = entry.minY - minY;
            final float getMaxY = entry.maxY - minY;

            final int x1 = (int) Math.floor(getMinX / cellSize);
            final int x2 = (int) Math.ceil(getMaxX / cellSize);
            final int y1 = (int) Math.floor(getMinY / cellSize);
            final int y2 = (int) Math.ceil(getMaxY / cellSize);

            for (int i = y1; i <= y2; i++) {
                ArrayList leftRight = null;
                for (int j = x1; j <= x2; j++) {
                    if ((j>=0) && (i>=0) && (j<columns) && (i<rows)) {
                        if (leftRight==null) {
                            leftRight = (ArrayList) cellRows.get(i);
                        }
                        final Cell cell = (Cell) leftRight.get(j);
                        cell.items.add(bbc);
                        cellArray.add(cell);
                    }
                }
            }

        }

    }


    /**
     * The leading remove2 makes a repeated add replace the earlier entry instead of leaving
     * duplicates in cells and in the parallel lists.
     */
    public final void add2(final BoundingBoxComponent bbc) {
        remove2(bbc);

        final Shape shape = bbc.getShape();

        //resize
        boolean resize = false;
        float nextMinX = minX;
        float nextMaxX = maxX;
        float nextMinY = minY;
        float nextMaxY = maxY;
        // Each side grows independently and the bounds never shrink here; on the first add all
        // four tests pass because the stored bounds start at infinity.
        if (shape.getMinX()<minX) {
            nextMinX = shape.getMinX();
            resize = true;
        }
        if (shape.getMaxX()>maxX) {
            nextMaxX = shape.getMaxX();
            resize = true;
        }
        if (shape.getMinY()<minY) {
            nextMinY = shape.getMinY();
            resize = true;
        }
        if (shape.getMaxY()>maxY) {
            nextMaxY = shape.getMaxY();
            resize = true;
        }
        if (resize) {
            // Runs before items.add, so resize sees the item count without this component; when
            // there are no other components the count is zero and the grid is rebuilt from
            // scratch.
            resize(nextMinX,nextMaxX,nextMinY, nextMaxY);
        }

        //add
        items.add(bbc);
        final float[] rot = shape.R.getRotation();
        final float scale = shape.S.getScale();
        final float[] pan = shape.T.getPan();
        // The snapshot records the values that refresh later compares against, plus the bounds
        // used for this placement.
        final Gravity entry = new Gravity(this,
                                          shape.R.getX(),shape.R.getY(),shape.R.getZ(),
                                          shape.S.getFactor(),
                                          shape.T.getX(),shape.T.getY(),
                                          rot[0],rot[1],
                                          shape.R.getRadius(),
                                          scale,
                                          pan[0],pan[1],
                                          shape.getMinX(),shape.getMaxX(),shape.getMinY(),shape.getMaxY());
        entries.add(entry);
        cellItems.add(new ArrayList());

        final float getMinX = shape.getMinX() - minX;
        final float getMaxX = shape.getMaxX() - minX;
        final float getMinY = shape.getMinY() - minY;
        final float getMaxY = shape.getMaxY() - minY;

        // Example: with cellSize 10, minX 0 and a box from x 12 to 27, x1 = floor(1.2) = 1 and x2
        // = ceil(2.7) = 3. The inclusive loop therefore also records the box in column 3, which
        // spans 30 to 40.
        final int x1 = (int) Math.floor(getMinX / cellSize);
        final int x2 = (int) Math.ceil(getMaxX / cellSize);
        final int y1 = (int) Math.floor(getMinY / cellSize);
        final int y2 = (int) Math.ceil(getMaxY / cellSize);

        // Columns outer and rows inner, the reverse of refresh; the cells go into the last
        // cellItems list, which was just appended for this component.
        for (int i = x1; i <= x2; i++) {
            for (int j = y1; j <= y2; j++) {
                if (i >= 0 && j >= 0 && i < columns && j < rows ) {
                    ((Cell) ((ArrayList) cellRows.get(j)).get(i)).items.add(bbc);
                    ((ArrayList) cellItems.get(cellItems.size()-1)).add(((Cell)((ArrayList) cellRows.get(j)).get(i)));
                }
            }
        }
    }


    /**
     * Scans every cell of the grid, so the component leaves all cells whatever its cellItems
     * record says; then drops its slot from the three parallel lists, or stops there if it was
     * never added.
     */
    public final void remove2(final BoundingBoxComponent bbc) {
        for (int i=0;i<cellRows.size();i++) {
            final ArrayList row = (ArrayList) cellRows.get(i);
            for (int j=0;j<row.size();j++) {
                ((Cell) row.get(j)).items.remove(bbc);
            }
        }
        final int i = items.indexOf(bbc);
        if (i==-1) {
            return;
        }
        items.remove(i);
        entries.remove(i);
        cellItems.remove(i);
    }

    /**
     * i is the column and j the row, matching cellRows.get(row).get(column); out-of-range values
     * throw from ArrayList.
     */
    public final Cell getCell(final int i, final int j) {
        return ((Cell) ((ArrayList) cellRows.get(j)).get(i));
    }

    public final int getColumns() {
        return columns;
    }

    public final int getRows() {
        return rows;
    }

    private float getCellSize() {
        return cellSize;
    }

    private float getMinX() {
        return minX;
    }

    private float getMaxX() {
        return maxX;
    }

    private float getMinY() {
        return minY;
    }

    private float getMaxY() {
        return maxY;
    }

    /**
     * Sets the new bounds and cell counts, then either reshapes the existing rows or rebuilds the
     * grid when there are no items or no cells. Surviving Cell objects keep their items, and since
     * cellItems stores Cell references rather than indexes, prepending rows or columns leaves
     * those records valid.
     */
    private void resize(final float nextMinX,final float nextMaxX,final float nextMinY, final float nextMaxY) {
        System.err.println("Resizing to: " + nextMinX + ", " + nextMaxX + ", " + nextMinY + ", " + nextMaxY);
        minX = nextMinX;
        maxX = nextMaxX;
        minY = nextMinY;
        maxY = nextMaxY;
        // Example: bounds 0 to 25 with cellSize 10 give ceil(2.5) = 3 columns.
        columns = (int) Math.ceil((maxX - minX) / cellSize);
        rows = (int) Math.ceil((maxY - minY) / cellSize);

        boolean initialSeed = false;

        if (items.size()==0) {
            initialSeed = true;

        }
        else {
            // Drops rows from the low-y end while the first row starts more than one cell below
            // the rounded new minimum; the next loop does the same at the high-y end.
            while (((Cell) ((ArrayList) cellRows.get(0)).get(0)).minY
                    < ((Math.round(nextMinY/cellSize))-1)*cellSize) {
                cellRows.remove(0);
            }
            while ((cellRows.size()>0)&&
                    (((Cell) ((ArrayList) cellRows.get(cellRows.size()-1)).get(0)).maxY
                        > ((Math.round(nextMaxY/cellSize))+1)*cellSize)) {
                cellRows.remove(cellRows.size()-1);
            }






            // Column trims remove the first or last cell of every row in one pass, keeping all
            // rows the same length.
            while ((cellRows.size()>0)&&((ArrayList) cellRows.get(0)).size()>0
                  &&(((Cell) ((ArrayList) cellRows.get(0)).get(0)).minX
                        < ((Math.round(nextMinX/cellSize))-1)*cellSize)) {
                for (final Object rowO : cellRows) {
                    final ArrayList row = (ArrayList) rowO;
                    row.remove(0);
                }
            }
            while ((cellRows.size()>0)&&((ArrayList) cellRows.get(0)).size()>0
                   &&(((Cell) ((ArrayList) cellRows.get(0)).get(((ArrayList) cellRows.get(0)).size()-1)).maxX
                        > ((Math.round(nextMaxX/cellSize))+1)*cellSize)) {
                for (final Object rowO : cellRows) {
                    final ArrayList row = (ArrayList) rowO;
                    row.remove(row.size()-1);
                }
            }

            if ((cellRows.size()>0)&&(((ArrayList) cellRows.get(0)).size()>0)) {

                // Prepends rows one cell lower until the first row reaches down to nextMinY; each
                // new row copies the first row's starting x and cell count so that columns stay
                // aligned.
                while (((Cell) ((ArrayList) cellRows.get(0)).get(0)).minY > nextMinY) {
                    final ArrayList row = new ArrayList();
                    float nextX = ((Cell) ((ArrayList) cellRows.get(0)).get(0)).minX;
                    final float nextY = ((Cell) ((ArrayList) cellRows.get(0)).get(0)).minY - cellSize;
                    for (int i = 0; i < ((ArrayList) cellRows.get(0)).size(); i++) {
                        row.add(new Cell(nextX, nextX + cellSize, nextY, nextY + cellSize));
                        nextX += cellSize;
                    }
                    cellRows.add(0,row);
                }

                // Appends rows starting at the last row's maxY until the grid reaches nextMaxY,
                // with the same starting x and width as the first row.
                while (((Cell) ((ArrayList) cellRows.get(cellRows.size()-1)).get(0)).maxY < nextMaxY) {
                    final ArrayList row = new ArrayList();
                    float nextX = ((Cell) ((ArrayList) cellRows.get(0)).get(0)).minX;
                    final float nextY = ((Cell) ((ArrayList) cellRows.get(cellRows.size()-1)).get(0)).maxY;
                    for (int i = 0; i < ((ArrayList) cellRows.get(0)).size(); i++) {
                        row.add(new Cell(nextX, nextX + cellSize, nextY, nextY + cellSize));
                        nextX += cellSize;
                    }
                    cellRows.add(row);
                }

                // Adds one cell to the front of every row per pass, stepping y upward from the
                // first row's minY, which matches the ascending row order.
                while (((Cell) ((ArrayList) cellRows.get(0)).get(0)).minX > nextMinX) {
                    final float nextX = ((Cell) ((ArrayList) cellRows.get(0)).get(0)).minX - cellSize;
                    float nextY = ((Cell) ((ArrayList) cellRows.get(0)).get(0)).minY;
                    for (int i = 0; i < cellRows.size(); i++) {
                        ((ArrayList) cellRows.get(i)).add(0,new Cell(nextX, nextX + cellSize, nextY, nextY + cellSize));
                        nextY += cellSize;
                    }
                }

                // Appends one cell to the end of every row per pass, starting at the first row's
                // last maxX, until the grid reaches nextMaxX.
                while (((Cell) ((ArrayList) cellRows.get(0)).get(((ArrayList) cellRows.get(0)).size()-1)).maxX < nextMaxX) {
                    final float nextX = ((Cell) ((ArrayList) cellRows.get(0)).get(((ArrayList) cellRows.get(0)).size()-1)).maxX;
                    float nextY = ((Cell) ((ArrayList) cellRows.get(0)).get(0)).minY;
                    for (int i = 0; i < cellRows.size(); i++) {
                        ((ArrayList) cellRows.get(i)).add(new Cell(nextX, nextX + cellSize, nextY, nextY + cellSize));
                        nextY += cellSize;
                    }
                }


            }
            else {
                initialSeed = true;
            }

        }
        //build the grid from scratch when there was nothing to grow
        if(initialSeed) {
            cellRows.clear();
            System.err.println("Initial dimensions: " + minX
                               + ", " + maxX + ", " + minY + ", " + maxY);
            // Steps from minY and minX in cellSize increments up to and including the max bound,
            // each cell spanning one cellSize; for bounds 0 to 25 this gives starts 0, 10 and 20.
            for (float i = minY; i <= maxY; i+=cellSize) {
                final ArrayList row = new ArrayList();
                for (float j = minX; j <= maxX; j += cellSize) {
                    row.add(new Cell(j, j + cellSize, i, i + cellSize));
                }
                cellRows.add(row);
            }
            System.err.println("initial seed");
            // Prints every cell of the new grid to standard error, one row per line.
            for (final Object rowO : cellRows) {
                final ArrayList row = (ArrayList) rowO;
                System.err.print("Row: ");
                for (final Object cell : row) {
                    System.err.print(cell);
                }
                System.err.print("\n");
            }
        }
    }

}
