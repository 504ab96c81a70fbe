package com.mirafen.n.biffwriter;

/**
 * A pivot item that the owner's ranker can rank among the items of its field.
 */
interface ReferenceObject extends Checkable {
}
