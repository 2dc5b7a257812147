/*
 * Reads the whole content of a URL, a VFS file, a local file or an open stream into a byte array.
 * The stream reader copies in chunks and leaves its stream open; the file and VFS variants open a
 * stream, delegate to it and close it.
 */
package com.lf.commons.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import org.apache.commons.vfs2.FileObject;

/**
 * Thread-safe.
 */

public class IOUtils
 {
  public static byte[] loadURLData(URL location) throws IOException
   {
    // Stays null when no location is given.
    byte[] buffer = null;

    @SuppressWarnings ("all")
    Vector<Integer> victor = new Vector<Integer>(0);

    if (location != null)
     {
      int        intvalue = 0;
      InputStream stream   = location.openStream();

      while (intvalue != -1)
       {
        intvalue = stream.read();

        if (intvalue != -1)
          victor.addElement(intvalue);
       }

      stream.close();

      int size = victor.size();

      buffer = new byte[size];

      for (int i = 0; i < size; i++)
       {
        Integer intelement = victor.elementAt(i);

        // Each value read is 0 to 255, and narrowing keeps its low eight bits, so 200 becomes -56.
        buffer[i] = intelement.byteValue();
       }

      victor.removeAllElements();
     }

    return buffer;
   }

  public static byte[] readData(FileObject vfsfile) throws IOException
   {
    // The stream is closed even if reading throws.
    try (InputStream istream = vfsfile.getContent().getInputStream())
     {
      return readData(istream);
     }
   }

  public static byte[] readData(File file) throws IOException
   {
    InputStream istream = new FileInputStream(file);
    byte[]      data    = readData(istream);

    istream.close();

    return data;
   }

  public static byte[] readData(InputStream istream) throws IOException
   {
    // Reads up to 1024 bytes per call until end of stream; the caller owns and closes the stream.
    byte[]                buffer  = new byte[1024];
    ByteArrayOutputStream ostream = new ByteArrayOutputStream();
    int                   len;

    while ((len = istream.read(buffer)) != -1)
      ostream.write(buffer, 0, len);

    ostream.flush();

    return ostream.toByteArray();
   }
 }
