/*
 * Chooses a CallBuilder by the scheme of the call's URI. It walks the injected builder set and
 * uses the first builder whose scheme list contains that scheme. When two builders claim one
 * scheme, the set's iteration order decides which one wins.
 */
package com.ixsadex.apollo.call;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.CallParams;

import java.net.URI;
import java.util.Arrays;
import java.util.Set;

/**
 * Builds a call with the {@link CallBuilder} of its URI's scheme.
 */
@Singleton
public class CallFactory {
  private final Set<CallBuilder> builders;

  @Inject
  public CallFactory(Set<CallBuilder> builders) {
    this.builders = builders;
  }

  public Call buildCall(CallParams callParams) throws Exception {
    // A malformed URI makes the URI constructor throw URISyntaxException before any builder is
    // consulted.
    String scheme = new URI(callParams.uri).getScheme();
    for (CallBuilder builder : builders) {
      if (Arrays.asList(builder.getSchemes()).contains(scheme)) {
        return builder.build(callParams);
      }
    }
    // Reached when no builder lists the scheme.
    throw new IllegalArgumentException("No call builder for the scheme of " + callParams.uri);
  }
}
