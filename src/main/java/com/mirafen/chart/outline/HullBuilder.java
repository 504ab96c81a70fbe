/*
 * Builds one outline from a polyline whose segments may cross. A caller sizes the stores with
 * markPoint, fills coordinates with setCoords, then runs buildHull and computeBounds; points is
 * both the input and the final output. buildHull copies the polyline into hull, splitting segments
 * where they cross and recording each crossing as a corner. It then walks hull from its first
 * vertex, takes at each corner the branch isBetterTurn prefers, and writes that walk back into
 * points. Stored Vector3 and Corner objects are reused across calls.
 */
package com.mirafen.chart.outline;

import com.mirafen.chart.outline.scene.LineSegment;
import com.mirafen.chart.outline.scene.Range;
import com.mirafen.chart.outline.scene.Vector3;
import com.mirafen.core.ObjectStore;

class HullBuilder
{
    private ObjectStore points = new ObjectStore(Vector3.class);
    private ObjectStore hull = new ObjectStore(Vector3.class);
    private ObjectStore corners = new ObjectStore(Corner.class);

    private Vector3 scratch = new Vector3();
    private LineSegment segmentA;
    private LineSegment segmentB;

    private Vector3 workPoint = new Vector3();
    private Range helper;

    HullBuilder()
    {
        segmentA = new LineSegment();
        segmentB = new LineSegment();
        helper = new Range();
    }

    public void clear()
    {
        points.clear();
        hull.clear();
        corners.clear();
    }

    ObjectStore getPoints()
    {
        return points;
    }

    Range getHelper()
    {
        return helper;
    }

    Vector3 getWorkPoint()
    {
        return workPoint;
    }

    void buildHull(boolean flag)
    {
        int i = 0;
        int j = pointCount();

        Vector3 prev = pointAt(i);
        // A closed polyline repeats its first point at the end. That point is written to hull once
        // and skipped.
        boolean closed = prev.equalsVector(pointAt(j - 1));
        if(closed)
        {
            appendPoint(hull, prev);
            i++;
            prev = pointAt(i);
        }
        for(i++; i < j - 1; i++)
        {
            appendPoint(hull, prev);
            Vector3 current = pointAt(i);
            if(flag)
            {
                Vector3 next = pointAt(i + 1);
                // Segment prev–current is tested against each later segment that shares no end
                // with it, starting from next–following.
                for(int k = i + 2; k < j; k++)
                {
                    Vector3 following = pointAt(k);
                    segmentA.setEndpoints(prev, current);
                    segmentB.setEndpoints(next, following);
                    if(segmentA.intersect(segmentB, scratch, true))
                    {
                        if(!segmentA.isParallel(segmentB))
                        {
                            Vector3 crossing = scratch;
                            // scratch is reused, so the corner's own copy stands for the crossing
                            // from here on.
                            crossing = addCorner(crossing).point;
                            if(!crossing.equalsVector(next) && !crossing.equalsVector(following))
                            {
                                // Inserting at k before inserting at i keeps index i valid, since
                                // k is larger. A crossing that already lies at an end of either
                                // segment is not inserted again.
                                insertPoint(points, k, crossing);
                            }
                            if(crossing.equalsVector(prev))
                            {
                                // The decrement cancels the increment below, so current is reread
                                // from the same index.
                                i--;
                            } else
                            {
                                if(!crossing.equalsVector(current))
                                {
                                    insertPoint(points, i, crossing);
                                }
                                appendPoint(hull, crossing);
                            }
                            j = pointCount();
                            current = pointAt(++i);
                        }
                        break;
                    }
                    next = following;
                }

            }
            prev = current;
        }

        appendPoint(hull, prev);
        appendPoint(hull, pointAt(j - 1));

        int l = cornerCount();
        for(int i1 = 0; i1 < l; i1++)
        {
            int j1 = 0;
            Corner corner = cornerAt(i1);
            Vector3 cornerPoint = corner.point;
            // Each corner records the first and second hull index holding its point. A search that
            // finds nothing leaves that index at j.
            for(; j1 < j; j1++)
            {
                Vector3 candidate = hullPointAt(j1);
                if(cornerPoint.equalsVector(candidate))
                {
                    break;
                }
            }

            corner.start = j1;
            for(j1++; j1 < j; j1++)
            {
                Vector3 candidate = hullPointAt(j1);
                if(cornerPoint.equalsVector(candidate))
                {
                    break;
                }
            }

            corner.end = j1;
        }

        ensureSize(points, 0);
        int k1 = 1;
        int k2 = 1;
        int l2 = j - (closed ? 2 : 1);
        Vector3 first = hullPointAt(0);
        Vector3 second = hullPointAt(k2);
        // The reference segment ends at the first vertex and starts at the same y, mirrored away
        // from the second vertex. A first.x of 10 and a second.x of 14 give a start x of 6.
        segmentA.setSegment(2F * first.x - second.x, first.y, 0F, first.x, first.y, first.z);
        Vector3 other = hullPointAt(l2);
        // pick the walking direction from the first vertex
        if(isBetterTurn(segmentA, second, other))
        {
            // If the second vertex wins against the last distinct one, the walk goes forward from
            // index 1. Otherwise it starts at the last distinct vertex (j - 2 when closed, j - 1
            // when open) and steps backward.
            l2 = k2;
        } else
        {
            k1 = -k1;
        }
        appendPoint(points, first);
        Vector3 last = first;
        for(int i2 = 1; i2 < j; i2++)
        {
            Vector3 point = hullPointAt(l2);
            appendPoint(points, point);
            for(int j2 = 0; j2 < l; j2++)
            {
                Corner crossing = cornerAt(j2);
                if(crossing.start != l2 && crossing.end != l2)
                {
                    continue;
                }
                int k3 = 0;
                int l3 = 0;
                // At a corner the walk can go on past the occurrence it reached (k3), or switch to
                // the branch leaving the other occurrence in the opposite direction (l3).
                if(crossing.start == l2)
                {
                    k3 = crossing.start + k1;
                    l3 = crossing.end - k1;
                } else
                {
                    k3 = crossing.end + k1;
                    l3 = crossing.start - k1;
                }
                segmentA.setEndpoints(last, point);
                other = hullPointAt(k3);
                Vector3 alternative = hullPointAt(l3);
                if(isBetterTurn(segmentA, other, alternative))
                {
                    // l2 is set one step before the chosen vertex, so that the increment below
                    // lands on it. Taking l3 also reverses the step.
                    l2 = k3 - k1;
                } else
                {
                    l2 = l3 + k1;
                    k1 = -k1;
                }
                break;
            }

            last = point;
            l2 += k1;
        }

    }

    void computeBounds(boolean flag)
    {
        int i = 0;
        int j = pointCount();
        Vector3 min = helper.getStart();
        Vector3 max = helper.getEnd();
        // min takes its z from workPoint.y, and max takes its z from workPoint.x.
        min.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, workPoint.y);
        max.set(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, workPoint.x);
        for(int k = 0; k < j; k++)
        {
            Vector3 point = pointAt(k);
            float f = point.x;
            float f1 = point.y;
            min.x = Math.min(min.x, f);
            max.x = Math.max(max.x, f);
            min.y = Math.min(min.y, f1);
            max.y = Math.max(max.y, f1);
            if(flag)
            {
                // With flag, i becomes the last index whose point and its successor (wrapping to
                // 0) share an x equal to the smallest x seen so far.
                int l = k >= j - 1 ? 0 : k + 1;
                Vector3 next = pointAt(l);
                if(f == next.x && f == min.x)
                {
                    i = k;
                }
            }
        }

        // rotate the points so that they start at index i
        if(i != 0)
        {
            // points is copied into hull and written back starting at i. With 5 points and i of 3,
            // the new order is 3, 4, 0, 1, 2.
            copyPoints(points, hull);
            for(int i1 = 0; i1 < j; i1++)
            {
                Vector3 point = hullPointAt(i);
                setPointAt(i1, point);
                if(++i >= j)
                {
                    i = 0;
                }
            }

        }
    }

    void markPoint(int i, boolean flag)
    {
        // points is sized to i. With flag, hull is sized to i and then emptied, and corners is
        // emptied, ready for buildHull.
        ensureSize(points, i);
        if(flag)
        {
            ensureSize(hull, i);
            ensureSize(hull, 0);
            ensureCorners(0);
        }
    }

    void setCoords(int i, float f, float f1)
    {
        Vector3 point = pointAt(i);
        point.x = f;
        point.y = f1;
    }

    void setPointAt(int i, Vector3 point)
    {
        pointAt(i).copyFrom(point);
    }

    private Corner addCorner(Vector3 point)
    {
        // Grows corners by one, reusing any Corner already held in the new slot, and resets its
        // indices.
        int i = corners.size();
        ensureCorners(i + 1);
        Corner corner = cornerAt(i);
        corner.point.setFrom(point);
        corner.start = corner.end = 0;
        return corner;
    }

    private void appendPoint(ObjectStore store, Vector3 point)
    {
        int i = store.size();
        ensureSize(store, i + 1);
        ((Vector3)store.get(i)).setFrom(point);
    }

    private void ensureCorners(int i)
    {
        int j = cornerCount();
        if(j != i)
        {
            corners.setSize(i, false);
            for(int k = j; k < i; k++)
            {
                if(corners.get(k) == null)
                {
                    corners.put(k, new Corner());
                }
            }

        }
    }

    private void ensureSize(ObjectStore store, int i)
    {
        int j = store.size();
        // Slots that already hold objects keep them; only empty slots get a new Vector3.
        if(j != i)
        {
            store.setSize(i, false);
            for(int k = j; k < i; k++)
            {
                if(store.get(k) == null)
                {
                    store.put(k, new Vector3());
                }
            }

        }
    }

    private static double normalizeAngle(double angle)
    {
        // One full turn is applied once. An angle between π and 3π loses a turn and one between
        // -3π and -π gains one, so 4 becomes about -2.28.
        if(angle > 3.141592753589793)
        {
            angle -= Math.PI * 2D;
        } else
        if(angle < -3.141592753589793)
        {
            angle += Math.PI * 2D;
        }
        return angle;
    }

    private static boolean isBetterTurn(LineSegment segment, Vector3 point, Vector3 other)
    {
        Vector3 start = segment.getStart();
        Vector3 end = segment.getEnd();
        // Both candidates are measured as turn angles from the segment's direction at its end. The
        // first wins when its angle is at least as large. Along +x, a point straight up (π/2)
        // beats one straight down (-π/2).
        double l = Math.atan2(end.y - start.y, end.x - start.x);
        double d1 = Math.atan2(point.y - end.y, point.x - end.x);
        double d2 = normalizeAngle(d1 - l);
        double d3 = normalizeAngle(Math.atan2(other.y - end.y, other.x - end.x) - l);
        return d2 >= d3;
    }

    private void copyPoints(ObjectStore source, ObjectStore target)
    {
        int i = source.size();
        ensureSize(target, i);
        for(int j = 0; j < i; j++)
        {
            Vector3 from = (Vector3)source.get(j);
            Vector3 to = (Vector3)target.get(j);
            to.setFrom(from);
        }

    }

    private Corner cornerAt(int i)
    {
        return (Corner)corners.get(i);
    }

    private int cornerCount()
    {
        return corners.size();
    }

    private Vector3 pointAt(int i)
    {
        return (Vector3)points.get(i);
    }

    private int pointCount()
    {
        return points.size();
    }

    private Vector3 hullPointAt(int i)
    {
        return (Vector3)hull.get(i);
    }

    private void replacePoint(ObjectStore store, int i, Vector3 point)
    {
        store.remove(i, 1);
        store.put(i, new Vector3(point));
    }

    private void insertPoint(ObjectStore store, int i, Vector3 point)
    {
        // A fresh copy, as replacePoint stores; the later points move up.
        store.insert(new Vector3(point), i);
    }
}
