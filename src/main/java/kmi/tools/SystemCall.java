package kmi.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Runs a command of the operating system (a command line split at white space, or its words),
 * found on the PATH. What it writes to stderr is dropped.
 */
public class SystemCall
{
  /** Runs cmd, its output dropped; with wait, returns its exit code, else 0 at once. */
  public static int run(String cmd, boolean wait) throws Exception
  {
    return run(words(cmd), wait);
  }

  public static int run(String[] cmd, boolean wait) throws Exception
  {
    ProcessBuilder pb = builder(cmd, null, null);
    pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
    Process p = pb.start();
    p.getOutputStream().close();
    return wait ? p.waitFor() : 0;
  }

  /**
   * Runs cmd with the environment env ("name=value" each; null: this process's) in the directory
   * dir (null: this process's), waits for its end and returns its output lines.
   */
  public static String[] runWithStdIO(String cmd, String[] env, File dir) throws Exception
  {
    return runWithStdIO(words(cmd), env, dir);
  }

  public static String[] runWithStdIO(String[] cmd, String[] env, File dir) throws Exception
  {
    Process p = builder(cmd, env, dir).start();
    p.getOutputStream().close();
    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
    Vector<String> lines = new Vector<String>();
    for (String line = in.readLine(); line != null; line = in.readLine())
      lines.add(line);
    in.close();
    p.waitFor();
    return lines.toArray(new String[0]);
  }

  private static String[] words(String cmd)
  {
    StringTokenizer st = new StringTokenizer(cmd);
    String[] words = new String[st.countTokens()];
    for (int i = 0; i < words.length; i++)
      words[i] = st.nextToken();
    return words;
  }

  private static ProcessBuilder builder(String[] cmd, String[] env, File dir)
  {
    ProcessBuilder pb = new ProcessBuilder(cmd);
    pb.redirectError(ProcessBuilder.Redirect.DISCARD);
    pb.directory(dir);
    if (env != null)
    {
      pb.environment().clear();
      for (int i = 0; i < env.length; i++)
      {
        int eq = env[i].indexOf('=');
        if (eq > 0)
          pb.environment().put(env[i].substring(0, eq), env[i].substring(eq + 1));
      }
    }
    return pb;
  }
}
