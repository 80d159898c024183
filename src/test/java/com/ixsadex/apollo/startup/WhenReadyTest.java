/*
 * Checks the WhenReady binding from ApolloGuiceContextListener. A singleton's @WhenReady method
 * runs once an instance of every parameter type exists, either made by the injector or announced
 * through DependencyManager.ready. The nested classes form chains rooted in Plain or Token. The
 * test creates the waiting classes first, then releases each chain and polls the shared call list.
 */
package com.ixsadex.apollo.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.inject.Injector;
import com.ixsadex.apollo.service.ApolloGuiceContextListener;
import com.netflix.governator.guice.LifecycleInjector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.junit.Test;

public class WhenReadyTest {
  /**
   * Methods append here as they run, and a copy-on-write list lets the test read it while polling.
   */
  static final List<String> calls = new CopyOnWriteArrayList<>();

  @Singleton
  public static class Plain {
  }

  public static class Token {
  }

  @Singleton
  public static class First {
    @WhenReady
    public void init(Plain plain) throws InterruptedException {
      // The delay shows that Second waits for this method to finish, not merely for First to
      // exist.
      Thread.sleep(200);
      calls.add("first");
    }
  }

  @Singleton
  public static class Second {
    First first;

    @WhenReady
    public void init(First first, Plain plain) {
      this.first = first;
      calls.add("second");
    }
  }

  @Singleton
  public static class OnToken {
    @WhenReady
    public void init(Token token) {
      calls.add("token");
    }
  }

  @Singleton
  public static class Failing {
    @WhenReady
    public void init(Plain plain) {
      throw new IllegalStateException("fails on purpose");
    }
  }

  @Singleton
  public static class AfterFailing {
    @WhenReady
    public void init(Failing failing) {
      calls.add("after-failing");
    }
  }

  @Test
  public void runsEachMethodOnceItsParametersAreReady() throws Exception {
    Injector injector = LifecycleInjector.builder()
        .withBootstrapModule(binder -> ApolloGuiceContextListener.applyWhenReadyBinder(binder))
        .build().createInjector();
    // created in the order an injector may create them: the waiting ones first
    injector.getInstance(Second.class);
    injector.getInstance(OnToken.class);
    injector.getInstance(AfterFailing.class);
    injector.getInstance(First.class);
    injector.getInstance(Failing.class);
    // Every chain needs Plain or Token, so no method may have run yet.
    Thread.sleep(300);
    assertTrue(calls.isEmpty());
    injector.getInstance(Plain.class);
    awaitCalls(2);
    assertEquals("[first, second]", calls.toString());
    // Second's method received the same singleton First that the injector hands out.
    assertSame(injector.getInstance(First.class), injector.getInstance(Second.class).first);

    injector.getInstance(DependencyManager.class).ready(new Token());
    awaitCalls(3);
    // The extra wait gives any late call time to appear. after-failing never does, because
    // Failing's method throws.
    Thread.sleep(300);
    assertEquals("[first, second, token]", calls.toString());
  }

  /**
   * Polls every 20 ms for up to 10 seconds, then fails with the list contents if too few calls
   * arrived.
   */
  private static void awaitCalls(int n) throws InterruptedException {
    long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
    while (calls.size() < n && System.currentTimeMillis() < end) Thread.sleep(20);
    assertTrue(calls.toString(), calls.size() >= n);
  }
}
