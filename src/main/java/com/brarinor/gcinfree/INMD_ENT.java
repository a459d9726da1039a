/*
 * Holds a name, a file and a disabled flag as one entry.
 */
package com.brarinor.gcinfree;

public class INMD_ENT {
	String name, file;
	boolean disabled;
}
