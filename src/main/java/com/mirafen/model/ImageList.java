package com.mirafen.model;

import com.mirafen.core.Copyable;
import com.mirafen.core.ElementList;
import com.mirafen.core.EvalContext;

/**
 * ImageList stores the set of image records.
 */ 
public 
class ImageList extends ElementList {

	public ImageList() {
		super(ImageRecord.class);
	}
	
    @Override
    protected Copyable createCopy(EvalContext c) 
    { 
        return new ImageList();
    }
	
	public ImageRecord imageAt(int index) {
		return (ImageRecord) get(index);
	}
	
	public boolean hasImages() {
		return size() > 0;
	}

	@Override
	public String toString() {
		return super.toString();
	}
	public void clearRefCounts() {        
		
		for(int i = 0; i < size(); i++) {                                                
			imageAt(i).resetRefs();
		}
    }

	@Override
	protected boolean passesFilter(Copyable element)
    {
		// images with the default decoder pass as well
		return super.passesFilter(element) || ((ImageRecord) element).isDefaultDecoder();
    }
	
	/*
	 * Drops unreferenced or default-decoder images from the end
	 * of the list and clears the remaining unreferenced ones.
     */
	void compact() {
		
		int i;
		
		ImageRecord r;
		
		// Trims from the end up to the last image that is referenced and has a non-default
		// decoder.
		for(i = size(); i-- > 0;) {
			if((r = imageAt(i)).refCount != 0 && !r.isDefaultDecoder()) break;
			
			this.removeRange(i, 1);  // delete one 		    
		}
		
		// Unreferenced images before that point are cleared, not removed, so the indexes stay
		// stable. Example: refs [1,0,2,0,0] drop the last two and clear slot 1.
		for(i = 0; i < size(); i++) {
			
			r = imageAt(i);
			
			if(r.refCount != 0) continue;
			
			r.clear();
		}
	}
}
