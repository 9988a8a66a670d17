/*
 * Stand-in for the generator host: not the host itself, only the part that runs one wurblet from
 * the command line and prints what it generates.
 */
package org.wurbelizer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.wurbelizer.wurblet.AbstractWurblet;

/**
 * Runs a wurblet.
 */
public final class Wurbelizer {

  private Wurbelizer() {
  }

  /**
   * Runs a wurblet and prints its imports, a blank line and the generated text.
   *
   * @param args the wurblet class, the fully qualified class generated into, the wurblet's arguments
   */
  public static void main(String[] args) {
    if (args.length < 2) {
      System.err.println("usage: Wurbelizer <wurblet class> <class name> [args...]");
      System.exit(1);
    }
    try {
      System.out.print(wurbel(args[0], args[1], Arrays.copyOfRange(args, 2, args.length)));
    }
    catch (Exception ex) {
      for (Throwable t = ex; t != null; t = t.getCause()) {
        System.err.println(t.getMessage() == null ? t : t.getMessage());
      }
      System.exit(1);
    }
  }

  /**
   * Runs a wurblet and returns what {@link #main} prints.
   *
   * @param wurbletClass the wurblet class
   * @param className the fully qualified class generated into
   * @param args the wurblet's arguments
   * @return the imports, a blank line and the generated text
   * @throws Exception if the wurblet cannot be created or fails
   */
  public static String wurbel(String wurbletClass, String className, String... args) throws Exception {
    AbstractWurblet wurblet = (AbstractWurblet) Class.forName(wurbletClass).getDeclaredConstructor().newInstance();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    wurblet.init(className, Arrays.asList(args), new PrintStream(bytes, true, StandardCharsets.UTF_8));
    wurblet.run();
    StringBuilder text = new StringBuilder();
    for (String name : wurblet.getImports()) {
      text.append("import ").append(name).append(";\n");
    }
    return text.append('\n').append(bytes.toString(StandardCharsets.UTF_8)).toString();
  }
}
