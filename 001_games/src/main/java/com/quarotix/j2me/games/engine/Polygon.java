package com.quarotix.j2me.games.engine;

public class Polygon extends Item {

    public short[] yCoords = null;
    public short[] xCoords = null;

    public Polygon() {

    }

    public Polygon(int numPoints) {
        this.allocate(numPoints);
    }

    public Component createBehaviour() {
        behaviour = new Wrapper((byte) 10, super.createBehaviour(), this);
        return behaviour;
    }

    public void setPoint(int index, short xPos, short yPos) {
        this.yCoords[index] = yPos;
        this.xCoords[index] = xPos;
    }

    public boolean containsPoint(short x, short y) {
        return isInside(this.xCoords, this.yCoords, x, y);
    }

    /**
     * Winding-number test: an edge crossing the point's x going one way adds one, the other way
     * subtracts one; a nonzero total means inside. Edge i runs to vertex i+1, and the last one
     * wraps back to vertex 0.
     */
    public static boolean isInside(short[] vertsX, short[] vertsY, short x, short y) {
        int wn = 0;
        int i = 0;
        while (i < vertsY.length) {
            int ip1;
            ip1 = i + 1;
            if (ip1 == vertsY.length) {
                ip1 = 0;
            }
            // The sign of cross decides which side of the edge the point lies on; arguments go in
            // as (y, x) pairs, so the roles of the axes are swapped compared with the parameter
            // names.
            if (vertsX[i] <= x) {
                if ((vertsX[ip1] > x) && (cross(vertsY[i], vertsX[i], vertsY[ip1], vertsX[ip1], y, x) > 0)) {
                    wn++;
                }
            } else {
                if ((vertsX[ip1] <= x) && (cross(vertsY[i], vertsX[i], vertsY[ip1], vertsX[ip1], y, x) < 0)) {
                    wn--;
                }
            }
            i++;
        }
        boolean retVal = false;
        if (wn != 0) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Arrays of unequal length give false; empty arrays give true.
     */
    public boolean containsAll(short[] xCoords, short[] yCoords) {
        boolean result = false;

        if (xCoords.length == yCoords.length) {
            result = true;
            boolean inside = true;
            for (int i = 0; i < xCoords.length; i++) {
                if (!(inside = containsPoint(xCoords[i], yCoords[i]))) {
                    result = inside;
                    break;
                }
            }
            result = inside;
        }
        return result;
    }

    /**
     * A null polygon gives false.
     */
    public boolean containsPolygon(Polygon p) {
        boolean result = false;

        if (p != null) {
            result = true;
            boolean inside = true;
            for (int i = 0; i < p.yCoords.length; i++) {
                if (!(inside = containsPoint(p.xCoords[i], p.yCoords[i]))) {
                    result = inside;
                    break;
                }
            }
            result = inside;
        }
        return result;
    }

    public boolean intersects(Polygon p) {
        return overlaps(this, p);
    }

    /**
     * The short coordinates wrap silently on overflow, for example 32767 + 1 becomes -32768.
     */
    public void translate(int dx, int dy) {
        for (int i = 0; i < this.yCoords.length; i++) {
            this.yCoords[i] += dy;
        }
        for (int i = 0; i < this.xCoords.length; i++) {
            this.xCoords[i] += dx;
        }
    }

    //--copies the points of src into dest, reallocating dest when the sizes differ
    public static void copyFrom(Polygon src, Polygon dest) {
        // The size comes from yCoords; a different size reallocates dest through allocate, which
        // never goes below three points.
        int numPoints = src.yCoords.length;
        if (numPoints != dest.yCoords.length) {
            dest.allocate(numPoints);
        }
        System.arraycopy(src.xCoords, 0, dest.xCoords, 0, numPoints);
        System.arraycopy(src.yCoords, 0, dest.yCoords, 0, numPoints);
    }

    //--does ONE overlap TWO?
    public static boolean overlaps(Polygon one, Polygon two) {
        // A null polygon never overlaps. Only vertices are tested, so two shapes that cross with
        // no vertex of either inside the other count as not overlapping.
        boolean result = (one != null) && (two != null);

        if (result) {
            result = false;
            for (int i = 0; i < two.yCoords.length; i++) {
                if (one.containsPoint(two.xCoords[i], two.yCoords[i])) {   //only one pt. needed for overlap
                    result = true;
                    break;
                }
            }
            if (!result) {
                for (int i = 0; i < one.yCoords.length; i++) {
                    if (two.containsPoint(one.xCoords[i], one.yCoords[i])) {   //only one pt. needed for overlap
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Fewer than three points is raised to three, so zero or negative counts still give a usable
     * triangle, all at (0,0).
     */
    protected void allocate(int numPoints) {
        if (numPoints < 3) {
            numPoints = 3;
        }
        this.yCoords = new short[numPoints];
        this.xCoords = new short[numPoints];
    }

    /**
     * Every pair is compared even after a mismatch; the result turns false on the first difference
     * and stays false.
     */
    public static boolean isSameShape(Polygon p1, Polygon p2) {
        int size = p1.yCoords.length;
        boolean result = (size == p2.yCoords.length);
        if (result) {
            if (result) {
                for (int i = 0; i < size; i++) {
                    if ((p1.yCoords[i] != p2.yCoords[i]) || (p1.xCoords[i] != p2.xCoords[i])) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Twice the signed area of the triangle made by the three points; it is positive for a left
     * turn.
     */
    private static int cross(int x0, int y0, int x1, int y1, int x2, int y2) {
        return (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
    }

    public void clear() {
        this.yCoords = null;
        this.xCoords = null;
    }

}
