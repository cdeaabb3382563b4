package com.velverel.lastlegend;

public final class Manifest {
	public static final class permission {
		/**
		 * Allows the app to receive GCM messages.
		 */
		public static final String C2D_MESSAGE
			= "com.velverel.lastlegend.permission.C2D_MESSAGE";
	}
}
