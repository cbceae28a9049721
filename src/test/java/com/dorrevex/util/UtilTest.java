package com.dorrevex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder ();

  @Test
  public void writtenFilesReadBackByteForByte () throws Exception
  {
    String text = new File (tmp.getRoot (), "text.txt").getPath ();
    Util.WriteToFile ("配置 config\r\n", text);
    assertArrayEquals ("配置 config\r\n".getBytes (), Util.ReadFromFile (text).toByteArray ());

    byte[] bytes = new byte[256];
    for (int i = 0; i < bytes.length; i++)
    {
      bytes[i] = (byte) i;
    }
    String binary = new File (tmp.getRoot (), "all.bin").getPath ();
    Util.WriteToFile (bytes, binary);
    assertArrayEquals (bytes, Util.ReadFromFile (binary).toByteArray ());

    assertNull (Util.ReadFromFile (new File (tmp.getRoot (), "missing").getPath ()));
  }

  @Test
  public void pathsOfClassFilesAndJars () throws Exception
  {
    File classFile = new File (Util.class.getResource ("Util.class").toURI ());
    assertEquals (classFile.getCanonicalPath (), Util.getPathFromClass (Util.class));

    File jar = new File (Test.class.getProtectionDomain ().getCodeSource ()
            .getLocation ().toURI ());
    assertEquals (jar.getCanonicalPath (), Util.getPathFromClass (Test.class));

    assertEquals (new File (classFile.getParentFile ().getParentFile (), "x.ini")
            .getCanonicalPath (), Util.getFullPathRelateClass ("../x.ini", Util.class));
  }
}
