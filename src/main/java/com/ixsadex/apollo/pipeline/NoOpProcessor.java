/*
 * Camel processor that does nothing; its shared instance is the only step of an empty pipeline's
 * route.
 */
package com.ixsadex.apollo.pipeline;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

public class NoOpProcessor implements Processor {
    public static final NoOpProcessor INSTANCE = new NoOpProcessor();

    @Override
    public void process(Exchange exchange) throws Exception {
        // Do nothing
    }
}
