/*
 * Builds a uniform grid over axis-aligned boxes so that the boxes near any cell can be looked up
 * directly. The constructor first takes the bounds of every box whose owner is touchable or
 * visible. It then sizes rows and columns from those bounds and files each box under every cell
 * its extent reaches. The getters expose the sizes, bounds and per-cell lists afterwards.
 */
package com.dranotec.a.spatial;

import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.DrawableObject;
import com.dranotec.engine.Shape;

import java.util.ArrayList;
import java.util.Iterator;

public final class SpatialGrid {
    private int columns;
    private int rows;
    private float minX;
    private float maxX;
    private float minY;
    private float maxY;
    private float cellSize;
    /**
     * Indexed [row][column]; each entry lists the boxes overlapping that cell, and one box can
     * appear in many cells.
     */
    private ArrayList cells[][];

    private SpatialGrid(final ArrayList boxes, final float size) {
        cellSize = size;
        minX = Float.POSITIVE_INFINITY;
        maxX = Float.NEGATIVE_INFINITY;
        minY = Float.POSITIVE_INFINITY;
        maxY = Float.NEGATIVE_INFINITY;
        for (final Iterator iterator = boxes.iterator(); iterator.hasNext(); ) {
            final BoundingBoxComponent box = (BoundingBoxComponent) iterator.next();
            final DrawableObject owner = (DrawableObject) box.getParent();
            if (owner.isTouchable || owner.isVisible()) {
                final Shape shape = box.getShape();
                final float boxMinX = shape.getMinX();
                final float boxMaxX = shape.getMaxX();
                final float boxMinY = shape.getMinY();
                final float boxMaxY = shape.getMaxY();
                if (boxMinX < minX) {
                    minX = boxMinX;
                }
                if (boxMaxX > maxX) {
                    maxX = boxMaxX;
                }
                if (boxMinY < minY) {
                    minY = boxMinY;
                }
                if (boxMaxY > maxY) {
                    maxY = boxMaxY;
                }
            }
        }

        // Ceiling keeps the far edge inside the grid, e.g. bounds 0..25 with size 10 give 3
        // columns. With no qualifying box the bounds stay infinite, the counts become negative and
        // the array allocation throws NegativeArraySizeException.
        columns = (int) Math.ceil((maxX - minX) / size);
        rows = (int) Math.ceil((maxY - minY) / size);
        cells = new ArrayList[rows][columns];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                cells[i][j] = new ArrayList();
            }

        }

        for (final Iterator iterator = boxes.iterator(); iterator.hasNext(); ) {
            final BoundingBoxComponent box = (BoundingBoxComponent) iterator.next();
            final Shape shape = box.getShape();
            final float relMinX = shape.getMinX() - minX;
            final float relMaxX = shape.getMaxX() - minX;
            final float relMinY = shape.getMinY() - minY;
            final float relMaxY = shape.getMaxY() - minY;
            // Floor on the low edge and ceiling on the high edge make the span inclusive at both
            // ends, e.g. x 5..25 with size 10 gives columns 0..3. When only 3 columns exist, the
            // bounds test below drops column 3.
            final int minColumn = (int) Math.floor(relMinX / size);
            final int maxColumn = (int) Math.ceil(relMaxX / size);
            final int minRow = (int) Math.floor(relMinY / size);
            final int maxRow = (int) Math.ceil(relMaxY / size);
            for (int column = minColumn; column <= maxColumn; column++) {
                for (int row = minRow; row <= maxRow; row++) {
                    if (column >= 0 && row >= 0 && column < columns && row < rows) {
                        cells[row][column].add(box);
                    }
                }

            }

        }

    }

    public final int getColumns() {
        return columns;
    }

    public final int getRows() {
        return rows;
    }

    public final float getCellSize() {
        return cellSize;
    }

    /**
     * Arguments come as column then row while storage is [row][column]; out-of-range values throw
     * ArrayIndexOutOfBoundsException.
     */
    public final ArrayList getCell(final int column, final int row) {
        return cells[row][column];
    }

    public final float getMinX() {
        return minX;
    }

    public final float getMaxX() {
        return maxX;
    }

    public final float getMinY() {
        return minY;
    }

    public final float getMaxY() {
        return maxY;
    }
}
