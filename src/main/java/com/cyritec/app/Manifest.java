package com.cyritec.app;

/**
 * Stub class for <code>AndroidManifest.xml</code> resource IDs.
 */
public final class Manifest {
	/**
	 * Stub class for <code>AndroidManifest.xml</code> permission resource IDs.
	 */
	public static final class permission {
		/**
		 * Permission name kept as a constant so code can refer to it without repeating the
		 * literal.
		 */
		public static final String C2D_MESSAGE ="com.cyritec.app.permission.C2D_MESSAGE";
	}
}
