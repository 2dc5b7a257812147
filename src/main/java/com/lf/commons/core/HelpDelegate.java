/*
 * Lets a module supply how help for an internal link is shown.
 */
package com.lf.commons.core;

public abstract class HelpDelegate {
	
	public abstract void showHelpDelegated( String link );
}
