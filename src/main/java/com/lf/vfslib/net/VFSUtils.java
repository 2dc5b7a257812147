/*
 * Static helpers for Apache Commons VFS FileObjects and the library's own VFSURI and VFSConnection
 * types. Most queries come in pairs. One returns a boxed value, or null when the underlying call
 * throws. The other returns a caller-supplied fallback. As a result, no checked VFS exception
 * leaves these methods except from getChildren(FileObject). Display helpers rewrite URI strings
 * with regular expressions to drop passwords, and the log calls here pass URIs through them.
 * clearDirectory relies on collectEntries listing each folder before its contents, and localized
 * texts are read through VFSLibSettings by the keys declared on the constructor.
 */
package com.lf.vfslib.net;

import com.lf.commons.core.CommonsSettings;
import com.lf.commons.i18n.Localize;
import com.lf.commons.io.FileTypeFactory;
import com.lf.commons.io.IOUtils;
import com.lf.commons.io.TypeProvider;
import com.lf.commons.lang.JavaUtils;
import com.lf.commons.lang.ReflectionUtils;
import com.lf.commons.msg.MessageCodes;
import com.lf.vfslib.VFSLib;
import com.lf.vfslib.core.VFSLibConstants;
import com.lf.vfslib.core.VFSLibSettings;

import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;

/**
 * Holds only static members; the constructor refuses instances outside design time.
 */
public final class VFSUtils
{

    /**
     * Constructor for VFSUtils.
     */
    @Localize(
    value={
        @Localize.Variable(name="FILE",                     value="File"),
        @Localize.Variable(name="DIRECTORY",                value="Directory"),
        @Localize.Variable(name="CAPA_APPEND_CONTENT",      value="File content can be appended"),
        @Localize.Variable(name="CAPA_ATTRIBUTES",          value="File attributes are supported"),
        @Localize.Variable(name="CAPA_COMPRESS",            value="A compressed filesystem is a filesystem which use compression"),
        @Localize.Variable(name="CAPA_CREATE",              value="Files can be created"),
        @Localize.Variable(name="CAPA_DELETE",              value="Files can be deleted"),
        @Localize.Variable(name="CAPA_DIRECTORY_READ_CONTENT", value="Provides directories which allows you to read its content through a stream"),
        @Localize.Variable(name="CAPA_DISPATCHER",          value="The provider itself do not provide a filesystem"),
        @Localize.Variable(name="CAPA_FS_ATTRIBUTES",       value="File system attributes are supported"),
        @Localize.Variable(name="CAPA_GET_LAST_MODIFIED",   value="File get last-modified time is supported"),
        @Localize.Variable(name="CAPA_GET_TYPE",            value="The file type can be determined"),
        @Localize.Variable(name="CAPA_JUNCTIONS",           value="Junctions are supported"),
        @Localize.Variable(name="CAPA_LAST_MODIFIED",       value="File last-modified time is supported"),
        @Localize.Variable(name="CAPA_LIST_CHILDREN",       value="Children of files can be listed"),
        @Localize.Variable(name="CAPA_MANIFEST_ATTRIBUTES", value="The set of attributes defined by the Jar manifest specification are supported"),
        @Localize.Variable(name="CAPA_RANDOM_ACCESS_READ",  value="File content can be read in random mode"),
        @Localize.Variable(name="CAPA_RANDOM_ACCESS_WRITE", value="File content can be written in random mode"),
        @Localize.Variable(name="CAPA_READ_CONTENT",        value="File content can be read"),
        @Localize.Variable(name="CAPA_RENAME",              value="Files can be renamed"),
        @Localize.Variable(name="CAPA_SET_LAST_MODIFIED_FILE",   value="File set last-modified time is supported"),
        @Localize.Variable(name="CAPA_SET_LAST_MODIFIED_FOLDER", value="Folder set last-modified time is supported"),
        @Localize.Variable(name="CAPA_SIGNING",             value="File content signing is supported"),
        @Localize.Variable(name="CAPA_URI",                 value="URI are supported"),
        @Localize.Variable(name="CAPA_VIRTUAL",             value="A virtual filesystem can be an archive like tar or zip"),
        @Localize.Variable(name="CAPA_WRITE_CONTENT",       value="File content can be written"),
    } )
    public VFSUtils() throws InstantiationException
    {
        // Beans.isDesignTime() is true only inside a bean builder tool, so ordinary code calling
        // new VFSUtils() gets an InstantiationException; the @Localize variables above supply the
        // default texts that getEntryType and getCapabilityDescription request by key.
        if(!Beans.isDesignTime())
        { // skip this for design time
            throw new InstantiationException("Do not use this constructor!");
        }
    }

    /***********************************************************************************************
     * URL Utils
     **********************************************************************************************/

    public static Long getLength(FileObject url)
    {
        // Returns the content size in bytes, or null when it cannot be read, so callers can tell
        // an unknown size from a real zero.
        try
        { // Size in bytes.
            return url.getContent().getSize();
        }
        catch (Exception exc)
        {
            return null;
        }
    }

    /**
     * Same lookup but returns fallback on any exception; passing -1 lets a caller test for an
     * unknown size without unboxing.
     */
    public static long getLength(FileObject url, long fallback)
    {
        try
        { // Size in bytes.
            return url.getContent().getSize();
        }
        catch (Exception exc)
        {
            return fallback;
        }
    }

    /**
     * Timestamp from the file content in milliseconds since the epoch; null when the content or
     * its time cannot be read.
     */
    public static Long lastModified(FileObject url)
    {
        try
        { // Last modification timestamp.
            return url.getContent().getLastModifiedTime();
        }
        catch (Exception exc)
        {
            return null;
        }
    }

    /**
     * Primitive variant of the timestamp lookup; fallback replaces any failure.
     */
    public static long lastModified(FileObject url, long fallback)
    {
        try
        { // Last modification timestamp.
            return url.getContent().getLastModifiedTime();
        }
        catch (Exception exc)
        {
            return fallback;
        }
    }

    /**
     * Failures are swallowed, so on a file system without this support the time stays unchanged
     * and the caller is not told; check hasCapability with SET_LAST_MODIFIED_FILE first if the
     * outcome matters.
     */
    public static void setLastModified(FileObject url, long timestamp)
    {
        try
        { // Last modification timestamp.
            url.getContent().setLastModifiedTime(timestamp);
        }
        catch (Exception exc)
        {
        }
    }

    /**
     * Any type other than FILE counts as a directory here, which includes FOLDER, FILE_OR_FOLDER
     * and IMAGINARY; null is returned only when getType throws.
     */
    public static Boolean isDirectory(FileObject url)
    {
        try
        {
            return !url.getType().equals(FileType.FILE);
        }
        catch (Exception exc)
        {
            return null;
        }
    }

    /**
     * Same non-FILE rule; fallback is returned only when getType throws, not when the entry is
     * absent.
     */
    public static boolean isDirectory(FileObject url, boolean fallback)
    {
        try
        {
            return !url.getType().equals(FileType.FILE);
        }
        catch (Exception exc)
        {
            return fallback;
        }
    }
    
    /**
     * Applies the same rule to the type reported by VFSURI.getFileType, with fallback when that
     * call throws.
     */
    public static boolean isDirectory(VFSURI vfsuri, boolean fallback)
    {
        try
        {
            return !vfsuri.getFileType().equals(FileType.FILE);
        }
        catch (Exception exc)
        {
            return fallback;
        }
    }

    /**
     * True only for the FILE type; null when the type cannot be read.
     */
    public static Boolean isFile(FileObject url)
    {
        try
        {
            return url.getType().equals(FileType.FILE);
        }
        catch (Exception exc)
        {
            return null;
        }
    }

    /**
     * fallback replaces a failed type lookup.
     */
    public static boolean isFile(FileObject url, boolean fallback)
    {
        try
        {
            return url.getType().equals(FileType.FILE);
        }
        catch (Exception exc)
        {
            return fallback;
        }
    }

    /**
     * VFSURI variant of the FILE test, with fallback on any exception.
     */
    public static boolean isFile(VFSURI vfsuri, boolean fallback)
    {
        try
        {
            return vfsuri.getFileType().equals(FileType.FILE);
        }
        catch (Exception exc)
        {
            return fallback;
        }
    }

    /**
     * Null rather than false when the check itself fails, so an entry that could not be checked is
     * not mistaken for a missing one.
     */
    public static Boolean exists(FileObject url)
    {
        try
        {
            return url.exists();
        }
        catch (Exception exc)
        {
            return null;
        }
    }

    public static boolean exists(FileObject url, boolean fallback)
    {
        try
        {
            return url.exists();
        }
        catch (Exception exc)
        {
            return fallback;
        }
    }

    /**
     * Null when readability cannot be determined.
     */
    public static Boolean canRead(FileObject url)
    {
        try
        { // Valid and readable.
            return url.isReadable();
        }
        catch (Exception exc)
        {
            return null;
        }
    }

    public static boolean canRead(FileObject url, boolean fallback)
    {
        try
        { // Valid and readable.
            return url.isReadable();
        }
        catch (Exception exc)
        {
            return fallback;
        }
    }

    /**
     * Null when writability cannot be determined.
     */
    public static Boolean canWrite(FileObject url)
    {
        try
        { // Valid and writeable.
            return url.isWriteable();
        }
        catch (Exception exc)
        {
            return null;
        }
    }

    public static boolean canWrite(FileObject url, boolean fallback)
    {
        try
        { // Valid and writeable.
            return url.isWriteable();
        }
        catch (Exception exc)
        {
            return fallback;
        }
    }

    /**
     * Capabilities belong to the file system that owns the entry, not to the entry, so the answer
     * is the same for every FileObject of that file system; null when it cannot be obtained.
     */
    public static Boolean hasCapability(FileObject url, Capability capability)
    {
        try
        { // Checks if capability is supported.
            return url.getFileSystem().hasCapability(capability);
        }
        catch (Exception exc)
        {
            return null;
        }
    }

    /**
     * fallback replaces a failed file-system lookup.
     */
    public static boolean hasCapability(FileObject url, Capability capability, boolean fallback)
    {
        try
        { // Checks if capability is supported.
            return url.getFileSystem().hasCapability(capability);
        }
        catch (Exception exc)
        {
            return fallback;
        }
    }

    /**
     * Null covers both a root entry, whose getParent() is null, and a failure; isRoot cannot tell
     * the two apart.
     */
    public static FileObject getParent(FileObject url)
    {
        try
        { // Gets parent URL.
            return url.getParent();
        }
        catch (Exception exc)
        {
            return null;
        }
    }

    public static FileObject getRelativeFileURL(FileSystemManager vfsmanager, FileObject parenturl, String relpath)
    {
        try
        {
            String path = parenturl.toString() + (parenturl.toString().endsWith("/")?"":'/') + relpath;
            // A null manager falls back to the shared network manager from VFSLibSettings.
            if(vfsmanager==null) vfsmanager = VFSLibSettings.getManagerNetwork();
            FileObject reltarget = vfsmanager.resolveFile(path);

            // Only an existing regular file is returned; a directory, a missing entry or any
            // resolve error gives null.
            if(reltarget.exists() && reltarget.getType().equals(FileType.FILE))
            {
                return reltarget;
            }
            else
            {
                return null;
            }
        }
        catch(Exception exc)
        {
            return null;
        }
    }

    public static File getDownloadFile(File directory, FileObject url)
    {
        try
        { // Full download file.
            return new File(directory.getAbsoluteFile() + File.separator + url.getName().getBaseName());
        }
        catch (Exception exc)
        {
            return null;
        }
    }

    public static InputStream openCachedURL(FileObject url, TreeMap<FileObject,byte[]> urlcache, long maxsize)
    {
        // Entries no larger than maxsize bytes are read fully into memory and stored in urlcache
        // keyed by FileObject; larger ones are streamed and never cached. The cache only grows
        // here: nothing is evicted.
        try
        {
            // Without a cache, every call opens a fresh content stream.
            if(urlcache==null)
            {
                return url.getContent().getInputStream();
            }

            // Try to access cache.
            byte[] data = urlcache.get(url);

            // A hit wraps the stored array in a new ByteArrayInputStream, so several readers
            // consume the same bytes independently without touching the entry again.
            if(data!=null)
            {
                InputStream istream = new ByteArrayInputStream(data);
                // The URI is logged through getDisplayURIUsernameOnly so that no password reaches
                // the log.
                CommonsSettings.log(Level.CONFIG,"Recycled URL data for "+VFSUtils.getDisplayURIUsernameOnly(url,null));
                return istream;
            }

            // Example: with maxsize 1024 a 500-byte file is read once and cached, while a
            // 2000-byte file is opened as a stream on each call. A maxsize of 0 caches only empty
            // files.
            if(url.getContent().getSize()<=maxsize)
            {
                data = IOUtils.readData(url);

                urlcache.put(url,data);

                return new ByteArrayInputStream(data);
            }
            else
            {
                return url.getContent().getInputStream();
            }
        }
        catch (Exception exc)
        {
            // Any failure, including a size query that throws, yields null, so callers must check
            // before reading.
            return null;
        }
    }

    public static FileObject getURL(FileSystemManager vfsmanager, String url)
    {
        try
        { // Creates URL.
            // Resolves with the given manager, defaulting to the network manager; a resolve error
            // gives null instead of an exception.
            if(vfsmanager==null) vfsmanager = VFSLibSettings.getManagerNetwork();
            return vfsmanager.resolveFile(url);
        }
        catch(Exception exc)
        {
            return null;
        }
    }

    public static FileObject getURL(VFSFileSystemManager vfsmanager, String url, VFSConnection vfsconn)
    {
        try
        { // Creates URL.
            // Same default, but passes vfsconn to the VFSFileSystemManager overload of
            // resolveFile.
            if(vfsmanager==null) vfsmanager = VFSLibSettings.getManagerNetwork();
            return vfsmanager.resolveFile(url,vfsconn);
        }
        catch(Exception exc)
        {
            return null;
        }
    }

    public static Icon getURLIcon(FileObject url, TypeProvider provider)
    {
        try
        {
            // The provider returns a property table for the entry with the icon under KEY_ICON; a
            // missing key gives null from Hashtable.get, and a value of another type fails the
            // cast and also yields null.
            Hashtable<String,Object> values = provider.getInfo(url);
            return (Icon)values.get("KEY_ICON");
        }
        catch (Exception exc)
        {
            return null;
        }
    }

    public static Icon getURLIcon(VFSURI vfsuri, TypeProvider provider)
    {
        try
        {
            // Same lookup, keyed by a VFSURI instead of a FileObject.
            Hashtable<String,Object> values = provider.getInfo(vfsuri);
            return (Icon)values.get("KEY_ICON");
        }
        catch (Exception exc)
        {
            return null;
        }
    }

    public static String getURLType(FileObject url, TypeProvider provider)
    {
        try
        {
            // The description text sits under KEY_TYPE_DESCRIPTION in the same table.
            Hashtable<String,Object> values = provider.getInfo(url);
            return (String)values.get("KEY_TYPE_DESCRIPTION");
        }
        catch (Exception exc)
        {
            return null;
        }
    }
    
    public static boolean available(FileObject url)
    {
        // Equivalent to exists(url,false): an error counts as not available.
        try
        {
            return url.exists();
        }
        catch(Exception exc)
        {
            return false;
        }
    }

    public static boolean isChildOf(FileObject url, FileObject parent)
    {
        try
        {
            // Starts at the parent of url, so an entry is never its own child, and compares each
            // ancestor with parent via FileObject.equals; the loop ends when getParent() returns
            // null at the root.
            FileObject nextparent = url.getParent();
            
            while(nextparent!=null)
            {
                if(nextparent.equals(parent))
                {
                    return true;
                }
                else
                {
                    nextparent = nextparent.getParent();
                }
            }

            return false;
        }
        catch(Exception exc)
        {
            return false;
        }
    }

    public static boolean isChildOf(VFSURI url, VFSURI parent)
    {
        try
        {
            // Same walk on VFSURI values using getParent(VFSURI); each step drops one path segment
            // until null, so the loop always ends, and matching depends on VFSURI.equals.
            VFSURI nextparent = getParent(url);
            
            while(nextparent!=null)
            {
                if(nextparent.equals(parent))
                {
                    return true;
                }
                else
                {
                    nextparent = getParent(nextparent);
                }
            }

            return false;
        }
        catch(Exception exc)
        {
            return false;
        }
    }

    public static VFSURI getParent(VFSURI child)
    {
        try
        {
            // Get path param and check validity
            String[] parts = child.getPath().split("[/\\\\]");
            // Fewer than two parts leaves no segment to drop: 'A' gives {'A'}, and '/' gives an
            // empty array because String.split discards trailing empty strings; both yield null.
            // Backslashes count as separators too.
            if(parts.length<2) return null;

            //For absolute paths "/A/B" the array goes: {"", "A", "B"}
            //For relative paths "A/B" the array goes: {"A", "B"}

            // Calculate parent (omit last part)
            StringBuilder builder = new StringBuilder(0);

            // Rejoins every part but the last, each followed by '/': '/A/B' gives '/A/', '/A/B/'
            // splits the same way and also gives '/A/', '/A' gives '/', and 'A\B' gives 'A/'.
            for(int i=0; i<(parts.length-1); i++) 
            {
                builder.append(parts[i]);
                builder.append('/');
            }

            // Scheme, user info, host, port, query and fragment are copied unchanged; only the
            // path is replaced.
            return new VFSURI(child.getScheme(),child.getUserInfo(),
                              child.getHost(),child.getPort(),
                              builder.toString(),
                              child.getQuery(),child.getFragment());
        }
        catch(Exception exc)
        { // Malformed URI
            // isChildOf treats this null as the end of the parent chain.
            return null;
        }
    }

    public static FileObject getDummyURL()
    {
        // Shorthand that resolves the user home directory itself.
        return getDummyURL(null);
    }

    public static FileObject getDummyURL(String name)
    {
        VFSFileSystemManager vfsmanager = CommonsSettings.getManagerClasspath();

        try
        { // Get valid URL object.
            String url = System.getProperty("user.home");
            // A non-empty name is appended as a child, e.g. 'tmp.txt' gives home + '/tmp.txt'; the
            // entry need not exist, since resolving only builds the FileObject.
            if(name!=null && !name.isEmpty()) url += '/' + name;

            return vfsmanager.resolveFile(url);
        }
        catch(Exception exc)
        { // Dummy URL is null object.
            // On failure a localized warning with message code COMMONS-0024 is logged through the
            // shared settings before null is returned.
            CommonsSettings settings = CommonsSettings.getSharedInstance();
            MessageCodes mcodes = settings.getMessageCodes();
            String message = mcodes.getMessage("COMMONS-0024",settings.getLogLocale(),true);
            settings.getLogger().log(Level.WARNING,"[commons] "+message);

            return null;
        }
    }

    public static String getRWX(FileObject url)
    { // Returns String describing file permissions (not using Java7 NIO).
        // Read and write come from canRead and canWrite with false as fallback, and the third
        // character is always 'x'; a readable, non-writable entry gives 'r-x'.
        return ( "" + (canRead(url,false)?'r':'-') + (canWrite(url,false)?'w':'-') + 'x' );
    }

    public static String getDRWX(FileObject url)
    { // Returns String describing file permissions (not using Java7 NIO).
        // Adds 'd' when isDirectory is true, e.g. a readable, writable folder gives 'drwx'.
        return ( ""+(isDirectory(url,false)?'d':'-') + getRWX(url) );
    }

    public static String getEntryType(FileObject url, FileTypeFactory typefactory)
    { // Returns the description of the file or directory.
        // A missing entry, or one whose existence check fails, gets an empty description.
        if(!exists(url,false))
        {
            return "";
        }

        String desc = null;
        if(typefactory!=null)
        {
            try
            {
                Hashtable<String,Object> values;
                if(isDirectory(url,false))
                {
                    // All directories share one description: the factory is asked about its
                    // temporary directory rather than the entry, so the folder's name has no
                    // effect.
                    values = typefactory.getInfo(typefactory.getTemporaryDirectory());
                }
                else
                {
                    values = typefactory.getInfo(url);
                }

                desc = (String)values.get("KEY_TYPE_DESCRIPTION");
            }
            catch (Exception exc)
            { // Ignore error since desc is checked
            }
        }

        // A blank or missing factory text falls back to the localized FILE or DIRECTORY default;
        // an entry whose type cannot be read gets an empty string.
        if(desc==null || desc.trim().length()==0)
        { // Texts FILE and DIRECTORY are collected at class or package level.
            if(isFile(url,false))
            {
                desc = VFSLibSettings.getUserText(VFSUtils.class,"FILE");
            }
            else if(isDirectory(url,false))
            {
                desc = VFSLibSettings.getUserText(VFSUtils.class,"DIRECTORY");
            }
            else
            {
                desc = "";
            }
        }

        return desc;
    }

    public static String getDisplayBaseName(FileObject url, VFSConnection vfsconn)
    {
        String name;
        try
        {
            // Any failure, including a null url, produces the literal string 'null' so the result
            // can go into labels without a check.
            name = url.getName().getBaseName();
        }
        catch(Exception exc)
        {
            name = "null";
        }
        return name;
    }

    public static String getDisplayPath(FileObject url, VFSConnection vfsconn)
    {
        String name;
        try
        {
            // Path part only, as reported by FileName.getPath(), with the same 'null' string on
            // failure.
            name = url.getName().getPath();
        }
        catch(Exception exc)
        {
            name = "null";
        }
        return name;
    }
    
    public static String getDisplayURIObfuscated(FileObject url, VFSConnection vfsconn)
    {
        String name;
        try
        {
            // Commons VFS' friendly URI leaves out the password; the literal 'null' is returned on
            // failure.
            name = url.getName().getFriendlyURI();
        }
        catch(Exception exc)
        {
            name = "null";
        }
        return name;
    }

    public static String getDisplayURIUsernameOnly(FileObject entry, VFSConnection vfsconn)
    {
        // Delegates with the entry's string form; String.valueOf maps a null entry to 'null'.
        return getDisplayURIUsernameOnly(String.valueOf(entry),vfsconn);
    }

    public static String getDisplayURIUsernameOnly(VFSURI entry, VFSConnection vfsconn)
    {
        return getDisplayURIUsernameOnly(String.valueOf(entry),vfsconn);
    }

    public static String getDisplayURIUsernameOnly(String url, VFSConnection vfsconn)
    {   // Returns URI in a form that can be used to display in GUI or log.
        try
        {
            String name = url;

            // Parsing first rejects a malformed URL before the regex runs; only the scheme is
            // taken from the parsed form.
            VFSURI vfsuri = new VFSURI(url);
            String scheme = vfsuri.getScheme();
            name = name.replaceFirst("(^"+scheme+"://)([^:]+)(:[^@]+)(@.*$)","$1$2$4");

            return name;
        }
        catch(Exception exc)
        { // The raw URL may contain a password, so it is not logged.
            CommonsSettings.log(Level.WARNING,"Malformed URL");
            return "null";
        }
    }

    public static String getDisplayURIWithoutCredentials(FileObject url, VFSConnection vfsconn)
    {   // Removes username and password from URI uses scheme from fileobject.
        try
        {
            // The scheme is read from the FileObject's name, not reparsed; a null url throws
            // inside the try and gives 'null'.
            return getDisplayURIWithoutCredentials(String.valueOf(url),url.getName().getScheme(),vfsconn);
        }
        catch(Exception exc)
        {
            return "null";
        }
    }

    public static String getDisplayURIWithoutCredentials(VFSURI vfsuri, VFSConnection vfsconn)
    {   // Removes username and password from URI uses scheme from VFSURI object.
        try
        {
            // Same stripping with the scheme taken from the VFSURI.
            return getDisplayURIWithoutCredentials(String.valueOf(vfsuri),vfsuri.getScheme(),vfsconn);
        }
        catch(Exception exc)
        {
            return "null";
        }
    }

    private static String getDisplayURIWithoutCredentials(String path, String scheme, VFSConnection vfsconn)
    {   // Removes username and password from URI.
        try
        {
            path = path.replaceFirst("(^"+scheme+"://)([^:]+)(:[^@]+@)(.*$)","$1$4");

            return path;
        }
        catch(Exception exc)
        { // Cannot happen.
            return "null";
        }
    }

    public static String debugPrintFileName(FileObject url)
    {
        StringBuilder builder = new StringBuilder(0);

        // getName() runs outside the try, so a null url raises NullPointerException instead of
        // giving an empty result.
        FileName name = url.getName();

        try
        {
            // One labeled line per FileName property, each ending in '\n', in fixed order; if a
            // getter throws, the lines already appended are kept.
            builder.append("Base name:    "+name.getBaseName()      +'\n');
            builder.append("Depth:        "+name.getDepth()         +'\n');
            builder.append("Extension:    "+name.getExtension()     +'\n');
            builder.append("Friendly URL: "+name.getFriendlyURI()   +'\n');
            builder.append("Path:         "+name.getPath()          +'\n');
            builder.append("Path decoded: "+name.getPathDecoded()   +'\n');
            builder.append("Parent:       "+name.getParent()        +'\n');
            builder.append("Root:         "+name.getRoot()          +'\n');
            builder.append("Root URI:     "+name.getRootURI()       +'\n');
            builder.append("Scheme:       "+name.getScheme()        +'\n');
            builder.append("Type:         "+name.getType()          +'\n');
            builder.append("URI :         "+name.getURI()           +'\n');
        }
        catch(Exception exc)
        { // Cannot happen.
        }

        return builder.toString();
    }

    public static boolean isParentOf(FileObject url, FileObject child)
    {
        try
        {
            // Mirror of isChildOf(FileObject,FileObject) with swapped arguments, so
            // isParentOf(p,c) equals isChildOf(c,p).
            FileObject nextparent = child.getParent();
            
            while(nextparent!=null)
            {
                if(nextparent.equals(url))
                {
                    return true;
                }
                else
                {
                    nextparent = nextparent.getParent();
                }
            }

            return false;
        }
        catch(Exception exc)
        {
            return false;
        }
    }
    
    public static Vector<FileObject> getParents(FileObject url)
    {
        Vector<FileObject> parents = new Vector<FileObject>(0);
        try
        {
            FileObject nextparent = url.getParent();
            
            while(nextparent!=null)
            {
                parents.addElement(nextparent);
                nextparent = nextparent.getParent();
            }
        }
        catch(Exception exc)
        { // Ignore error.
        }
        return parents;
    }

    public static String getCapabilityDescription(Capability capa)
    { // Returns capability description.
        try
        {
            // Builds the key from the capability constant, e.g. Capability.READ_CONTENT looks up
            // CAPA_READ_CONTENT, matching the @Localize variables on the constructor.
            return VFSLibSettings.getUserText(VFSUtils.class,"CAPA_"+String.valueOf(capa));
        }
        catch (Exception exc)
        { // Texts CAPA_* are collected at class or package level.
            return null;
        }
    }

    public static FileObject[] getChildren(FileObject directory) throws FileSystemException
    { // Retrieves all children
        // This only warns: the stack dump shows the caller, but the listing still runs on the EDT,
        // and FileSystemException from it propagates.
        if(SwingUtilities.isEventDispatchThread())
        { // Bad idea to use this in the EDT.
            CommonsSettings.log(Level.WARNING,"Unsafe: Do not call getChildren() from the EDT (may block the GUI)!");
            Thread.dumpStack();
        }

        return directory.getChildren();
    }
    
    public static FileObject[] getChildren(FileObject directory, FileObject[] fallback)
    { // Retrieves all children
        try
        {
            // No EDT check in this variant; any failure, including a null directory, returns
            // fallback.
            return directory.getChildren();
        }
        catch(Exception e)
        {
            return fallback;
        }
    }

    public static boolean isRoot(FileObject url)
    { // Returns true if URL is root without parent (top level)
        // A root is a directory-typed entry without a parent; since getParent also returns null on
        // failure, an entry whose parent cannot be read counts too if its type is not FILE.
        return isDirectory(url,false) && (getParent(url)==null);
    }

    public static void clearDirectory(final FileObject target)
    { // Removes all files and directories (all child nodes) from target directory.
        // Checked up front because in the EDT branch a null would otherwise only fail later on the
        // background thread.
        if(target==null)
        {
            throw new NullPointerException();
        }

        // On the EDT the work moves to a new named thread and this method returns at once, so the
        // directory may still hold entries when the caller continues.
        if(SwingUtilities.isEventDispatchThread())
        { // If called from the EDT, do our work in a separate thread.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                { // Recursive call but this time not the EDT
                    VFSUtils.clearDirectory(target);
                }
            },"[commons] VFS Utils Cleaner").start();
        }
        else
        { // Checked that we are not the Swing main (EDT) thread.
            Vector<FileObject> entries = new Vector<FileObject>(0);
            // Lists the tree depth-first with each folder before its contents; the target itself
            // is not in the list, so it is not deleted.
            VFSUtils.collectEntries(target,entries);

            int size = entries.size();

            // Deleting from the end removes contents before their folders: for target/s/f the list
            // is [s, f], and deletion runs f then s, so each folder is empty when its turn comes.
            for(int i=(size-1); i>=0; i--)
            { // Reverse order by minus
                try
                {
                    entries.elementAt(i).delete();
                }
                catch(Exception exc)
                { // Ignore. Other thread may work with this folder and thus doing this at the same time.
                }
            }
            entries.removeAllElements();
        }
    }

    public static void collectEntries(FileObject searchdir, Vector<FileObject> entries)
    { // Collects entry for directory.
        // Null arguments and non-directory entries leave entries untouched.
        if(searchdir==null || entries==null)
        {
            return;
        }

        if(!isDirectory(searchdir,false))
        { // There exist no sub directories to search from here because this is already a file.
            return;
        }

        try
        {
            // Goes through getChildren(FileObject), which logs an EDT warning for every folder
            // when this runs on the EDT.
            FileObject[] urls = VFSUtils.getChildren(searchdir);

            for(int i=0; i<urls.length; i++)
            {
                // Each child is added before recursing into it, which is the order
                // clearDirectory's reverse loop needs. A folder whose listing throws contributes
                // nothing below itself, while sibling branches continue.
                entries.addElement(urls[i]);

                if(isDirectory(urls[i],false))
                { // Search subdirectories.
                    VFSUtils.collectEntries(urls[i],entries);
                }
            }
        }
        catch(Exception exc)
        { // Access denied, for example.
        }
    }

    public static boolean isExistingFile(FileObject url)
    { // Returns true if absolute file exists.
        // Existence and type are separate queries; either failure gives false.
        return exists(url,false) && isFile(url,false);
    }

    public static boolean writeFile(FileObject url, InputStream istream, long length)
    { // Writes the data of the input stream to the URL.
        // Copies istream to the entry in 1024-byte chunks and returns true only if writing and
        // closing succeed; istream is read to its end but not closed here, so the caller keeps
        // ownership.
        byte[] buffer = new byte[1024];
        int len;
        try
        {
            try
            { // Some schemes need the content length in advance.
                // A length of -1 means unknown and skips the attribute; otherwise it is set only
                // for schemes that isContentLengthRequired accepts.
                if(length!=-1 && isContentLengthRequired(url))
                {
                    url.getContent().setAttribute(VFSLibConstants.ATTR_CONTENT_LENGTH, length);
                }
            }
            catch(Exception e)
            { // Some protocol do not support setting content length
            }

            // On a read or write failure the output stream is still closed and the method returns
            // false.
            OutputStream ostream = url.getContent().getOutputStream();

            // Write to output stream and close.
            try
            {
                // A read may return fewer than 1024 bytes, so only len bytes are written each
                // time.
                while((len=istream.read(buffer))!=-1)
                {
                    ostream.write(buffer,0,len);
                }

                try
                {
                    ostream.flush();
                }
                catch(Exception exc)
                { // Ignore flush errors.
                }
            }
            finally
            {
                // close() runs after a failed read or write too; an exception from close itself
                // reaches the outer catch and gives false.
                ostream.close();
            }

            return true;
        }
        catch(Exception exc)
        {
            return false;
        }
    }
    
    public static boolean contains(Vector<FileObject> container, FileObject url)
    {
        try
        {
            for(FileObject next : container)
            {
                // Entries are compared by string form, not FileObject.equals, so objects resolved
                // separately for the same URI match; a null container ends in the catch and gives
                // false.
                if(String.valueOf(next).equals(String.valueOf(url)))
                {
                    return true;
                }
            }
        }
        catch(Exception exc)
        { // Ignore.
        }
        return false;
    }

    public static boolean delete(FileObject target)
    {
        if(target==null)
        {
            throw new NullPointerException();
        }
        try
        {
            // FileObject.delete() reports false when nothing was deleted; exceptions map to false
            // as well, so callers see one outcome for both.
            return target.delete();
        }
        catch(Exception exc)
        { // Ignore. Other thread may work with this folder and thus doing this at the same time.
            return false;
        }
    }

    public static boolean moveToArchive(FileObject source, String subfolder)
    {
        if(source==null)
        {
            throw new NullPointerException();
        }
        if(subfolder==null)
        {
            // Default archive folder name used when none is given.
            subfolder = "ARCHIVE";
        }
        
        try
        {
            String path = source.getParent().toString() + '/' + subfolder + '/' + source.getName().getBaseName();

            VFSFileSystemManager vfsmanager = VFSLibSettings.getManagerNetwork();
            // The target is always resolved through the network manager, whichever manager
            // resolved source.
            FileObject target = vfsmanager.resolveFile(path);

            // An existing target counts as success and leaves source in place; nothing is
            // overwritten.
            if(target.exists())
            {
                CommonsSettings.log(Level.CONFIG,"moveToArchive(): target="+VFSUtils.getDisplayURIUsernameOnly(target,null)+" exists (not overwritten)");
                return true;
            }

            CommonsSettings.log(Level.CONFIG,"moveToArchive(): target="+VFSUtils.getDisplayURIUsernameOnly(target,null));

            if(!target.exists())
            {
                // In Commons VFS createFile also creates missing ancestor folders, so the archive
                // folder need not exist beforehand.
                target.createFile();
            }

            if(target.exists())
            {
                CommonsSettings.log(Level.CONFIG,"moveToArchive(): move "+VFSUtils.getDisplayURIUsernameOnly(source,null)+" to "+VFSUtils.getDisplayURIUsernameOnly(target,null));
                source.moveTo(target);
                return true;
            }
            else
            {
                return false;
            }
        }
        catch(Exception exc)
        { // Ignore. Other thread may work with this folder and thus doing this at the same time.
            return false;
        }
    }
    
    public static boolean hasFileSystemOptions(FileSystemOptions options)
    { // Returns true if non empty map present.
        try
        {
            // Reads FileSystemOptions' private 'options' map by reflection; true when it holds at
            // least one entry, and any reflective failure gives false.
            Map map = (Map)ReflectionUtils.getDeclaredField(options,"options");
            return !map.isEmpty();
        }
        catch(Exception exc)
        { // Cannot happen.
        }

        return false;
    }

    public static String debugPrint(FileSystemOptions options)
    {
        StringBuilder builder = new StringBuilder(0);

        try
        {
            // Output starts with the options class name and entry count, then one 'name=value'
            // line per entry sorted by name, then a blank line.
            Map map = (Map)ReflectionUtils.getDeclaredField(options,"options");

            String clazz = options.getClass().getName();
            builder.append("\nTotal variable count ("+clazz+"): "+map.size()+"\n\n");

            Vector collect = new Vector<Object>(0);
            for(Object key : map.keySet())
            {
                collect.addElement(key);
            }

            Comparator comparator = new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    try
                    {
                        // Keys are ordered by their private 'name' string; if either name cannot
                        // be read, the pair counts as equal, so the order among such keys is not
                        // defined.
                        String name1 = (String)ReflectionUtils.getDeclaredField(o1,"name");
                        String name2 = (String)ReflectionUtils.getDeclaredField(o2,"name");

                        return name1.compareTo(name2);
                    }
                    catch(Exception ex)
                    {
                        return 0;
                    }
                }
            };

            Collections.sort(collect,comparator);

            int size = collect.size();

            for(int i=0; i<size; i++)
            {
                Object key = collect.elementAt(i);
                // A key whose name cannot be read ends the loop through the catch, keeping only
                // the lines already written.
                String name = (String)ReflectionUtils.getDeclaredField(key,"name");

                Object value = map.get(key);

                builder.append(name+'='+value +'\n');
            }
            
            collect.removeAllElements();
            builder.append('\n');
        }
        catch(Exception exc)
        { // Cannot happen.
        }

        return builder.toString();
    }

/***********************************************************************************************
 * VFSConnection
 **********************************************************************************************/
    
    public static VFSConnection findVFSConnection(VFSFileSystemManager vfsmanager, String id)
    { // Returns connection matching the id
        // Linear search in manager order where the first match wins; a null id never matches
        // because equals(null) is false.
        for(VFSConnection vfsconn : vfsmanager.getConnections())
        {
            if(vfsconn.getID("").equals(id))
            {
                return vfsconn;
            }
        }
        return null;
    }

    
    public static VFSConnection[] findVFSConnections(VFSFileSystemManager vfsmanager, FileObject entry)
    { // Returns connections matching the url, strict first then perhaps wildcards
        // Two passes over one list: connections applicable with strict=true come first, then those
        // applicable with strict=false that are not yet included, each pass in manager order and
        // skipping unavailable ones. Example: [B, A] where A matches strictly and B only loosely
        // gives [A, B].
        VFSConnection[] vfsconns = new VFSConnection[0];
        Vector<VFSConnection> connections = vfsmanager.getConnections();
        for(VFSConnection vfsconn : connections)
        {
            if(vfsconn.isAvailable())
            {
                // The entry is matched by its string form.
                if(vfsconn.isApplicable(String.valueOf(entry),true))
                { // Connection that does not match wildcards
                    vfsconns = (VFSConnection[])JavaUtils.addToArray(vfsconns,vfsconn);
                }
            }
        }

        for(VFSConnection vfsconn : connections) 
        {
            if(vfsconn.isAvailable())
            {
                if(vfsconn.isApplicable(String.valueOf(entry),false))
                { // Connection that does match wildcards
                    // Stops a connection that matched in both passes from appearing twice.
                    if(JavaUtils.elementOf(vfsconn,vfsconns))
                    {
                        continue;
                    }
                    vfsconns = (VFSConnection[])JavaUtils.addToArray(vfsconns,vfsconn);
                }
            }
        }

        return vfsconns;
    }

    public static VFSConnection[] findVFSConnections(VFSFileSystemManager vfsmanager, String url)
    { // Returns connections matching the url, strict first then perhaps wildcards
        // Same two-pass ordering as the FileObject variant, applied directly to the URI string.
        VFSConnection[] vfsconns = new VFSConnection[0];
        Vector<VFSConnection> connections = vfsmanager.getConnections();
        for(VFSConnection vfsconn : connections)
        { // First accept applicable with strict check, i.e. exactly match with domain constraint
            if(vfsconn.isAvailable())
            {
                if(vfsconn.isApplicable(url,true))
                {
                    vfsconns = (VFSConnection[])JavaUtils.addToArray(vfsconns,vfsconn);
                }
            }
        }
        for(VFSConnection vfsconn : connections)
        { // Next accept applicable without strict check, i.e. wildcard match for missing info
            if(vfsconn.isAvailable())
            {
                if(vfsconn.isApplicable(url,false))
                {
                    if(JavaUtils.elementOf(vfsconn,vfsconns))
                    {
                        continue;
                    }
                    vfsconns = (VFSConnection[])JavaUtils.addToArray(vfsconns,vfsconn);
                }
            }
        }
        return vfsconns;
    }

    public static String addMissingCredentials(String uri, VFSConnection vfsconn)
    { // Adds missing user and passwords in URI, using available connection info
        // A null connection, or one lacking a non-empty user or password, leaves uri unchanged.
        if(vfsconn!=null)
        {
            try
            {
                String connuser = vfsconn.getUser(null);
                String connpwd = vfsconn.getPassword(null);
                if(connuser!=null && connuser.length()>0 && connpwd!=null && connpwd.length()>0)
                {
                    VFSURI uriobj = new VFSURI(uri);
                    String uriuser = uriobj.getUserInfo();
                    if(uriuser!=null && !uriuser.isEmpty() && uriuser.indexOf(':')!=-1)
                    { // URL has already credentials info including password
                        // Do not overwrite credentials in URI
                        return uri;
                    }

                    uriobj = new VFSURI(uriobj.getScheme(),connuser+':'+connpwd,
                                        uriobj.getHost(),uriobj.getPort(),
                                        uriobj.getPath(),
                                        uriobj.getQuery(),uriobj.getFragment());
                    uri = String.valueOf(uriobj);
                }
            }
            catch(Exception exc)
            { // Malformed URI, keep it unchanged.
            }
        }
        return uri;
    }

    public static boolean isSameServer(FileObject url1, FileObject url2)
    { // Returns true only if both URL have exactly the same scheme, server/host and port (no user info, no path).
        try
        {
            VFSURI temp = new VFSURI(url1.toString());
            String raw1 = new VFSURI(temp.getScheme(),null,temp.getHost(),temp.getPort(),null,null,null).toString();
           
            temp = new VFSURI(url2.toString());
            String raw2 = new VFSURI(temp.getScheme(),null,temp.getHost(),temp.getPort(),null,null,null).toString();

            return raw1.equals(raw2);
        }
        catch(Exception exc)
        {
            return false;
        }
    }

    public static boolean isStateful(String protocol)
    { // Returns true if server connection must be kept (part of HTTP session or FTP state).
        // Exact, case-sensitive comparison; a null protocol throws NullPointerException, and the
        // last scheme is read from the shared VFSLib instance on each call.
        return protocol.equals("ftp") ||
               protocol.equals("ftps") ||
               protocol.equals("sftp") ||
               protocol.equals("webdav") ||
               protocol.equals(VFSLib.getSharedInstance().getSchemeDropbox());
    }

    public static String getProtocol(String uri)
    { // Extract scheme/protocol.
        try
        {
             // Null when the URI cannot be parsed.
             return new VFSURI(uri).getScheme();
        }
        catch(Exception exc)
        {
            return null;
        }
    }

    public static int getDefaultPort(String protocol)
    { // Returns the default port number for the scheme (URL protocol).
        // Case-sensitive lookup, so 'HTTP' or 'file' returns -1; ftps shares 21 with ftp and
        // webdav shares 80 with http.
        if(protocol.equals("ftp"))
        {
            return 21;
        }
        if(protocol.equals("ftps"))
        {
            return 21;
        }
        if(protocol.equals("http"))
        {
            return 80;
        }
        if(protocol.equals("https"))
        {
            return 443;
        }
        if(protocol.equals("sftp"))
        {
            return 22;
        }
        if(protocol.equals("webdav"))
        {
            return 80;
        }
        return -1;
    }
    
    public static Comparator<FileObject> getFileObjectComparator()
    { // Creates new Comparator to compare FileObjects.
        return new Comparator<FileObject>()
        {
            @Override
            public int compare(FileObject o1, FileObject o2)
            { // Comparing via toString avoids display encoding problem (URI is escaped, display is decoded).
                // String.valueOf maps null to 'null', so null entries sort by that text instead of
                // throwing; this is the same string form that contains compares.
                return String.valueOf(o1).compareTo(String.valueOf(o2));
            }
        };
    }

    public static boolean isContentLengthRequired(FileObject url)
    {
        if(url==null)
        {
            // Null is rejected before parsing.
            throw new NullPointerException();
        }

        try
        {
            // Only the scheme from getSchemeAmazonS3 needs the length in advance, which makes
            // writeFile set ATTR_CONTENT_LENGTH; a parse failure gives false.
            String scheme = new VFSURI(String.valueOf(url)).getScheme();
            return scheme.equals(VFSLib.getSharedInstance().getSchemeAmazonS3());
        }
        catch(Exception exc)
        { // Cannot happen
        }

        return false;
    }

}
