/*
 * Keeps key=value settings from a small text file in an in-memory Hashtable. Every constructor and
 * ReloadConfig run Init, which discards the table and rebuilds it from the file; if the file is
 * absent, Init creates it holding only its header line. Callers change the table with setAttribute
 * and removeAttribute, and nothing reaches disk until SaveChange rewrites the whole file and
 * reloads it. main loads the default file and prints every entry.
 */
package com.dorrevex.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class JoinkeyConfig
{
  private Hashtable configItem = null;
  private String configFile = null;

  public JoinkeyConfig ()
  {
    this.configFile = "c:/joinkeyconfig.ini";
    Init ();
  }

  public JoinkeyConfig (String filename)
  {
    this.configFile = filename;
    Init ();
  }

  public static void main (String[] args)
  {
    JoinkeyConfig cmc = null;
    Hashtable ht = null;

    try
    {
      cmc = new JoinkeyConfig ();
      cmc.ReloadConfig ();

      ht = cmc.getConfigItem ();

      Set entries = ht.keySet ();

      for (Iterator i = entries.iterator (); i.hasNext ();)
      {
        String key = (String) i.next ();
        String attri = cmc.getAttribute (key);
        System.out.println (key + "=" + attri);
      }
    } catch (Exception e)
    {
      e.printStackTrace ();
    }
  }

  private void Init ()
  {
    BufferedReader bin = null;

    String key, value;

    try
    {
      if (configItem != null)
      {
        configItem = null;
      }
      configItem = new Hashtable ();
      File file = new File (configFile);

      // A missing file is created holding just the header, so the table stays empty on this run
      // and the next load skips that header.
      if (file.exists () != true)
      {
        file.createNewFile ();

        FileWriter fw = new FileWriter (file);
        fw.write ("[joinkey config]");

        fw.close ();
      } else
      {
        FileReader fr = new FileReader (file);
        bin = new BufferedReader (fr);
        String line;

        // Read [joinkey config] first

        line = bin.readLine ();

        // The first line is dropped unread whatever it holds, so a file lacking the header loses
        // its first setting.
        line = bin.readLine ();
        while (line != null)
        {
          try
          {
            // The limit of 2 keeps any further '=' in the value: "a=b=c" gives key "a" and value
            // "b=c". A line with no '=' splits into one element, so the [1] read below throws and
            // the line is dropped. A repeated key keeps its last value.
            key = line.split ("=", 2)[0];
            value = line.split ("=", 2)[1];
            configItem.put (key, value);
          } catch (Exception e)
          {
            // lines without "=" are skipped
          }
          line = bin.readLine ();
        }
        bin.close ();
      }

    } catch (Exception e)
    {
      e.printStackTrace ();
    } finally
    {
      try
      {
        if (bin != null)
        {
          bin.close ();
          bin = null;
        }
        key = null;
        value = null;
      } catch (Exception e2)
      {
        e2.printStackTrace ();
      }
    }
  }

  public void ReloadConfig ()
  {
    Init ();
  }

  public void SaveChange ()
  {
    BufferedWriter out = null;
    FileWriter fstream = null;

    try
    {
      File file = new File (configFile);
      fstream = new FileWriter (file);
      out = new BufferedWriter (fstream);

      out.write ("[joinkey config]\n");
      // Entries are written in Hashtable order, not the order they were read, each as key=value
      // after the header.
      Object[] keys = configItem.keySet ().toArray ();
      String tmpKey = "";
      String tmpValue = "";

      for (int i = 0; i < keys.length; i++)
      {
        tmpKey = (String) keys[i];
        tmpValue = (String) configItem.get (keys[i]);
        out.write (tmpKey + "=" + tmpValue);
        out.newLine ();
      }
      out.close ();
      // Reloading after the write makes the table match exactly what the file now parses to.
      Init ();
    } catch (Exception e)
    {
      e.printStackTrace ();
    } finally
    {
      try
      {
        if (out != null)
        {
          out.close ();
          out = null;
        }
        if (fstream != null)
        {
          fstream = null;
        }
      } catch (Exception e2)
      {
        e2.printStackTrace ();
      }
    }
  }

  /**
   * Returns null for a key that is absent.
   */
  public String getAttribute (String key)
  {
    Object obj = null;
    String ret = null;

    obj = configItem.get (key);
    if (obj != null)
    {
      ret = (String) obj;
    }

    return ret;
  }

  public void setAttribute (String key, String value)
  {
    configItem.put (key, value);
  }

  public void removeAttribute (String key)
  {
    configItem.remove (key);
  }

  public String getConfigFile ()
  {
    return configFile;
  }

  public void setConfigFile (String configFile)
  {
    this.configFile = configFile;
  }

  /**
   * Returns the live table itself, so changes made through it act like setAttribute and are
   * written by SaveChange.
   */
  public Hashtable getConfigItem ()
  {
    return configItem;
  }

}
