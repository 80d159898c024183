package com.ixsadex.apollo.component;

import com.google.inject.Singleton;

/**
 * Change history of the items edited through the CRUD resources, handed to every
 * {@link com.ixsadex.apollo.rest.CuratorRegisteredResource}.
 */
@Singleton
public class HistoryStore {
}
