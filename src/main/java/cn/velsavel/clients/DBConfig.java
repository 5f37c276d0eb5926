/*
 * Finds redispool.xml through the class loader, rewrites it on disk so its AUTH values are
 * DES-encrypted and an is_encrypt flag reads Y, then parses it with dom4j and hands out its pool
 * elements. The constructor keeps a fixed order: the cipher must exist before encode uses it, and
 * encode runs before readConfig so the parsed tree holds the encrypted text. getValue decrypts
 * AUTH on each read. A failure during construction is only logged, so root can stay null.
 */
package cn.velsavel.clients;

import cn.dy.base.framework.util.DesEncrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redis pool config file access.
 */
public class DBConfig {
  
  private static final Logger logger = LoggerFactory.getLogger(DBConfig.class);

  private static final String sConfigFileName = "redispool.xml";
  
  /**
   * Null when reading failed; getAllPool then returns null.
   */
  private Element root = null;
  
  /**
   * Encrypts AUTH text when the file is rewritten and decrypts it again in getValue.
   */
  private DesEncrypt desEncrypt = null;
  
  /**
   * Constructor.
   */
  public DBConfig() {
    try {
      desEncrypt = new DesEncrypt("thekey");
      encode();
      readConfig();
    } catch(Exception ex) {
      logger.error("newInstance DBConfig error :", ex);
    }
  }

  /**
   * get all pool elements.
   * @return List<Element>
   */
  public List<Element> getAllPool() {
    if(root != null) {
      return root.elements("pool");
    }
    return null;
  }
  
  /**
   * Get config item value.
   *
   * @param pool pool element
   * @param sConfigItemName config item name
   * @return config item value
   */
  public String getValue(Element pool, String sConfigItemName) {
    // AUTH holds ciphertext after encode, so it is decrypted here; other items come back as
    // stored.
    if("AUTH".equals(sConfigItemName)) {
      String sPassword = pool.elementText(sConfigItemName);
      return desEncrypt.getDesString(sPassword);
    } else {
      return pool.elementText(sConfigItemName);
    }
  }

  private void encode() {
    try {
      String filePath = getFilePosition(sConfigFileName);
      File file = new File(filePath + sConfigFileName);
      FileInputStream in  = new FileInputStream(file);
      // The buffer is sized by available(), and the text is decoded and later re-encoded with the
      // platform default charset.
      byte[] aRecv = new byte[in.available()];
      in.read(aRecv);
      in.close();
      StringBuffer sbRecv = new StringBuffer(new String(aRecv));
      boolean is_encrypt = false;
      int encrypt_start_index = sbRecv.indexOf("<is_encrypt>");
      int encrypt_end_index = -1;
      // Only the value Y, in any letter case, counts as already encrypted; any other value or a
      // missing tag makes the file be rewritten.
      if(encrypt_start_index > 0) {
        encrypt_end_index = sbRecv.indexOf("</is_encrypt>", encrypt_start_index + 1);
        String is_encrypt_str = sbRecv.substring(encrypt_start_index + "<is_encrypt>".length(), encrypt_end_index);
        if("Y".equalsIgnoreCase(is_encrypt_str)) {
          is_encrypt = true;
        }
      }
      if(!is_encrypt) {
        int start_index = sbRecv.indexOf("<AUTH>");
        int end_index = -1;
        while(start_index > 0) {
          end_index = sbRecv.indexOf("</AUTH>", start_index + 1);
          String pwd = sbRecv.substring(start_index + "<AUTH>".length(), end_index);
          // Only the text between the tags is replaced, and the next search starts just after the
          // current <AUTH>, so it still reaches the next tag whatever the ciphertext's length.
          sbRecv.replace(start_index + "<AUTH>".length(), end_index, desEncrypt.getEncString(pwd));
          // 开始查找下一个
          start_index = sbRecv.indexOf("<AUTH>", start_index + 1);
        }
        // Found again here, as the AUTH values before it may have changed length; a missing
        // is_encrypt tag is added before the root's end tag.
        encrypt_start_index = sbRecv.indexOf("<is_encrypt>");
        if(encrypt_start_index > 0) {
          encrypt_end_index = sbRecv.indexOf("</is_encrypt>", encrypt_start_index + 1);
          sbRecv.replace(encrypt_start_index + "<is_encrypt>".length(), encrypt_end_index, "Y");
        } else {
          // lastIndexOf("</") finds the root's closing tag, so the flag becomes the root's last
          // child.
          sbRecv.insert(sbRecv.lastIndexOf("</"), "<is_encrypt>Y</is_encrypt>");
        }
        
        aRecv = sbRecv.toString().getBytes();
        // Once written, the next construction sees is_encrypt Y and does not encrypt the values a
        // second time.
        FileOutputStream out  = new FileOutputStream(file);
        out.write(aRecv);
        out.close();
      }
    } catch(Exception ex) {
      // Rethrown unchecked so the constructor's catch logs it and readConfig does not run.
      throw new IllegalStateException(ex);
    }
  }
  
  /**
   * Process redispool config file.
   */
  private void readConfig() {
    try {
      String sFileName = getFilePosition(sConfigFileName) + sConfigFileName;
      logger.warn("===========read redispool config from[" + sFileName + "]===========");
      SAXReader xmlreader = new SAXReader();
      // Reject DOCTYPE declarations to avoid external entity resolution
      xmlreader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document document = xmlreader.read(new File(sFileName));
      root = document.getRootElement();
    } catch(Exception ex) {
      logger.error("load data dict config file error: ", ex);
    }
  }
  
  /**
   * Get file real position.
   *
   * @param filename config file name.
   * @return file real path
   */
  public String getFilePosition(String filename) {
    try {
      ClassLoader cl = this.getClass().getClassLoader();
      URL url = cl.getResource(filename);

      // When the class's own loader cannot see the file, the thread context class loader is tried.
      if(url == null) {
        cl = Thread.currentThread().getContextClassLoader();
        url = cl.getResource(filename);
      }

      if(url == null) {
        // An empty prefix leaves callers with the bare file name, resolved against the working
        // directory.
        return "";
      }

      // For example, "file:/x/app.jar!/redispool.xml" becomes "x/app.jar", and
      // "/opt/conf/redispool.xml" becomes "/opt/conf/". Escapes such as %20 are decoded first.
      String result = URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
      result = result.replace(filename, "");
      result = result.replace("file:/", "");
      result = result.replace("!/", "");

      return result;
    } catch(Exception ex) {
      // A lookup or decoding failure also gives the empty prefix.
      return "";
    }
  }
}
