/*
 * Runs the example's main loop with standard input and output redirected to memory. It feeds an
 * insert, a query on a missing table and a query by the encrypted phone column. It then checks
 * that each line prints one result, that the loop goes on after an error, and that the stored
 * phone really is AES ciphertext.
 */
package plus.application.plugins.druid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DataEncryptExampleTest {

    @Test
    void runsEachLineAndGoesOnAfterAFailure() throws Exception {
        TestDb.resetUserTable();
        String input = "insert into t_user(id, name, phone, id_card) values (?, ?, ?, ?)|1|ann|13800000001|110101199001011234\n"
                + "select * from no_such_table\n"
                + "select id, phone, phone_plain from t_user where phone = ?|13800000001\n";
        // The real streams are saved and restored in finally, so later tests still write to the
        // console even if main throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            DataEncryptExample.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // \R matches any line break, so the check does not depend on the platform's line
        // separator.
        String[] lines = printed.toString(StandardCharsets.UTF_8).split("\\R");
        assertEquals("updated: 1", lines[0]);
        assertTrue(lines[1].startsWith("ERROR: "));
        assertEquals("id=1, phone=13800000001, phone_plain=13800000001", lines[2]);
        // The database itself decrypts the stored value with the same key, which proves the column
        // holds Base64 AES ciphertext and not the plain number.
        assertEquals("13800000001", TestDb.query("select cast(aes_decrypt(from_base64(phone), 'your-aes-key') as char) from t_user"));
    }
}
