/*
 * Exercises DBConfig against the real redispool.xml found through getFilePosition; the file is
 * saved once before all tests, each test overwrites it, and it is written back afterward. The
 * tests expect construction to encrypt AUTH values and set is_encrypt to Y when the flag is N or
 * missing, to leave an already flagged file unchanged, and getValue to return plaintext.
 */
package cn.velsavel.clients;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBConfigTest {

  static Path file;
  static String saved;

  @BeforeAll
  static void save() throws Exception {
    // getFilePosition yields a directory prefix, so the file name is appended directly.
    file = Path.of(new DBConfig().getFilePosition("redispool.xml") + "redispool.xml");
    saved = Files.readString(file);
  }

  @AfterAll
  static void restore() throws Exception {
    Files.writeString(file, saved);
  }

  @Test
  void encryptsOnceAndReadsPools() throws Exception {
    Files.writeString(file, "<redis>\n<is_encrypt>N</is_encrypt>\n"
        + "<pool><HOST>h1</HOST><AUTH>secret1</AUTH></pool>\n"
        + "<pool><HOST>h2</HOST><AUTH>secret2</AUTH></pool>\n</redis>");
    DBConfig config = new DBConfig();
    String encrypted = Files.readString(file);
    assertTrue(encrypted.contains("<is_encrypt>Y</is_encrypt>"));
    assertFalse(encrypted.contains("secret1") || encrypted.contains("secret2"));

    Element second = config.getAllPool().get(1);
    assertEquals(2, config.getAllPool().size());
    assertEquals("h2", config.getValue(second, "HOST"));
    assertEquals("secret2", config.getValue(second, "AUTH"));

    // A second construction must not encrypt again: the file stays byte-identical and secret1
    // still decrypts.
    config = new DBConfig();
    assertEquals(encrypted, Files.readString(file));
    assertEquals("secret1", config.getValue(config.getAllPool().get(0), "AUTH"));

    // With no is_encrypt element the file is still treated as plain and gains the Y flag.
    Files.writeString(file, "<redis>\n<pool><AUTH>secret3</AUTH></pool>\n</redis>");
    config = new DBConfig();
    assertTrue(Files.readString(file).contains("<is_encrypt>Y</is_encrypt>"));
    assertEquals("secret3", config.getValue(config.getAllPool().get(0), "AUTH"));

    // The flag may also come after the pools.
    Files.writeString(file, "<redis>\n<pool><AUTH>secret4</AUTH></pool>\n<is_encrypt>N</is_encrypt>\n</redis>");
    config = new DBConfig();
    assertEquals("secret4", config.getValue(config.getAllPool().get(0), "AUTH"));
  }

  @Test
  void doctypeGivesNoPools() throws Exception {
    Files.writeString(file, "<!DOCTYPE redis []>\n<redis>\n<is_encrypt>Y</is_encrypt>\n</redis>");
    // A DOCTYPE declaration makes getAllPool return null instead of a list.
    assertNull(new DBConfig().getAllPool());
  }

  @Test
  void findsFilePosition(@TempDir Path dir) throws Exception {
    // A file that cannot be found gives an empty prefix.
    assertEquals("", new DBConfig().getFilePosition("no-such-file.xml"));

    Path folder = Files.createDirectories(dir.resolve("my conf"));
    Files.writeString(folder.resolve("other.xml"), "<redis/>");
    Thread thread = Thread.currentThread();
    ClassLoader old = thread.getContextClassLoader();
    // A null parent limits lookup to this folder, whose space turns into %20 in the URL, so the
    // returned prefix must still name a real file.
    try (URLClassLoader loader = new URLClassLoader(new URL[] {folder.toUri().toURL()}, null)) {
      thread.setContextClassLoader(loader);
      assertTrue(new File(new DBConfig().getFilePosition("other.xml") + "other.xml").isFile());
    } finally {
      thread.setContextClassLoader(old);
    }
  }
}
