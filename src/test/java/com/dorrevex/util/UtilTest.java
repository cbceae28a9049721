/*
 * Checks that Util writes text and binary files and reads them back byte for byte, closing its
 * handles, and returns null for a missing file. It also checks that Util finds the .class file or
 * jar a class was loaded from, and resolves paths relative to it, including from a folder whose
 * name contains a space. openHandles counts open descriptors through /proc/self/fd and is also
 * used by RequestUploadFileTest.
 */
package com.dorrevex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder ();

  /** How many of this process's file handles are open on the file (Linux). */
  static int openHandles (File file) throws IOException
  {
    // Descriptor links point to resolved paths, so the file is resolved the same way. This throws
    // if the file does not exist.
    Path real = file.toPath ().toRealPath ();
    int count = 0;
    for (File fd : new File ("/proc/self/fd").listFiles ())
    {
      try
      {
        // A descriptor can close between listing and reading, for example the one listFiles used
        // for the folder itself, so a failed read is skipped.
        count += Files.readSymbolicLink (fd.toPath ()).equals (real) ? 1 : 0;
      } catch (IOException gone)
      {
      }
    }
    return count;
  }

  @Test
  public void writtenFilesReadBackByteForByte () throws Exception
  {
    String text = new File (tmp.getRoot (), "text.txt").getPath ();
    Util.WriteToFile ("配置 config\r\n", text);
    // The expected bytes use the platform default charset, so WriteToFile must encode with that
    // charset and keep "\r\n" unchanged.
    assertArrayEquals ("配置 config\r\n".getBytes (), Util.ReadFromFile (text).toByteArray ());

    // All 256 byte values, from 0 to 255, show that no byte is translated on write or read.
    byte[] bytes = new byte[256];
    for (int i = 0; i < bytes.length; i++)
    {
      bytes[i] = (byte) i;
    }
    String binary = new File (tmp.getRoot (), "all.bin").getPath ();
    Util.WriteToFile (bytes, binary);
    assertArrayEquals (bytes, Util.ReadFromFile (binary).toByteArray ());
    assertEquals (0, openHandles (new File (binary)));

    // A missing file gives null, not an exception.
    assertNull (Util.ReadFromFile (new File (tmp.getRoot (), "missing").getPath ()));
  }

  @Test
  public void pathsOfClassFilesAndJars () throws Exception
  {
    // Util is loaded from a folder of classes, so the expected path is the .class file itself.
    File classFile = new File (Util.class.getResource ("Util.class").toURI ());
    assertEquals (classFile.getCanonicalPath (), Util.getPathFromClass (Util.class));

    // JUnit's Test class comes from a jar, and the expected path is the jar file, not an entry
    // inside it.
    File jar = new File (Test.class.getProtectionDomain ().getCodeSource ()
            .getLocation ().toURI ());
    assertEquals (jar.getCanonicalPath (), Util.getPathFromClass (Test.class));

    // "../x.ini" is resolved from the folder holding Util.class (.../com/dorrevex/util), giving
    // .../com/dorrevex/x.ini.
    assertEquals (new File (classFile.getParentFile ().getParentFile (), "x.ini")
            .getCanonicalPath (), Util.getFullPathRelateClass ("../x.ini", Util.class));

    // In a URL the space becomes "%20", so getPathFromClass must decode the location before
    // building the path.
    File spaced = tmp.newFolder ("a b");
    File copiedJar = new File (spaced, "t.jar");
    File copiedClass = new File (spaced, "com/dorrevex/util/Util.class");
    copiedClass.getParentFile ().mkdirs ();
    Files.copy (jar.toPath (), copiedJar.toPath ());
    Files.copy (classFile.toPath (), copiedClass.toPath ());
    // A null parent stops delegation to the application class loader, so both classes are loaded
    // from the copies in the folder with the space.
    ClassLoader loader = new URLClassLoader (new URL[] { spaced.toURI ().toURL (),
            copiedJar.toURI ().toURL () }, null);
    assertEquals (copiedClass.getCanonicalPath (),
            Util.getPathFromClass (loader.loadClass (Util.class.getName ())));
    assertEquals (copiedJar.getCanonicalPath (),
            Util.getPathFromClass (loader.loadClass (Test.class.getName ())));
  }
}
