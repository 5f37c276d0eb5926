package cn.velsavel.clients;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DBConfigTest {

  static Path file;
  static String saved;

  @BeforeAll
  static void save() throws Exception {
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

    config = new DBConfig();
    assertEquals(encrypted, Files.readString(file));
    assertEquals("secret1", config.getValue(config.getAllPool().get(0), "AUTH"));
  }

  @Test
  void doctypeGivesNoPools() throws Exception {
    Files.writeString(file, "<!DOCTYPE redis []>\n<redis>\n<is_encrypt>Y</is_encrypt>\n</redis>");
    assertNull(new DBConfig().getAllPool());
  }

  @Test
  void unknownFileGivesEmptyPosition() {
    assertEquals("", new DBConfig().getFilePosition("no-such-file.xml"));
  }
}
