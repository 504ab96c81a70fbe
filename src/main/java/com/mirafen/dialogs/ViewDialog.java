package com.mirafen.dialogs;

import com.mirafen.View;
import com.mirafen.palette.BaseDialog;

/**
 * A dialog on a View that takes the view's lock while it reads or changes the view.
 */
public abstract class ViewDialog extends BaseDialog {

	private final View view;

	protected ViewDialog(View view, String title, boolean modal) {
		super(view, title, modal);
		this.view = view;
	}

	@Override
	protected View getView() {
		return view;
	}

	protected void acquireViewLock() {
		view.getLock();
	}

	protected void releaseViewLock() {
		view.releaseLock();
	}
}
