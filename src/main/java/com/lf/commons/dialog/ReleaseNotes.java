/*
 * Defines an XML message over release_notes.dtd, resolved in ResourceLocator's package, plus the
 * name release_notes.
 */
package com.lf.commons.dialog;

import com.lf.commons.resource.ResourceLocator;
import com.lf.commons.web.msg.XMLMessage;

/**
 * Release notes.
 */
public class ReleaseNotes extends XMLMessage
{
	public ReleaseNotes()
	{
		super(ResourceLocator.class.getResource("release_notes.dtd"),
			  "release_notes");
	}
}
