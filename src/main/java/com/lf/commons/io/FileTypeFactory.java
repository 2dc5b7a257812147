/*
 * Describes a file for display: the platform's file system view supplies a display name, a type
 * description and an icon, collected into a string-keyed table. An id that names an existing local
 * file is inspected directly. Any other id is parsed as a VFS URI, and an empty placeholder with
 * the same base name is made in the temporary directory, so the file system view has a local file
 * of that name to describe; the placeholder is deleted afterwards. When caching is on, each table
 * is kept in the inherited cache as a managed entry with a timeout strategy, so the base class
 * release methods can later drop it.
 */
package com.lf.commons.io;

import com.lf.commons.lang.ManagedFactory;
import com.lf.commons.lang.ManagedObject;
import com.lf.commons.lang.strategy.TimeoutStrategy;
import com.lf.vfslib.net.VFSURI;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.vfs2.FileObject;

public class FileTypeFactory extends ManagedFactory implements TypeProvider
 {
  /**
   * Where placeholders are created; when null, ids that are not local files get no placeholder.
   */
  protected File    tempdir;
  /**
   * When false, request builds a new table on every call and stores nothing in the cache.
   */
  protected boolean caching;

  public File getTemporaryDirectory()
   {
    return tempdir;
   }

  public Object request(Object id)
   {
    // A hit needs a loaded object; an entry whose object was released falls through and is
    // rebuilt.
    ManagedObject managed = caching ? cacheObjectByID.get(id) : null;

    if ((managed != null) && (managed.object != null))
     {
      managed.lastRequest = new Date();
      managed.requestCount++;

      return managed.object;
     }

    try
     {
      File       tempfile  = null;
      File       checkfile = null;
      File       file      = new File(String.valueOf(id));

      if (file.exists())
       {
        checkfile = file;
       }
      else
       {
        VFSURI vfsuri = new VFSURI(String.valueOf(id));

        tempfile = createTemporaryFile(vfsuri);
        checkfile = tempfile;
       }

      Hashtable<String, Object> values = new Hashtable<String, Object>(0);
      String                    text   = FileSystemView.getFileSystemView().getSystemDisplayName(checkfile);

      if (text != null)
        values.put("KEY_DISPLAY_NAME", text);

      text = FileSystemView.getFileSystemView().getSystemTypeDescription(checkfile);

      if (text != null)
        values.put("KEY_TYPE_DESCRIPTION", text);

      Icon icon = null;

      try
       {
        if (checkfile.exists())
          icon = FileSystemView.getFileSystemView().getSystemIcon(checkfile);
       }
      catch (Exception exc) {}

      if (icon != null)
        values.put("KEY_ICON", icon);

      // A placeholder that cannot be deleted now is removed when the JVM exits.
      if ((tempfile != null) && !tempfile.delete())
        tempfile.deleteOnExit();

      if (!caching)
        return values;

      String classname = values.getClass().getName();

      // This replaces any earlier entry for the id, so a rebuilt entry's counts start again at
      // zero releases.
      managed = new ManagedObject(
        null, id, classname, new TimeoutStrategy(10), null, 0,
        0
      );
      managed.object = values;
      cacheObjectByID.put(id, managed);
     }
    catch (Exception exc)
     {
      exc.printStackTrace();

      if (managed != null)
        managed.object = null;
     }

    if ((managed != null) && (managed.object != null))
     {
      managed.lastRequest  = new Date();
      managed.requestCount = 1;

      return managed.object;
     }

    return null;
   }

  /**
   * {@inheritDoc }
   * May be overwritten.
   */

  public boolean canRelease(Object id)
   {
    return true;
   }

  /**
   * May be overwritten.
   */

  public void cleanup(Object id) {}

  protected File createTemporaryFile(Object resource)
   {
    // Without a temporary directory no placeholder is made and null is returned.
    if (tempdir == null)
      return null;

    try
     {
      String basename;

      if (resource instanceof File)
        basename = ((File) resource).getName();
      else if (resource instanceof FileObject)
        basename = ((FileObject) resource).getName().getBaseName();
      else
       {
        // Any other resource type fails this cast; the exception is caught and null returned.
        VFSURI vfsuri = (VFSURI) resource;

        basename = new File(vfsuri.getPath()).getName();
       }

      File tempfile = new File(tempdir.toString() + File.separator + basename);

      // An existing file of that name is reused rather than replaced.
      if (tempfile.exists() || tempfile.createNewFile())
        return tempfile;
     }
    catch (Exception exc)
     {
      exc.printStackTrace();
     }

    return null;
   }

  /**
   * {@inheritDoc}
   */

  @SuppressWarnings ("unchecked")
  public Hashtable<String, Object> getInfo(Object resource)
   {
    // The resource is looked up by its string form, so a File and its path string share one cache
    // entry.
    return (Hashtable<String, Object>) request(String.valueOf(resource));
   }
 }
