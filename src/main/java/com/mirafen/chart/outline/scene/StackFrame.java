/*
 * Forms one node of Camera's transform stack: a model matrix, the two matrices derived from it,
 * and a link to the frame below.
 */
package com.mirafen.chart.outline.scene;

class StackFrame {

    Matrix4 worldMatrix;
    Matrix4 boundsMatrix;
    Matrix4 pivotMatrix;

    StackFrame next;

    StackFrame() {
        this.worldMatrix = new Matrix4();
        this.boundsMatrix = new Matrix4();
        this.pivotMatrix = new Matrix4();
    }

    void linkTo(StackFrame linkNode) {
        this.next = linkNode;

        // With null, the matrices keep their current values.
        if (linkNode != null) {
            this.worldMatrix.set(linkNode.worldMatrix);
            this.boundsMatrix.set(linkNode.boundsMatrix);
            this.pivotMatrix.set(linkNode.pivotMatrix);
        }
    }

}
