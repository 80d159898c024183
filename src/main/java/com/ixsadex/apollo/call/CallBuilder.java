package com.ixsadex.apollo.call;

import com.ixsadex.apollo.common.models.CallParams;

/**
 * Builds the calls for the URI schemes it names.
 */
public interface CallBuilder {
  Call build(CallParams callParams) throws Exception;

  /**
   * Matched exactly against URI.getScheme(), which has no colon: "http", not "http:".
   */
  String[] getSchemes();
}
