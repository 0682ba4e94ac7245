package online.torvitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Main {

  public static String execute(String src, int end) {
    String res = matchImg(src, end);
    if (res.isEmpty()) {
      return src;
    }
    String[] span = res.split(",");
    String dataImg = fileToBase64(span[0]);
    if (dataImg.isEmpty()) {
      return src;
    }
    // Replaces the matched value alone, which runs from begin to its closing quote at span[1].
    int begin = Integer.parseInt(span[1]) - span[0].length();
    src = src.substring(0, begin) + dataImg + src.substring(Integer.parseInt(span[1]));
    // Resumes the search where the replaced value began; it now holds a data URI, which matchImg
    // passes over.
    return execute(src, begin);
  }

  public static String matchImg(String src, int end) {
    // Returns the src value after "<img" and the index of its closing quote,
    // skipping values that are already data URIs
    int start = src.indexOf("<img", end);
    if (start == -1) {
      return "";
    }

    // Takes the quoted value of the first "src=" past "<img"; without a whole one on this line, the
    // line is left as it is.
    start = src.indexOf("src=\"", start);
    if (start == -1) {
      return "";
    }
    start = src.indexOf("\"", start);
    end = src.indexOf("\"", start + 1);
    if (end == -1) {
      return "";
    }
    String srcStr = src.substring(start + 1, end);
    if (srcStr.startsWith("data:")) {
      return matchImg(src, end);
    }
    return srcStr + "," + end;
  }

  public static String fileToBase64(String filePath) {
    File file = new File(filePath);
    if (!file.exists()) {
      System.err.printf("File not exist!");
      return "";
    }
    byte[] data = null;

    // 读取图片字节数组
    try {
      try (FileInputStream in = new FileInputStream(filePath)) {
        // Sizes the buffer from available(), and the single read() is assumed to fill it. If the
        // read throws, the line is kept as it is.
        data = new byte[in.available()];
        in.read(data);
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println("Image convert base64 fail!");
      return "";
    }

    // 对字节数组 Base64 编码
    String suffix = getSuffix(filePath);
    return "data:image/" + (suffix.equalsIgnoreCase("svg") ? "svg+xml" : suffix) + ";base64,"
        + Base64.getEncoder().encodeToString(data);
  }

  public static String getSuffix(String fileName) {
    // When there is no dot, lastIndexOf gives -1, so the whole name is returned.
    return fileName.substring(fileName.lastIndexOf(".") + 1);
  }

  public static void main(String[] args) {
    if (args.length == 0) {
      System.out.println("No parameters passed");
      return;
    }
    String srcPath = args[0];
    String suffix = getSuffix(srcPath);
    File in = new File(srcPath);
    // Removes every "." + suffix in the path, not only the last one.
    File out = new File(srcPath.replace("." + suffix, "").concat(".txt"));
    try {
      // A .txt input would be its own output, emptied before it is read.
      if (out.getCanonicalFile().equals(in.getCanonicalFile())) {
        throw new IOException("The output file is the input file");
      }
      try (
          BufferedReader reader =
              new BufferedReader(new InputStreamReader(new FileInputStream(in), StandardCharsets.UTF_8));
          BufferedWriter writer =
              new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8))) {
        String s = "";
        boolean inHead = true;
        while ((s = reader.readLine()) != null) {
          String res = "";

          // Skips every line until the one holding "</head>", then stops checking.
          if (inHead) {
            if (s.contains("</head>")) {
              inHead = false;
            }
          }

          if (inHead) {
            continue;
          }
          // Boilerplate lines are dropped from the output, and the </head> line itself is skipped
          // too.
          if (s.equals("<!doctype html>") || s.equals("<html>") || s.contains("<head>") || s.contains("<meta")
              || s.contains("<title>") || s.contains("</head>") || s.equals("</html>")) {
            // Ignore them
          } else {
            if (s.contains("<img")) {
              res = execute(s, 0);
            }

            if (res.equals("")) {
              writer.write(s + "\n");
            } else {
              writer.write(res + "\n");
            }
          }
        }
        reader.close();
        writer.close();
        System.out.println("File convert success!");
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("error");
      System.out.println("File convert fail!");
    }
  }
}
