/*
 * Static helpers for naming contexts, whole-file byte I/O and finding a class's own file on disk.
 * The getContext overloads build an InitialContext from explicit properties. WriteToFile and
 * ReadFromFile move a file's full contents to or from memory, printing and swallowing any failure.
 * getPathFromClass asks getClassLocationURL for the URL of the class file and turns it into a
 * canonical local path, and getFullPathRelateClass resolves a relative path against that file's
 * directory.
 */
package com.dorrevex.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * 工具类,封装了从不同的上下文环境(应用服务器)初始化JNDI的方法
 */
public class Util
{
  /**
   * 使用参数取得服务器的JNDI,
   * 
   * @param String
   *          factoryName - java.naming.factory.initial
   * @param String
   *          providerUrl - java.naming.provider.url
   * @param String
   *          securityPrincipal - java.naming.security.principal
   * @param String
   *          securityCredentials - java.naming.security.credentials
   * @return
   */
  public static InitialContext getContext (String factoryName,
          String providerUrl, String securityPrincipal, String securityCredentials) throws NamingException
  {
    // Properties rejects null values, so none of the four arguments may be null.
    Properties prop = new Properties ();
    prop.put (Context.INITIAL_CONTEXT_FACTORY, factoryName);
    prop.put (Context.PROVIDER_URL, providerUrl);
    prop.put (Context.SECURITY_PRINCIPAL, securityPrincipal);
    prop.put (Context.SECURITY_CREDENTIALS, securityCredentials);

    return new InitialContext (prop);
  }

  public static InitialContext getContext (String factoryName,
          String providerUrl) throws NamingException
  {
    Properties prop = new Properties ();
    prop.put (Context.INITIAL_CONTEXT_FACTORY, factoryName);
    prop.put (Context.PROVIDER_URL, providerUrl);
    // Adds the JBoss naming packages as URL context prefixes and sets no credentials.
    prop.put (Context.URL_PKG_PREFIXES,
            "org.jboss.naming:org.jnp.interfaces");

    return new InitialContext (prop);
  }

  public static void WriteToFile (String strcontent, String strfilename)
  {
    FileOutputStream fos = null;
    File pathfile = null;

    try
    {
      pathfile = new File (strfilename);
      // createNewFile only makes sure the file exists; the stream below truncates any existing
      // content. The text is encoded with the platform default charset.
      pathfile.createNewFile ();
      fos = new FileOutputStream (pathfile);
      fos.write (strcontent.getBytes ());
      fos.flush ();

      fos.close ();
      fos = null;
    } catch (Exception ex)
    {
      ex.printStackTrace ();
    } finally
    {
      try
      {
        if (fos != null)
        {
          fos.close ();
        }
      } catch (Exception ex1)
      {
        ex1.printStackTrace ();
      }
      fos = null;
      pathfile = null;
    }
  }

  public static void WriteToFile (byte[] bytes, String strfilename)
  {
    FileOutputStream fos = null;
    File pathfile = null;

    try
    {
      pathfile = new File (strfilename);
      pathfile.createNewFile ();
      fos = new FileOutputStream (pathfile);
      // Writes the array as is, replacing any previous content of the file.
      fos.write (bytes);
      fos.flush ();

      fos.close ();
      fos = null;
    } catch (Exception ex)
    {
      ex.printStackTrace ();
    } finally
    {
      try
      {
        if (fos != null)
        {
          fos.close ();
        }
      } catch (Exception ex1)
      {
        ex1.printStackTrace ();
      }
      fos = null;
      pathfile = null;
    }
  }

  public static ByteArrayOutputStream ReadFromFile (String strfilename)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream ();
    BufferedOutputStream bos = null;
    FileInputStream fin = null;
    File file = null;

    int len = -1;
    byte[] buffer = new byte[100 * 1024];
    try
    {
      bos = new BufferedOutputStream (baos);

      file = new File (strfilename);
      fin = new FileInputStream (file);

      // Copies the file in 100 KB chunks; an empty file gives an empty stream.
      len = fin.read (buffer, 0, buffer.length);
      while (len != -1)
      {
        bos.write (buffer, 0, len);
        bos.flush ();
        len = fin.read (buffer, 0, buffer.length);
      }

      bos.close ();
      // The stream is returned before the finally block nulls the local, so the caller still
      // receives it; any failure falls through to return null.
      return baos;
    } catch (Exception ex)
    {
      ex.printStackTrace ();
    } finally
    {
      try
      {
        if (bos != null)
        {
          bos.close ();
          bos = null;
        }
        if (fin != null)
        {
          fin.close ();
          fin = null;
        }
        baos = null;
        buffer = null;
        file = null;
      } catch (Exception ex1)
      {
        ex1.printStackTrace ();
      }
    }
    return null;
  }

  /**
   * 取类根据其class文件得到绝对路径(包含class文件名称),例如c:\ *.*
   */
  public static String getPathFromClass (Class cls) throws IOException
  {
    String path = null;

    if (cls == null)
    {
      throw new NullPointerException ();
    }

    URL url = getClassLocationURL (cls);

    if (url != null)
    {
      // For a jar location the URL reads jar:file:/x/a.jar!/com/p/A.class and its path is
      // file:/x/a.jar!/com/p/A.class. Parsing that again yields /x/a.jar!/com/p/A.class, and
      // cutting at !/ leaves /x/a.jar. A class in a directory gives the .class file itself.
      path = url.getPath ();
      if ("jar".equalsIgnoreCase (url.getProtocol ()))
      {
        try
        {
          path = new URL (path).getPath ();
        } catch (MalformedURLException e)
        {
        }
        int location = path.indexOf ("!/");
        if (location != -1)
        {
          path = path.substring (0, location);
        }
      }
      try
      {
        // URI parsing decodes escapes such as %20 in the path; if parsing fails, the raw path is
        // kept.
        path = new URI (path).getPath ();
      } catch (URISyntaxException e)
      {
      }
      File file = new File (path);
      path = file.getCanonicalPath ();
    }
    // Null when no location URL could be found.
    return path;
  }

  /**
   * 根据类绝对路径得到相对于本类资源路径的全路径 clsRelevant与当前类是同级目录
   * 既clsRelevant的绝对路径与当前类的绝对路径同级
   */
  public static String getFullPathRelateClass (String relatedPath, Class cls)
          throws IOException
  {
    String path = null;

    if (relatedPath == null)
    {
      throw new NullPointerException ();
    }
    path = getPathFromClass (cls);

    File clsFile = new File (path);
    // Resolves against the directory holding the class file, or holding the jar for packaged
    // classes: class /x/classes/com/p/A.class with ../b.txt gives /x/classes/com/b.txt after
    // canonicalising.
    String tempPath = clsFile.getParent () + File.separator + relatedPath;

    File file = new File (tempPath);

    path = file.getCanonicalPath ();

    return path;
  }

  /**
   * 取类的位置
   */
  private static URL getClassLocationURL (final Class cls)
  {
    if (cls == null)
      throw new IllegalArgumentException ("null input: cls");

    URL result = null;
    // For example com.p.A becomes com/p/A.class, the entry name used both inside archives and for
    // class-loader lookup.
    final String clsAsResource = cls.getName ().replace ('.', '/')
            .concat (".class");

    final ProtectionDomain pd = cls.getProtectionDomain ();
    // java.lang.Class contract does not specify if 'pd' can ever be null;
    // it is not the case for Sun's implementations, but guard against null
    // just in case:
    if (pd != null)
    {
      final CodeSource cs = pd.getCodeSource ();
      // 'cs' can be null depending on the classloader behavior:
      if (cs != null)
        result = cs.getLocation ();

      if (result != null)
      {
        // Convert a code source location into a full class file location
        // for some common cases:
        if ("file".equals (result.getProtocol ()))
        {
          try
          {
            // A jar or zip code source becomes a jar: URL naming the class entry inside it, and a
            // directory becomes the class file below it; other locations are returned unchanged.
            if (result.toExternalForm ().endsWith (".jar")
                    || result.toExternalForm ().endsWith (".zip"))
              result = new URL ("jar:".concat (result.toExternalForm ())
                      .concat ("!/").concat (clsAsResource));
            else if (new File (result.toURI ().getPath ()).isDirectory ())
              result = new URL (result, clsAsResource);
          } catch (MalformedURLException | URISyntaxException ignore)
          {
          }
        }
      }
    }

    if (result == null)
    {
      // Try to find 'cls' definition as a resource; this is not
      // documented to be legal, but Sun's implementations seem to allow this:
      final ClassLoader clsLoader = cls.getClassLoader ();

      // A null class loader means the bootstrap loader, so the system class loader's resource
      // search is used instead.
      result = clsLoader != null ? clsLoader.getResource (clsAsResource)
              : ClassLoader.getSystemResource (clsAsResource);
    }

    return result;
  }

}
