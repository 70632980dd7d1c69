/*
 * Receives loaded content, which may be null, on the UI handler's thread.
 */
package com.quabelix.android.data.visual.lazyload;

import android.view.View;

public interface IContentRenderer<C, D> {

	void onRenderContent(View view, D fd, C content);
}
