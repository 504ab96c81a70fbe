/*
 * Builds the chain of 4x4 transforms that carries scene points to screen positions, and keeps a
 * pooled stack of frames for nested model transforms. fitToViewport fills worldMatrix with the
 * viewport mapping, zoomAround fills boundsMatrix and applyRotation fills pivotMatrix. pushPivot
 * and commitDrag push a transform onto the stack, and each push right-multiplies the head frame's
 * matrices. applyAll rebuilds every frame's boundsMatrix and pivotMatrix from its own worldMatrix,
 * so it must run after the camera-level matrices change and before mapPoint or projectPoint read
 * the head. viewMatrix and projMatrix are scratch operands that the builder methods overwrite on
 * each call.
 */
package com.mirafen.chart.outline.scene;

import com.mirafen.border.Box;
import com.mirafen.border.Point2;
import com.mirafen.core.ObjectStore;

public class Camera {

    private Matrix4 worldMatrix;
    private Matrix4 boundsMatrix;
    private Matrix4 pivotMatrix;
    private Matrix4 dragMatrix;

    /**
     * Top of a linked stack of frames. The root frame, made in the constructor, has no next link,
     * and popOne never removes it.
     */
    private StackFrame stackHead;
    private boolean mirrorX;
    private boolean orbiting;
    private boolean perspective;

    private int yaw;
    private int pitch;

    /**
     * Sector numbers that sectorOf derives from the configured pitch: 1 to 8 for the front code
     * and 1 to 4 for the side code.
     */
    private short frontFaceCode;
    private short sideFaceCode;

    private Matrix4 viewMatrix;
    private Matrix4 projMatrix;

    /**
     * Frames are pooled and reused. stackDepth counts the pool entries in use, the root included,
     * and acquireFrame hands out the entry at that index.
     */
    private ObjectStore stackPool = new ObjectStore(StackFrame.class);
    private int stackDepth;

    Camera() {
        this.worldMatrix = new Matrix4();
        this.boundsMatrix = new Matrix4();
        this.pivotMatrix = new Matrix4();
        this.dragMatrix = new Matrix4();
        this.viewMatrix = new Matrix4();
        this.projMatrix = new Matrix4();
        // Acquired with no link, so the root keeps the identity matrices of a fresh frame, and
        // stackDepth becomes 1.
        this.stackHead = this.acquireFrame(null);
        this.mirrorX = true;
    }

    public void setDragOffset(float dx, float dy, float dz) {
        // translate resets dragMatrix first, so each call replaces the previous offset instead of
        // adding to it. Outside orbit mode the call does nothing.
        if (this.orbiting) {
            this.dragMatrix.translate(dx, dy, dz);
        }
    }

    public void applyRotation() {
        if (this.orbiting) {
            // The receiver is evaluated before the arguments, so pivotMatrix already holds
            // rotateX(yaw) when multiplyInto right-multiplies it by rotateY(-pitch).
            this.pivotMatrix.rotateX(this.yaw).
                    multiplyInto(this.viewMatrix, this.projMatrix.rotateY(-this.pitch));
        }
        else {
            this.pivotMatrix.rotateX(this.yaw);
            this.projMatrix.rotateY(-this.pitch);

            // Forcing these four entries keeps x and y at unit scale and lets z only shift them.
            // The x rotation then gives y' = y - sin(yaw)*z and the y rotation gives x' = x +
            // sin(-pitch)*z, an oblique view rather than a rotated one.
            this.pivotMatrix.m11 = 1;
            this.pivotMatrix.m21 = 0;
            this.projMatrix.m00 = 1;
            this.projMatrix.m20 = 0;

            this.pivotMatrix.multiplyInto(this.viewMatrix, this.projMatrix);
        }
    }

    /**
     * Pops until popOne reports that only the root is left, so the head is then the root frame.
     */
    public void popAll() {
        while (this.popOne()) {
        }
    }

    public void zoomAround(Vector3 a, Vector3 b, float zoom) {
        // boundsMatrix becomes translate(mid) * setPerspective(-zoom) * translate(-mid), which
        // centres the perspective divide on the xy midpoint of a and b. For a = (0,0) and b =
        // (4,2), mid is (2,1). Outside orbit mode it is reset to identity.
        if (this.orbiting) {
            float aShiftX = (a.x + b.x) / 2;
            float aShiftY = (a.y + b.y) / 2;
            this.boundsMatrix.translate(aShiftX, aShiftY, 0);
            this.boundsMatrix.multiplyInto(this.viewMatrix, this.projMatrix.setPerspective(-zoom));
            this.boundsMatrix.multiplyInto(this.viewMatrix, this.projMatrix.translate(-aShiftX, -aShiftY, 0));
        }
        else {
            this.boundsMatrix.reset();
        }
    }

    public int getYaw() {
        return this.yaw;
    }

    public short faceCode(boolean front) {
        return (front ? this.frontFaceCode : this.sideFaceCode);
    }

    public void configure(int pitch, int yaw, boolean rotatable, boolean mirrorX, boolean perspective) {
        this.pitch = pitch;
        this.yaw = yaw;

        this.orbiting = rotatable;
        this.mirrorX = mirrorX;
        this.perspective = perspective;

        // Only pitch feeds the face codes; yaw plays no part in them.
        this.frontFaceCode = this.sectorOf(pitch, true);
        this.sideFaceCode = this.sectorOf(pitch, false);
    }

    public boolean isOrbiting() {
        return this.orbiting;
    }

    public void commitDrag() {
        // Only in orbit mode is the drag translation pushed as a new frame.
        if (this.orbiting) {
            this.pushTransform(this.dragMatrix);
        }
    }

    public void pushPivot() {
        this.pushTransform(this.pivotMatrix);
    }

    public void applyAll() {
        // Walks from the head to the root. Each frame gets boundsMatrix = camera bounds * frame
        // world, then pivotMatrix = camera world * that result, so the pivot chains model, zoom
        // and viewport in that order. The bounds product comes first because the pivot product
        // reads it.
        StackFrame local = this.stackHead;
        while (local != null) {
            local.boundsMatrix.multiply(this.boundsMatrix, local.worldMatrix);
            local.pivotMatrix.multiply(this.worldMatrix, local.boundsMatrix);
            local = local.next;
        }
    }

    boolean popOne() {
        // Returns true while frames above the root remain after the pop. With only the root
        // present it changes nothing and returns false. With the root plus two pushed frames, two
        // calls return true and then false.
        if (this.stackHead.next != null) {
            this.popIndex();
            this.stackHead = this.stackHead.next;
        }

        return (this.stackHead.next != null);
    }

    private int capacity() {
        return this.stackPool.size();
    }

    private void popIndex() {
        this.stackDepth -= 1;
    }

    public void fitToViewport(Box view, Vector3 min, Vector3 max) {

        // Maps the x range onto the view width and the y range onto the view height. Because the y
        // scale is negated, max.y lands on originY.
        float aShiftX = min.x;
        float aShiftY = min.y;
        float bShiftX = max.x;
        float bShiftY = max.y;

        float bx = view.width;
        float by = view.height;

        // widen the shorter side so the range matches the view's aspect ratio
        float aWidth = (bShiftX - aShiftX);
        float aHeight = (bShiftY - aShiftY);
        // Example: a 200 x 100 view and a 10 x 10 range give 10*100 < 10*200, so offsetX =
        // (10*200/100 - 10)/2 = 5 and x spans -5..15. That width of 20 matches the 2:1 view. When
        // both extents are zero, neither branch widens anything and the scales below divide by
        // zero.
        if ((aWidth * by) < (aHeight * bx)) {
            float offsetX = (((aHeight * bx) / by) - aWidth) / 2;
            aShiftX -= offsetX;
            bShiftX += offsetX;
            aWidth = bShiftX - aShiftX;
        }
        else {
            float offsetY = (((aWidth * by) / bx) - aHeight) / 2;
            aShiftY -= offsetY;
            bShiftY += offsetY;
            aHeight = bShiftY - aShiftY;
        }

        float originX = view.originX;
        float originY = view.originY;

        // worldMatrix = translate(origin) * scale(bx/aWidth, -by/aHeight) * translate(-aShiftX,
        // -bShiftY). In the example, (-5, 10) lands on the origin and (15, 0) on origin + (200,
        // 100). Stack frames keep their old pivots until applyAll runs.
        this.worldMatrix.translate(originX, originY, 0);
        this.worldMatrix.multiplyInto(this.viewMatrix, this.projMatrix.scale(bx / aWidth, -(by / aHeight), 1f));
        this.worldMatrix.multiplyInto(this.viewMatrix, this.projMatrix.translate(-aShiftX, -bShiftY, 0));
    }

    void pushTransform(Matrix4 viewTransform) {

        // The new frame starts as a copy of the old head, and all three of its matrices are then
        // right-multiplied by the transform. Bounds and pivot were built as left products of
        // world, so they stay consistent with the new world without another applyAll.
        this.stackHead = this.acquireFrame(this.stackHead);

        this.stackHead.worldMatrix.multiplyInto(this.viewMatrix, viewTransform);
        this.stackHead.boundsMatrix.multiplyInto(this.viewMatrix, viewTransform);
        this.stackHead.pivotMatrix.multiplyInto(this.viewMatrix, viewTransform);
    }

    public void mapPoint(Vector3 point) {
        // Applies the head's full chain (model, zoom and viewport) with the homogeneous divide,
        // and overwrites the point.
        this.stackHead.pivotMatrix.transform(point);
    }

    public void projectPoint(Vector3 point, Point2 out) {
        // Uses the same chain as mapPoint but writes truncated integer x and y to out, leaving the
        // point unchanged.
        this.stackHead.pivotMatrix.projectTo(point, out);
    }

    void applyWorld(Vector3 point) {
        // Applies only the head frame's model matrix, without the camera's viewport mapping.
        this.stackHead.worldMatrix.transform(point);
    }

    void applyBounds(Vector3 point) {
        // Applies the model matrix followed by the zoom from zoomAround.
        this.stackHead.boundsMatrix.transform(point);
    }

    float depthOf(Vector3 vector) {
        // The sort key depends on the mode. Orbit mode gives the distance from the origin of the
        // model-transformed point with y zeroed. Perspective mode gives a weighted component key,
        // and the default is the negated model-space z. The orbit and default branches overwrite
        // the vector.
        if (this.orbiting) {
            vector.y = 0;
            this.applyWorld(vector);
            return vector.length();
        }
        else if (this.perspective) {
            float xn, yn;
            if (this.mirrorX) {
                // Front codes 1 to 4 (pitch from 0 up to 180, or any pitch outside 0..360) keep x,
                // and the others negate it. A negative yaw negates y.
                xn = (this.faceCode(true) <= 4 ? vector.x : -vector.x);
                yn = (this.getYaw() >= 0 ? vector.y : -vector.y);
            }
            else {
                xn = vector.y;
                yn = vector.x;
            }

            // sort key weighted by z first, then x, then y
            float pz = (vector.z);
            float px = (xn);
            float py = (yn);
            // Example: z = 1, x = 2, y = 3 gives -1000000 - 2000 - 3 = -1002003. z decides the
            // order only while the x and y terms stay smaller than one z step.
            return (-(pz * 1000000) - (px * 1000) - (py));
        }
        else {
            this.applyWorld(vector);
            return -vector.z;
        }
    }

    private StackFrame acquireFrame(StackFrame linkNode) {
        // The pool grows only when every existing frame is in use. A popped frame is reused on the
        // next push, and linkTo overwrites its matrices.
        if (this.stackDepth >= this.capacity()) {
            this.stackPool.add(new StackFrame());
        }

        StackFrame head = (StackFrame) this.stackPool.get(this.stackDepth++);
        head.linkTo(linkNode);

        return head;
    }

    private short sectorOf(int originAngle, boolean quadMode) {
        // Quad mode splits 0..360 into eight half-open sectors 45 wide, [0,45) giving 1 up to
        // [315,360) giving 8; 100 gives 3. The other mode centres four sectors on 0, 90, 180 and
        // 270 with closed upper bounds, so 45 gives 1 there but 2 in quad mode. Any value the
        // ranges miss, negatives included, gives 1.
        if (quadMode) {
            if (originAngle >= 0 && originAngle < 45) {
                return 1;
            }
            if (originAngle >= 45 && originAngle < 90) {
                return 2;
            }
            if (originAngle >= 90 && originAngle < 135) {
                return 3;
            }
            if (originAngle >= 135 && originAngle < 180) {
                return 4;
            }
            if (originAngle >= 180 && originAngle < 225) {
                return 5;
            }
            if (originAngle >= 225 && originAngle < 270) {
                return 6;
            }
            if (originAngle >= 270 && originAngle < 315) {
                return 7;
            }
            if (originAngle >= 315 && originAngle < 360) {
                return 8;
            }
            else {
                return 1;
            }
        }
        else {
            if (originAngle >= 0 && originAngle <= 45) {
                return 1;
            }

            if (originAngle > 45 && originAngle <= 135) {
                return 2;
            }

            if (originAngle > 135 && originAngle <= 225) {
                return 3;
            }

            if (originAngle > 225 && originAngle <= 315) {
                return 4;
            }

            return 1;
        }
    }
}
