/*
 * Starts the shell's Guice context against ZooKeeper under a fixed namespace chosen through a
 * system property, then builds the same Gogo command processor the shell uses. Commands run in
 * fresh sessions whose output is captured as text. The tests write configuration keys under a
 * prefix of their own and wait until each value is visible, through a change callback or by
 * polling the configuration component, before reading it back. After the class, everything under
 * the namespace is deleted from ZooKeeper, the thread IO and the context are closed, and the
 * system properties the tests set are cleared, so later classes in the same JVM do not see them.
 */
package com.ixsadex.apollo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.inject.Injector;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.felix.gogo.runtime.CommandProcessorImpl;
import org.apache.felix.gogo.runtime.threadio.ThreadIOImpl;
import org.apache.felix.service.command.CommandSession;
import org.apache.karaf.shell.console.CloseShellException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shell's commands, run through the console wiring of {@link ApolloCLI} against the ZooKeeper at
 * 127.0.0.1:9983, under a namespace of their own.
 */
public class ApolloCLITest {
  private static final String NAMESPACE = "apollo-test-a";
  private static final String PREFIX = "com.example.clitest.";
  private static CLIGuiceContext context;
  private static Injector injector;
  private static ThreadIOImpl threadIO;
  private static CommandProcessorImpl processor;

  @BeforeClass
  public static void start() throws Exception {
    System.setProperty("com.ixsadex.apollo.zookeeper.namespace", NAMESPACE);
    context = new CLIGuiceContext();
    injector = context.init();
    context.start();
    threadIO = new ThreadIOImpl();
    threadIO.start();
    processor = ApolloCLI.createProcessor(injector, threadIO);
  }

  @AfterClass
  public static void stop() throws Exception {
    // Deleting / with its children clears every key the tests wrote under the client's root.
    injector.getInstance(CuratorComponent.class).get().delete().deletingChildrenIfNeeded().forPath("/");
    threadIO.stop();
    context.close();
    System.clearProperty("com.ixsadex.apollo.zookeeper.namespace");
    System.clearProperty(PREFIX + "local");
  }

  private static String run(String command) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream print = new PrintStream(out, true, "UTF-8");
    // The empty input stream gives commands nothing to read; output and errors share one stream,
    // so error text also lands in the returned string.
    CommandSession session = processor.createSession(new ByteArrayInputStream(new byte[0]), print, print);
    try {
      session.execute(command);
    } finally {
      // The session is closed even when the command throws, as exit does with CloseShellException.
      session.close();
    }
    return out.toString("UTF-8");
  }

  private static void awaitValue(String key, String value) throws InterruptedException {
    ConfigurationComponent config = injector.getInstance(ConfigurationComponent.class);
    // Polls at most 200 times, 25 ms apart (about five seconds), and returns silently on timeout,
    // so a late value shows up as a failed assertion later.
    for (int i = 0; i < 200 && !value.equals(config.getConfiguration().getString(key)); i++) Thread.sleep(25);
  }

  @Test
  public void help() throws Exception {
    String all = run("help");
    for (String command : new String[] {"help", "exit", "config:get", "config:set"}) {
      assertTrue(all, all.contains(command));
    }
    String config = run("help config");
    assertTrue(config, config.contains("config:set"));
    // Help for the config group lists only that group's commands, so the top-level exit is absent.
    assertFalse(config, config.contains("exit"));
  }

  @Test(expected = CloseShellException.class)
  public void exit() throws Exception {
    run("exit");
  }

  @Test
  public void setWritesToZooKeeperAndWarnsOfALocalOverride() throws Exception {
    BlockingQueue<Object> changes = new ArrayBlockingQueue<>(10);
    // The callback pushes each new value as a string into the queue, so the test can wait for the
    // change notification.
    injector.getInstance(ConfigurationComponent.class).setCallback(PREFIX + "x", e -> changes.add(String.valueOf(e.getPropertyValue())));
    assertEquals("Set '" + PREFIX + "x' to '5'", run("config:set " + PREFIX + "x 5").trim());
    assertEquals("5", changes.poll(10, TimeUnit.SECONDS));

    // A system property with the same key overrides the ZooKeeper value; set still writes to
    // ZooKeeper but reports the override.
    System.setProperty(PREFIX + "local", "7");
    assertEquals("Set '" + PREFIX + "local' to '8' but it is overridden locally as 7 (set in system properties)",
        run("config:set " + PREFIX + "local 8").trim());
  }

  @Test
  public void get() throws Exception {
    run("config:set " + PREFIX + "a 1");
    run("config:set " + PREFIX + "b 2");
    run("config:set " + PREFIX + "shadowed 3");
    System.setProperty(PREFIX + "local", "7");
    run("config:set " + PREFIX + "local 8");
    awaitValue(PREFIX + "a", "1");
    awaitValue(PREFIX + "b", "2");
    awaitValue(PREFIX + "shadowed", "3");
    // The local key is not awaited, so a short extra pause gives its write time to arrive.
    Thread.sleep(200);

    // Output begins with a blank line; the -s flag adds the source of the value.
    assertEquals("\n" + PREFIX + "a = 1\n", run("config:get " + PREFIX + "a"));
    assertEquals("\n" + PREFIX + "a = 1 found in zookeeper\n", run("config:get -s " + PREFIX + "a"));
    assertEquals("\n" + PREFIX + "missing = null\n", run("config:get " + PREFIX + "missing"));
    // Replacing "clitest." with "clit*" gives the glob com.example.clit*, which matches both the a
    // and the b key.
    String prefix = run("config:get " + PREFIX.replace("clitest.", "clit*"));
    assertTrue(prefix, prefix.contains(PREFIX + "a = 1\n") && prefix.contains(PREFIX + "b = 2\n"));
    // Slashes mark a regex; [ab] matches a and b only, so the output "\n…a = 1\n…b = 2\n" splits
    // into an empty first part plus two lines, 3 in all.
    String regex = run("config:get /com\\.example\\.clitest\\.[ab]/");
    assertEquals(regex, 3, regex.split("\n").length);
    // With -a every source is shown: the system property 7 wins, and the ZooKeeper value 8 is
    // listed as well.
    assertEquals("\n" + PREFIX + "local = 7\n - found in system properties\n - also appears in zookeeper with value 8\n",
        run("config:get -a " + PREFIX + "local"));
    assertTrue(run("config:get").contains(PREFIX + "shadowed = 3\n"));
  }
}
