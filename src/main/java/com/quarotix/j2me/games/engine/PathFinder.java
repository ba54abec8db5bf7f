package com.quarotix.j2me.games.engine;

public class PathFinder
{
    protected Polygon cellBuffer = null;
    public Polygon outline = null;
    public Polygon probe = null;
    public Polygon blocked = null;
    protected TileMap map = null;
    private int[] lastOffset = { -1000, -1000 };
    
    public PathFinder(TileMap tilemap)
    {
        cellBuffer = new Polygon(4);
        outline = new Polygon(4);
        probe = new Polygon(4);
        blocked = new Polygon(4);
        map = tilemap;
    }
    
    /**
     * The style argument is not read here; only the box given by x, y, width and height affects
     * the result.
     */
    public void moveToFreeCell(byte style, int x, int y, int width, int height)
    {
        boolean freeFound = false;
        setBounds(x, y, width, height);
        //up-left
        map.screenPos[0] = map.pendingIds[0] - 1;
        map.screenPos[1] = map.pendingIds[1] - 1;
        map.fillCellCorners(map.screenPos[0], map.screenPos[1], probe);
        // Neighbours are tried in a fixed order (up-left, up, up-right, left, right, down-left,
        // down) and the first one that blocked contains wins; a negative index never counts as a
        // fit.
        if(blocked.overlaps(probe) && map.screenPos[0] >= 0 && map.screenPos[1] >= 0) freeFound = true;
        if(! freeFound)
        {
            //up
            map.screenPos[0] = map.pendingIds[0] + 0;
            map.screenPos[1] = map.pendingIds[1] - 1;
            map.fillCellCorners(map.screenPos[0], map.screenPos[1], probe);
            if(blocked.overlaps(probe) && map.screenPos[0] >= 0 && map.screenPos[1] >= 0) freeFound = true;
            if(! freeFound)
            {
                //up-right
                map.screenPos[0] = map.pendingIds[0] + 1;
                map.screenPos[1] = map.pendingIds[1] - 1;
                map.fillCellCorners(map.screenPos[0], map.screenPos[1], probe);
                if(blocked.overlaps(probe) && map.screenPos[0] >= 0 && map.screenPos[1] >= 0) freeFound = true;
                if(! freeFound)
                {
                    //left
                    map.screenPos[0] = map.pendingIds[0] - 1;
                    map.screenPos[1] = map.pendingIds[1] + 0;
                    map.fillCellCorners(map.screenPos[0], map.screenPos[1], probe);
                    if(blocked.overlaps(probe) && map.screenPos[0] >= 0 && map.screenPos[1] >= 0) freeFound = true;
                    if(! freeFound)
                    {
                        //current cell; when it fits, nothing moves
                        map.fillCellCorners(map.pendingIds[0], map.pendingIds[1], probe);
                        // The right and lower neighbours are only tried when the current cell does
                        // not fit inside blocked; when it does fit, freeFound stays false and
                        // pendingIds is left as it was.
                        if(! blocked.overlaps(probe))
                        {
                            //right
                            map.screenPos[0] = map.pendingIds[0] + 1;
                            map.screenPos[1] = map.pendingIds[1] + 0;
                            map.fillCellCorners(map.screenPos[0], map.screenPos[1], probe);
                            if(blocked.overlaps(probe) && map.screenPos[0] >= 0 && map.screenPos[1] >= 0) freeFound = true;
                            if(! freeFound)
                            {
                                //down-left
                                map.screenPos[0] = map.pendingIds[0] - 1;
                                map.screenPos[1] = map.pendingIds[1] + 1;
                                map.fillCellCorners(map.screenPos[0], map.screenPos[1], probe);
                                if(blocked.overlaps(probe) && map.screenPos[0] >= 0 && map.screenPos[1] >= 0) freeFound = true;
                                if(!freeFound)
                                {
                                    //down
                                    map.screenPos[0] = map.pendingIds[0] + 0;
                                    map.screenPos[1] = map.pendingIds[1] + 1;
                                    map.fillCellCorners(map.screenPos[0], map.screenPos[1], probe);
                                    // Unlike the other probes, this one does not test for a
                                    // negative index, so a down cell whose first index is -1 can
                                    // be accepted.
                                    if(blocked.overlaps(probe)) freeFound = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // screenPos holds the last probed cell, so it is only copied into pendingIds when a probe
        // actually succeeded.
        if(freeFound)
        {
            map.pendingIds[0] = map.screenPos[0];
            map.pendingIds[1] = map.screenPos[1];
            map.fillCellCorners(map.pendingIds[0], map.pendingIds[1], cellBuffer);
        }
    }
    
    /**
     * Builds the footprint rectangle in map space by adding cameraOffset. Corners run clockwise
     * from top-left, and each setVertex takes y before x.
     */
    public void setBounds(int x, int y, int width, int height)
    {
        // The camera offset is added before the casts, so a box that ends up outside the short
        // range wraps around.
        short left = (short)(x + map.cameraOffset[0]);
        short top = (short)(y + map.cameraOffset[1]);
        // setVertex takes the row coordinate (top) before the column coordinate (left); corners
        // run clockwise from the top-left.
        blocked.setVertex(0, top, left);
        blocked.setVertex(1, top, (short)(left + width));
        blocked.setVertex(2, (short)(top + height), (short)(left + width));
        blocked.setVertex(3, (short)(top + height), left);
    }
    
    /**
     * First guesses a start cell from the centred screen offset, then lets searchPath adopt that
     * offset as the new origin and settle on a cell.
     */
    public void placeAt(int destLeft, int destTop, int startLeft, int startTop, int width, int height)
    {
        // Arguments are passed in the order left, top, while findCell and searchPath name their
        // parameters top, left; the same values are simply passed on in the same positions.
        map.screenPos = findCell(destLeft, destTop, startLeft, startTop, width, height);
        // searchPath runs with auto set to true, so it uses the pixel start found by findCell as
        // the camera offset and rebuilds blocked from it.
        map.screenPos = searchPath(destLeft, destTop, startLeft, startTop, width, height, map.screenPos, true);
        map.pendingIds[0] = map.screenPos[0];
        map.pendingIds[1] = map.screenPos[1];
        map.fillCellCorners(map.pendingIds[0], map.pendingIds[1], cellBuffer);
    }
    
    /**
     * The result is map.screenPos itself, not a copy, so callers that keep it see every later
     * write to screenPos.
     */
    private int[] findCell(int destTop, int destLeft, int startTop, int startLeft, int destWidth, int destHeight)
    {
        map.screenPos[0] = 0;
        map.screenPos[1] = 0;
        // When the cell lies outside mapData, the result is (0, 0) and map.pixelPos is left
        // unchanged.
        if(destTop >= 0 && destTop < map.mapData[0].length && destLeft >= 0 && destLeft < map.mapData.length)
        {
            int halfWidth = destWidth / 2;
            int halfHeight = destHeight / 2;
            GameObjectRegistry.writeInt(map.cellPixels[destLeft][destTop], map.pixelPos, 0);
            //compute starting pos in pixels
            map.screenPos[0] = map.pixelPos[0] - halfWidth + map.tileHalfWidth;
            map.screenPos[1] = map.pixelPos[1] - halfHeight + map.tileHalfHeight;
        }
        return map.screenPos;
    }
    
    /**
     * Finds the top-left-most cell in reach of (destTop, destLeft) whose tile still overlaps the footprint.
     * The result is written into map.screenPos and that same array is returned.
     */
    public int[] searchPath(int destTop, int destLeft, int startTop, int startLeft, int destWidth, int destHeight,
            int[] tmpCoords, boolean auto)
    {
        // The blocked corners are saved so that a non-auto search can put blocked back the way it
        // was before returning.
        short old_y0 = blocked.ys[0];
        short old_y1 = blocked.ys[1];
        short old_y2 = blocked.ys[2];
        short old_y3 = blocked.ys[3];
        short old_x0 = blocked.xs[0];
        short old_x1 = blocked.xs[1];
        short old_x2 = blocked.xs[2];
        short old_x3 = blocked.xs[3];
        if(auto)
        {
            map.cameraOffset[0] = (short)tmpCoords[0];
            map.cameraOffset[1] = (short)tmpCoords[1];
            setBounds(startTop, startLeft, destWidth, destHeight);
        }
        else
        {
            short left = (short)(startTop + tmpCoords[0]);
            short top = (short)(startLeft + tmpCoords[1]);
            blocked.setVertex(0, top, left);
            blocked.setVertex(1, top, (short)(left + destWidth));
            blocked.setVertex(2, (short)(top + destHeight), (short)(left + destWidth));
            blocked.setVertex(3, (short)(top + destHeight), left);
        }
        //find position which move along diagonal
        map.screenPos[0] = destTop;
        map.screenPos[1] = destLeft;
        boolean look = true;
        //move back along the diagonal while the cell still fits
        // Each step moves one column and one row at once, and it stops at either grid edge before
        // the index can go below 0.
        while(look && destTop > 0 && destLeft > 0)
        {
            destTop -= 1;
            destLeft -= 1;
            map.fillCellCorners(destTop, destLeft, cellBuffer);
            if(! blocked.overlaps(cellBuffer))
            {
                destTop += 1;
                destLeft += 1;
                look = false;
            }
        }
        //find first column that can fit
        look = true;
        // When both indices already reach 0 there is nothing left to scan, and (0, 0) is returned.
        // After the diagonal slide, at least one of destTop and destLeft is 0 unless the slide stopped on an
        // uncovered tile. Each of the three branches below walks along a different edge.
        if(destTop != 0 || destLeft != 0)
        {
            if(destTop == 0)
            {
                //move back along the second index while the cell still fits
                while(look && destLeft != 0)
                {
                    destTop += 0;
                    destLeft -= 1;
                    //compute pixels for cell at new position
                    map.fillCellCorners(destTop, destLeft, cellBuffer);
                    if(! blocked.overlaps(cellBuffer))
                    {
                        //restore position, then try the next cell along the other diagonal
                        destTop += 0;
                        destLeft += 1;
                        destTop += 1;
                        destLeft -= 1;
                        //compute pixels for cell at new position
                        map.fillCellCorners(destTop, destLeft, cellBuffer);
                        if(blocked.overlaps(cellBuffer))
                        {
                            //keep moving along that diagonal until the cell no longer fits
                            // This climbs up and to the right until the second index reaches 0.
                            while(look && destLeft != 0)
                            {
                                destTop += 1;
                                destLeft -= 1;
                                //compute pixels for cell at new position
                                map.fillCellCorners(destTop, destLeft, cellBuffer);
                                if(! blocked.overlaps(cellBuffer))
                                {
                                    //restore last fitting position
                                    destTop -= 1;
                                    destLeft += 1;
                                    map.fillCellCorners(destTop, destLeft, cellBuffer);
                                    look = false;
                                }
                            }
                        }
                        else
                        {
                            //restore position
                            destTop -= 1;
                            destLeft += 1;
                        }
                        look = false;
                    }
                }
            }
            else
            {
                if(destLeft == 0)
                {
                    //move back along the first index while the cell still fits
                    while(look && destTop != 0)
                    {
                        destTop -= 1;
                        destLeft += 0;
                        //compute pixels for cell at new position
                        map.fillCellCorners(destTop, destLeft, cellBuffer);
                        if(! blocked.overlaps(cellBuffer))
                        {
                            //restore position
                            destTop += 1;
                            destLeft += 0;
                            look = false;
                        }
                    }
                }
                else
                {
                    //move along the other diagonal while the cell still fits
                    // This climbs up and to the right until the last column or until the second
                    // index reaches 0.
                    while(look && destTop != map.mapData[0].length - 1 && destLeft != 0)
                    {
                        destTop += 1;
                        destLeft -= 1;
                        //compute pixels for cell at new position
                        map.fillCellCorners(destTop, destLeft, cellBuffer);
                        if(! blocked.overlaps(cellBuffer))
                        {
                            //set position to previous (last column which can fit)
                            destTop -= 1;
                            destLeft += 1;
                            look = false;
                        }
                    }
                    //then try the cell above, else the cell to the left
                    int leftColumn = -1;
                    int lastColumn = -1;
                    //check up cell
                    leftColumn = destTop + 0;
                    lastColumn = destLeft - 1;
                    //compute pixels for cell at new position
                    map.fillCellCorners(leftColumn, lastColumn, cellBuffer);
                    if(blocked.overlaps(cellBuffer) && lastColumn >= 0)
                    {
                        destTop = leftColumn;
                        destLeft = lastColumn;
                    }
                    else
                    {
                        //check left cell
                        leftColumn = destTop - 1;
                        lastColumn = destLeft + 0;
                        //compute pixels for cell at new position
                        map.fillCellCorners(leftColumn, lastColumn, cellBuffer);
                        //move there if it fits
                        if(blocked.overlaps(cellBuffer))
                        {
                            destTop = leftColumn;
                            destLeft = lastColumn;
                        }
                    }
                }
            }
        }
        map.screenPos[0] = destTop;
        map.screenPos[1] = destLeft;
        // In auto mode the changed blocked and cameraOffset stay in place; otherwise blocked is
        // restored and cellBuffer is refilled from pendingIds.
        if(! auto)
        {
            blocked.setVertex(0, old_y0, old_x0);
            blocked.setVertex(1, old_y1, old_x1);
            blocked.setVertex(2, old_y2, old_x2);
            blocked.setVertex(3, old_y3, old_x3);
            map.fillCellCorners(map.pendingIds[0], map.pendingIds[1], cellBuffer);
        }
        return map.screenPos;
    }
    
    /**
     * Searches with a zero origin and leaves the map offsets untouched. The tiles it visits are
     * recorded into tileIDs, and none are drawn.
     */
    public void findPath(int cameraLeft, int cameraTop, int camera_width, int camera_height,
            int startTop, int startLeft, ShortMultiMap tileIDs)
    {
        // Cell pixel positions are built lazily, the first time a search needs them.
        if(map.cellPixels == null) map.buildCellPixels();
        //compute top-left offset from upper-left cell pos
        map.tmpCoords[0] = 0;
        map.tmpCoords[1] = 0;
        map.screenPos = searchPath(startTop, startLeft, cameraLeft, cameraTop, camera_width, camera_height, map.tmpCoords, false);
        //walk the visible cells starting from the found cell
        walkPath(cameraLeft, cameraTop, camera_width, camera_height,
            map.screenPos[0], map.screenPos[1], map.tmpCoords, tileIDs, false, false, null);
    }
    
    /**
     * Visits every cell whose tile overlaps the rectangle (cameraLeft, cameraTop, camera_width, camera_height), given
     * relative to coords. Each row is scanned left to right, starting from startTop and startLeft.
     */
    public void walkPath(int cameraLeft, int cameraTop, int camera_width, int camera_height,
            int startTop, int startLeft, int[] coords, ShortMultiMap tileIDs,
            boolean allLayers, boolean auto, TileMap[] maps)
    {
        // lastOffset only records the offset used by the latest walk; nothing in this file reads
        // it back.
        lastOffset[0] = coords[0];
        lastOffset[1] = coords[1];
        boolean liveTiles = false;
        int limit = 0;
        if(maps != null)
        {
            liveTiles = true;
            limit = maps.length;
            for(int x = 0; x < limit; x++)
            {
                //set layer coordinates, coordinates must be in sync with offset
                maps[x].cameraOffset[0] = coords[0];
                maps[x].cameraOffset[1] = coords[1];
                // Each layer's changedCells is cleared before the walk, so afterwards it holds
                // only the cells visited in this pass.
                maps[x].changedCells.clear();
            }
        }
        boolean taken = true;
        boolean found = true;
        //compute offset pixels
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;
        int topLeft = startTop;
        int currRow = startLeft;
        int currCol = startTop;
        int destRight = cameraLeft + camera_width;
        int destBottom = cameraTop + camera_height;
        // cellPixels packs x into the high 16 bits and y into the low 16 bits; writeInt splits the
        // value into pixelPos[0] and pixelPos[1].
        GameObjectRegistry.writeInt(map.cellPixels[currRow][currCol], map.pixelPos, 0);
        minX = map.pixelPos[0] - coords[0];
        minY = map.pixelPos[1] - coords[1];
        maxX = minX + map.tileWidth;
        maxY = minY + map.tileHeight;
        //loop until the visible area has been covered
        while(taken)
        {
            // Indices are narrowed to bytes only for the cell key below.
            int row = currRow;
            int col = currCol;
            //add all cells to blitted ones
            if(tileIDs != null)
            {
                // Keys pack row into the high byte and column into the low byte, for example row 3
                // and column 5 give 0x0305; indices above 255 get truncated.
                // Short.MIN_VALUE is stored as the value, and the key is the only information kept.
                tileIDs.addValue((short)(((row & 255) << 8) | ((col & 255))), (short)-32768);
            }
            if(allLayers)
            {
                // A stored tile value of 0 means an empty cell, so after subtracting 1 only values
                // of 0 or more are drawn.
                int tile = map.mapData[row][col] - 1;
                if(tile >= 0) map.fillRow(tile, (map.cellPixels[row][col] >>> 16) - map.cameraOffset[0],
                        (short)map.cellPixels[row][col] - map.cameraOffset[1]);
            }
            if(liveTiles)
            {
                for(int y = 0; y < limit; y++)
                {
                    if(maps[y].mapData[row][col] != 0)
                    {
                        //add data to map, so sprites can check only these
                        maps[y].changedCells.addValue((short)(((row & 255) << 8) | ((col & 255))), (short)-32768);
                    }
                    //if can perform auto sprite removal
                    if(maps[y].active)
                    {
                        int index = maps[y].rowOffsets[row] + col;
                        maps[y].changedCells.addKeys(maps[y].cellSprites[index]);
                    }
                }
            }
            currCol++;
            // At the end of a row minX and minY keep their old values, and the column check below
            // ends the row instead.
            if(currCol < map.mapData[0].length)
            {
                //compute next cell pixels
                minX = (map.cellPixels[currRow][currCol] >>> 16) - coords[0];
                minY = (short)map.cellPixels[currRow][currCol] - coords[1];
            }
            //if reached end of row
            // The row goes on while the next tile still starts within the right and bottom edges.
            if(!(minX <= destRight && minY <= destBottom) || currCol >= map.mapData[0].length)
            {
                currRow++;
                //go to next row
                if(currRow < map.mapData.length)
                {
                    //try at left of current cell
                    // The next row may start one column further left, and does so only if that tile
                    // overlaps the rectangle, because rows shift in the map projection.
                    if(topLeft != 0)
                    {
                        currCol = topLeft - 1;
                        minX = (map.cellPixels[currRow][currCol] >>> 16) - coords[0];
                        minY = (short)map.cellPixels[currRow][currCol] - coords[1];
                        maxX = minX + map.tileWidth;
                        maxY = minY + map.tileHeight;
                        //check if it's in screen's bounding box
                        if((minX <= destRight && minY <= destBottom) && (maxX >= cameraLeft && maxY >= cameraTop))
                        {
                            //set new start
                            topLeft = currCol;
                        }
                        else
                        {
                            //move to start
                            currCol = topLeft;
                        }
                    }
                    else
                    {
                        //move to start
                        currCol = topLeft;
                    }
                    minX = (map.cellPixels[currRow][currCol] >>> 16) - coords[0];
                    minY = (short)map.cellPixels[currRow][currCol] - coords[1];
                    maxX = minX + map.tileWidth;
                    maxY = minY + map.tileHeight;
                    // When the row's start cell lies completely left of the view, the start column
                    // is moved right to the first tile that overlaps the view.
                    if(minX < cameraLeft && maxX < cameraLeft && minY >= cameraTop && maxY <= destBottom)
                    {
                        found = true;
                        //search if can scroll right, to current from row start
                        while(found && currCol < map.mapData[0].length - 1)
                        {
                            currCol++;
                            minX = (map.cellPixels[currRow][currCol] >>> 16) - coords[0];
                            minY = (short)map.cellPixels[currRow][currCol] - coords[1];
                            maxX = minX + map.tileWidth;
                            maxY = minY + map.tileHeight;
                            //check if this tile can be drawn
                            if((maxX >= cameraLeft && maxY >= cameraTop) && !(maxX > destRight && maxY > destBottom))
                            {
                                //store new left_column position
                                topLeft = currCol;
                                found = false;
                            }
                        }
                        found = true;
                    }
                }
                // The walk ends once the rows run out, or when a new row's start tile lies fully outside
                // the rectangle horizontally.
                //if had filled bounding box
                if(currRow >= map.mapData.length
                        || ((minX < cameraLeft && maxX < cameraLeft || minX > destRight)
                            && (minY >= cameraTop && maxY <= destBottom || minY > destBottom)))
                {
                    break;
                }
            }
        }
    }
}
