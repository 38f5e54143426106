/*
 * Public-field holder for an int id, a name and an int type code, with no behavior.
 */
package com.velvetor.util;

public class FolderInfo {
	public int folder_id;
	public String name;
	public int devType;
}
