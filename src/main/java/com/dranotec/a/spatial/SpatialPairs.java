/*
 * Finds candidate collision pairs between two box lists by filing both into one uniform grid and
 * pairing boxes that share a cell. detect either derives a fresh grid from the combined bounds of
 * the active boxes, or, when gridA or gridB is set, reuses that grid's cells for one side and bins
 * only the other side into matching lists. cellsA and cellsB hold the per-cell lists of the two
 * sides, stored flat in row-major order. Pairs come out in cell order, with duplicates removed.
 */
package com.dranotec.a.spatial;

import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.CollisionRegistry;
import com.dranotec.engine.Shape;

import java.util.ArrayList;
import java.util.Iterator;

public final class SpatialPairs extends CollisionHandler {
    private float cellSize;
    private SpatialGrid gridA, gridB;
    /**
     * Flat per-cell lists, entry row * columns + column, for the first and second box lists
     * respectively.
     */
    private ArrayList cellsA, cellsB;


    /**
     * Starts with no prebuilt grids, so detect computes its own grid at cell size 1024 on each
     * call.
     */
    public SpatialPairs(final CollisionPhase phase, final float requestedCellSize, final SpatialGrid gridA, final SpatialGrid gridB) {
        super(phase);
        cellSize = 1024F;
        this.gridA = null;
        this.gridB = null;
        cellsB = null;
        cellsA = null;
        cellsA = new ArrayList();
        cellsB = new ArrayList();
    }

    /**
     * A non-null first grid takes precedence: the second argument and gridB are discarded. cellsA
     * receives that grid's own cell lists by reference, flattened row by row so that position row
     * * columns + column matches the index detect computes, and the cell size comes from that
     * grid.
     */
    private void setGrids(final SpatialGrid first, SpatialGrid second) {
        cellsA = cellsB = null;
        gridA = first;
        gridB = second;
        if (first != null) {
            second = null;
            gridB = null;
            cellsA = new ArrayList();
            cellsB = new ArrayList();
            for (int row = 0; row < first.getRows(); row++) {
                for (int column = 0; column < first.getColumns(); column++) {
                    cellsA.add(first.getCell(column, row));
                }
            }

            for (int index = 0; index < first.getColumns() * first.getRows(); index++) {
                cellsB.add(new ArrayList());
            }

            cellSize = first.getCellSize();
        } else {
            cellsA = new ArrayList();
        }
        // Reached with a non-null second only when first was null; then gridA is cleared and the
        // second grid's lists fill cellsB in the same row-major order.
        if (second == null) {
            cellsB = new ArrayList();
        } else {
            gridA = null;
            cellsA = new ArrayList();
            cellsB = new ArrayList();
            for (int row = 0; row < second.getRows(); row++) {
                for (int column = 0; column < second.getColumns(); column++) {
                    cellsB.add(second.getCell(column, row));
                }
            }

            for (int index = 0; index < second.getColumns() * second.getRows(); index++) {
                cellsA.add(new ArrayList());
            }

            cellSize = second.getCellSize();
        }
    }

    @Override
    public final ArrayList detect(final ArrayList firstBoxes, final ArrayList secondBoxes, final ArrayList unused) {
        final ArrayList pairs = new ArrayList();
        // An empty side can form no pair, so all grid work is skipped.
        if (firstBoxes.size() == 0 || secondBoxes.size() == 0) {
            return pairs;
        }
        final ArrayList allBoxes = new ArrayList();
        allBoxes.addAll(firstBoxes);
        allBoxes.addAll(secondBoxes);
        float originX = 0.0F;
        float originY = 0.0F;
        int columns = 1;
        int cellCount = 1;
        boolean fillFirst = true;
        boolean fillSecond = true;
        if (gridA == null && gridB == null) {
            // Without prebuilt grids the grid spans the bounds of all active boxes.
            originX = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            originY = Float.POSITIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            for (final Iterator iterator = allBoxes.iterator(); iterator.hasNext(); ) {
                final BoundingBoxComponent box = (BoundingBoxComponent) iterator.next();
                // A box counts as active only when it is enabled and its owner is enabled and
                // either touchable or visible. The fill loops below apply the same test, so
                // inactive boxes neither widen the bounds nor enter any cell.
                if (box.isEnabled()) {
                    final DrawableObject owner = (DrawableObject) box.getParent();
                    if (owner.isEnabled && (owner.isTouchable || owner.isVisible())) {
                        final Shape shape = box.getShape();
                        final float boxMinX = shape.getMinX();
                        final float boxMaxX = shape.getMaxX();
                        final float boxMinY = shape.getMinY();
                        final float boxMaxY = shape.getMaxY();
                        if (boxMinX < originX) {
                            originX = boxMinX;
                        }
                        if (boxMaxX > maxX) {
                            maxX = boxMaxX;
                        }
                        if (boxMinY < originY) {
                            originY = boxMinY;
                        }
                        if (boxMaxY > maxY) {
                            maxY = boxMaxY;
                        }
                    }
                }
            }

            // Row count times columns gives the flat cell count, e.g. bounds 0..3000 by 0..1000 at
            // size 1024 give 3 columns and 1 row, so 3 cells. With no active box, both counts
            // become Integer.MIN_VALUE and their product overflows to 0, so no cells are made and
            // no pair is found.
            columns = (int) Math.ceil((maxX - originX) / cellSize);
            cellCount = (int) Math.ceil((maxY - originY) / cellSize) * columns;
            cellsA = new ArrayList();
            for (int index = 0; index < cellCount; index++) {
                cellsA.add(new ArrayList());
            }

            cellsB = new ArrayList();
            for (int index = 0; index < cellCount; index++) {
                cellsB.add(new ArrayList());
            }

        } else {
            // The prebuilt grid already holds the first side's boxes, so only the second side is
            // binned, using that grid's columns, origin and cell count so that indices line up.
            // cellsB is emptied first because its lists persist between calls.
            if (gridA != null) {
                fillFirst = false;
                columns = gridA.getColumns();
                cellCount = columns * gridA.getRows();
                originX = gridA.getMinX();
                gridA.getMaxX();
                originY = gridA.getMinY();
                gridA.getMaxY();
                for (final Iterator iterator = cellsB.iterator(); iterator.hasNext(); ) {
                    final ArrayList cell = (ArrayList) iterator.next();
                    cell.clear();
                }

            }
            // Mirror case for a prebuilt second grid; if both fields were set, this block runs
            // last and its dimensions win.
            if (gridB != null) {
                fillSecond = false;
                columns = gridB.getColumns();
                cellCount = columns * gridB.getRows();
                originX = gridB.getMinX();
                gridB.getMaxX();
                originY = gridB.getMinY();
                gridB.getMaxY();
                for (final Iterator iterator = cellsA.iterator(); iterator.hasNext(); ) {
                    final ArrayList cell = (ArrayList) iterator.next();
                    cell.clear();
                }

            }
        }
        if (fillFirst) {
            final Iterator iterator = firstBoxes.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                final BoundingBoxComponent box = (BoundingBoxComponent) iterator.next();
                if (box.isEnabled()) {
                    final DrawableObject owner = (DrawableObject) box.getParent();
                    if (owner.isEnabled && (owner.isTouchable || owner.isVisible())) {
                        final Shape shape = box.getShape();
                        final float relMinX = shape.getMinX() - originX;
                        final float relMaxX = shape.getMaxX() - originX;
                        final float relMinY = shape.getMinY() - originY;
                        final float relMaxY = shape.getMaxY() - originY;
                        // A box goes into every cell from the floor of its low edge to the ceiling
                        // of its high edge, e.g. origin 0, size 1024 and a box spanning x
                        // 100..1500, y 0..10 give columns 0..2 and rows 0..1, so six cells.
                        final int minColumn = (int) Math.floor(relMinX / cellSize);
                        final int maxColumn = (int) Math.ceil(relMaxX / cellSize);
                        final int minRow = (int) Math.floor(relMinY / cellSize);
                        final int maxRow = (int) Math.ceil(relMaxY / cellSize);
                        for (int column = minColumn; column <= maxColumn; column++) {
                            for (int row = minRow; row <= maxRow; row++) {
                                final int index = row * columns + column;
                                // Indices outside 0..cellCount-1 are skipped, so parts of a box
                                // beyond the grid's ends are not filed.
                                if (index >= 0 && index < cellCount) {
                                    ((ArrayList) cellsA.get(index)).add(box);
                                }
                            }

                        }

                    }
                }
            } while (true);
        }
        // Same binning for the second list into cellsB, with the same origin, columns and cell
        // size, so equal indices mean the same cell.
        if (fillSecond) {
            final Iterator iterator = secondBoxes.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                final BoundingBoxComponent box = (BoundingBoxComponent) iterator.next();
                if (box.isEnabled()) {
                    final DrawableObject owner = (DrawableObject) box.getParent();
                    if (owner.isEnabled && (owner.isTouchable || owner.isVisible())) {
                        final Shape shape = box.getShape();
                        final float relMinX = shape.getMinX() - originX;
                        final float relMaxX = shape.getMaxX() - originX;
                        final float relMinY = shape.getMinY() - originY;
                        final float relMaxY = shape.getMaxY() - originY;
                        final int minColumn = (int) Math.floor(relMinX / cellSize);
                        final int maxColumn = (int) Math.ceil(relMaxX / cellSize);
                        final int minRow = (int) Math.floor(relMinY / cellSize);
                        final int maxRow = (int) Math.ceil(relMaxY / cellSize);
                        for (int column = minColumn; column <= maxColumn; column++) {
                            for (int row = minRow; row <= maxRow; row++) {
                                final int index = row * columns + column;
                                if (index >= 0 && index < cellCount) {
                                    ((ArrayList) cellsB.get(index)).add(box);
                                }
                            }

                        }

                    }
                }
            } while (true);
        }
        // Boxes meet only when filed under the same index; every first-side box in a cell is tried
        // against every second-side box there.
        for (int index = 0; index < cellCount; index++) {
            final ArrayList firstCell = (ArrayList) cellsA.get(index);
            final ArrayList secondCell = (ArrayList) cellsB.get(index);
            for (int a = 0; a < firstCell.size(); a++) {
                final BoundingBoxComponent first = (BoundingBoxComponent) firstCell.get(a);
                for (int b = 0; b < secondCell.size(); b++) {
                    final BoundingBoxComponent second = (BoundingBoxComponent) secondCell.get(b);
                    // A box is never paired with itself or with a box of the same parent. A pair
                    // is also skipped when the first box's tags2 contains the second box's parent;
                    // the second box's tags2 is not consulted.
                    if (first != second && first.getParent() != second.getParent() && (first.tags2 == null || !first.tags2.contains(second.getParent()))) {
                        boolean unique = true;
                        final BoxPair pair = new BoxPair(first, second);
                        // Two boxes sharing several cells meet once per cell, so a scan over the
                        // pairs found so far keeps only the first meeting. The match is by
                        // identity and order, so (a, b) and (b, a) are distinct.
                        for (final Iterator iterator = pairs.iterator(); iterator.hasNext(); ) {
                            final BoxPair existing = (BoxPair) iterator.next();
                            if (existing.first == pair.first && existing.second == pair.second) {
                                unique = false;
                                break;
                            }
                        }

                        if (unique) {
                            pairs.add(pair);
                            // The registry counter rises once per distinct pair reported, not once
                            // per cell visit.
                            CollisionRegistry.checkCount++;
                        }
                    }
                }

            }

        }

        return pairs;
    }

    @Override
    public final void resolve(final ArrayList pairs, final CollisionResponse firstResponse, final CollisionResponse secondResponse) {
    }
}
