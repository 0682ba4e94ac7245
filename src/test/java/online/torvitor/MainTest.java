/*
 * Exercises the command-line converter end to end: each test calls Main.main with a page path,
 * captures what it prints on stdout and stderr, and reads the .txt file written next to the page.
 * The expected output keeps only the lines after the closing head tag, drops the closing html tag,
 * and turns image file paths into base64 data URIs whose MIME subtype is the file suffix.
 */
package online.torvitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

  @TempDir
  Path dir;

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  /**
   * Only out is reset per run, so err gathers stderr from every run in a test and is checked with
   * contains.
   */
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  // Starts the program as a user does and returns what it printed on stdout.
  private String run(String... args) {
    PrintStream oldOut = System.out;
    PrintStream oldErr = System.err;
    out.reset();
    // Autoflush makes each println reach the buffer before it is read back.
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
    try {
      Main.main(args);
    } finally {
      // Restored in finally so a throwing main does not leave later tests printing into these
      // buffers.
      System.setOut(oldOut);
      System.setErr(oldErr);
    }
    return out.toString();
  }

  private Path write(String name, byte[] bytes) throws Exception {
    return Files.write(dir.resolve(name), bytes);
  }

  private String dataUri(String suffix, byte[] bytes) {
    return "data:image/" + suffix + ";base64," + Base64.getEncoder().encodeToString(bytes);
  }

  @Test
  void convertsBodyAndInlinesImages() throws Exception {
    // One-byte images: their data URIs are shorter than the long absolute paths they replace.
    byte[] png = {'x'};
    byte[] gif = {'y'};
    Path a = write("a.png", png);
    Path b = write("b.gif", gif);
    // Read relative to the working folder (target/), as a user's page names its images.
    Path data = Files.write(Files.createTempDirectory(Paths.get(""), "data").resolve("pic.png"), png);
    // Already a data URI, so it must come out unchanged.
    String inlined = "<img src=\"data:image/png;base64,AAAA\">";
    Path page = write("page.html", String.join("\n",
        "<!doctype html>",
        "<html>",
        "<head>",
        "<meta charset=\"utf-8\">",
        "<title>t</title>",
        "</head>",
        "<p>plain</p>",
        "<p><img src=\"" + a + "\"><img src=\"" + b + "\"></p>",
        inlined,
        "<p><img alt=\"pic\" src=\"" + data + "\"></p>",
        "</html>",
        "").getBytes(StandardCharsets.UTF_8));

    // trim drops the line separator that println adds.
    assertEquals("File convert success!", run(page.toString()).trim());
    // The output name is the input's with .html replaced by .txt, so page.html yields page.txt.
    assertEquals(String.join("\n",
        "<p>plain</p>",
        "<p><img src=\"" + dataUri("png", png) + "\"><img src=\"" + dataUri("gif", gif) + "\"></p>",
        inlined,
        "<p><img alt=\"pic\" src=\"" + dataUri("png", png) + "\"></p>",
        ""), new String(Files.readAllBytes(dir.resolve("page.txt")), StandardCharsets.UTF_8));
  }

  @Test
  void reportsMistakes() throws Exception {
    assertEquals("No parameters passed", run().trim());

    String missing = "<p><img src=\"" + dir.resolve("missing.png") + "\"></p>";
    Path page = write("missing.html", ("</head>\n" + missing + "\n").getBytes(StandardCharsets.UTF_8));
    // An unreadable image does not fail the page: its error goes to stderr and its tag stays as
    // written.
    assertEquals("File convert success!", run(page.toString()).trim());
    assertTrue(err.toString().contains("File not exist!"));
    assertEquals(missing + "\n", new String(Files.readAllBytes(dir.resolve("missing.txt")), StandardCharsets.UTF_8));

    // endsWith allows other output to come before the failure message.
    assertTrue(run(dir.resolve("absent.html").toString()).endsWith("File convert fail!" + System.lineSeparator()));
    // A .txt input would be its own output: it is refused and left whole.
    Path txt = write("notes.txt", "</head>\n<p>kept</p>\n".getBytes(StandardCharsets.UTF_8));
    assertTrue(run(txt.toString()).endsWith("File convert fail!" + System.lineSeparator()));
    assertEquals("</head>\n<p>kept</p>\n", new String(Files.readAllBytes(txt), StandardCharsets.UTF_8));
  }
}
