/*
 * Constructing DBConfig may first rewrite the file with AUTH encrypted; each child of each pool is
 * then printed with the value getValue returns for its name.
 */
package cn.velsavel.clients;

import org.dom4j.Element;

/** Prints every pool of redispool.xml, AUTH decrypted. */
public class Example {
  public static void main(String[] args) {
    DBConfig config = new DBConfig();
    for(Element pool : config.getAllPool()) {
      System.out.println("pool:");
      for(Element item : pool.elements()) {
        System.out.println("  " + item.getName() + " = " + config.getValue(pool, item.getName()));
      }
    }
  }
}
