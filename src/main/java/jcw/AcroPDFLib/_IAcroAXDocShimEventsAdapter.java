package jcw.AcroPDFLib;

/**
 * Event adapter for COM Automation events interface _IAcroAXDocShimEvents
 */
public class _IAcroAXDocShimEventsAdapter
	implements _IAcroAXDocShimEvents {
	public void onMessage() {
	}

	public void onError() {
	}

};
