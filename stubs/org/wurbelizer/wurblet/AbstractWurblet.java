/*
 * Stand-in for the generator host's wurblet base class: not the host itself, only what this
 * project's wurblets call, plus what the stand-in host needs to hand over.
 */
package org.wurbelizer.wurblet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.wurbelizer.wurbel.WurbelException;

/**
 * What the host hands a wurblet.
 */
public abstract class AbstractWurblet {

  /** where the generated text goes */
  protected PrintStream out;

  /** the text pieces, loaded by {@link #run()} */
  protected String[] source;

  private String className;
  private final List<String> args = new ArrayList<>();
  private final List<String> optionArgs = new ArrayList<>();
  private final Set<String> imports = new LinkedHashSet<>();

  /**
   * Hands the wurblet the class to generate into, its arguments and the output.
   *
   * @param className the fully qualified class name
   * @param arguments the arguments, options starting with {@code --}
   * @param out the output
   */
  public void init(String className, List<String> arguments, PrintStream out) {
    this.className = className;
    this.out = out;
    for (String arg : arguments) {
      if (arg.startsWith("--")) {
        optionArgs.add(arg.substring(2));
      }
      else {
        args.add(arg);
      }
    }
  }

  /** Gets the simple name of the class generated into. */
  public String getClassName() {
    return className.substring(className.lastIndexOf('.') + 1);
  }

  /** Gets the package of the class generated into. */
  public String getPackageName() {
    int ndx = className.lastIndexOf('.');
    return ndx < 0 ? "" : className.substring(0, ndx);
  }

  /** Gets the arguments that do not start with {@code --}. */
  public List<String> getArgs() {
    return args;
  }

  /** Gets the arguments that start with {@code --}, without the dashes. */
  public List<String> getOptionArgs() {
    return optionArgs;
  }

  /**
   * Adds an import to the class generated into.
   *
   * @param name the imported name
   */
  public void addImport(String name) {
    imports.add(name);
  }

  /** Gets the imports added so far. */
  public Set<String> getImports() {
    return imports;
  }

  /**
   * Loads the text pieces from the resource {@code <SimpleName>.fragments} beside the wurblet class.
   * A line {@code @@ <n>} starts a piece; the line break before such a line and the final one
   * belong to no piece.
   *
   * @throws WurbelException if the resource is missing or unreadable
   */
  public void run() throws WurbelException {
    String name = getClass().getSimpleName() + ".fragments";
    List<StringBuilder> pieces = new ArrayList<>();
    try (InputStream in = getClass().getResourceAsStream(name)) {
      if (in == null) {
        throw new WurbelException("missing resource " + name + " beside " + getClass().getName());
      }
      for (String line : new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().toList()) {
        if (line.matches("@@ \\d+")) {
          pieces.add(new StringBuilder());
        }
        else if (!pieces.isEmpty()) {
          pieces.get(pieces.size() - 1).append(line).append('\n');
        }
      }
    }
    catch (IOException ex) {
      throw new WurbelException("cannot read " + name, ex);
    }
    source = pieces.stream().map(p -> p.isEmpty() ? "" : p.substring(0, p.length() - 1)).toArray(String[]::new);
  }

  /** Gets the wurblet's simple name and the class generated into. */
  @Override
  public String toString() {
    return getClass().getSimpleName() + " for " + getClassName();
  }
}
