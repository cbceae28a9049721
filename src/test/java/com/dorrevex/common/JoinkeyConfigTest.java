/*
 * Runs JoinkeyConfig two ways. First it runs its main in a separate JVM whose working folder holds
 * the config file, and compares the printed lines. Then it creates, reads, edits, saves and
 * reloads a named ini file in a temporary folder. The second test also shows which lines the
 * parser keeps and that separate instances keep separate items.
 */
package com.dorrevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JoinkeyConfigTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder ();

  private static void write (File file, String text) throws Exception
  {
    Files.write (file.toPath (), text.getBytes (StandardCharsets.UTF_8));
  }

  @Test
  public void mainPrintsEveryItemOfTheFileInTheWorkingFolder () throws Exception
  {
    File dir = tmp.newFolder ();
    // On a Unix file system "c:" is an ordinary folder name, so the file sits at
    // dir/c:/joinkeyconfig.ini. A child process started in dir resolves the relative path
    // "c:/joinkeyconfig.ini" to that file.
    File ini = new File (dir, "c:/joinkeyconfig.ini");
    ini.getParentFile ().mkdirs ();
    // The value of URL contains '=', and the expected output "URL=a=b" shows that only the first
    // '=' separates key from value.
    write (ini, "[joinkey config]\nHOST=db\nURL=a=b\n");

    Process p = new ProcessBuilder (new File (System.getProperty ("java.home"),
            "bin/java").getPath (), "-cp", System.getProperty ("java.class.path"),
            JoinkeyConfig.class.getName ()).directory (dir).redirectErrorStream (true).start ();
    BufferedReader in = new BufferedReader (new InputStreamReader (p.getInputStream ()));
    HashSet lines = new HashSet ();
    for (String line = in.readLine (); line != null; line = in.readLine ())
    {
      lines.add (line);
    }

    assertEquals (0, p.waitFor ());
    // The lines are compared as a set because the order in which the items are printed is not
    // fixed by this test.
    assertEquals (new HashSet (Arrays.asList ("HOST=db", "URL=a=b")), lines);
  }

  @Test
  public void namedFileIsCreatedLoadedChangedAndSaved () throws Exception
  {
    File file = new File (tmp.getRoot (), "new.ini");
    JoinkeyConfig created = new JoinkeyConfig (file.getPath ());
    // A new file holds only the section header, with no trailing newline.
    assertEquals ("[joinkey config]", new String (Files.readAllBytes (file.toPath ()),
            StandardCharsets.UTF_8));
    assertTrue (created.getConfigItem ().isEmpty ());

    // The blank line and "no value here" (no '=') are dropped, and "EMPTY=" is kept with an empty
    // value. That leaves 3 items: A, EMPTY and dbUrl.
    write (file, "[joinkey config]\nA=1\n\nno value here\nEMPTY=\ndbUrl=old\n");
    JoinkeyConfig config = new JoinkeyConfig (file.getPath ());
    assertEquals (3, config.getConfigItem ().size ());
    assertEquals ("1", config.getAttribute ("A"));
    assertEquals ("", config.getAttribute ("EMPTY"));

    // The value holds ':', '/', '?' and '=', and it must survive a save and reload unchanged.
    config.setAttribute ("URL", "jdbc:mysql://db/app?useSSL=false");
    config.removeAttribute ("dbUrl");
    assertNull (config.getAttribute ("dbUrl"));
    config.SaveChange ();
    assertEquals ("jdbc:mysql://db/app?useSSL=false", config.getAttribute ("URL"));

    JoinkeyConfig reloaded = new JoinkeyConfig (file.getPath ());
    assertEquals ("jdbc:mysql://db/app?useSSL=false", reloaded.getAttribute ("URL"));
    assertEquals ("", reloaded.getAttribute ("EMPTY"));
    assertNull (reloaded.getAttribute ("dbUrl"));
    // Still 3 after the save: dbUrl was removed and URL was added, giving A, EMPTY and URL.
    assertEquals (3, reloaded.getConfigItem ().size ());

    // An instance for a different file starts empty and leaves reloaded's items alone, so the
    // items belong to each instance and are not shared.
    JoinkeyConfig other = new JoinkeyConfig (new File (tmp.getRoot (), "other.ini").getPath ());
    assertTrue (other.getConfigItem ().isEmpty ());
    assertEquals ("1", reloaded.getAttribute ("A"));
  }
}
