package com.quarotix.j2me.games.engine;

/*
java.awt.Polygon
 */
public class Polygon extends GameObjectRegistry
{

    /**
     * Vertex coordinates, one entry per vertex; xs and ys always have the same length because
     * allocate creates them together.
     */
    public short[] ys = null;
    public short[] xs = null;

    public Polygon(int size)
    {
        allocate(size);
    }

    public Polygon()
    {
    }

    @Override
    public Container createState()
    {
        // Wraps the parent state together with this polygon under type tag 10.
        state = new StreamReader((byte) 10, super.createState(), this);
        return state;
    }

    /**
     * Index must be below the allocated size; this does not grow the arrays.
     */
    public void setVertex(int index, short x, short y)
    {
        ys[index] = y;
        xs[index] = x;
    }

    public boolean containsPoint(short x, short y)
    {
        return isPointInside(xs, ys, x, y);
    }

    /*
     * Point inclusion in polygon test using the winding number method.
     * Winding-number test: an edge crossing the point's x going one way adds one, the other way
     * subtracts one; a nonzero total means inside. Edge i runs to vertex i+1, and the last one
     * wraps back to vertex 0.
     */
    public static boolean isPointInside(short[] xs, short[] ys, short x, short y)
    {
        int wn = 0; // the winding number
        int i = 0;

        for (i = 0; i < ys.length; i++)
        { // edge from V[i] to V[i+1]
            int next = i + 1;
            // Wrap the last edge back to the first vertex.
            if (next == ys.length)
            {
                next = 0;
            }

            // The sign of cross decides which side of the edge the point lies on; arguments go in
            // as (y, x) pairs, so the roles of the axes are swapped compared with the parameter
            // names.
            if (xs[i] <= x)
            {
                if (xs[next] > x)
                { // an upward crossing
                    if (cross(ys[i], xs[i], ys[next], xs[next], y, x) > 0) // P left of edge
                    {
                        ++wn; // have a valid up intersect
                    }
                }
            } else
            {
                if (xs[next] <= x)
                { // a downward crossing
                    if (cross(ys[i], xs[i], ys[next], xs[next], y, x) < 0) // P right of edge
                    {
                        --wn; // have a valid down intersect
                    }
                }
            }
        }

        return (wn != 0);
    }

    /**
     * Arrays of unequal length give false; empty arrays give true.
     * @return true if both arrays have the same length and this polygon
     * contains every point given by them.
     */
    public boolean containsAllPoints(short[] xpoints, short[] ypoints)
    {
        if (xpoints.length == ypoints.length)
        {
            boolean containsAll;
            for (int i = 0; i < xpoints.length; i++)
            {
                containsAll = containsPoint(xpoints[i], ypoints[i]);
                if (!containsAll)
                {
                    return containsAll;
                }
            }

            return true;
        } else
        {
            return false;
        }
    }

    /**
     * A null polygon gives false.
     */
    public boolean containsAllVertices(Polygon polygon)
    {
        if (polygon != null)
        {
            boolean containsAll;
            for (int i = 0; i < polygon.ys.length; i++)
            {
                containsAll = containsPoint(polygon.xs[i], polygon.ys[i]);
                if (!containsAll)
                {
                    return containsAll;
                }
            }

            return true;
        } else
        {
            return false;
        }
    }

    public boolean overlaps(Polygon polygon)
    {
        // Only tests vertices: returns true if a vertex of either polygon lies inside the other.
        return intersects(this, polygon);
    }

    public void translate(int x, int y)
    {
        for (int i = 0; i < ys.length; i++)
        {
            // Compound assignment narrows to short, so a coordinate past the short range wraps
            // around.
            ys[i] += y;
        }

        for (int i = 0; i < xs.length; i++)
        {
            xs[i] += x;
        }
    }

    //--copies the points of source into target, reallocating target when the sizes differ
    public static void copy(Polygon source, Polygon target)
    {
        // The size comes from ys; a different size reallocates target through allocate, which
        // never goes below three points.
        int targetSize = source.ys.length;
        // Reallocates when target has no arrays or on a size mismatch; equal-sized target arrays
        // are overwritten in place.
        if (target.ys == null || targetSize != target.ys.length)
        {
            target.allocate(targetSize);
        }
        System.arraycopy(source.xs, 0, target.xs, 0, targetSize);
        System.arraycopy(source.ys, 0, target.ys, 0, targetSize);
    }

    //--does P overlap Q?
    public static boolean intersects(Polygon p, Polygon q)
    {
        // A null polygon never overlaps. Only vertices are tested, so two shapes that cross with
        // no vertex of either inside the other count as not overlapping.
        if (p != null && q != null)
        {
            for (int i = 0; i < q.ys.length; i++)
            {
                if (p.containsPoint(q.xs[i], q.ys[i])) //only one pt. needed for overlap
                {
                    return true;
                }
            }

            for (int i = 0; i < p.ys.length; i++)
            {
                if (q.containsPoint(p.xs[i], p.ys[i])) //only one pt. needed for overlap
                {
                    return true;
                }
            }

            return false;
        } else
        {
            return false;
        }
    }

    protected void allocate(int newSize)
    {
        // A polygon always has at least 3 vertices. For example, allocate(1) yields three
        // vertices, all at (0, 0).
        if (newSize < 3)
        {
            newSize = 3;
        }

        ys = new short[newSize];
        xs = new short[newSize];
    }

    /**
     * Every pair is compared even after a mismatch; the result turns false on the first difference
     * and stays false.
     */
    public static boolean isEqual(Polygon p, Polygon q)
    {
        int length = p.ys.length;

        // Compares vertex by vertex in order, so the same shape starting at another vertex is not
        // equal.
        boolean isEqual = length == q.ys.length;

        if (isEqual)
        {
            for (int i = 0; i < length; i++)
            {
                if (p.ys[i] != q.ys[i] || p.xs[i] != q.xs[i])
                {
                    isEqual = false;
                }
            }
        }

        return isEqual;
    }

    /**
     * Twice the signed area of the triangle made by the three points; it is positive for a left
     * turn.
     */
    private static int cross(int x1, int y1, int x2, int y2, int x, int y)
    {
        // Each operand is a difference of shorts, so the products stay within int range.
        return (x2 - x1) * (y - y1) - (x - x1) * (y2 - y1);
    }

    public void reset()
    {
        ys = null;
        xs = null;
    }
}
