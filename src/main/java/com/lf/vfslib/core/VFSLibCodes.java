/*
 * Holds the English message texts of this module as name-value pairs in a Localize annotation
 * placed on the public no-argument constructor; the class keeps no state and has no other members.
 * Each name is the prefix VFSLIB, a dash and a four-digit code. VFSLibSettings refers to these
 * codes by number alone: it passes codes such as "0001" and "0026" to its message codes, and
 * check() logs the texts of 0002, 0003 and 0005 under the same names.
 */
package com.lf.vfslib.core;

import com.lf.commons.i18n.Localize;

/**
 * Messages of this bundle must start with VFSLIB-
 * 
 */
public class VFSLibCodes 
{
	/**
	 * New entries must keep the VFSLIB- prefix and a unique four-digit code, since callers pass
	 * only the digits. A %file% marker in a value is filled by regex replacement: setUserLocale
	 * passes "(%file%)" and "release_notes.xml" for code 0026.
	 */
	@Localize({
		// check() requests code "0000" in the log locale and reports the message codes as missing
		// when that lookup returns null.
		@Localize.Variable(name="VFSLIB-0000", value="Unknown message identifier"),
		@Localize.Variable(name="VFSLIB-0001", value="Module texts not available"),
		@Localize.Variable(name="VFSLIB-0002", value="Message codes not available"),
		@Localize.Variable(name="VFSLIB-0003", value="Build properties not available"),
		@Localize.Variable(name="VFSLIB-0004", value="Core resource path could not be found"),
		@Localize.Variable(name="VFSLIB-0005", value="Internationalization path could not be found"),
		@Localize.Variable(name="VFSLIB-0006", value="VFSLib license key is invalid"),
		@Localize.Variable(name="VFSLIB-0007", value="Please set valid VFSLib license key first (license valid in future)"),
		@Localize.Variable(name="VFSLIB-0008", value="Please set valid VFSLib license key first (license has expired)"),
		@Localize.Variable(name="VFSLIB-0009", value="Please set valid VFSLib license key first (invalid program build version)"),
		@Localize.Variable(name="VFSLIB-0010", value="Please set valid VFSLib license key first (invalid program version)"),
		@Localize.Variable(name="VFSLIB-0011", value="VFSLib license file is invalid"),
		@Localize.Variable(name="VFSLIB-0012", value="VFSLib license URL is invalid"),
		@Localize.Variable(name="VFSLIB-0013", value="Specified Dropbox scheme/protocol is invalid"),
		@Localize.Variable(name="VFSLIB-0014", value="Please set valid VFSLib license key first (unknown error)"),
		@Localize.Variable(name="VFSLIB-0015", value="Dropbox functions require a Dropbox Edition or Enterprise Edition"),
		@Localize.Variable(name="VFSLIB-0016", value="Dropbox libraries not available, VFS provider for Dropbox cannot be used"),
		@Localize.Variable(name="VFSLIB-0017", value="No valid license available, VFS provider for Dropbox cannot be used"),
		@Localize.Variable(name="VFSLIB-0018", value="Specified Google Drive scheme/protocol is invalid"),
		@Localize.Variable(name="VFSLIB-0019", value="No valid license available, VFS provider for Google Drive cannot be used"),
		@Localize.Variable(name="VFSLIB-0020", value="Google Drive libraries not available, VFS provider for Google Drive cannot be used"),
		@Localize.Variable(name="VFSLIB-0021", value="Google Drive functions require a Google Drive Edition or Enterprise Edition"),
		@Localize.Variable(name="VFSLIB-0022", value="Specified Amazon S3 scheme/protocol is invalid"),
		@Localize.Variable(name="VFSLIB-0023", value="No valid license available, VFS provider for Amazon S3 cannot be used"),
		@Localize.Variable(name="VFSLIB-0024", value="Amazon S3 libraries not available, VFS provider for Amazon S3 cannot be used"),
		@Localize.Variable(name="VFSLIB-0025", value="Amazon S3 functions require a Amazon S3 Edition or Enterprise Edition"),
		@Localize.Variable(name="VFSLIB-0026", value="Internationalized release notes %file% could not be loaded")
		})
	public VFSLibCodes()
	{}
}
