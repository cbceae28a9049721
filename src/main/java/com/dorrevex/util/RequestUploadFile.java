/*
 * Parses a multipart/form-data request body line by line and extracts every uploaded file, either
 * writing it under savePath or buffering it in memory. Upload takes the first line as the
 * boundary, scans header lines for a filename, then copies body lines until one starts with the
 * boundary. For each file it records the name, the size and, in memory mode, the bytes, in
 * parallel lists. The lists and errorMessage build up across calls, and failures are reported only
 * through getErrorMessage, never thrown.
 */
package com.dorrevex.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * 接收上传文件的包装类
 */
public class RequestUploadFile
{
  private ArrayList fileNameList;

  /**
   * Filled only in SAVETOSTREAM mode, where its entries line up index for index with fileNameList
   * and fileSizeList.
   */
  private ArrayList fileByteStreamList;

  private ArrayList fileSizeList;

  private String savePath;

  private String errorMessage;

  /**
   * Size in bytes of the line buffer; a line longer than this arrives as several reads without a
   * trailing CRLF. It must be set before Upload to take effect.
   */
  private int bufferSize;

  /**
   * 保存文件到服务器文件系统的模式
   */
  private final static int SAVETOFILE = 1;

  /**
   * 保存文件到内存的模式
   */
  private final static int SAVETOSTREAM = 2;

  /**
   * 构造方法
   */
  public RequestUploadFile ()
  {
    super ();
    bufferSize = 100 * 1024;
    errorMessage = "";
    fileByteStreamList = new ArrayList (0);
    fileNameList = new ArrayList (0);
    fileSizeList = new ArrayList (0);
  }

  /**
   * 构造方法,带上传目录
   * 
   * @param path
   *          上传目录
   */
  public RequestUploadFile (String path)
  {
    this ();

    if (path != null && path.equals ("") != true)
    {
      try
      {
        File file = new File (path);

        if (file.exists () != true)
        {
          // Only the final directory level is created here.
          file.mkdir ();
        }

        this.savePath = path;
      } catch (Exception e)
      {
        setErrorMessage ("无法建立文件上传目录： " + path);
      }
    }
  }

  /**
   * 处理HTTPRequest中上传的文件,复制到本地文件系统
   */
  public void Upload (HttpServletRequest request, int saveMode,
          String encodeCharset)
  {
    FileOutputStream fos = null;
    BufferedOutputStream bos = null;
    ByteArrayOutputStream baos = null;
    ServletInputStream sis = null;
    byte[] buffer = null;
    String row = "";
    int sign = 0; // flag for "\r\n" of file end.
    String filename = "";
    String boundary = "";

    try
    {
      sis = request.getInputStream ();
      buffer = new byte[bufferSize];
      // get boundary
      int len = sis.readLine (buffer, 0, buffer.length);
      byte[] b = new byte[len];
      for (int i = 0; i < len; i++)
      {
        b[i] = buffer[i];
      }
      // The boundary is the first line minus its trailing CRLF; each file part later ends at the
      // first line starting with this text.
      boundary = new String (b, 0, len - 2, encodeCharset);

      // loop
      while (len != -1)
      {
        // Every row is taken to end in CRLF and is shortened by two bytes before decoding. Right
        // after a file part this row is the boundary line, which has no filename and so only
        // advances the read.
        if (len >= 2)
          len -= 2;
        byte[] d = new byte[len];
        for (int i = 0; i < len; i++)
        {
          d[i] = buffer[i];
        }
        row = new String (d, 0, len, encodeCharset);

        if (row.indexOf ("filename=") != -1)
        {
          // Skips the ten characters of filename=" and drops the closing quote: for ...;
          // filename="C:\docs\a.txt" this yields C:\docs\a.txt, and the next step keeps a.txt, the
          // text after the last slash or backslash.
          filename = row
                  .substring (row.indexOf ("filename=") + 10, row.length () - 1);
          filename = filename.substring (Math.max (filename.lastIndexOf ("\\"),
                  filename.lastIndexOf ("/")) + 1);// IE
                                                   // 有可能会带端目录

          if (filename.equals ("") == true)
          {
            // An empty filename is a file field left blank, so its part is skipped without
            // recording anything.
            len = sis.readLine (buffer, 0, buffer.length);
            continue;
          } else
          {
            fileNameList.add (filename);
          }

          // Skip the "Content-Type"
          sis.readLine (buffer, 0, buffer.length);

          // skip one "\r\n"
          sis.readLine (buffer, 0, buffer.length);

          baos = new ByteArrayOutputStream ();
          bos = new BufferedOutputStream (baos);

          // Any mode other than the two constants keeps writing into the in-memory buffer made
          // just above, recording a size but not keeping the bytes.
          switch (saveMode)
          {
          case SAVETOFILE:
            // 按指定的目录和名称保存
            fos = null;
            File file = new File (savePath, filename);

            file.createNewFile ();

            fos = new FileOutputStream (file);
            bos = new BufferedOutputStream (fos);
            break;
          case SAVETOSTREAM:
            // 保存到内存中
            baos = null;
            baos = new ByteArrayOutputStream ();
            bos = new BufferedOutputStream (baos);
            break;
          default:
          }

          // upload file & bos if needed...
          while ((len = sis.readLine (buffer, 0, buffer.length)) != -1)
          {
            // check if end of file
            if (len > 2 && buffer[0] == '-' && buffer[1] == '-'
                    && new String (buffer, 0, len, encodeCharset)
                            .startsWith (boundary) == true)
            {
              break;
            }

            // file saving
            if (sign != 0)
            {
              if (bos != null)
              {
                bos.write ('\r');
                bos.write ('\n');
              }
              sign = 0;
            }
            // write inputstream to file
            if (len >= 2 && buffer[len - 2] == '\r' && buffer[len - 1] == '\n')
            {
              // The CRLF that ends a line is held back and written only when another content line
              // follows, so the CRLF just before the closing boundary is dropped: body
              // "ab\r\ncd\r\n" followed by the boundary saves "ab\r\ncd".
              bos.write (buffer, 0, len - 2);
              sign = 1;
            } else
            {
              bos.write (buffer, 0, len);
            }

          } // end while read inpustream until start of new file

          bos.close ();
          // The size is taken after close, so buffered bytes are counted; in file mode it is read
          // back from the saved file on disk.
          fileSizeList.add (Long.valueOf (saveMode == SAVETOFILE
                  ? new File (savePath, filename).length () : baos.size ()));

          if (saveMode == SAVETOSTREAM)
          {
            fileByteStreamList.add (baos);
          }

          System.out.println ("upload file: " + filename + " finished");
          sign = 0;
        } // end if
        else
        {
          len = sis.readLine (buffer, 0, buffer.length);
        }
      }
    } catch (Exception e)
    {
      e.printStackTrace ();
      setErrorMessage ("上传文件出错： " + e);
    } finally
    {
      try
      {
        if (bos != null)
        {
          bos.close ();
        }
      } catch (Exception e2)
      {
        e2.printStackTrace ();
      }
    }

  }

  /**
   * 得到上传文件的名字
   * 
   * @return
   */
  public ArrayList getFileNameList ()
  {
    return fileNameList;
  }

  /**
   * 取当前实例上传文件的字节流
   * 
   * @return
   */
  public ArrayList getFileByteStreamList ()
  {
    return this.fileByteStreamList;
  }

  /**
   * 取当前实例上传文件的大小
   * 
   * @return ArrayList 文件大小列表
   */
  public ArrayList getFilesize ()
  {
    return this.fileSizeList;
  }

  /**
   * 返回保存文件的目录的完整路径
   * 
   * @return
   */
  public String getSavePath ()
  {
    return savePath;
  }

  /**
   * 设置上传文件的保存目录
   * 
   * @param string
   *          String path 路径
   */
  public void setSavePath (String string)
  {
    savePath = string;
  }

  /**
   * 返回出错消息
   * 
   * @return
   */
  public String getErrorMessage ()
  {
    return errorMessage;
  }

  /**
   * 设置出错消息
   * 
   * @param string
   *          出错消息
   */
  public void setErrorMessage (String string)
  {
    // Messages are appended, each followed by a newline, so every error since construction is
    // kept.
    errorMessage = errorMessage + string + "\n";
  }

  /**
   * 设置缓冲区大小
   * 
   * @param size
   *          大小
   */
  public void setBufferSize (int size)
  {
    this.bufferSize = size;
  }
}
