/*
 * Two public string constants, each usable as an Intent action name.
 */
package com.daltara.hiviewplus2;

public class Action {

	public static final String ACTION_PICK = "daltara.ACTION_PICK";

	public static final String ACTION_MULTIPLE_PICK = "daltara.ACTION_MULTIPLE_PICK";
}
