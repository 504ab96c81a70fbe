package com.mirafen.sheet;

/**
 * What an overlay (a drawing or control placed over the cells) belongs to.
 */
public interface OverlayOwner {
}
