package com.solnonia.myplaysdk;

public final class Manifest {

	public static final class permission {
		/**
		 * Permission name carries the app package prefix com.dortavan.g023g.prod and must match it.
		 */
		public static final String C2D_MESSAGE ="com.dortavan.g023g.prod.permission.C2D_MESSAGE";
	}
}
