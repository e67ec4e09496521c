// Stand-in for the Facebook Android SDK 3.x (com.facebook.Response): a Graph API answer, either a graph object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

	private final GraphObject graphObject;
	/**
	 * A plain message string, where the SDK's Response holds a FacebookRequestError.
	 */
	private final String error;

	Response(GraphObject graphObject, String error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	@Override
	public String toString() {
		return "{Response: graphObject: " + (graphObject != null ? graphObject.getInnerJSONObject() : null)
				+ ", error: " + error + "}";
	}
}
