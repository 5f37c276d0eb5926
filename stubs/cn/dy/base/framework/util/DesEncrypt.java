// Stand-in for the base framework's DES helper, which no registry serves: only what DBConfig calls.
package cn.dy.base.framework.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesEncrypt {

  private final SecretKeySpec key;

  public DesEncrypt(String keyText) {
    key = new SecretKeySpec(Arrays.copyOf(keyText.getBytes(StandardCharsets.UTF_8), 8), "DES");
  }

  /** DES-encrypts the text and returns it as Base64. */
  public String getEncString(String plainText) {
    return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, plainText.getBytes(StandardCharsets.UTF_8)));
  }

  /** Decrypts Base64 text made by getEncString. */
  public String getDesString(String encryptedText) {
    return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encryptedText)), StandardCharsets.UTF_8);
  }

  private byte[] run(int mode, byte[] data) {
    try {
      Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
      cipher.init(mode, key);
      return cipher.doFinal(data);
    } catch(Exception ex) {
      throw new IllegalStateException(ex);
    }
  }
}
