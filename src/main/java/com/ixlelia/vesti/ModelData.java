/*
 * Provides one shared instance, created at class load, through getInstance.
 */
package com.ixlelia.vesti;

public class ModelData {
	private static ModelData _instance = new ModelData();
	
	public static ModelData getInstance(){
		if (_instance == null) _instance = new ModelData();
		return _instance;
	}
}
