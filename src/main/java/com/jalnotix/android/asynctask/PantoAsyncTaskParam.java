/*
 * Holds the PantoOperations instance handed to a background task. The constructor is
 * package-private, so only classes in this package can create one.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.client.PantoOperations;

public class PantoAsyncTaskParam {
	private PantoOperations pantoOperations;

	PantoAsyncTaskParam(PantoOperations pantoOperations) {
		setPantoOperations(pantoOperations);
	}

	public PantoOperations getPantoOperations() {
		return pantoOperations;
	}

	public void setPantoOperations(PantoOperations pantoOperations) {
		this.pantoOperations = pantoOperations;
	}
}
